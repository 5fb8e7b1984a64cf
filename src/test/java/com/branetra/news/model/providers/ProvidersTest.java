/*
 * Uses the two content providers through their consumer classes on a fresh process's database. The
 * news provider adds a row for a cached file on first lookup, can mark it favourite and deletes it
 * by id. The tracking provider queues actions and ecommerce rows until deleteAllButFirst clears
 * all but the first.
 */
package com.branetra.news.model.providers;

import android.app.Application;
import android.content.ContentValues;

import com.branetra.news.AppProcess;
import com.branetra.news.model.CacheItem;
import com.branetra.news.model.EcommerceInfo;
import com.branetra.news.model.consumers.NewsConsumer;
import com.branetra.news.model.consumers.TrackingConsumer;
import com.branetra.news.utils.cache.Cache;
import com.branetra.news.utils.network.NewsCloudRESTClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * The local database through the two content providers, as their consumers use it.
 */
@RunWith(RobolectricTestRunner.class)
public class ProvidersTest {

    /**
     * A www path that the cache and the news provider both key on.
     */
    private static final String CACHED = NewsCloudRESTClient.BASE_URL + "/articles/article_1001.json";

    private Application mApp;

    @Before
    public void setUp() {
        // A fresh process per test, so the tables start empty and ids start at 1.
        AppProcess.fresh();
        mApp = RuntimeEnvironment.getApplication();
    }

    @Test
    public void newsProviderKeepsCachedItems() {
        Cache.getInstance(mApp).writeToCache(CACHED, "{\"articleNodeId\":\"1001\"}");
        // a cached file without a row gets one, once; a file not cached gets none
        assertEquals(CACHED, NewsConsumer.loadCacheItemByWWWPath(mApp, CACHED).getWwwPath());
        // The second lookup finds the row the first one made, so the count below is 1, not 2.
        assertEquals(CACHED, NewsConsumer.loadCacheItemByWWWPath(mApp, CACHED).getWwwPath());
        // A path with no cached file gets no row and gives null.
        assertNull(NewsConsumer.loadCacheItemByWWWPath(mApp, CACHED.replace("1001", "1002")));
        assertEquals(1, NewsConsumer.loadListOfCacheItems(mApp, null, null).size());

        ContentValues favourite = new ContentValues();
        favourite.put("wwwPath", CACHED);
        favourite.put("favourite", true);
        // Selected by wwwPath; the result is the number of rows changed.
        assertEquals(1, NewsConsumer.updateItem(mApp, favourite));
        assertEquals(1, NewsConsumer.loadListOfCacheItems(mApp, "favourite=?", new String[]{NewsConsumer.SQLITE_TRUE}).size());

        // The one row has id 1, as the first row of an empty table.
        assertEquals(1, NewsConsumer.deleteItem(mApp, 1));
        assertEquals(0, NewsConsumer.loadListOfCacheItems(mApp, null, null).size());
    }

    @Test
    public void trackingProviderQueuesActionsUntilSent() {
        // Timestamps 1000, 1060 and 1120 are 60 apart, so each row's previous time can be checked
        // below.
        TrackingConsumer.saveActionItem(mApp, "Startseite", "http://app/start", 1, "7", 1000);
        TrackingConsumer.saveActionItem(mApp, "Artikel", "http://app/artikel", 1, "7", 1060);
        TrackingConsumer.saveEcommerceItem(mApp, "7", "GPA.1234", 3.99, 0.27, false, "[]", 1120, 1);

        // as the upload reads them: all but the kept first row; each knows the time of the one before
        List<EcommerceInfo> queued = TrackingConsumer.loadListOfCacheItems(mApp, "actionName is not ?", new String[]{"INIT"});
        assertEquals(Arrays.asList("Startseite@1000<-", "Artikel@1060<-1000", "GPA.1234@1120<-1060"), describe(queued));
        EcommerceInfo order = TrackingConsumer.loadListOfCacheItems(mApp, "orderId=?", new String[]{"GPA.1234"}).get(0);
        // The total comes back as a float, so it is compared within 0.001.
        assertEquals(3.99f, order.getGrandTotal(), 0.001f);
        assertEquals("http://app/start", TrackingConsumer.loadListOfCacheItems(mApp, "actionName=?", new String[]{"Startseite"}).get(0).getUrl());

        // once sent: the first row stays as INIT, the rest are gone
        assertEquals(2, TrackingConsumer.deleteAllButFirst(mApp));
        assertEquals(0, TrackingConsumer.loadListOfCacheItems(mApp, "actionName is not ?", new String[]{"INIT"}).size());
        assertEquals(1, TrackingConsumer.loadListOfCacheItems(mApp, "actionName=?", new String[]{"INIT"}).size());
    }

    /** Each row as name-or-order@timestamp<-previous timestamp, oldest first. */
    private static List<String> describe(List<EcommerceInfo> rows) {
        List<String> described = new ArrayList<>();
        for (EcommerceInfo row : rows) {
            // Ecommerce rows have an empty action name, so the order id names them.
            String name = row.getActionName().isEmpty() ? row.getOrderId() : row.getActionName();
            // Rows are loaded newest first and each is put at the front, giving oldest first; row
            // 1 has no row before it, so its previous time stays empty.
            described.add(0, name + "@" + row.getUnixTimestamp() + "<-" + (row.getId() == 1 ? "" : row.getPreviousUnixTimestamp()));
        }
        return described;
    }
}
