/*
 * Exercises the search screen by starting SearchActivity the way the system does for a search
 * query and waiting for its result text. One test checks the hit list, grants the article profile
 * to the device through AccessServer, taps the first hit and waits for ArticlePagerActivity to
 * open at that article. The other checks the no-hits text and that the add-topic icon starts
 * MyTopicsActivity with the query.
 */
package com.branetra.news.modules.search;

import android.app.Application;
import android.app.SearchManager;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;

import com.branetra.auth.ErasmoSettings;
import com.branetra.news.AppProcess;
import com.branetra.news.R;
import com.branetra.news.Screens;
import com.branetra.news.model.Article;
import com.branetra.news.modules.article.ArticlePagerActivity;
import com.branetra.news.modules.categories.topics.MyTopicsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import standins.AccessServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The search screen: a query from the action bar's search box, its results from the
 * newscloud search, a result opened behind the access check (granted by the test), the query added
 * as a topic.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class SearchTest {

    /**
     * Set before each test after Screens.fresh(); used for intents, strings and the
     * started-activity queue.
     */
    private Application mApp;

    @Before
    public void setUp() throws Exception {
        Screens.fresh();
        mApp = RuntimeEnvironment.getApplication();
    }

    /** The search screen as the system starts it for the search box's query. */
    private SearchActivity search(String query) throws InterruptedException {
        // ACTION_SEARCH with SearchManager.QUERY is the intent form a search box delivers.
        SearchActivity activity = Screens.start(new Intent(mApp, SearchActivity.class)
                .setAction(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query));
        TextView message = (TextView) activity.findViewById(R.id.resultText);
        // The result text is empty until the search answers, so a non-empty text marks its
        // completion; the limit is 30 seconds.
        assertTrue(AppProcess.runUntil(() -> message.getText().length() > 0, 30000));
        return activity;
    }

    @Test
    public void resultsOfTheQueryOpenBehindTheAccessCheck() throws Exception {
        SearchActivity activity = search("Hafen");
        assertEquals("Treffer zu „Hafen“", ((TextView) activity.findViewById(R.id.resultText)).getText().toString());
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        // the header, then the hits
        assertTrue(list.getCount() > 1);
        // Position 1 is the first hit, since position 0 holds the header.
        Article first = (Article) list.getItemAtPosition(1);
        // The headline is the failure message; the query may match the headline or the teaser
        // text.
        assertTrue(first.getFirstHeadline(), (first.getFirstHeadline() + first.getTeaserText()).contains("Hafen"));

        // behind the access check, granted the article profile: the pager on the hits, at the one tapped
        AccessServer.grantProfile(ErasmoSettings.getInstance(mApp).getUdid(), mApp.getString(R.string.erasmo_profile_article));
        // Position 1 and id 1 match the hit read above.
        list.performItemClick(list.getChildAt(1), 1, 1);
        // The access check answers asynchronously, so the pager start is awaited instead of read
        // at once.
        assertTrue(AppProcess.runUntil(() -> shadowOf(mApp).peekNextStartedActivity() != null, 30000));
        ArticlePagerActivity pager = Screens.startNext();
        // The pager takes the query as its title.
        assertEquals("Hafen", pager.getSupportActionBar().getTitle());
        Screens.waitForPage(pager, first.getArticleNodeId());
        // Item 0 means the pager holds only the hits, without the header, and opens at the tapped
        // one.
        assertEquals(0, ((ViewPager) pager.findViewById(R.id.pager)).getCurrentItem());
    }

    @Test
    public void queryWithoutHitsSaysSoAndBecomesATopic() throws Exception {
        SearchActivity activity = search("Zeppelin");
        // The query is also written back into the clearable search field.
        assertEquals("Zeppelin", ((TextView) activity.findViewById(R.id.clearable_edit)).getText().toString());
        assertEquals("Keine Treffer zu „Zeppelin“ gefunden",
                ((TextView) activity.findViewById(R.id.resultText)).getText().toString());

        activity.findViewById(R.id.addTopicIcon).performClick();
        // The topic screen is started on the application, so it is read from the application's
        // queue.
        Intent topics = shadowOf(mApp).getNextStartedActivity();
        assertEquals(MyTopicsActivity.class.getName(), topics.getComponent().getClassName());
        // The query is passed as the topic to add.
        assertEquals("Zeppelin", topics.getStringExtra("EXTRA_ADD_TOPIC"));
    }
}
