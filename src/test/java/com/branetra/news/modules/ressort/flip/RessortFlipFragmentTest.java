/*
 * Exercises the flip-style ressort screen under Robolectric with a fixed phone-sized configuration
 * and a paused main looper. Each test builds the launch intent through RessortFlipActivity's
 * intent builder, reads back the started intent and launches the activity through StartPageTests,
 * then waits with until() while the FlipView and the fragment's Ressort change. The tests cover
 * paging to the last page to fetch the next results, a menu refresh of a handed-over ressort,
 * opening an article once the article profile is granted, error and empty-topic messages, a
 * refresh with one failing path, and a failing next page that must be requested only once.
 * StartPageTests.reset() and finish() bracket every test.
 */
package com.branetra.news.modules.ressort.flip;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import com.branetra.news.AppProcess;
import com.branetra.news.CustomApplication;
import com.branetra.news.R;
import com.branetra.news.StartPageTests;
import com.branetra.news.model.Article;
import com.branetra.news.model.Ressort;
import com.branetra.news.modules.article.ArticlePagerActivity;
import com.branetra.news.utils.cache.RessortFetcherJob;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;
import se.emilsjolander.flipview.FlipView;

import static com.branetra.news.AppProcess.started;
import static com.branetra.news.AppProcess.until;
import static com.branetra.news.StartPageTests.texts;
import static com.branetra.news.StartPageTests.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
@LooperMode(LooperMode.Mode.PAUSED)
public class RessortFlipFragmentTest {

    /**
     * Set by open() and replaced when a test opens the screen a second time.
     */
    private RessortFlipActivity activity;
    private FlipView flip;

    @Before
    public void setUp() throws Exception {
        // Runs before any screen is opened; open() and the tests rely on the state it sets up.
        StartPageTests.reset();
    }

    @After
    public void tearDown() throws Exception {
        // Paired with reset(); runs even when a test fails.
        StartPageTests.finish();
    }

    /** Starts the ressort screen as its callers do, through its intent builder. */
    private void open(RessortFlipActivity.IntentBuilder builder) throws Exception {
        // now() only starts the activity on the application, so the intent is read back below and
        // launched through Robolectric.
        builder.withActionBarTitle("Lokales").now(RuntimeEnvironment.getApplication());
        Intent intent = started(RessortFlipActivity.class);
        // Launching through StartPageTests drives the activity through its lifecycle so its
        // fragment is attached before the lookups below.
        activity = StartPageTests.launch(RessortFlipActivity.class, intent).get();
        // The flip view is looked up once; later assertions poll it as pages are added.
        flip = (FlipView) activity.findViewById(R.id.flip_view);
    }

