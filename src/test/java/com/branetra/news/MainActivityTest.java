/*
 * Drives MainActivity, the app's start page, through its drawer, menu key, action bar search, top
 * teasers, breaking news, pushed articles and first-start dialogs. Each test launches the activity
 * through start, which waits until the start page is shown, then acts on views and waits with the
 * StartPageTests helpers. Screens the app opens are checked through the intents that started
 * captures, not run, except where a test builds the next screen itself. setUp and tearDown bracket
 * every test with StartPageTests.reset and finish.
 */
package com.branetra.news;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.SearchView;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.branetra.auth.activity.AuthActivity;
import com.branetra.news.model.Article;
import com.branetra.news.model.Ressort;
import com.branetra.news.modules.article.ArticlePagerActivity;
import com.branetra.news.modules.categories.CategoriesActivity;
import com.branetra.news.modules.download.DownloadsActivity;
import com.branetra.news.modules.favourites.FavouritesActivity;
import com.branetra.news.modules.font.FontActivity;
import com.branetra.news.modules.media.MediaCenterActivity;
import com.branetra.news.modules.push.GCMActivity;
import com.branetra.news.modules.reporter.ReporterActivity;
import com.branetra.news.modules.search.SearchActivity;
import com.branetra.news.modules.start.list.StartListFragment;
import com.branetra.news.modules.tutorial.TutorialActivity;
import com.branetra.news.modules.tutorial.TutorialSettings;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlertDialog;

import se.emilsjolander.flipview.FlipView;

import static com.branetra.news.AppProcess.started;
import static com.branetra.news.StartPageTests.content;
import static com.branetra.news.StartPageTests.eventually;
import static com.branetra.news.StartPageTests.runFor;
import static com.branetra.news.StartPageTests.until;
import static com.branetra.news.StartPageTests.texts;
import static com.branetra.news.StartPageTests.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
@LooperMode(LooperMode.Mode.PAUSED)
public class MainActivityTest {

    /**
     * These are set by start and read by every test and helper after it.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private FlipView flip;

    @Before
    public void setUp() throws Exception {
        StartPageTests.reset();
    }

    @After
    public void tearDown() throws Exception {
        StartPageTests.finish();
    }

    private void start(Intent intent) throws Exception {
        controller = StartPageTests.launch(MainActivity.class, intent);
        activity = controller.get();
        flip = (FlipView) activity.findViewById(R.id.flip_view);
        // start returns only once the flip view shows the start page, so tests always act on a
        // loaded page.
        until(() -> StartPageTests.startPageShown(flip));
    }

    private void start() throws Exception {
        start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    private void tapRow(int position) {
        StartPageTests.tapRow(activity, position);
    }

    /**
     * The two arrays line up by index, each row with its expected screen. started consumes each
     * pending start, so a screen opened by an earlier row cannot satisfy a later wait. The
     * subscription and e-paper rows both open AuthActivity and are told apart by its screen extra.
     */
    @Test
    public void theDrawerRoutesEachRowThroughTheAccessCheck() throws Exception {
        start();
        // rows without a profile open at once; my subscription opens its screen; the e-paper needs
        // a profile, which the unpaid reader lacks: the login screen follows
        int[] rows = {NavigationItems.SECTION_CATEGORIES, NavigationItems.SECTION_FAVOURITES, NavigationItems.SECTION_MEDIA,
                NavigationItems.SECTION_REPORTER, NavigationItems.SECTION_OFFLINE, NavigationItems.SECTION_PUSH,
                NavigationItems.SECTION_FONT, NavigationItems.SECTION_ABO, NavigationItems.SECTION_E_PAPER};
        Class<?>[] screens = {CategoriesActivity.class, FavouritesActivity.class, MediaCenterActivity.class,
                ReporterActivity.class, DownloadsActivity.class, GCMActivity.class, FontActivity.class, AuthActivity.class, AuthActivity.class};
        for (int i = 0; i < rows.length; i++) {
            tapRow(rows[i]);
            Intent intent = started(screens[i]);
            if (rows[i] == NavigationItems.SECTION_ABO) {
                assertEquals(AuthActivity.SCREEN_MY_ABO, intent.getIntExtra(AuthActivity.SCREEN_TO_OPEN, -1));
            } else if (rows[i] == NavigationItems.SECTION_E_PAPER) {
                assertEquals(AuthActivity.SCREEN_UNIVERSAL_SCREEN, intent.getIntExtra(AuthActivity.SCREEN_TO_OPEN, -1));
                assertEquals("epaper", intent.getStringExtra("com.branetra.auth.utils.Consts.EXTRA_PROFILE_NAME"));
            }
        }
    }

