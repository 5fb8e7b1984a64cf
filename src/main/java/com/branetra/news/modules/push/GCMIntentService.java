/*
 * Handles two kinds of work on the IntentService worker thread, one intent at a time: a request to
 * subscribe the device to default push categories, and incoming GCM messages delivered by the
 * wakeful broadcast receiver. A message whose link is an article file is normalized, and the link
 * is attached to a notification that opens MainActivity on that article. Other messages post a
 * plain notification. The activation path registers with GCM through GCMUtils and, on success,
 * asks GCMChannelClient to turn on the default categories, unless settings already record that
 * this was done.
 */
package com.branetra.news.modules.push;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.branetra.news.GlobalSettings;
import com.branetra.news.MainActivity;
import com.branetra.news.R;
import com.branetra.news.utils.MiscUtils;
import com.branetra.news.utils.log.Log;

public class GCMIntentService extends IntentService {
    /**
     * Intent action that sends onHandleIntent to default-channel activation instead of message
     * handling.
     */
    public static final String ACTION_ACTIVATE_DEFAULT_CHANNELS = "com.branetra.news.AUTO_REGISTER_DEFAULTS";

    private static final String TAG = "GCMIntentService";
    public static final String RESET_NOTIFICATION = "RESET_NOTIFICATION";
    public static final String NOTIFICATION_URL = "NOTIFICATION_URL";
    public static final String GCM_TITLE_EXTRA = "title";
    public static final String GCM_LINK_EXTRA = "link";


    private NotificationManager mNotificationManager;
    NotificationCompat.Builder mBuilder;

    public static final int NOTIFICATION_ID = 1;

    public GCMIntentService() {
        super("GCMIntentService");
    }

    /**
     * Starts the service only when MiscUtils reports Play Services available; otherwise the call
     * does nothing and no registration is attempted.
     */
    public static void startActionActivateDefaultChannels(Context context) {
        if (MiscUtils.getInstance(context).playServicesAvailable()) {
            Intent intent = new Intent(context, GCMIntentService.class);
            intent.setAction(ACTION_ACTIVATE_DEFAULT_CHANNELS);
            context.startService(intent);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any intent without this action is treated as a GCM message.
        if (ACTION_ACTIVATE_DEFAULT_CHANNELS.equals(intent.getAction())) {
            // Only the message branch calls completeWakefulIntent, because this intent comes from
            // a plain startService and carries no wake lock.
            handleActionActivateDefaultChannels();
        } else {
            Bundle extras = intent.getExtras();
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
            String messageType = gcm.getMessageType(intent);
            // An empty bundle skips posting entirely, but the wake lock below is still released.
            if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
                // Only regular data messages are shown; other GCM message types fall through to
                // the wake lock release.
                if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                    // post on screen
                    String url = (String) extras.get(GCM_LINK_EXTRA);
                    String title = (String) extras.get(GCM_TITLE_EXTRA);
                    Log.d(TAG, "message receipt: title: " + title + ", url: " + url);
                    // Example: a link of "/article_12.json" passes this check and becomes
                    // "article_12.json" before it is attached. A missing or non-matching link
                    // gives a notification without an article.
                    if (isArticleURL(url)) {
                        sendNotification(title, ensureArticleUrlIsCorrect(url));
                    } else {
                        sendNotification(title);
                    }
                    Log.i(TAG, "Received: " + extras.toString());
                }
            }
            // Release the wake lock provided by the WakefulBroadcastReceiver.
            GCMBroadcastReceiver.completeWakefulIntent(intent);
        }
    }

    private void handleActionActivateDefaultChannels() {
        GlobalSettings mGlobalSettings = GlobalSettings.getInstance(this);
        // Skips registration when settings already record the device as registered for the default
        // categories.
        if (!mGlobalSettings.isDeviceRegisteredForDefaultPushCategories()) {
            // Registration runs asynchronously, so this method returns before onSuccess or
            // onFailure is called.
            GCMUtils.getInstance(this).handleGCMInit(new GCMUtils.OnGCMRegistrationFinished() {
                @Override
                public void onSuccess() {
                    GCMChannelClient.getInstance(GCMIntentService.this).activateDefaultCategories();
                }

                @Override
                public void onFailure(int resultCode) {
                    // A failure is only logged; activation is not retried here.
                    Log.w(TAG, "registration failed");
                }
            });
        }
    }

    public static boolean isArticleURL(String url) {
        // Null and empty links are rejected before the regex runs, so matches never receives null.
        return !TextUtils.isEmpty(url) && url.matches("/?article_\\d+.json");
    }

    /**
     * Normalizes article links: "articles/" plus at most one word character gains a leading slash,
     * a leading "/article_" loses its slash, "article_..." and "/articles/x" are kept, and
     * anything else becomes "".
     */
    private static String ensureArticleUrlIsCorrect(String url) {
        if (!url.matches("/articles/\\w?+")) {
            if (url.matches("articles/\\w?+")) {
                url = "/" + url;
            } else if (url.startsWith("/article_")) {
                // replaceFirst removes only the leading slash, so "/article_7.json" becomes
                // "article_7.json".
                url = url.replaceFirst("/", "");
            } else if (!url.startsWith("article_")) {
                url = "";
            }
        }
        return url;
    }

    /**
     * Posts a notification that opens MainActivity without an article extra.
     */
    private void sendNotification(String msg) {
        sendNotification(msg, null);
    }

    private void sendNotification(String message, String url) {
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        Intent notificationIntent = new Intent(this, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity, which then receives the intent
        // through onNewIntent instead of being recreated.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (!TextUtils.isEmpty(url)) {
            notificationIntent.putExtra("EXTRA_ARTICLE_URL", url);
        }
        try {
            // The message text's hash serves as both the PendingIntent request code and the
            // notification id. Two messages with the same text therefore replace one notification
            // and share one PendingIntent, and FLAG_UPDATE_CURRENT overwrites that PendingIntent's
            // extras with the newest URL. A null message throws here and is caught below, so
            // nothing is posted.
            int uniqueId = message.hashCode();

            PendingIntent contentIntent = PendingIntent.getActivity(this, uniqueId,
                    notificationIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder = new NotificationCompat.Builder(this);
            mBuilder.setAutoCancel(true);
            mBuilder.setContentText(message);
            mBuilder.setContentTitle(getString(R.string.app_name));
            mBuilder.setSmallIcon(R.drawable.icon);

            // The LED colour comes from resources; the light is on for 600 ms and off for 7000 ms.
            mBuilder.setLights(getResources().getInteger(R.integer.led), 600, 7000);

            // Sound, vibration and lights only if the notification is not already showing
            mBuilder.setOnlyAlertOnce(true);
            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            mBuilder.setSound(soundUri, AudioManager.STREAM_NOTIFICATION);

            mBuilder.setTicker(message);
            mBuilder.setContentIntent(contentIntent);
            mBuilder.setStyle(new NotificationCompat.BigTextStyle()
                    .bigText(message));

            mBuilder.setContentIntent(contentIntent);

            // notify posts the notification with this id, or replaces one already showing under
            // it.
            mNotificationManager.notify(uniqueId, mBuilder.build());
        } catch (Exception ex) {
            // Any failure while building or posting is printed and dropped, and the service still
            // returns normally.
            ex.printStackTrace();
        }
    }
}
