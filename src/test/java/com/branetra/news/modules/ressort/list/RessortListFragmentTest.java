/*
 * Exercises the list-style ressort screen, whose content is an HTML template in a WebView fed
 * through the "Ressort" JavaScript interface. The test starts RessortListActivity with a path and
 * title, calls the interface as the page would, and reads back the JavaScript the activity
 * evaluates: first setJson( with the ressort, then addDownloadedJsonWithPath(' with a file holding
 * the next page. Finally, with the article profile granted, asking for an article by index opens
 * the pager on the merged ressort.
 */
package com.branetra.news.modules.ressort.list;

import android.content.Intent;
import android.webkit.WebView;

import com.branetra.news.R;
import com.branetra.news.StartPageTests;
import com.branetra.news.model.Ressort;
import com.branetra.news.modules.article.ArticlePagerActivity;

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
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
@LooperMode(LooperMode.Mode.PAUSED)
public class RessortListFragmentTest {

    @Before
    public void setUp() throws Exception {
        StartPageTests.reset();
    }

    @After
    public void tearDown() throws Exception {
        StartPageTests.finish();
    }

    @Test
    public void thePageGetsTheRessortAndItsNextPageAndOpensAnArticleOfBoth() throws Exception {
        // as the list start page opens a ressort
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RessortListActivity.class);
        // ARG_PATH makes the activity fetch the ressort itself; the title extra becomes the action
        // bar title checked below.
        intent.putExtra("ARG_PATH", "lokales");
        intent.putExtra("ARG_ACTIONBAR_TITLE", "Lokales");
        RessortListActivity activity = StartPageTests.launch(RessortListActivity.class, intent).get();
        final WebView web = (WebView) activity.findViewById(R.id.webview);
        assertEquals(activity.getString(R.string.ressort_template), shadowOf(web).getLastLoadedUrl());
        assertEquals("Lokales", activity.getSupportActionBar().getTitle());

        RessortWebInterface page = (RessortWebInterface) shadowOf(web).getJavascriptInterface("Ressort");
        // The template asks for its data only after loading; without this call no JSON is ever
        // handed to the page.
        page.templateReadyToLoadJSON();
        // String.valueOf guards the polling against a null evaluated script before the first call.
        until(() -> String.valueOf(shadowOf(web).getLastEvaluatedJavascript()).startsWith("setJson("));
        String json = shadowOf(web).getLastEvaluatedJavascript();
        // The first page's JSON carries the URL of the next page, which the page passes back in
        // loadNext below.
        assertTrue(json.contains("Neue Brücke über die Warnow freigegeben") && json.contains("\"nextResultURL\":\"ressort_lokales_2.json\""));

        page.loadNext("ressort_lokales_2.json");
        // Unlike the first page, the next page is handed to the page as a file path, not inline
        // JSON.
        until(() -> shadowOf(web).getLastEvaluatedJavascript().startsWith("addDownloadedJsonWithPath('"));
        String next = shadowOf(web).getLastEvaluatedJavascript();
        // Takes the text between the prefix and the last quote, for example /tmp/n.json from
        // addDownloadedJsonWithPath('/tmp/n.json');.
        String path = next.substring("addDownloadedJsonWithPath('".length(), next.lastIndexOf('\''));
        assertTrue(new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8).contains("Schulhof wird zum Schulgarten"));

        // the sixth article, on the second page, opens in the pager for the reader with the profile
        StartPageTests.grantArticles();
        // Index 5 exists only because the next page was appended; four first-page articles plus
        // two more make six.
        page.loadArticle(5);
        Intent pager = started(ArticlePagerActivity.class);
        assertEquals(5, pager.getIntExtra("EXTRA_POSITION", -1));
        Ressort ressort = pager.getParcelableExtra("EXTRA_RESSORT");
        // The extra holds the merged ressort, so index 5 in the pager matches index 5 on the page.
        assertEquals("Schulhof wird zum Schulgarten", ressort.getArticles().get(5).getTitle());
        assertEquals("Lokales", pager.getStringExtra("EXTRA_ACTIONBAR_TITLE"));
    }
}
