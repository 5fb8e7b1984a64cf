/*
 * Drives one favourite through its whole life under Robolectric with a paused looper. The article
 * pager's menu marks it and CachePreferences stores it. The favourites screen's WebView page then
 * receives it through the "Favourite" JavaScript interface, a row tap opens the pager on it, and
 * removing it clears both the page and the store. Each step calls the interface object directly
 * instead of running the page's script, and reads back what the app wrote: the JSON file the
 * WebView points to, or the last script it evaluated. Later steps depend on the favourite stored
 * by the earlier ones.
 */
package com.branetra.news.modules.favourites;

import android.content.Intent;
import android.webkit.WebView;

import com.branetra.news.AppProcess;
import com.branetra.news.R;
import com.branetra.news.Screens;
import com.branetra.news.modules.article.ArticlePagerActivity;
import com.branetra.news.modules.download.CachePreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The favourites overview: an article marked in the pager is listed, opened and removed.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class FavouritesTest {

    /**
     * The key CachePreferences stores the favourite under; removeArticle below must be given this
     * same string.
     */
    private static final String ARTICLE = "http://s3-eu-west-1.amazonaws.com/oz-live-eu/articles/article_2002.json";
    private static final String TITLE = "Giraffen-Nachwuchs im Zoo";

    @Before
    public void setUp() throws Exception {
        // Resets app and screen state, so no favourite from an earlier test is already stored when
        // the overview is opened.
        Screens.fresh();
    }

    @Test
    public void favouriteIsListedOpenedAndRemovedInTheOverview() throws Exception {
        // marked in the article's menu
        ArticlePagerActivity marked = Screens.openRessort("ressort_panorama_1.json");
        Screens.waitForPage(marked, "2002");
        ((android.support.v4.view.ViewPager) marked.findViewById(R.id.pager)).setCurrentItem(1);
        // The assertion after the click shows that the article marked is the one with ARTICLE's
        // URL, which makes pager item 1 the article waited for above.
        assertTrue(shadowOf(marked).clickMenuItem(R.id.menu_item_favourite));
        assertTrue(CachePreferences.getInstance(marked).isFavourite(ARTICLE));

        // the overview hands its page the stored favourites
        FavouritesActivity overview = Screens.start(new Intent(marked, FavouritesActivity.class));
        WebView webView = (WebView) overview.findViewById(R.id.webview);
        assertEquals("file:///android_asset/favourites.html", shadowOf(webView).getLastLoadedUrl());
        FavouritesWebInterface page = (FavouritesWebInterface) shadowOf(webView).getJavascriptInterface("Favourite");
        // The ready callback is repeated on every poll because one call may not leave the title in
        // the file yet; runUntil returns false after 30000 ms, which fails the assertion.
        assertTrue(AppProcess.runUntil(() -> {
            page.templateReadyToLoadJSON();
            return favourites(webView).contains(TITLE);
        }, 30000));

        // a tap on the row opens the pager on the stored favourites
        page.loadArticle(0);
        ArticlePagerActivity opened = Screens.startNext();
        assertEquals("Favoriten", opened.getSupportActionBar().getTitle());
        assertEquals(TITLE, Screens.text(Screens.waitForPage(opened, "2002"), R.id.title));

        // removed from the list: the page is told, and the stored favourites follow
        page.removeArticle(ARTICLE);
        assertEquals("didDeleteArticle();", shadowOf(webView).getLastEvaluatedJavascript());
        assertFalse(CachePreferences.getInstance(overview).isFavourite(ARTICLE));
        // The list file is rewritten only when the page asks for its JSON, so the callback is
        // repeated until the title has disappeared from it.
        assertTrue(AppProcess.runUntil(() -> {
            page.templateReadyToLoadJSON();
            return !favourites(webView).contains(TITLE);
        }, 30000));
    }

    /**
     * Reads the file Screens.jsonPath names for the WebView; a missing or unreadable file gives an
     * empty string, so the polls keep waiting instead of throwing.
     */
    private static String favourites(WebView webView) {
        try {
            return new String(Files.readAllBytes(new File(Screens.jsonPath(webView)).toPath()), "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }
}
