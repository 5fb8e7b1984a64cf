package com.branetra.news;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.widget.TextView;

import com.branetra.news.modules.article.ArticleFragment;
import com.branetra.news.modules.article.ArticlePagerActivity;
import com.branetra.news.modules.article.ArticlePagerFragment;
import com.branetra.news.modules.article.ArticleWebInterface;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standins.StandIns;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test support, not a test: starts the stand-ins and a fresh app process for the screens of the
 * articles and media, starts the activity an intent names, as the system would, finds the article
 * pager's pages, and reads the alert a screen shows.
 */
public final class Screens {

    private Screens() {
    }

    /** The stand-ins and a fresh app process (the access server unpaid again), see {@link AppProcess#fresh()}. */
    public static void fresh() {
        StandIns.start();
        AppProcess.fresh();
    }

    /** Starts (created, started, resumed, visible) the activity of the intent. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T start(Intent intent) {
        try {
            // The class comes from the intent's component by name, so the intent must name its
            // component explicitly; the unchecked cast trusts the caller's T to match that class.
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            // setup() runs create, start, resume and visible in one call, so the returned activity
            // is already on screen.
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            // A component class that cannot be loaded ends the test as an IllegalStateException,
            // so callers declare no checked exception.
            throw new IllegalStateException(e);
        }
    }

    /** Starts the activity the app asked the system for last. */
    public static <T extends Activity> T startNext() {
        // The shadow hands the recorded intent over and drops it from its list, so the same
        // request is not started twice.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no activity started", next);
        return start(next);
    }

    /** Starts the article pager on a ressort, as a ressort screen does once the access check allowed it. */
    public static ArticlePagerActivity openRessort(String ressortPath) {
        // now() only records the start request with the application's shadow, which starts nothing
        // by itself; startNext then builds the activity from that recorded intent.
        ArticlePagerActivity.openArticle().fromRessort(ressortPath).withActionBarTitle("Panorama")
                .now(RuntimeEnvironment.getApplication());
        return startNext();
    }

    public static ArticlePagerFragment pager(ArticlePagerActivity activity) {
        // The pager is expected in R.id.fragmentContainer; any other fragment there makes this
        // cast throw ClassCastException.
        return (ArticlePagerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    /** The pager's page of the article of the node id, once its JSON is stored, null before. */
    public static ArticleFragment page(ArticlePagerActivity activity, String nodeId) {
        List<Fragment> fragments = pager(activity).getChildFragmentManager().getFragments();
        // The child fragment list can be null before any fragment was added; it is then walked as
        // an empty list.
        for (Fragment fragment : fragments == null ? new ArrayList<Fragment>() : fragments) {
            // A page counts only with its view created, the node id matching and a local path set,
            // so a page whose JSON is not yet stored gives null, as the doc says.
            if (fragment instanceof ArticleFragment && fragment.getView() != null
                    && nodeId.equals(((ArticleFragment) fragment).getArticleObject().getArticleNodeId())
                    && ((ArticleFragment) fragment).getArticleObject().getLocalPath() != null) {
                return (ArticleFragment) fragment;
            }
        }
        return null;
    }

    /** Waits for the page of the article to show its title. */
    public static ArticleFragment waitForPage(ArticlePagerActivity activity, String nodeId) throws InterruptedException {
        // page is looked up afresh on each step, and the title text must be non-empty; after 30000
        // ms the assertion fails naming the node id.
        assertTrue("page of article " + nodeId, AppProcess.runUntil(() -> page(activity, nodeId) != null
                && ((TextView) page(activity, nodeId).getView().findViewById(R.id.title)).length() > 0, 30000));
        // Looked up once more rather than kept from the condition, which returns only a boolean.
        return page(activity, nodeId);
    }

    /** The object the page registered as "Article" for its template's script. */
    public static ArticleWebInterface bridge(ArticleFragment page) {
        WebView webView = (WebView) page.getView().findViewById(R.id.webview);
        // The shadow keeps each interface under the name it was added with; without one named
        // "Article" this returns null.
        return (ArticleWebInterface) shadowOf(webView).getJavascriptInterface("Article");
    }

    public static WebView webView(ArticleFragment page) {
        return (WebView) page.getView().findViewById(R.id.webview);
    }

    public static String text(Fragment fragment, int id) {
        return ((TextView) fragment.getView().findViewById(id)).getText().toString();
    }

    /** The path of the JSON the screen handed its page last with addDownloadedJsonWithPath, null before. */
    public static String jsonPath(WebView webView) {
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        // matches() needs the whole last script to be the one call:
        // "addDownloadedJsonWithPath('/a/b.json');" yields "/a/b.json", and any other script, or
        // none, yields null.
        Matcher path = Pattern.compile("addDownloadedJsonWithPath\\('(.+)'\\);").matcher(script == null ? "" : script);
        return path.matches() ? path.group(1) : null;
    }

    /** The message of the dialog shown last, null without one. */
    public static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog that was shown and then dismissed counts as none.
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        TextView message = (TextView) dialog.findViewById(android.R.id.message);
        // A dialog whose layout has no android.R.id.message view, such as a custom one, also gives
        // null.
        return message == null ? null : message.getText().toString();
    }
}