    @Test
    public void theSwitchRowTurnsTheListStartPageOnAndDisablesTheCategoriesRow() throws Exception {
        start();
        ListView drawer = (ListView) activity.findViewById(R.id.navigation_drawer);
        // The row view is taken from the drawer's adapter rather than from the list's children, so
        // it exists whether or not the drawer is open; the click goes to its switch.
        View row = drawer.getAdapter().getView(NavigationItems.SECTION_LIST, null, drawer);
        ((CompoundButton) row.findViewById(R.id.switchWidget)).performClick();
        eventually(() -> {
            assertTrue(GlobalSettings.getInstance(activity).isStartListEnabled());
            assertTrue(activity.getSupportFragmentManager().findFragmentByTag("startList") instanceof StartListFragment);
            // The list start page loads start.html from the app's assets into the page's web view.
            assertEquals("file:///android_asset/start.html", shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl());
        });
        // With the list start page on, tapping the categories row must start nothing within 300
        // ms.
        tapRow(NavigationItems.SECTION_CATEGORIES);
        runFor(300);
        assertFalse(StartPageTests.startedNames().contains(CategoriesActivity.class.getName()));
    }

    /** The system's search manager, which reads an activity's searchable configuration from the manifest. */
    @Implements(SearchManager.class)
    public static class SystemSearchManager {
        /**
         * Looks up the activity's info with its meta data and builds the SearchableInfo through
         * the hidden static getActivityMetaData of SearchableInfo, called by reflection with 0 as
         * its int argument.
         */
        @Implementation
        protected SearchableInfo getSearchableInfo(ComponentName component) throws Exception {
            Context context = RuntimeEnvironment.getApplication();
            ActivityInfo info = context.getPackageManager().getActivityInfo(component, PackageManager.GET_META_DATA);
            return (SearchableInfo) SearchableInfo.class.getMethod("getActivityMetaData", Context.class,
                    ActivityInfo.class, int.class).invoke(null, context, info, 0);
        }
    }

    /**
     * The shadow applies to this test only, so the search view can find a searchable configuration
     * for the activity.
     */
    @Test
    @Config(shadows = SystemSearchManager.class)
    public void theSearchOfTheActionBarStartsTheSearchScreen() throws Exception {
        start();
        // the action bar asks for the menu
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        SearchView search = (SearchView) menu.findItem(R.id.menu_item_search).getActionView();
        // Submitting the query, through the second argument true, is what sends the search to
        // SearchActivity.
        search.setQuery("Brücke", true);
        Intent intent = started(SearchActivity.class);
        assertEquals(Intent.ACTION_SEARCH, intent.getAction());
        assertEquals("Brücke", intent.getStringExtra(SearchManager.QUERY));
    }

    @Test
    public void anInfoPageOpensAsAnArticle() throws Exception {
        start();
        tapRow(NavigationItems.SECTION_IMPRESS);
        // The info page is handed over as a parcelled article with its title and content. The
        // pager built from that intent then needs time to show the page with id 900002.
        Intent intent = started(ArticlePagerActivity.class);
        assertEquals("Impressum", intent.getStringExtra("EXTRA_ACTIONBAR_TITLE"));
        Article article = intent.getParcelableExtra("EXTRA_ARTICLE");
        assertTrue(article.getContent().contains("Herausgeber"));
        // the pager starts with the fetched article
        ArticlePagerActivity pager = Screens.start(intent);
        until(() -> Screens.page(pager, "900002") != null);
        assertEquals("Impressum", Screens.page(pager, "900002").getArticleObject().getTitle());
    }

