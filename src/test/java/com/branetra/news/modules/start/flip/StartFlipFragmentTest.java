/*
 * Exercises the flip-style start page of MainActivity with a fixed phone-sized configuration and a
 * paused main looper. start() launches the activity and waits until StartPageTests.startPageShown
 * reports the tiles; helpers find the currently shown flip page by its currentFlipView tag and
 * read tile titles, tiles and the stored active ressorts from CategoriesSettings. Tests check the
 * tiles, images, top teasers and breaking news, what each kind of tile starts, topic tiles,
 * reordering and deleting tiles in edit mode by a simulated drag release, and when the start page
 * reloads. NewsCloudFlip records every request, and tests compare its count and content.
 */
package com.branetra.news.modules.start.flip;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.branetra.news.CustomApplication;
import com.branetra.news.MainActivity;
import com.branetra.news.R;
import com.branetra.news.StartPageTests;
import com.branetra.news.basic.views.DragContainer;
import com.branetra.news.model.Ressort;
import com.branetra.news.modules.categories.CategoriesActivity;
import com.branetra.news.modules.categories.CategoriesSettings;
import com.branetra.news.modules.reporter.ReporterActivity;
import com.branetra.news.modules.ressort.flip.RessortFlipActivity;
import com.branetra.news.modules.webview.WebViewActivity;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import se.emilsjolander.flipview.FlipView;
import standins.NewsCloudFlip;

import static com.branetra.news.AppProcess.started;
import static com.branetra.news.StartPageTests.eventually;
import static com.branetra.news.StartPageTests.until;
import static com.branetra.news.StartPageTests.texts;
import static com.branetra.news.StartPageTests.views;
import static com.branetra.news.StartPageTests.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
@LooperMode(LooperMode.Mode.PAUSED)
public class StartFlipFragmentTest {

    /**
     * Kept so tests can pause and resume the activity through its lifecycle.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * Set in start(); every helper reads the page currently shown in it.
     */
    private FlipView flip;

    @Before
    public void setUp() throws Exception {
        // Runs before start(), so tests that save a configuration or change NewsCloudFlip do so on
        // reset state.
        StartPageTests.reset();
    }

    @After
    public void tearDown() throws Exception {
        StartPageTests.finish();
    }

