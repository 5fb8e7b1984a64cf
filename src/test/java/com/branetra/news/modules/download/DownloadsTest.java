/*
 * Tests the offline download screen. setUp opens DownloadsActivity and reports the offline
 * template ready through the "Download" JavaScript interface, then waits for the ressort list
 * evaluated into the page. Each test then calls cacheRessortsForOfflineUsage as the page would and
 * checks the progress dialog and the final alert. It also checks which article JSON files and
 * images the Cache holds, computing the expected ones from the ressorts' first pages on disk.
 */
package com.branetra.news.modules.download;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;

import com.branetra.news.AppProcess;
import com.branetra.news.R;
import com.branetra.news.Screens;
import com.branetra.news.utils.cache.Cache;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Offline reading: the ressorts offered for offline use are handed to the page; the chosen
 * ones are downloaded with their articles, with or without pictures, or cancelled.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class DownloadsTest {

    /**
     * Base of the Cache keys for article JSON: a key is this base, then /articles/article_, the
     * node id and .json.
     */
    private static final String STORE = "http://s3-eu-west-1.amazonaws.com/oz-live-eu";

    private Application mApp;
    private DownloadWebInterface mPage;
    private WebView mWebView;

    @Before
    public void setUp() throws Exception {
        Screens.fresh();
        mApp = RuntimeEnvironment.getApplication();
        // as the drawer's offline row starts it
        mWebView = (WebView) Screens.start(new Intent(mApp, DownloadsActivity.class)).findViewById(R.id.webview);
        assertEquals("file:///android_asset/offline.html", shadowOf(mWebView).getLastLoadedUrl());
        mPage = (DownloadWebInterface) shadowOf(mWebView).getJavascriptInterface("Download");
        mPage.templateReadyToLoadJSON();
        // The ressort list is handed over asynchronously, so the test waits until some script has
        // been evaluated.
        assertTrue(AppProcess.runUntil(() -> shadowOf(mWebView).getLastEvaluatedJavascript() != null, 30000));
    }

    @Test
    public void chosenRessortsAreDownloadedWithOrWithoutPictures() throws Exception {
        String list = shadowOf(mWebView).getLastEvaluatedJavascript();
        // The JSON arrives inside a quoted string literal, so its quotes appear escaped. The check
        // therefore looks for the escaped form of the url key with the value kultur.
        assertTrue(list, list.startsWith("appendFromJson(\"{") && list.contains("\\\"url\\\":\\\"kultur\\\""));

        // Ressorts are joined by ",." with a trailing separator. The second argument 0 downloads
        // articles without pictures, as the null image checks show.
        mPage.cacheRessortsForOfflineUsage("kultur,.,", 0);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertEquals(mApp.getString(R.string.downloadsSuccessful), result());
        for (String nodeId : values("kultur", "articleNodeId")) {
            assertNotNull(nodeId, Cache.getInstance(mApp).getFileFromCache(STORE + "/articles/article_" + nodeId + ".json"));
        }
        for (String image : values("kultur", "imageURL")) {
            assertNull(image, Cache.getInstance(mApp).getFileFromCache(image));
        }

        // With 1, pictures are included: every image of both kultur and sport must now be cached.
        mPage.cacheRessortsForOfflineUsage("kultur,.,sport,.,", 1);
        assertEquals(mApp.getString(R.string.downloadsSuccessful), result());
        List<String> images = values("kultur", "imageURL");
        images.addAll(values("sport", "imageURL"));
        for (String image : images) {
            assertNotNull(image, Cache.getInstance(mApp).getFileFromCache(image));
        }
    }

    @Test
    public void cancelledDownloadStops() throws Exception {
        // Four ressorts leave enough work in flight to cancel part-way through.
        mPage.cacheRessortsForOfflineUsage("lokales,.,politik,.,sport,.,kultur,.,", 0);
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        // cancelled once the download is under way: a ressort has come
        assertTrue(AppProcess.runUntil(() -> progress.getProgress() > 0, 30000));
        progress.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        int stopped = progress.getProgress();
        // what was under way has ended: the progress stands, no result is reported, and not all
        // articles have come
        assertTrue(AppProcess.runUntil(AppProcess::idle, 30000));
        // The extra 200 ms after idle catches work that would only arrive late.
        AppProcess.run(200);
        assertFalse(progress.isShowing());
        // Progress must not move after the cancel, and no result alert may be shown.
        assertEquals(stopped, progress.getProgress());
        assertNull(Screens.dialogMessage());
        int fetched = 0;
        int articles = 0;
        for (String ressort : new String[]{"lokales", "politik", "sport", "kultur"}) {
            for (String nodeId : values(ressort, "articleNodeId")) {
                articles++;
                // A cached file counts as fetched and a null counts as not fetched.
                fetched += Cache.getInstance(mApp).getFileFromCache(STORE + "/articles/article_" + nodeId + ".json") == null ? 0 : 1;
            }
        }
        assertTrue(fetched + " of " + articles, fetched < articles);
    }

    @Test
    public void failedRessortsEndInOneAlertOnceAllHaveAnswered() throws Exception {
        // two ressorts the content store doesn't have
        mPage.cacheRessortsForOfflineUsage("gibtsnicht,.,fehlt,.,", 0);
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        // result() waits for the final alert, which must report failure once both unknown ressorts
        // have answered.
        assertEquals(mApp.getString(R.string.downloadsNotSuccessful), result());
        assertTrue(AppProcess.runUntil(AppProcess::idle, 30000));
        int alerts = 0;
        // Counts every shown dialog that is not a progress dialog. The two failures must produce a
        // single alert between them.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            alerts += dialog instanceof ProgressDialog ? 0 : 1;
        }
        assertEquals(1, alerts);
        // Each failed ressort still advances the progress, so two failures give 2.
        assertEquals(2, progress.getProgress());
    }

    /** The alert at the end of the download. */
    private static String result() throws InterruptedException {
        // The progress dialog may carry a message too, so the test also waits until the latest
        // dialog is something else.
        assertTrue(AppProcess.runUntil(() -> Screens.dialogMessage() != null
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog), 30000));
        return Screens.dialogMessage();
    }

    /** The values of the key in the ressort's first page in the content store. */
    private static List<String> values(String ressort, String key) throws Exception {
        String json = new String(Files.readAllBytes(Paths.get(
                "stubs/content/s3-eu-west-1.amazonaws.com/oz-live-eu/ressorts/ressort_" + ressort + "_1.json")), "UTF-8");
        List<String> values = new ArrayList<>();
        // Matches only string values. For example, "imageURL" : "x" yields x, while a number or
        // null value is skipped.
        for (Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"([^\"]+)\"").matcher(json); m.find(); ) {
            values.add(m.group(1));
        }
        // A non-empty result keeps the callers' loops from passing without checking anything.
        assertFalse(values.isEmpty());
        return values;
    }
}
