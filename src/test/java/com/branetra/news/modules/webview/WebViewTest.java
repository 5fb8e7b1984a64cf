/*
 * Starts WebViewActivity with the rain radar URL from resources as its "ARG_URL" extra and checks
 * that its web view loaded exactly that URL.
 */
package com.branetra.news.modules.webview;

import android.content.Intent;
import android.webkit.WebView;

import com.branetra.news.R;
import com.branetra.news.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The web page screen, as the rain radar's action tile opens it. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class WebViewTest {

    @Test
    public void pageOfTheTileIsShown() throws Exception {
        Screens.fresh();
        String url = RuntimeEnvironment.getApplication().getString(R.string.regenRadarUrl);
        WebViewActivity activity = Screens.start(new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                .putExtra("ARG_URL", url));
        // Only the last load is compared, so loading any other page after this one would fail the
        // test.
        assertEquals(url, shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl());
    }
}
