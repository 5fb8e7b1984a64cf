/*
 * Starts the media center the way the drawer does and drives its WebView page through the "Media"
 * JavaScript interface, checking results only through the last script the WebView evaluated. The
 * first page's JSON arrives as an addJson call. Loading the next page must keep the first page's
 * entries in the script, opening a gallery resets the page's selection and starts the fullscreen
 * gallery, and starting a video hands a Video parcel to the next activity.
 */
package com.branetra.news.modules.media;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;

import com.branetra.news.AppProcess;
import com.branetra.news.R;
import com.branetra.news.Screens;
import com.branetra.news.model.Video;
import com.branetra.news.modules.gallery.FullscreenGalleryActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The media center: its pages of galleries and videos handed to its page, a gallery opened
 * and a video played from there.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class MediaCenterTest {

    @Before
    public void setUp() throws Exception {
        Screens.fresh();
    }

    @Test
    public void mediaCenterShowsItsPagesOpensAGalleryAndPlaysAVideo() throws Exception {
        // as the drawer's media row starts it
        MediaCenterActivity activity = Screens.start(new Intent(RuntimeEnvironment.getApplication(), MediaCenterActivity.class));
        assertEquals("Mediathek", activity.getSupportActionBar().getTitle());
        WebView webView = (WebView) activity.findViewById(R.id.webview);
        assertEquals("file:///android_asset/mediacenter.html", shadowOf(webView).getLastLoadedUrl());
        MediaCenterWebInterface page = (MediaCenterWebInterface) shadowOf(webView).getJavascriptInterface("Media");
        page.templateReadyToLoadJSON();
        // The poll waits until the script actually begins with "addJson("; that first page holds
        // the gallery and the video checked next, but not the zoo entry.
        assertTrue(AppProcess.runUntil(() -> script(webView).startsWith("addJson("), 30000));
        assertTrue(script(webView).contains("Sommerfest am Hafen") && script(webView).contains("Das Hafenfest im Video"));
        assertFalse(script(webView).contains("Neues im Zoo"));

        // the next page is added to the first
        page.loadNext("media-center_2.json");
        // The new script still names the first page's entries, so what is handed over is the
        // merged list and not just the second page.
        assertTrue(AppProcess.runUntil(() -> script(webView).contains("Neues im Zoo"), 30000));
        assertTrue(script(webView).contains("Sommerfest am Hafen") && script(webView).contains("Besuch bei den Giraffen"));

        page.openGallery("gallery_3003.json");
        // Checked at once, without polling: the reset script has already been evaluated by the
        // time openGallery returns.
        assertEquals("resetSelection();", script(webView));
        ViewPager images = (ViewPager) Screens.<FullscreenGalleryActivity>startNext().findViewById(R.id.pager);
        // The gallery opened here has exactly one image.
        assertTrue(AppProcess.runUntil(() -> images.getAdapter() != null && images.getAdapter().getCount() == 1, 30000));

        page.startVideo("4002");
        Intent player = shadowOf(activity).getNextStartedActivity();
        // The player intent carries the Video under "VIDEO"; its name ties id 4002 to the giraffe
        // video from the second page.
        assertEquals("Besuch bei den Giraffen", ((Video) player.getParcelableExtra("VIDEO")).getName());
    }

    /**
     * Before anything has been evaluated the shadow returns null; this turns it into an empty
     * string, so the polls can call startsWith and contains without a NullPointerException.
     */
    private static String script(WebView webView) {
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        return script == null ? "" : script;
    }
}
