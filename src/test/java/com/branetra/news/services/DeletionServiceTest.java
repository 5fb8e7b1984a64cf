/*
 * Tests the cache clean-up: the first test writes three cached articles, dates two of them six
 * days back, marks one of those a favourite and one read, starts MainActivity so it schedules its
 * repeating alarm, fires the alarm and waits for the service to finish before checking files and
 * CachePreferences. The second test writes a complete entry and then feeds the cache a download
 * stream that fails partway, checking that no file is left for that key. Both work on the Cache
 * and CachePreferences singletons, keyed by the article URLs.
 */
package com.branetra.news.services;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;

import com.branetra.news.AppProcess;
import com.branetra.news.MainActivity;
import com.branetra.news.modules.download.CachePreferences;
import com.branetra.news.utils.cache.Cache;
import com.branetra.news.utils.network.NewsCloudRESTClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.concurrent.TimeUnit;

import standins.StandIns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The daily clean-up alarm that MainActivity sets deletes the cached files older than five days
 * that are not favourites, and forgets them; favourites, newer files and read marks stay.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class DeletionServiceTest {

    /**
     * Article URLs under the REST client's base URL; the cache and CachePreferences both key their
     * entries by these strings.
     */
    private static final String OLD = NewsCloudRESTClient.BASE_URL + "/articles/article_9001.json";
    private static final String OLD_FAVOURITE = NewsCloudRESTClient.BASE_URL + "/articles/article_9002.json";
    private static final String RECENT = NewsCloudRESTClient.BASE_URL + "/articles/article_9003.json";

    private Application mApp;

    @Before
    public void setUp() {
        AppProcess.fresh();
        StandIns.start();
        mApp = RuntimeEnvironment.getApplication();
    }

    @Test
    public void dailyAlarmDeletesOldCacheFilesButFavourites() throws Exception {
        Cache cache = Cache.getInstance(mApp);
        CachePreferences prefs = CachePreferences.getInstance(mApp);
        File old = new File(cache.writeToCache(OLD, "{\"articleNodeId\":\"9001\"}"));
        File oldFavourite = new File(cache.writeToCache(OLD_FAVOURITE, "{\"articleNodeId\":\"9002\"}"));
        File recent = new File(cache.writeToCache(RECENT, "{\"articleNodeId\":\"9003\"}"));
        // Six days back passes the clean-up's age limit, while the recent file keeps its time of
        // writing.
        long sixDaysAgo = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(6);
        // setLastModified returns false when the time cannot be set, which would make the deletion
        // checks meaningless.
        assertTrue(old.setLastModified(sixDaysAgo) && oldFavourite.setLastModified(sixDaysAgo));
        prefs.markAsFavourite(mApp, OLD_FAVOURITE);
        // A read mark with a fixed time, checked below to be the same after the file is gone.
        prefs.markAsRead(OLD, 1717308000000L);

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE));
        // MainActivity's alarm is the next scheduled one; its interval must be one day.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(TimeUnit.DAYS.toMillis(1), alarm.getIntervalMs());
        // Sending the alarm's PendingIntent starts the clean-up at once instead of waiting a day.
        alarm.operation.send();
        // The file being gone is not enough: the service may not yet have updated the preferences,
        // hence also waiting for the services to be idle.
        assertTrue(AppProcess.runUntil(() -> !old.exists() && AppProcess.servicesIdle(), 30000));

        // An empty path means the deleted entry was forgotten, not merely its file removed.
        assertEquals("", prefs.getLocalPath(OLD));
        assertTrue(oldFavourite.exists());
        assertEquals(oldFavourite.getPath(), prefs.getLocalPath(OLD_FAVOURITE));
        assertTrue(recent.exists());
        assertEquals(recent.getPath(), prefs.getLocalPath(RECENT));
        // Read marks survive the clean-up of the file they belong to.
        assertEquals(1717308000000L, prefs.getTimeStampLastReaded(OLD));
        main.pause().stop().destroy();
    }

    @Test
    public void brokenDownloadLeavesNoPartialFileAtTheRecordedPath() {
        Cache cache = Cache.getInstance(mApp);
        // A complete copy is written first, so the checks below show that a failed write does not
        // leave it readable either.
        cache.writeToCache(RECENT, "{\"articleNodeId\":\"9003\"}");
        // The stream yields the start of a JSON object and then throws on the next read, like a
        // dropped connection.
        InputStream broken = new SequenceInputStream(new ByteArrayInputStream("{\"article".getBytes()), new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("connection reset");
            }
        });
        // The failed write returns null instead of a path.
        assertNull(cache.writeToCache(broken, RECENT, true));
        // -1 and a null read mean no file is left for the key, neither the partial one nor the
        // earlier complete one.
        assertEquals(-1, cache.getLastModified(RECENT));
        assertNull(cache.readData(RECENT));
    }
}