    @Test
    public void aPushedArticleOpensOnceTheStartPageHasLoaded() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        intent.putExtra("EXTRA_ARTICLE_URL", "article_1002.json");
        // Access to articles is granted before the launch, so the article named in the start
        // intent opens as soon as the start page has loaded.
        StartPageTests.grantArticles();
        start(intent);
        assertEquals("article_1002.json", started(ArticlePagerActivity.class).getStringExtra("EXTRA_ARTICLE_URL"));
        // a push while the app runs comes as a new intent, between pause and resume as the system hands it
        controller.pause().newIntent(new Intent(activity, MainActivity.class).putExtra("EXTRA_ARTICLE_URL", "article_1003.json")).resume();
        assertEquals("article_1003.json", started(ArticlePagerActivity.class).getStringExtra("EXTRA_ARTICLE_URL"));
    }

    @Test
    public void theBreakingNewsAndATopTeaserOpenTheirArticlesAndTheArrowsTurnTheTopTeasers() throws Exception {
        start();
        StartPageTests.grantArticles();
        final ViewPager pager = (ViewPager) views(content(activity), R.id.viewpagerTopTeasers).get(0);
        // The index before the first press is the base: the next arrow must turn it to first + 1
        // and the previous arrow back to first.
        final int first = pager.getCurrentItem();
        press("Nächster Artikel");
        until(() -> pager.getCurrentItem() == first + 1);
        press("Vorheriger Artikel");
        until(() -> pager.getCurrentItem() == first);
        press("Nächster Artikel");
        until(() -> pager.getCurrentItem() == first + 1);

        // Only the teasers the pager holds as children at the moment are searched, and the one
        // whose title matches is clicked.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (texts(pager.getChildAt(i), R.id.topTeaserArticleTitle).contains("Landtag beschließt neuen Haushalt")) {
                pager.getChildAt(i).performClick();
                break;
            }
        }
        Intent teaser = started(ArticlePagerActivity.class);
        assertEquals(1, teaser.getIntExtra("EXTRA_POSITION", -1));
        assertEquals(3, ((Ressort) teaser.getParcelableExtra("EXTRA_RESSORT")).getArticles().size());

        views(content(activity), R.id.breakingNewsContent).get(0).performClick();
        Intent intent = started(ArticlePagerActivity.class);
        assertEquals("Sturmflut: Hafen gesperrt", ((Article) intent.getParcelableExtra("EXTRA_ARTICLE")).getTitle());
        // Once its article has opened, the breaking news is gone from the page and recorded as not
        // to be shown again.
        assertTrue(views(content(activity), R.id.breakingNewsContent).isEmpty());
        assertFalse(GlobalSettings.getInstance(activity).isBreakingNewsNeededToShow("Sturmflut: Hafen gesperrt"));
    }

    /** Presses the top teasers' button with the description. */
    private void press(String description) {
        // Buttons without an id are searched by content description. If none matches, an
        // AssertionError naming the description fails the test.
        for (View button : views(content(activity), View.NO_ID)) {
            if (description.equals(button.getContentDescription())) {
                button.performClick();
                return;
            }
        }
        throw new AssertionError("no button " + description);
    }

    private static String lastDialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null when there is no dialog yet or its message is null, as with the opt-in
        // dialog, which is built around a web view.
        return dialog == null || shadowOf(dialog).getMessage() == null ? null : shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void theMenuKeyOpensAndClosesTheDrawer() throws Exception {
        start();
        final DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        final View panel = activity.findViewById(R.id.navigation_drawer);
        activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        StartPageTests.drawnUntil(activity, () -> drawer.isDrawerOpen(panel));
        activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        // The second wait uses isDrawerVisible, which stays true while the drawer slides shut, so
        // it ends only once the drawer is fully closed.
        StartPageTests.drawnUntil(activity, () -> !drawer.isDrawerVisible(panel));
    }

    @Test
    public void theHomeTutorialIsShownOnceThenTheTrackingOptInThenTheOfflineNotice() throws Exception {
        start();
        Intent tutorial = started(TutorialActivity.class);
        TutorialActivity shown = Robolectric.buildActivity(TutorialActivity.class, tutorial).setup().get();
        // Tapping the tutorial view finishes it and records tutorial 2 as shown, which the second
        // launch below relies on.
        shown.findViewById(R.id.mainTutorial).performClick();
        assertTrue(shown.isFinishing());
        assertTrue(TutorialSettings.getInstance(activity).didShowTutorial(2));

        // back on the start page: the opt-in with its page, then thanks
        CustomApplication app = (CustomApplication) activity.getApplication();
        // The last offline notice is dated three minutes back and the active network is removed.
        // The pause and resume then run the activity's resume path under these settings.
        app.mLastOfflineDialogShown = DateTime.now().minusMinutes(3);
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        controller.pause().resume();
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.trackingContent) != null);
        AlertDialog optIn = ShadowAlertDialog.getLatestAlertDialog();
        WebView page = (WebView) optIn.findViewById(R.id.trackingContent);
        assertEquals("http://info.example/tracking/optin.html", shadowOf(page).getLastLoadedUrl());
        // Accepting the opt-in turns tracking on and shows the thank-you dialog, and accepting
        // that dialog brings up the offline notice.
        optIn.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        eventually(() -> {
            assertTrue(GlobalSettings.getInstance(activity).isTrackingEnabled());
            assertEquals(activity.getString(R.string.tracking_dialog_thankyou_text), lastDialogMessage());
        });
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        eventually(() -> assertEquals(activity.getString(R.string.device_is_offline_complete), lastDialogMessage()));

        // the next start shows no home tutorial; the drawer's first opening shows the menu tutorial
        controller.pause().stop().destroy();
        controller = StartPageTests.launch(MainActivity.class, new Intent(activity, MainActivity.class));
        activity = controller.get();
        final FlipView next = (FlipView) activity.findViewById(R.id.flip_view);
        until(() -> next.getPageCount() > 0);
        StartPageTests.startedNames();
        runFor(2500);
        assertFalse(StartPageTests.startedNames().contains(TutorialActivity.class.getName()));
        activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        final DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        StartPageTests.drawnUntil(activity, () -> drawer.isDrawerOpen(activity.findViewById(R.id.navigation_drawer)));
        assertEquals(1, started(TutorialActivity.class).getIntExtra("ARG_TYPE", -1));
    }
}
