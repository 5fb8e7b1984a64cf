/*
 * Starts WeatherActivity through Screens and checks its web view: the forecast page template is
 * loaded from the app's assets with JavaScript and file-URL universal access turned on, every
 * bridge method the page calls exists on WeatherWebInterface and is open to script, the ready call
 * evaluates no script and loads no other page, and the completion call sets the application's
 * startTemplateLoadingComplete flag.
 */
package com.branetra.news.modules.weather;

import android.content.Intent;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.branetra.news.CustomApplication;
import com.branetra.news.R;
import com.branetra.news.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import java.util.Scanner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The weather screen: its page, which loads the forecast itself, and the bridge it reports to. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class WeatherTest {

    @Test
    public void weatherPageLoadsTheForecastAndReportsBack() throws Exception {
        Screens.fresh();
        WeatherActivity activity = Screens.start(new Intent(RuntimeEnvironment.getApplication(), WeatherActivity.class));
        assertEquals("Wetter", activity.getSupportActionBar().getTitle());
        WebView webView = (WebView) activity.findViewById(R.id.webview);
        String template = activity.getString(R.string.weather_template);
        assertEquals(template, shadowOf(webView).getLastLoadedUrl());
        // the page fetches the forecast from the web itself: it needs its script and access from the file
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getAllowUniversalAccessFromFileURLs());

        // what the page calls of the bridge "Weather" is there for its script
        String page = new Scanner(activity.getAssets().open(template.substring("file:///android_asset/".length())), "UTF-8")
                .useDelimiter("\\A").next();
        // The object registered on the web view under "Weather", the name the page's script uses.
        WeatherWebInterface bridge = (WeatherWebInterface) shadowOf(webView).getJavascriptInterface("Weather");
        for (String call : new String[] {"templateReadyToLoadJSON", "complete"}) {
            // Each call must appear in the page's text, and the method must be public, take no
            // arguments and carry @JavascriptInterface; getMethod throws for a missing one, and on
            // newer Android versions script reaches only annotated methods.
            assertTrue(call, page.contains("Weather." + call + "()"));
            assertNotNull(call, WeatherWebInterface.class.getMethod(call).getAnnotation(JavascriptInterface.class));
        }

        // ready: the app has no forecast of its own to hand it, the page stays as loaded
        bridge.templateReadyToLoadJSON();
        // Runs anything the bridge posted to the main thread before the web view is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(webView).getLastEvaluatedJavascript());
        assertEquals(template, shadowOf(webView).getLastLoadedUrl());
        // the forecast shown: the app takes the page as complete
        assertFalse(((CustomApplication) activity.getApplication()).startTemplateLoadingComplete.get());
        bridge.complete();
        assertTrue(((CustomApplication) activity.getApplication()).startTemplateLoadingComplete.get());
    }
}
