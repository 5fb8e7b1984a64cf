/*
 * Covers both video players. HTML5VideoActivity is reached by tapping the video in an article's
 * media list, and VideoActivity is started directly with a VIDEOID extra. Both load the local
 * video template and are driven through the WebView's "Video" JavaScript interface. Once
 * templateReadyToLoadJSON is called, the player evaluates a playVideo call whose JSON must carry
 * the chosen videoId.
 */
package com.branetra.news.modules.article.media.video;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;

import com.branetra.news.AppProcess;
import com.branetra.news.R;
import com.branetra.news.Screens;
import com.branetra.news.model.MediaItem;
import com.branetra.news.modules.article.ArticleFragment;
import com.branetra.news.modules.media.VideoWebInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The HTML5 player, opened from the media list below an article, and VideoActivity for an id.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class VideoTest {

    @Before
    public void setUp() throws Exception {
        Screens.fresh();
    }

    @Test
    public void mediaListOfTheArticlePlaysItsVideo() throws Exception {
        ArticleFragment page = Screens.waitForPage(Screens.openRessort("ressort_panorama_1.json"), "2001");
        // The media list is added below the text only after the page reports that the JSON was
        // shown.
        Screens.bridge(page).jsonLoaded();
        // below the text: the article's further gallery and its video, by position
        assertTrue(AppProcess.runUntil(() -> media(page) != null && media(page).getCount() == 2, 30000));
        ListView media = media(page);
        assertEquals("Wochenmarkt", ((MediaItem) media.getItemAtPosition(0)).getTitle());
        assertEquals("Das Hafenfest im Video", ((MediaItem) media.getItemAtPosition(1)).getTitle());
        // Tapping position 1, the video, must start HTML5VideoActivity, which startNext then
        // launches.
        media.performItemClick(media.getChildAt(1), 1, 1);

        HTML5VideoActivity player = Screens.startNext();
        VideoWebInterface video = play(player);
        String script = shadowOf((WebView) player.findViewById(R.id.videoWebView)).getLastEvaluatedJavascript();
        // The script is used as the failure message, so a mismatch shows what was evaluated. The
        // videoId 4001 comes from the media item tapped.
        assertTrue(script, script.startsWith("playVideo( {") && script.contains("\"videoId\":\"4001\""));
        assertFalse(script, script.contains("issueSourceCreated"));
        // stopVideo, called as the page would call it, must finish the player activity.
        video.stopVideo();
        assertTrue(player.isFinishing());
    }

    @Test
    public void videoActivityPlaysTheVideoOfItsId() throws Exception {
        // The id reaches VideoActivity only through the VIDEOID extra, and the evaluated script
        // must carry that same id.
        VideoActivity player = Screens.start(new Intent(RuntimeEnvironment.getApplication(), VideoActivity.class)
                .putExtra("VIDEOID", "4002"));
        play(player);
        assertTrue(shadowOf((WebView) player.findViewById(R.id.videoWebView)).getLastEvaluatedJavascript()
                .contains("\"videoId\":\"4002\""));
    }

    /** The media list below the article's text, null before it is there. */
    private static ListView media(ArticleFragment page) {
        android.view.View galleries = page.getView().findViewById(R.id.galleries);
        // The list inside the galleries view uses the platform id android.R.id.list.
        return galleries == null ? null : (ListView) galleries.findViewById(android.R.id.list);
    }

    /** The player page reports ready. */
    private static VideoWebInterface play(android.app.Activity player) {
        WebView webView = (WebView) player.findViewById(R.id.videoWebView);
        // Checking the loaded template first ensures readiness is reported only for the video
        // page. The interface is returned so tests can call stopVideo later.
        assertEquals("file:///android_asset/video.html", shadowOf(webView).getLastLoadedUrl());
        VideoWebInterface video = (VideoWebInterface) shadowOf(webView).getJavascriptInterface("Video");
        video.templateReadyToLoadJSON();
        return video;
    }
}
