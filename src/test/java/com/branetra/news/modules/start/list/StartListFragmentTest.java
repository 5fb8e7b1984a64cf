/*
 * Exercises the list-style start page, chosen by enabling start list in GlobalSettings before
 * MainActivity launches. The page is an HTML template in a WebView that talks to the activity
 * through the "Start" JavaScript interface; the test calls that interface directly and reads the
 * JavaScript evaluated in reply. The activity hands the start data as a file path through
 * addDownloadedJsonWithPath, which read() opens. Further calls open ressorts in
 * RessortListActivity, either by path or from a saved local file, and send a top teaser through
 * the access check to the login screen. A second test points the content folder at an empty
 * directory and expects downloadNotSuccessful().
 */
package com.branetra.news.modules.start.list;

import android.content.Intent;
import android.webkit.WebView;

import com.branetra.auth.activity.AuthActivity;
import com.branetra.news.GlobalSettings;
import com.branetra.news.MainActivity;
import com.branetra.news.R;
import com.branetra.news.StartPageTests;
import com.branetra.news.modules.ressort.list.RessortListActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static com.branetra.news.AppProcess.started;
import static com.branetra.news.AppProcess.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
@LooperMode(LooperMode.Mode.PAUSED)
public class StartListFragmentTest {

    @Before
    public void setUp() throws Exception {
        // Runs before each test, so the start-list setting is changed on reset settings.
        StartPageTests.reset();
    }

    @After
    public void tearDown() throws Exception {
        StartPageTests.finish();
    }

    /**
     * Opens the file named in a single-argument JavaScript call and returns its text as UTF-8.
     */
    private static String read(String javascript, String call) throws Exception {
        // Fails with the whole script as the message when the call or its opening quote is
        // missing.
        assertTrue(javascript, javascript.startsWith(call + "('"));
        // call.length() + 2 skips the name and "('": for addDownloadedJsonWithPath('/tmp/a.json');
        // the start is 27 and the result /tmp/a.json.
        String path = javascript.substring(call.length() + 2, javascript.lastIndexOf('\''));
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void theListStartPageHandsItsPageTheStartJsonAndOpensRessortsAndArticles() throws Exception {
        // Must be set before launch, since MainActivity picks the start page kind when it creates
        // it.
        GlobalSettings.getInstance(RuntimeEnvironment.getApplication()).setStartListEnabled(true);
        MainActivity activity = StartPageTests.launch(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).get();
        final WebView web = (WebView) activity.findViewById(R.id.webview);
        assertEquals(activity.getString(R.string.start_template), shadowOf(web).getLastLoadedUrl());

        // the page has loaded and asks for its data
        StartWebInterface page = (StartWebInterface) shadowOf(web).getJavascriptInterface("Start");
        // The page asks for its data only after loading; the start JSON follows this call.
        page.templateReadyToLoadJSON();
        until(() -> String.valueOf(shadowOf(web).getLastEvaluatedJavascript()).startsWith("addDownloadedJsonWithPath"));
        String start = read(shadowOf(web).getLastEvaluatedJavascript(), "addDownloadedJsonWithPath");
        assertTrue(start.contains("\"Top-Themen\"") && start.contains("Hansa gewinnt das Derby"));

        // With a title, the ressort is opened by path and fetched by RessortListActivity.
        page.loadRessort("lokales", "Lokales");
        Intent ressort = started(RessortListActivity.class);
        assertEquals("lokales", ressort.getStringExtra("ARG_PATH"));
        assertEquals("Lokales", ressort.getStringExtra("ARG_ACTIONBAR_TITLE"));

        // Without a title, the ressort is passed as a local file taken from the start data, as
        // ARG_LOCAL_PATH.
        page.loadRessort("sport");
        Intent local = started(RessortListActivity.class);
        assertTrue(new String(Files.readAllBytes(new File(local.getStringExtra("ARG_LOCAL_PATH")).toPath()),
                StandardCharsets.UTF_8).contains("Segler starten zur Warnemünder Woche"));

        // a top teaser is behind the access check: unpaid, the login screen follows
        page.loadTopTeaserArticle("1011", 1);
        assertNotNull(started(AuthActivity.class));
        // The page is told to clear its selection, since the article did not open.
        assertEquals("resetSelection();", shadowOf(web).getLastEvaluatedJavascript());
    }

    @Test
    public void theListStartPageTellsItsPageWhenTheStartDataCannotBeLoaded() throws Exception {
        GlobalSettings.getInstance(RuntimeEnvironment.getApplication()).setStartListEnabled(true);
        // the content stand-in serves an empty folder
        String content = System.getProperty("standins.content");
        // An empty temp directory gives the fetch no start data to find.
        System.setProperty("standins.content", Files.createTempDirectory("leer").toString());
        try {
            MainActivity activity = StartPageTests.launch(MainActivity.class,
                    new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).get();
            final WebView web = (WebView) activity.findViewById(R.id.webview);
            ((StartWebInterface) shadowOf(web).getJavascriptInterface("Start")).templateReadyToLoadJSON();
            // Polls until the failure call is the last script the page received.
            until(() -> "downloadNotSuccessful();".equals(shadowOf(web).getLastEvaluatedJavascript()));
        } finally {
            // An unset property is cleared again rather than set to an empty value.
            if (content == null) {
                System.clearProperty("standins.content");
            } else {
                System.setProperty("standins.content", content);
            }
        }
    }
}
