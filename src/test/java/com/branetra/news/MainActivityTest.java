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
import standins.NewsCloudFlip;

import static com.branetra.news.AppProcess.run;
import static com.branetra.news.AppProcess.started;
import static com.branetra.news.AppProcess.until;
import static com.branetra.news.StartPageTests.content;
import static com.branetra.news.StartPageTests.texts;
import static com.branetra.news.StartPageTests.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
@LooperMode(LooperMode.Mode.PAUSED)
public class MainActivityTest {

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
        until(() -> NewsCloudFlip.calls().size() >= 2 && flip.getPageCount() > 0);
        run(300);
    }

    private void start() throws Exception {
        start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    /** Taps the drawer's row at the position, as a finger would. */
    private void tapRow(int position) {
        ListView drawer = (ListView) activity.findViewById(R.id.navigation_drawer);
        drawer.performItemClick(drawer.getAdapter().getView(position, null, drawer), position, position);
    }

    @Test
    public void theDrawerRoutesEachRowThroughTheAccessCheck() throws Exception {
        start();
        tapRow(NavigationItems.SECTION_CATEGORIES);
        assertNotNull(started(CategoriesActivity.class));
        // the e-paper needs a profile, which the unpaid reader lacks: the login screen follows
        tapRow(6);
        assertEquals("epaper", started(AuthActivity.class).getStringExtra("com.branetra.auth.utils.Consts.EXTRA_PROFILE_NAME"));
    }

    @Test
    public void theSwitchRowTurnsTheListStartPageOnAndDisablesTheCategoriesRow() throws Exception {
        start();
        ListView drawer = (ListView) activity.findViewById(R.id.navigation_drawer);
        View row = drawer.getAdapter().getView(NavigationItems.SECTION_LIST, null, drawer);
        ((CompoundButton) row.findViewById(R.id.switchWidget)).performClick();
        run(300);
        assertTrue(GlobalSettings.getInstance(activity).isStartListEnabled());
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("startList") instanceof StartListFragment);
        assertEquals("file:///android_asset/start.html", shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl());
        tapRow(NavigationItems.SECTION_CATEGORIES);
        run(300);
        assertFalse(StartPageTests.startedNames().contains(CategoriesActivity.class.getName()));
    }

    /** The system's search manager, which reads an activity's searchable configuration from the manifest. */
    @Implements(SearchManager.class)
    public static class SystemSearchManager {
        @Implementation
        protected SearchableInfo getSearchableInfo(ComponentName component) throws Exception {
            Context context = RuntimeEnvironment.getApplication();
            ActivityInfo info = context.getPackageManager().getActivityInfo(component, PackageManager.GET_META_DATA);
            return (SearchableInfo) SearchableInfo.class.getMethod("getActivityMetaData", Context.class,
                    ActivityInfo.class, int.class).invoke(null, context, info, 0);
        }
    }

    @Test
    @Config(shadows = SystemSearchManager.class)
    public void theSearchOfTheActionBarStartsTheSearchScreen() throws Exception {
        start();
        // the action bar asks for the menu
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        SearchView search = (SearchView) menu.findItem(R.id.menu_item_search).getActionView();
        search.setQuery("Brücke", true);
        Intent intent = started(SearchActivity.class);
        assertEquals(Intent.ACTION_SEARCH, intent.getAction());
        assertEquals("Brücke", intent.getStringExtra(SearchManager.QUERY));
    }

    @Test
    public void anInfoPageOpensAsAnArticle() throws Exception {
        start();
        tapRow(NavigationItems.SECTION_IMPRESS);
        Intent intent = started(ArticlePagerActivity.class);
        assertEquals("Impressum", intent.getStringExtra("EXTRA_ACTIONBAR_TITLE"));
        Article article = intent.getParcelableExtra("EXTRA_ARTICLE");
        assertTrue(article.getContent().contains("Herausgeber"));
    }

    @Test
    public void aPushedArticleOpensOnceTheStartPageHasLoaded() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        intent.putExtra("EXTRA_ARTICLE_URL", "article_1002.json");
        StartPageTests.grantArticles();
        start(intent);
        assertEquals("article_1002.json", started(ArticlePagerActivity.class).getStringExtra("EXTRA_ARTICLE_URL"));
    }

    @Test
    public void theBreakingNewsAndATopTeaserOpenTheirArticlesAndTheArrowsTurnTheTopTeasers() throws Exception {
        start();
        StartPageTests.grantArticles();
        final ViewPager pager = (ViewPager) views(content(activity), R.id.viewpagerTopTeasers).get(0);
        final int first = pager.getCurrentItem();
        for (View button : views(content(activity), View.NO_ID)) {
            if ("Nächster Artikel".equals(button.getContentDescription())) {
                button.performClick();
                break;
            }
        }
        until(() -> pager.getCurrentItem() == first + 1);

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
        assertTrue(views(content(activity), R.id.breakingNewsContent).isEmpty());
        assertFalse(GlobalSettings.getInstance(activity).isBreakingNewsNeededToShow("Sturmflut: Hafen gesperrt"));
    }

    @Test
    public void theMenuKeyOpensAndClosesTheDrawer() throws Exception {
        start();
        final DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        final View panel = activity.findViewById(R.id.navigation_drawer);
        activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        StartPageTests.drawnUntil(activity, () -> drawer.isDrawerOpen(panel));
        activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        StartPageTests.drawnUntil(activity, () -> !drawer.isDrawerVisible(panel));
    }

    @Test
    public void theHomeTutorialIsShownOnceThenTheTrackingOptInThenTheOfflineNotice() throws Exception {
        start();
        Intent tutorial = started(TutorialActivity.class);
        TutorialActivity shown = Robolectric.buildActivity(TutorialActivity.class, tutorial).setup().get();
        shown.findViewById(R.id.mainTutorial).performClick();
        assertTrue(shown.isFinishing());
        assertTrue(TutorialSettings.getInstance(activity).didShowTutorial(2));

        // back on the start page: the opt-in with its page, then thanks
        CustomApplication app = (CustomApplication) activity.getApplication();
        app.mLastOfflineDialogShown = DateTime.now().minusMinutes(3);
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        controller.pause().resume();
        run(300);
        AlertDialog optIn = ShadowAlertDialog.getLatestAlertDialog();
        WebView page = (WebView) optIn.findViewById(R.id.trackingContent);
        assertEquals("http://info.example/tracking/optin.html", shadowOf(page).getLastLoadedUrl());
        optIn.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        run(300);
        assertTrue(GlobalSettings.getInstance(activity).isTrackingEnabled());
        AlertDialog thanks = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.tracking_dialog_thankyou_text), shadowOf(thanks).getMessage().toString());
        thanks.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        run(1800);
        assertEquals(activity.getString(R.string.device_is_offline_complete),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