    private RessortFlipFragment fragment() {
        // Found by container id, so the cast fails if a different fragment is placed in
        // fragmentContainer.
        return (RessortFlipFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    private List<String> titles() {
        // Rebuilt on each call from the fragment's current ressort, so polling it in until() sees
        // articles appended by later fetches.
        List<String> titles = new ArrayList<String>();
        for (Article article : fragment().getRessort().getArticles()) {
            titles.add(article.getTitle());
        }
        return titles;
    }

    /** Counts the ressort fetches that have answered. */
    public static final class Answers {
        /**
         * Package-private and not volatile; it is read only after until() has polled the main
         * thread.
         */
        int count;

        /**
         * EventBus finds this handler by its method name and calls it on the main thread for every
         * fetch result, failed or not.
         */
        public void onEventMainThread(RessortFetcherJob.OnRessortFetchedEvent event) {
            count++;
        }
    }

    @Test
    public void aRessortOpenedByItsPathShowsItsPagesAndLoadsTheNextResultsOnTheLast() throws Exception {
        open(RessortFlipActivity.openRessort("lokales"));
        // Four articles fill two flip pages here; until() polls because the fetch completes
        // asynchronously.
        until(() -> flip.getPageCount() == 2);
        assertEquals(4, titles().size());
        assertEquals("Neue Brücke über die Warnow freigegeben", titles().get(0));

        // Flipping to the last page is what triggers the next-results fetch; the list grows from 4
        // to 6 titles, index 5 being the sixth.
        flip.flipTo(1);
        until(() -> titles().size() == 6);
        assertEquals("Schulhof wird zum Schulgarten", titles().get(5));
        // Waits for the page counter to show "2" while the flip view stays on page index 1, so
        // appending results does not move the reader.
        until(() -> texts(flip, R.id.currentPageCount).contains("2") && flip.getCurrentPage() == 1);
    }

    /** Opens a sport ressort handed over with one old article. */
    private void openHandedOverSport() throws Exception {
        // A Ressort parsed from JSON with one article, so the screen starts from handed-over data
        // instead of fetching.
        Ressort old = new Gson().fromJson("{\"ressortPath\":\"sport\",\"ressortTitle\":\"Sport\",\"articles\":"
                + "[{\"articleNodeId\":\"1021\",\"title\":\"Alt\",\"subTitle\":\"\",\"teaserText\":\"\"}]}", Ressort.class);
        open(RessortFlipActivity.openRessort(old));
        // One article gives one page; waiting for it ensures the screen has drawn before the test
        // continues.
        until(() -> flip.getPageCount() == 1);
    }

    @Test
    public void aRessortHandedOverIsRefreshedFromTheMenuAndOpensItsArticlesBehindTheAccessCheck() throws Exception {
        openHandedOverSport();

        // The refresh reloads the handed-over ressort by its path, replacing the single old
        // article with three.
        shadowOf(activity).clickMenuItem(R.id.menu_item_refresh);
        until(() -> titles().size() == 3);
        assertEquals("Hansa gewinnt das Derby", titles().get(0));

        // with the articles' profile granted, a row opens the pager at its place
        StartPageTests.grantArticles();
        // Waits until exactly one second_ressort_item view exists on the flip view; its article
        // sits at position 1 of the ressort.
        until(() -> views(flip, R.id.second_ressort_item).size() == 1);
        views(flip, R.id.second_ressort_item).get(0).performClick();
        Intent pager = started(ArticlePagerActivity.class);
        // The pager opens at the tapped article's index; -1 would mean the extra was missing.
        assertEquals(1, pager.getIntExtra("EXTRA_POSITION", -1));
        assertEquals("Sport", ((Ressort) pager.getParcelableExtra("EXTRA_RESSORT")).getRessortTitle());
    }

    @Test
    public void aRessortThatCannotBeLoadedEndsInADialogAndATopicWithoutHitsSaysSo() throws Exception {
        // "unbekannt" is a path the fetch cannot load, so the screen must end in an error dialog.
        open(RessortFlipActivity.openRessort("unbekannt"));
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The message is compared exactly, including its trailing space.
        assertEquals("Beim Laden des Ressorts ist ein Fehler aufgetreten. ",
                shadowOf(dialog).getMessage().toString());

        // A topic is keyed by its search item; with an empty article list the screen shows a
        // no-hits text instead of pages.
        Ressort topic = new Gson().fromJson("{\"searchItem\":\"Zeppelin\",\"topic\":true,\"articles\":[]}", Ressort.class);
        // open() replaces the fields with the second screen, so the lookup below reads the new
        // activity.
        open(RessortFlipActivity.openRessort(topic));
        TextView result = (TextView) activity.findViewById(R.id.resultText);
        assertEquals("Keine Treffer zu „Zeppelin“ gefunden.", result.getText().toString());
    }

    @Test
    public void aRefreshMergesTheLoadedPathsEvenWhenOneOfThemCannotBeLoaded() throws Exception {
        openHandedOverSport();
        // Recording an extra loaded path makes the refresh fetch two paths, one of which fails.
        CustomApplication.getInstance().getStateInRessortFlipFragment().addPathOfLoadedRessort("unbekannt");

        shadowOf(activity).clickMenuItem(R.id.menu_item_refresh);
        // Waits for the loaded sport articles to fill a third item view, which shows the merge
        // still happened despite the failing path.
        until(() -> views(flip, R.id.third_ressort_item).size() == 1);
        assertEquals("Hansa gewinnt das Derby", titles().get(0));
        // The refreshing flag must be cleared even when one fetch failed, or later refreshes would
        // be ignored.
        assertFalse(fragment().mIsRefreshing.get());
    }

    @Test
    public void aNextPageThatCannotBeLoadedIsAskedForOnlyOnce() throws Exception {
        open(RessortFlipActivity.openRessort("lokales"));
        until(() -> flip.getPageCount() == 2);
        // Points the next-results URL at a file that cannot be loaded, so the fetch triggered by
        // the flip fails.
        fragment().getRessort().setNextResultURL("ressort_lokales_9.json");
        Answers answers = new Answers();
        // Registered after the initial load so only the next-page fetch is counted.
        EventBus.getDefault().register(answers);

        flip.flipTo(1);
        until(() -> answers.count > 0);
        // Keeps the app running two more seconds so a repeated request, if any, would be counted.
        AppProcess.run(2000);
        // Exactly one answer: the failed next page is not requested again; the titles and pages
        // stay at 4 and 2.
        assertEquals(1, answers.count);
        assertEquals(4, titles().size());
        assertEquals(2, flip.getPageCount());
        // Unregistered so later tests do not deliver events to this counter.
        EventBus.getDefault().unregister(answers);
    }
}
