/*
 * Each test resets app state, then reaches the push code only from the outside. It starts
 * MainActivity, broadcasts a RECEIVE intent into the app, and reads the notification manager, the
 * saved intents of PendingIntents, and the channel list PushChannels keeps per registration token.
 * With the looper paused, nothing posted runs until AppProcess runs it, so each expectation is
 * polled with a 30000 ms limit.
 */
package com.branetra.news.modules.push;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.branetra.auth.activity.AuthActivity;
import com.branetra.news.AppProcess;
import com.branetra.news.GlobalSettings;
import com.branetra.news.MainActivity;
import com.branetra.news.model.PushCategory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standins.PushChannels;
import standins.StandIns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The default push channels are registered when the app starts, once. A push message, sent
 * as the push host sends it, becomes a notification whose tap opens the article through
 * MainActivity, behind the access check.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class GCMIntentServiceTest {

    /**
     * The application and its GlobalSettings, set in setUp and used by the helpers below.
     */
    private Application mApp;
    private GlobalSettings mSettings;

    @Before
    public void setUp() {
        // fresh: the access stand-in unpaid, whatever an earlier test granted
        AppProcess.fresh();
        StandIns.start();
        mApp = RuntimeEnvironment.getApplication();
        mSettings = GlobalSettings.getInstance(mApp);
    }

    @Test
    public void startRegistersDefaultChannelsOnce() throws Exception {
        // Times the first registration, so the second start can later be given a multiple of that
        // time.
        long start = System.currentTimeMillis();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Registration happens asynchronously to the start, so the test waits until the token has
        // any channel at all.
        assertTrue(AppProcess.runUntil(() -> !PushChannels.channelsOf(mSettings.getPushRegistrationId()).isEmpty(), 30000));
        long registration = System.currentTimeMillis() - start;
        // Then waits for services to go idle, so the stored categories and the flag checked below
        // have been written as well.
        assertTrue(AppProcess.runUntil(AppProcess::servicesIdle, 30000));
        String token = mSettings.getPushRegistrationId();
        // The server, the stored categories and the registration flag must all agree on the single
        // default channel.
        assertEquals(Collections.singletonList("eilmeldungen"), PushChannels.channelsOf(token));
        assertEquals(Collections.singletonList("eilmeldungen"), enabledNames());
        assertTrue(mSettings.isDeviceRegisteredForDefaultPushCategories());
        main.pause().stop().destroy();

        // The user leaves the channel; the next start registers nothing again.
        GCMChannelClient.getInstance(mApp).handleRegistration("eilmeldungen", false,
                new GCMChannelClient.OnPushChannelRegistrationChanged() {
                    // The callbacks are left empty; the outcome is read from PushChannels instead.
                    public void onAdded(String channelName) {
                    }

                    public void onRemoved() {
                    }

                    public void onFailure(Throwable throwable, boolean added, String channelName) {
                    }
                });
        // The removal must be confirmed on the server before the second start, or a
        // re-registration could not be told apart from a leftover one.
        assertTrue(AppProcess.runUntil(() -> PushChannels.channelsOf(token).isEmpty(), 30000));
        ActivityController<MainActivity> again = Robolectric.buildActivity(MainActivity.class).setup();
        // The start's service has decided, and a registration would have had three times as long
        // as the first one took.
        assertTrue(AppProcess.runUntil(AppProcess::servicesIdle, 30000));
        // For example, a first registration of 1500 ms gives 4500 ms here, while one of 600 ms is
        // raised to the 3000 ms floor.
        AppProcess.run(Math.max(3000, 3 * registration));
        // Still empty: the second start did not register the default channel again, because the
        // flag set by the first start remained.
        assertEquals(Collections.emptyList(), PushChannels.channelsOf(token));
        again.pause().stop().destroy();
    }

    @Test
    public void pushedArticleNotificationOpensArticleBehindAccessCheck() throws Exception {
        // The link starts with a slash; the extra checked below holds it without the leading
        // slash.
        push("Großbrand in der Altstadt", "/article_1001.json");
        Notification notification = onlyNotification();
        assertEquals("Großbrand in der Altstadt", shadowOf(notification).getContentText());
        PendingIntent tap = notification.contentIntent;
        assertEquals("article_1001.json", shadowOf(tap).getSavedIntent().getStringExtra("EXTRA_ARTICLE_URL"));

        // Sending the PendingIntent records its intent on the application as a started activity,
        // which is read next.
        tap.send();
        Intent opened = shadowOf(mApp).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        // MainActivity is built with the intent from the tap, so it receives the article extra.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, opened).setup();
        // Once the start page has loaded, the article is opened behind the access check: unpaid,
        // it ends on the login screen, with the article still waiting.
        assertTrue(AppProcess.runUntil(() -> started(main, AuthActivity.class) != null, 30000));
        // Read directly from the field: the URL is still held after AuthActivity has been started.
        assertEquals("article_1001.json", main.get().pushedArticleUrl);
        main.pause().stop().destroy();
    }

    @Test
    public void repeatedMessageWithNewArticleOpensTheNewArticle() throws Exception {
        push("Eilmeldung", "/article_1001.json");
        push("Eilmeldung", "/article_1002.json");
        // The second push's own poll passes as soon as the first notification exists, so the test
        // waits here for both messages to be fully handled before counting.
        AppProcess.until(AppProcess::servicesIdle);
        // the same text replaces the notification; its tap opens the newer article
        assertEquals("article_1002.json", shadowOf(onlyNotification().contentIntent).getSavedIntent().getStringExtra("EXTRA_ARTICLE_URL"));
    }

    @Test
    public void messageWithoutArticleLinkOpensOnlyTheApp() throws Exception {
        push("Heute Abend: Stadtfest", "http://www.example.com/stadtfest.html");
        Intent tap = shadowOf(onlyNotification().contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        // A link that is not an article JSON path leaves the extra unset, and the tap only opens
        // MainActivity.
        assertNull(tap.getStringExtra("EXTRA_ARTICLE_URL"));
    }

    /** Sends a message as the push host does: a broadcast to the app's receiver. */
    private void push(String title, String link) throws InterruptedException {
        // The C2DM receive action, with the app's package as its category, is what routes this
        // broadcast to the app's push receiver.
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE");
        message.addCategory(mApp.getPackageName());
        message.putExtra("from", "YOUR_GCM_SENDER_ID");
        message.putExtra("title", title);
        message.putExtra("link", link);
        mApp.sendBroadcast(message);
        NotificationManager manager = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns once any notification exists, including one left by an earlier push in the same
        // test.
        assertTrue(AppProcess.runUntil(() -> !shadowOf(manager).getAllNotifications().isEmpty(), 30000));
    }

    private Notification onlyNotification() {
        NotificationManager manager = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> notifications = shadowOf(manager).getAllNotifications();
        assertEquals(1, notifications.size());
        return notifications.get(0);
    }

    private static Intent started(ActivityController<MainActivity> main, Class<?> type) {
        // Drains the started-activity queue until it finds the requested class; every intent taken
        // before the match is consumed and lost, and null means none matched.
        for (Intent intent; (intent = shadowOf(main.get()).getNextStartedActivity()) != null; ) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) {
                return intent;
            }
        }
        return null;
    }

    /**
     * Names of the stored categories marked as enabled, in their stored order.
     */
    private List<String> enabledNames() {
        List<String> names = new ArrayList<>();
        for (PushCategory category : mSettings.getPushSettings()) {
            if (category.isEnabled()) {
                names.add(category.getName());
            }
        }
        return names;
    }
}
