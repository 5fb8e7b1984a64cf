package com.branetra.news.model.db;

import android.content.Context;

import com.branetra.news.model.CacheItem;
import com.branetra.news.model.EcommerceInfo;
import com.branetra.news.model.consumers.NewsConsumer;
import com.branetra.news.model.consumers.TrackingConsumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ColumnsTest {

    /** The consumers' projections name the columns of the tables the providers hold. */
    @Test
    public void consumersReadRowsBackThroughTheirProjections() {
        Context context = RuntimeEnvironment.getApplication();
        NewsConsumer.saveItem(context, "/data/a.cache", "articles/article_1.json", true, 5L, "Mon");
        List<CacheItem> favourites = NewsConsumer.loadListOfCacheItems(context, "favourite=?", new String[] { "1" });
        assertEquals(1, favourites.size());
        assertEquals("articles/article_1.json", favourites.get(0).getWwwPath());

        TrackingConsumer.saveActionItem(context, "Start", "http://app/start", 1L, "7", 100L);
        List<EcommerceInfo> rows = TrackingConsumer.loadListOfCacheItems(context, "actionName is not ?", new String[] { "INIT" });
        assertEquals(1, rows.size());
        assertEquals("http://app/start", rows.get(0).getUrl());
    }
}
