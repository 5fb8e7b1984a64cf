/*
 * Lays out five tiles in a TilesLayout set to two rows at a fixed size and checks each tile's
 * position and size against a grid of two columns with a 2 dp gap.
 */
package com.branetra.news.basic.views;

import android.content.Context;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class TilesLayoutTest {

    /** Two tiles a row, the rows filling the height; a tile beyond rows times 2 goes below. */
    @Test
    public void placesTilesTwoPerRow() {
        Context context = RuntimeEnvironment.getApplication();
        // The gap between tiles is 2 dp in pixels, rounded as the layout is expected to round it.
        int gap = Math.round(2 * context.getResources().getDisplayMetrics().density);
        TilesLayout layout = new TilesLayout(context);
        for (int i = 0; i < 5; i++) {
            layout.addView(new View(context));
        }
        layout.setRowCount(2);
        // Sized so the gaps take exactly one gap each way: two 200 px columns and two 300 px rows.
        int width = 400 + gap, height = 600 + gap;
        layout.measure(makeMeasureSpec(width, EXACTLY), makeMeasureSpec(height, EXACTLY));
        layout.layout(0, 0, width, height);

        for (int i = 0; i < 5; i++) {
            View tile = layout.getChildAt(i);
            String where = "tile " + i;
            // Tile 3 is in column 3 % 2 = 1, so its left is 200 + gap.
            assertEquals(where, (i % 2) * (200 + gap), tile.getLeft());
            // Tile 4 is in row 4 / 2 = 2, so its top is 2 * (300 + gap), below the layout's
            // height, as the rows allow only four tiles.
            assertEquals(where, (i / 2) * (300 + gap), tile.getTop());
            assertEquals(where, 200, tile.getWidth());
            assertEquals(where, 300, tile.getHeight());
            assertEquals(where, 200, tile.getMeasuredWidth());
        }
    }
}
