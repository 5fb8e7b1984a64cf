/*
 * Drives the article pager through Robolectric with a paused main looper. Each test opens a
 * ressort or an article with the statically imported Screens helpers and waits for a page by node
 * id. It then acts on the page through its JavaScript bridge, the activity's options menu or the
 * ViewPager, and checks views, started intents, dialogs and CachePreferences. Nothing posted runs
 * until AppProcess.runUntil or idle drives the looper, so every asynchronous result is polled with
 * a 30-second limit rather than asserted directly. The order in which the tests call the bridge
 * methods, first templateReadyToLoadJSON and then jsonLoaded, follows the order the page reports
 * its own progress.
 */
package com.branetra.news.modules.article;

import android.app.ProgressDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import com.branetra.news.AppProcess;
import com.branetra.news.R;
import com.branetra.news.Screens;
import com.branetra.news.model.PlistaRecommendation;
import com.branetra.news.modules.article.plista.PlistaFragment;
import com.branetra.news.modules.download.CachePreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import static com.branetra.news.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The article pager, the article page with its native header and its template, its menu
 * and the recommendations below it, against the content store and recommendation stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ArticlePagerTest {

    /**
     * Key of article 2001 in CachePreferences: favourites and read timestamps are looked up by
     * this full store path, not by the node id.
     */
    private static final String ARTICLE = "http://s3-eu-west-1.amazonaws.com/oz-live-eu/articles/article_2001.json";

    @Before
    public void setUp() throws Exception {
        // Runs before every test, ahead of any activity being started.
        Screens.fresh();
    }

    @Test
    public void pagerShowsTheRessortsArticleAndHandsItsJsonToThePage() throws Exception {
        ArticlePagerActivity activity = openRessort("ressort_panorama_1.json");
        // Article 2001 sits at pager item 0. The other tests place 2003 at item 2 and 2007 at item
        // 6.
        ArticleFragment page = waitForPage(activity, "2001");
        assertEquals("Panorama", activity.getSupportActionBar().getTitle());
        assertEquals("Sommerfest lockt Tausende an den Hafen", text(page, R.id.title));
        assertEquals("Von Anna Berger", text(page, R.id.author));
        assertEquals("09:30 | 01.06.2024", text(page, R.id.publicDate));
        // the first gallery, led by the leading image, above the text
        assertEquals(View.VISIBLE, page.getView().findViewById(R.id.galleryContainer).getVisibility());
        // The header views are native and already filled at this point, while the WebView has only
        // been given the local template. The article data reaches the WebView only after the
        // bridge calls below.
        assertEquals("file:///android_asset/article.html", shadowOf(webView(page)).getLastLoadedUrl());

        // the page reports ready: it gets the path of the stored article JSON
        bridge(page).templateReadyToLoadJSON();
        String path = jsonPath(webView(page));
        // Only the node id field is checked, which is enough to tell the stored JSON of 2001 from
        // any other article's.
        assertTrue(new String(Files.readAllBytes(new File(path).toPath()), "UTF-8").contains("\"articleNodeId\":\"2001\""));

        // the page has shown the JSON: the media list follows, the article counts as read
        bridge(page).jsonLoaded();
        // moreContent becomes visible only after jsonLoaded, so this also pins the order: the
        // template must have shown the JSON first.
        assertEquals(View.VISIBLE, page.getView().findViewById(R.id.moreContent).getVisibility());
        // The read mark is stored asynchronously. A timestamp of 0 means never read, so the test
        // polls until the value is positive.
        assertTrue(AppProcess.runUntil(() -> CachePreferences.getInstance(activity).getTimeStampLastReaded(ARTICLE) > 0, 30000));
    }

    @Test
    public void recommendationsBelowTheArticleOpenTheirArticleOrAd() throws Exception {
        ArticlePagerActivity activity = openRessort("ressort_panorama_1.json");
        ArticleFragment page = waitForPage(activity, "2001");
        // Recommendations are awaited only after jsonLoaded. Before that call, no list is expected
        // to appear.
        bridge(page).jsonLoaded();
        // recommendations() returns null until the PlistaFragment child has its view, so the null
        // check must come before getCount.
        assertTrue(AppProcess.runUntil(() -> recommendations(page) != null && recommendations(page).getCount() == 6, 30000));
        // as many as asked for: other articles first, an ad at 1 and 5
        ListView list = recommendations(page);
        for (int i = 0; i < 6; i++) {
            PlistaRecommendation recommendation = (PlistaRecommendation) list.getItemAtPosition(i);
            // Ads must sit at positions 1 and 5 and articles everywhere else. For example, i=0
            // must be an article and i=1 an ad.
            assertEquals(i == 1 || i == 5, !recommendation.isArticle());
            // No article recommendation may point back at the article being read.
            assertFalse(recommendation.isArticle() && "2001".equals(recommendation.getNodeId()));
        }
        // an ad opens its page in the browser, an article a pager of its own
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(((PlistaRecommendation) list.getItemAtPosition(1)).getUrl(), browser.getDataString());
        list.performItemClick(list.getChildAt(0), 0, 0);
        // peekNextStartedActivity leaves the intent queued, so startNext can still consume it on
        // the next line. Using getNextStartedActivity here would remove it.
        assertTrue(AppProcess.runUntil(() -> shadowOf(activity).peekNextStartedActivity() != null, 30000));
        waitForPage(Screens.<ArticlePagerActivity>startNext(), ((PlistaRecommendation) list.getItemAtPosition(0)).getNodeId());
    }

    @Test
    public void menuMarksTheArticleAsFavouriteSharesAndRefreshesIt() throws Exception {
        ArticlePagerActivity activity = openRessort("ressort_panorama_1.json");
        ArticleFragment page = waitForPage(activity, "2001");
        // clickMenuItem returns true only if the activity handled the item.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_item_favourite));
        // The favourite flag is written synchronously on tap. The icon change is polled separately
        // because it arrives later.
        assertTrue(CachePreferences.getInstance(activity).isFavourite(ARTICLE));
        assertEquals("Zu den Favoriten hinzugefügt", ShadowToast.getTextOfLatestToast());
        assertTrue(AppProcess.runUntil(() -> shadowOf(shadowOf(activity).getOptionsMenu().findItem(R.id.menu_item_favourite)
                .getIcon()).getCreatedFromResId() == R.drawable.ic_action_important_black, 30000));
        // A second tap on the same item toggles the flag back off.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_item_favourite));
        assertFalse(CachePreferences.getInstance(activity).isFavourite(ARTICLE));

        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_item_share));
        // The share menu starts a chooser, so the ACTION_SEND intent itself is read from the
        // chooser's EXTRA_INTENT.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Sommerfest lockt Tausende an den Hafen", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("http://www.example/panorama/artikel-2001.html", share.getStringExtra(Intent.EXTRA_TEXT));

        // refresh: under the loading overlay the article is fetched again and handed to the page
        assertNull(shadowOf(webView(page)).getLastEvaluatedJavascript());
        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_item_refresh));
        // The progress dialog must be showing immediately after the tap, before the looper runs.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(AppProcess.runUntil(() -> !ShadowDialog.getLatestDialog().isShowing(), 30000));
        // Once the dialog is gone, the refetched article has been handed to the page, and jsonPath
        // finds its path.
        assertNotNull(jsonPath(webView(page)));
    }

    @Test
    public void nextRessortPageIsLoadedOnlyNearTheEnd() throws Exception {
        ArticlePagerActivity activity = openRessort("ressort_panorama_1.json");
        waitForPage(activity, "2001");
        // Idling first means any early request for the second ressort page would already have
        // landed. A count of 5 shows that opening item 0 did not trigger it.
        assertTrue(AppProcess.runUntil(AppProcess::idle, 30000));
        assertEquals(5, pager(activity).mPager.getAdapter().getCount());
        // the last article of the first page: the second page (two articles, then "none") follows
        pager(activity).mPager.setCurrentItem(4);
        assertTrue(AppProcess.runUntil(() -> pager(activity).mPager.getAdapter().getCount() == 7, 30000));
        pager(activity).mPager.setCurrentItem(6);
        waitForPage(activity, "2007");
        assertTrue(AppProcess.runUntil(AppProcess::idle, 30000));
        // After the page at item 6 is shown and the looper is idle, the count stays at 7. The
        // second page ended the ressort, so no third page is fetched.
        assertEquals(7, pager(activity).mPager.getAdapter().getCount());
    }

    @Test
    public void articleLinkOpensItsOwnPagerAndLeavesThisOne() throws Exception {
        ArticleFragment page = waitForPage(openRessort("ressort_panorama_1.json"), "2001");
        // An article link received through the bridge starts a new pager rather than loading into
        // this page.
        bridge(page).loadArticle("article_2003.json", false);
        waitForPage(Screens.<ArticlePagerActivity>startNext(), "2003");
        assertTrue(AppProcess.runUntil(AppProcess::idle, 30000));
        // The original page still shows 2001 in both its header and its article object, so the
        // link did not replace its content.
        assertEquals("Sommerfest lockt Tausende an den Hafen", text(page, R.id.title));
        assertEquals("2001", page.getArticleObject().getArticleNodeId());
    }

    @Test
    public void pagerOpensAtTheArticleOfTheNodeId() throws Exception {
        // as the start page's list opens an article of a ressort
        ArticlePagerActivity.openArticle().withNodeId("2003").fromRessort("ressort_panorama_1.json")
                .withActionBarTitle("Panorama").now(RuntimeEnvironment.getApplication());
        // now() starts the activity from the application context, and startNext consumes that
        // started intent.
        ArticlePagerActivity activity = Screens.startNext();
        waitForPage(activity, "2003");
        // 2003 is the third article of the ressort, so the pager must open at index 2 rather than
        // at 0.
        assertEquals(2, pager(activity).mPager.getCurrentItem());
    }

    @Test
    public void menuTapsBeforeAnyArticleIsLoadedAreIgnored() throws Exception {
        // a ressort the content store doesn't have: no articles, the failure alert instead
        ArticlePagerActivity activity = openRessort("ressort_missing.json");
        // A dialog message is the only sign of the failure, so the test waits for it before
        // tapping.
        assertTrue(AppProcess.runUntil(() -> dialogMessage() != null, 30000));
        // With no article loaded, each item is still reported as handled (true) but does nothing.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_item_refresh));
        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_item_favourite));
        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_item_share));
        // A null here shows that share started no chooser and that no other tap started an
        // activity either.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * Yields null until a PlistaFragment is attached with a view. The instanceof check also covers
     * a missing fragment.
     */
    private static ListView recommendations(ArticleFragment page) {
        Fragment plista = page.getChildFragmentManager().findFragmentById(R.id.recommendations);
        return plista instanceof PlistaFragment && plista.getView() != null ? ((PlistaFragment) plista).getListView() : null;
    }
}
