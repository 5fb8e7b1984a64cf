/*
 * Tests DynamicListView on its own, inside a bare Activity with the categories layout inflated.
 * The configuration is a default Ressort as header followed by three ressorts. The same list is
 * given to the adapter and the view, R.id.edit is set as the drag handle, and a ChangeListener
 * records each callback in mCalls. A scripted sequence of touches on the first ressort's handle
 * must yield exactly one start and one stop, reporting the new order. Each touch idles the main
 * looper so posted layout and animation work runs before the next one.
 */
package com.branetra.news.modules.categories;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;

import com.branetra.news.R;
import com.branetra.news.model.Ressort;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DynamicListViewTest {

    /**
     * Callbacks in the order received. JUnit creates a new instance per test, so the list starts
     * empty.
     */
    private final List<String> mCalls = new ArrayList<String>();

    /** Dragging a row by its handle swaps it with its neighbour; the header at 0 stays put. */
    @Test
    public void dragAtHandleReordersCategoriesAndReportsThem() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        View root = LayoutInflater.from(activity).inflate(R.layout.fragment_categories_list, null);
        activity.setContentView(root);
        DynamicListView list = (DynamicListView) root.findViewById(R.id.categoriesList);

        final ArrayList<Ressort> configuration = new ArrayList<Ressort>();
        Ressort header = new Ressort();
        configuration.add(header);
        for (String title : new String[] { "Lokales", "Sport", "Kultur" }) {
            configuration.add(new Ressort(title, title + ".json", null, title));
        }
        list.setAdapter(new CategoriesAdapter(activity, configuration, null));
        // The adapter and the view share one configuration list, so assertSame later checks the
        // header object still sits at index 0 of it.
        list.setCategories(configuration);
        list.setDragHandler(R.id.edit);
        list.setCallback(new DynamicListView.ChangeListener() {
            @Override
            public void onListChangingStarted() {
                mCalls.add("started");
            }

            @Override
            public void onListChangingStopped(ArrayList<Ressort> changed) {
                mCalls.add("stopped " + titles(changed));
            }
        });
        // Lays out the rows before their positions and the handle's bounds are read.
        shadowOf(Looper.getMainLooper()).idle();

        View handle = list.getChildAt(1).findViewById(R.id.edit);
        Rect bounds = new Rect(0, 0, handle.getWidth(), handle.getHeight());
        list.offsetDescendantRectToMyCoords(handle, bounds);
        int x = bounds.centerX(), y = bounds.centerY();
        // Row pitch measured between two row tops, so it includes any divider between rows.
        int step = list.getChildAt(2).getTop() - list.getChildAt(1).getTop();

        touch(list, MotionEvent.ACTION_DOWN, x, y);
        touch(list, MotionEvent.ACTION_MOVE, x, y - 2 * step); // over the header: no swap
        // Two pixels past one row pitch below the start puts the touch just inside Sport's row.
        // That swaps Lokales with Sport, leaving Kultur in place.
        touch(list, MotionEvent.ACTION_MOVE, x, y + step + 2);
        touch(list, MotionEvent.ACTION_UP, x, y + step + 2);

        // Only one started and one stopped entry are allowed, so the move over the header must not
        // have added a callback of its own.
        assertEquals("[started, stopped [Sport, Lokales, Kultur]]", mCalls.toString());
        assertSame(header, configuration.get(0));
    }

    private static void touch(View view, int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        // The event is recycled after dispatch and not kept, since obtain hands out pooled
        // objects.
        event.recycle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> titles(List<Ressort> configuration) {
        List<String> titles = new ArrayList<String>();
        // Skips the header at index 0, whose title the reported order does not include.
        for (Ressort ressort : configuration.subList(1, configuration.size())) {
            titles.add(ressort.getRessortTitle());
        }
        return titles;
    }
}