    /** Starts the app and waits until both fetches of the first start have shown their tiles. */
    private void start() throws Exception {
        // Launching through the controller keeps lifecycle control for the resume tests.
        controller = StartPageTests.launch(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        activity = controller.get();
        flip = (FlipView) activity.findViewById(R.id.flip_view);
        // Blocks until the tiles are shown; assertions after start() rely on it.
        until(() -> StartPageTests.startPageShown(flip));
    }

    private View page() {
        for (int i = 0; i < flip.getChildCount(); i++) {
            // Only the page view tagged TRUE under currentFlipView is the one shown; other
            // children are neighbouring pages.
            if (Boolean.TRUE.equals(flip.getChildAt(i).getTag(R.id.currentFlipView))) {
                return flip.getChildAt(i);
            }
        }
        // Fails the test instead of returning null when no page carries the tag.
        throw new AssertionError("no page shown");
    }

    /** The ressort titles of the tiles on the page shown, without the next page's first tile. */
    private List<String> tiles() {
        List<String> titles = new ArrayList<String>();
        for (String title : texts(page(), R.id.ressortTitle)) {
            // Title views with empty text are skipped, so the list holds only the titled tiles.
            if (!title.isEmpty()) {
                titles.add(title);
            }
        }
        return titles;
    }

    private View tile(String title) {
        // Finds the tileContainer whose ressortTitle text equals the title, on the shown page
        // only.
        return withText(page(), R.id.tileContainer, R.id.ressortTitle, title);
    }

    private List<String> configuration() {
        List<String> paths = new ArrayList<String>();
        for (Ressort ressort : CategoriesSettings.getInstance(activity).getConfiguration()) {
            // Action tiles and special ressorts are left out, so the list matches the user's own
            // tiles in their stored order.
            if (ressort.isActiveRessort() && !ressort.isActionTile() && !ressort.isSpecialRessort()) {
                // Topics have no path, so they are listed by their search item.
                paths.add(ressort.isTopic() ? ressort.getSearchItem() : ressort.getRessortPath());
            }
        }
        return paths;
    }

    @Test
    public void startPageShowsTheNewscloudTilesWithImagesTopTeasersAndBreakingNews() throws Exception {
        start();
        // the categories come from availableFlipRessorts.json; the optional one starts inactive
        assertTrue(NewsCloudFlip.calls().get(0).startsWith("getflipview ressortPath=[lokales, politik, sport]"));
        assertEquals(Arrays.asList("LOKALES", "POLITIK", "SPORT"), tiles());
        assertTrue(texts(page(), R.id.articleTitle).contains("Landtag beschließt neuen Haushalt"));
        // the tile's picture is the one of its first article not among the top teasers
        final ImageView image = (ImageView) tile("POLITIK").findViewById(R.id.tileImageView);
        until(() -> image.getDrawable() instanceof BitmapDrawable);
        // The top-left pixel identifies which picture was loaded, after until() waited for a
        // bitmap.
        assertEquals(Color.rgb(120, 90, 170), ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(0, 0));
        assertTrue(texts(page(), R.id.topTeaserArticleTitle).containsAll(Arrays.asList(
                "Neue Brücke über die Warnow freigegeben", "Landtag beschließt neuen Haushalt", "Hansa gewinnt das Derby")));
        assertEquals("Sturmflut: Hafen gesperrt", texts(page(), R.id.breakingNewsText).get(0));
    }

    @Test
    public void tilesOpenTheRessortTheWebPageTheReporterAndTheCategories() throws Exception {
        start();
        // The progress view is taken before the click, since the tile lookup depends on the page
        // shown.
        final View loading = tile("LOKALES").findViewById(R.id.progress);
        tile("LOKALES").performClick();
        // the tile shows that its ressort is loading, and no longer once the start page is back
        until(() -> loading.getVisibility() == View.VISIBLE && loading.getAlpha() == 1);
        // Returning to the start page must hide the indicator again.
        controller.pause().resume();
        assertEquals(View.GONE, loading.getVisibility());
        Intent ressort = started(RessortFlipActivity.class);
        assertEquals("Lokales", ressort.getStringExtra("ARG_ACTIONBAR_TITLE"));
        Ressort lokales = ressort.getParcelableExtra("ARG_RESSORT");
        assertEquals("lokales", lokales.getRessortPath());
        // The ressort is handed over with its articles already loaded, so the ressort screen does
        // not need to fetch first.
        assertEquals(4, lokales.getArticles().size());

        // the action tiles: the rain radar's web page, on the next page the reader reporter
        views(page(), R.id.actionTile).get(0).performClick();
        assertEquals(activity.getString(R.string.regenRadarUrl), started(WebViewActivity.class).getStringExtra("ARG_URL"));
        flip.flipTo(1);
        views(page(), R.id.actionTile).get(0).performClick();
        assertNotNull(started(ReporterActivity.class));
        // addTopic is on the same page as the reporter tile.
        views(page(), R.id.addTopic).get(0).performClick();
        assertNotNull(started(CategoriesActivity.class));
    }

    @Test
    public void aTopicTileShowsTheNewscloudSearchForIt() throws Exception {
        Ressort lokales = new Ressort("Lokales", null, null, "lokales");
        lokales.setActive(true);
        Ressort topic = new Ressort();
        topic.setSearchItem("Brücke");
        topic.setTopic(true);
        topic.setActive(true);
        CategoriesSettings.getInstance(RuntimeEnvironment.getApplication())
                .saveConfiguration(new ArrayList<Ressort>(Arrays.asList(lokales, topic)));
        start();
        // Topics are sent to the server as search items, separate from the ressort paths.
        assertTrue(NewsCloudFlip.calls().get(0).endsWith("ressortPath=[lokales] searchItem=[Brücke]"));
        assertEquals(Arrays.asList("LOKALES", "BRÜCKE"), tiles());
        View tile = tile("BRÜCKE");
        assertEquals(View.VISIBLE, tile.findViewById(R.id.topicIcon).getVisibility());
        // A topic tile passes its search item as the title and a ressort marked as topic.
        tile.performClick();
        Intent intent = started(RessortFlipActivity.class);
        assertEquals("Brücke", intent.getStringExtra("ARG_ACTIONBAR_TITLE"));
        Ressort shown = intent.getParcelableExtra("ARG_RESSORT");
        assertTrue(shown.isTopic());
        assertEquals("Neue Brücke über die Warnow freigegeben", shown.getArticles().get(0).getTitle());
    }

    @Test
    public void aTileDraggedOntoAnotherMovesAfterItAndBackLeavesTheEditMode() throws Exception {
        start();
        View lokales = tile("LOKALES");
        // A long click enters edit mode, which shows delete badges on every tile.
        lokales.performLongClick();
        assertEquals(View.VISIBLE, tile("SPORT").findViewById(R.id.tileDeleteImg).getVisibility());

        // the finger is lifted over the sport tile
        lift(tile("SPORT"));

        // Retried until both the stored order and the shown tiles match, since saving and
        // redrawing follow asynchronously.
        eventually(() -> {
            assertEquals(Arrays.asList("politik", "sport", "lokales"), configuration());
            assertEquals(Arrays.asList("POLITIK", "SPORT", "LOKALES"), tiles());
        });

        // In edit mode the first back only leaves edit mode.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals(View.GONE, tile("SPORT").findViewById(R.id.tileDeleteImg).getVisibility());
        // Outside edit mode back finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aTileAndAnActionTileDeletedOnAPageWithoutTopTeasersLeaveTheStartPage() throws Exception {
        // Set before start(), so the first page is built without top teasers.
        NewsCloudFlip.publishTopTeasers(false);
        start();
        assertTrue(views(page(), R.id.viewpagerTopTeasers).isEmpty());
        View politik = tile("POLITIK");
        politik.performLongClick();
        // the finger is lifted where it was, then the tile's delete badge is tapped
        lift(politik);
        politik.findViewById(R.id.tileDeleteImg).performClick();
        eventually(() -> {
            assertEquals(Arrays.asList("lokales", "sport"), configuration());
            assertEquals(Arrays.asList("LOKALES", "SPORT"), tiles());
        });

        // an action tile has neither path nor search item: it is marked inactive by its title
        View radar = (View) views(page(), R.id.actionTile).get(0).getParent();
        radar.performLongClick();
        lift(radar);
        radar.findViewById(R.id.tileDeleteImg).performClick();
        eventually(() -> {
            Ressort stored = null;
            for (Ressort ressort : CategoriesSettings.getInstance(activity).getConfiguration()) {
                // Action tiles have no path or search item, so the stored entry is found by the
                // title string resource.
                if (activity.getString(R.string.regenRadarTitle).equals(ressort.getRessortTitle())) {
                    stored = ressort;
                }
            }
            // The entry stays stored but inactive; the loop keeps the last match, and a missing
            // entry fails here.
            assertFalse(stored.isActiveRessort());
            // One action tile is left on the page after the radar is removed.
            assertEquals(1, views(page(), R.id.actionTile).size());
        });
    }

    @Test
    public void theStartPageIsLoadedAgainOnResumeOnlyWhenStaleAndByTheMenuAndTheReturningConnection() throws Exception {
        start();
        final CustomApplication app = (CustomApplication) activity.getApplication();
        // Baseline request count and timestamp; later checks compare against them.
        final int calls = NewsCloudFlip.calls().size();
        long updated = app.mStartPageLastUpdated;

        // fresh: a resume leaves it
        controller.pause().resume();
        // Gives a reload, if one were wrongly started, half a second to change the timestamp.
        StartPageTests.runFor(500);
        assertEquals(updated, app.mStartPageLastUpdated);

        // older than 15 minutes: a resume loads it again (from the copy of the last minutes)
        final long stale = DateTime.now().minusMinutes(16).getMillis();
        app.mStartPageLastUpdated = stale;
        controller.pause().resume();
        until(() -> app.mStartPageLastUpdated > stale);
        // The stale reload changes the timestamp but adds no request.
        assertEquals(calls, NewsCloudFlip.calls().size());

        // the menu's refresh asks the newscloud, and so does a returning connection after a change
        final long loaded = app.mStartPageLastUpdated;
        shadowOf(activity).clickMenuItem(R.id.menu_item_refresh);
        // The menu refresh adds exactly one request and a newer timestamp.
        until(() -> NewsCloudFlip.calls().size() == calls + 1 && app.mStartPageLastUpdated > loaded);
        assertEquals(Arrays.asList("LOKALES", "POLITIK", "SPORT"), tiles());
        // The connectivity broadcast triggers a request only with the configuration-changed flag
        // set; the count then reaches baseline plus two.
        app.mConfigurationChanged.set(true);
        activity.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        until(() -> NewsCloudFlip.calls().size() == calls + 2);
    }

    /** Lifts the finger of a drag over the view. */
    private void lift(View over) throws Exception {
        // The drag is handled by the enclosing DragContainer, so the release is sent to it rather
        // than to the tile.
        View root = flip;
        while (!(root instanceof DragContainer)) {
            root = (View) root.getParent();
        }
        int[] at = new int[2];
        int[] origin = new int[2];
        // Window coordinates of both views give the target's position relative to the container.
        over.getLocationInWindow(at);
        root.getLocationInWindow(origin);
        long now = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP,
                at[0] - origin[0] + over.getWidth() / 2f, at[1] - origin[1] + over.getHeight() / 2f, 0));
        // With the paused looper, the drop's posted work runs only when the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
