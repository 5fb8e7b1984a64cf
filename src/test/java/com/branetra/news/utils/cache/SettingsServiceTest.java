/*
 * Starts SettingsService actions the way the screens do, each with its own data (a read mark, an
 * image list, a categories configuration, favourites and a font size), then waits until the
 * image-download event has arrived and the services are idle before checking each stored result.
 * The test registers itself on the default EventBus in setUp, so onEvent can record every
 * OnImageDownloadFinishedEvent as "type:id", and unregisters in tearDown so the bus does not keep
 * this instance for later tests.
 */
package com.branetra.news.utils.cache;

import android.app.Application;

import com.branetra.news.AppProcess;
import com.branetra.news.GlobalSettings;
import com.branetra.news.R;
import com.branetra.news.model.Article;
import com.branetra.news.model.Ressort;
import com.branetra.news.modules.categories.CategoriesSettings;
import com.branetra.news.modules.download.CachePreferences;
import com.branetra.news.modules.download.OnImageDownloadFinishedEvent;
import com.branetra.news.modules.font.FontActivity;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import de.greenrobot.event.EventBus;
import standins.StandIns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The SettingsService actions that the screens start store what they carry: read marks, cached
 * images, the categories configuration, the favourites ressort and the font size.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class SettingsServiceTest {

    /**
     * Base of the article and image URLs; the cache keys below are built on it.
     */
    private static final String STORE = "http://s3-eu-west-1.amazonaws.com/oz-live-eu";

    private Application mApp;
    /**
     * Filled by onEvent, which runs on whichever thread posts the event, hence the additions under
     * the list's lock.
     */
    private final List<String> mImagesDone = new ArrayList<>();

    @Before
    public void setUp() {
        AppProcess.fresh();
        StandIns.start();
        mApp = RuntimeEnvironment.getApplication();
        // EventBus finds onEvent by its name and parameter type; registration must come before any
        // action is started, or an early event would be missed.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        // Without this the default bus would keep this instance and hand it events from later
        // tests.
        EventBus.getDefault().unregister(this);
    }

    public void onEvent(OnImageDownloadFinishedEvent event) {
        synchronized (mImagesDone) {
            mImagesDone.add(event.getType() + ":" + event.getId());
        }
    }

    @Test
    public void actionsStartedByScreensAreStored() throws Exception {
        // the article pager marks the article read
        String json = new String(Files.readAllBytes(Paths.get("stubs/content/s3-eu-west-1.amazonaws.com/oz-live-eu/articles/article_1001.json")), StandardCharsets.UTF_8);
        // The same article JSON is both marked read here and cached below as a favourite.
        Article article = new Gson().fromJson(json, Article.class);
        SettingsService.startActionMarkAsRead(mApp, article);
        // the offline download caches an article's images
        String image = STORE + "/images/lokales/artikel_1001.png";
        // Wrapped in an ArrayList, the type the action takes for its URLs.
        SettingsService.startActionCacheImages(mApp, new ArrayList<>(Collections.singletonList(image)),
                OnImageDownloadFinishedEvent.TYPE_ARTICLE, "1001");
        // the categories screen keeps the chosen ressorts
        Ressort lokales = new Ressort("Lokales", "ressort_lokales_1.json", null);
        // The path is set on top of the constructor, and the configuration check below reads it
        // back.
        lokales.setRessortPath("ressort_lokales_1.json");
        lokales.setActive(true);
        SettingsService.startActionCacheConfiguration(mApp, new ArrayList<>(Collections.singletonList(lokales)));
        // the article menu marks a cached article and one not cached as favourites
        String cached = STORE + "/articles/article_1001.json";
        // Written to the cache first, so this favourite is found locally while article_1002 is not
        // cached.
        Cache.getInstance(mApp).writeToCache(cached, json);
        CachePreferences.getInstance(mApp).markAsFavourite(mApp, cached);
        CachePreferences.getInstance(mApp).markAsFavourite(mApp, STORE + "/articles/article_1002.json");
        // the font screen: small
        ActivityController<FontActivity> font = Robolectric.buildActivity(FontActivity.class).setup();
        // The small size's "active" view stores the zoom checked below.
        font.get().findViewById(R.id.smallContainer).findViewById(R.id.active).performClick();

        // Both conditions: the image event can arrive before the other actions' services are done.
        assertTrue(AppProcess.runUntil(() -> !mImagesDone.isEmpty() && AppProcess.servicesIdle(), 30000));
        assertEquals(1717313400000L, CachePreferences.getInstance(mApp).getTimeStampLastReaded(cached));
        // Exactly one event for the whole image list, carrying the type and the id passed with it.
        assertEquals(Collections.singletonList(OnImageDownloadFinishedEvent.TYPE_ARTICLE + ":1001"), mImagesDone);
        File cachedImage = Cache.getInstance(mApp).getFileFromCache(image);
        // A non-empty file shows the image was really downloaded and stored, not just recorded.
        assertTrue(cachedImage.length() > 0);
        List<Ressort> configuration = CategoriesSettings.getInstance(mApp).getConfiguration();
        assertEquals("ressort_lokales_1.json", configuration.get(0).getRessortPath());
        assertEquals(1, configuration.size());
        // The favourites ressort is kept in the cache as JSON under the favourites title string as
        // its key.
        Ressort favourites = new Gson().fromJson(Cache.getInstance(mApp).readData(mApp.getString(R.string.titleFavourites)), Ressort.class);
        // Only the cached article's title is in it; the favourite that was never cached is left
        // out.
        assertEquals(Arrays.asList("Neue Brücke über die Warnow freigegeben"), titles(favourites));
        assertEquals("14", GlobalSettings.getInstance(mApp).getCurrentZoom());
        font.pause().stop().destroy();
    }

    /**
     * Collects the article titles of a ressort in its order.
     */
    private static List<String> titles(Ressort ressort) {
        List<String> titles = new ArrayList<>();
        for (Article article : ressort.getArticles()) {
            titles.add(article.getTitle());
        }
        return titles;
    }
}
