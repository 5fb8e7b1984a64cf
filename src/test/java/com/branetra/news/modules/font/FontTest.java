/*
 * Checks that the size chosen on the font screen reaches an article in both places it is drawn:
 * the native teaser TextView and the WebView page. Clicking large unchecks medium and stores zoom
 * "22" in GlobalSettings. The article pager, opened only afterwards, reads that stored value for
 * both.
 */
package com.branetra.news.modules.font;

import android.content.Intent;
import android.util.TypedValue;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.branetra.news.AppProcess;
import com.branetra.news.GlobalSettings;
import com.branetra.news.R;
import com.branetra.news.Screens;
import com.branetra.news.modules.article.ArticleFragment;
import com.branetra.news.modules.article.ArticlePagerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The font size screen: the size chosen there is the one an article shows, natively and in
 * its page.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class FontTest {

    @Before
    public void setUp() throws Exception {
        Screens.fresh();
    }

    @Test
    public void chosenSizeIsTheArticlesSize() throws Exception {
        FontActivity activity = Screens.start(new Intent(RuntimeEnvironment.getApplication(), FontActivity.class));
        assertEquals("Schriftgröße", activity.getSupportActionBar().getTitle());
        // Every size row holds a check box with the same id, so the row container is looked up
        // first to tell them apart.
        CheckBox medium = (CheckBox) activity.findViewById(R.id.mediumContainer).findViewById(R.id.active);
        CheckBox large = (CheckBox) activity.findViewById(R.id.largeContainer).findViewById(R.id.active);
        assertTrue(medium.isChecked());

        large.performClick();
        assertFalse(medium.isChecked());
        // The value is polled, not read at once; the test only requires that GlobalSettings
        // reports "22" within 30000 ms.
        assertTrue(AppProcess.runUntil(() -> "22".equals(GlobalSettings.getInstance(activity).getCurrentZoom()), 30000));

        ArticlePagerActivity pager = Screens.openRessort("ressort_panorama_1.json");
        ArticleFragment page = Screens.waitForPage(pager, "2001");
        TextView teaser = (TextView) page.getView().findViewById(R.id.teaserText);
        // The teaser size is 22 taken as dp: at density 1.0 that is 22 px, at 2.0 it is 44 px; the
        // 0.01 tolerance absorbs float rounding.
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 22, activity.getResources().getDisplayMetrics()),
                teaser.getTextSize(), 0.01f);
        // The page reports "18", yet the script sent back carries 22, so the stored setting
        // overrides the page's own value.
        Screens.bridge(page).initCurrentZoom("18");
        assertEquals("initFontSize(22);", shadowOf((android.webkit.WebView) page.getView().findViewById(R.id.webview))
                .getLastEvaluatedJavascript());
    }
}
