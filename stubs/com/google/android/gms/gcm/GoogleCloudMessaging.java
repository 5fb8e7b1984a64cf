/*
 * Stand-in for Google Play services' GoogleCloudMessaging (com.google.android.gms.gcm), which no
 * registry serves. A plain push host: register() hands out a registration id per sender that stays
 * the same for this app install (kept in the app's SharedPreferences, so clearing the app data
 * gives a new one), and getMessageType() reads a received message's type from its intent.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    private static final String TAG = "GoogleCloudMessaging";

    /** Type of a plain downstream message. */
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";

    /** Intent extra that carries the message type. */
    private static final String EXTRA_MESSAGE_TYPE = "message_type";
    private static final String PREFS = "gcm_standin_registrations";
    private static final String KEY_PREFIX = "registration_id:";

    private static GoogleCloudMessaging sInstance;

    private final Context mContext;

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleCloudMessaging(context.getApplicationContext());
        }
        return sInstance;
    }

    private GoogleCloudMessaging(Context context) {
        mContext = context;
    }

    /**
     * Registers this app install for the given senders and returns its registration id. The same
     * senders always get the same id until the app's data is cleared.
     */
    public String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) {
            throw new IOException("INVALID_SENDER");
        }
        StringBuilder senders = new StringBuilder();
        for (String senderId : senderIds) {
            if (senderId == null || senderId.length() == 0) {
                throw new IOException("INVALID_SENDER");
            }
            if (senders.length() > 0) {
                senders.append(',');
            }
            senders.append(senderId);
        }
        String key = KEY_PREFIX + senders;
        synchronized (GoogleCloudMessaging.class) {
            SharedPreferences prefs = mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String registrationId = prefs.getString(key, null);
            if (registrationId == null) {
                // The id is a random UUID made on the device and no server is contacted, unlike
                // Play services, whose id comes from the messaging servers and lets a server reach
                // this device.
                registrationId = UUID.randomUUID().toString();
                if (!prefs.edit().putString(key, registrationId).commit()) {
                    throw new IOException("SERVICE_NOT_AVAILABLE");
                }
                Log.d(TAG, "registered for " + senders + ": " + registrationId);
            }
            return registrationId;
        }
    }

    /** The type of a received message: its "message_type" extra, else a plain message. */
    public String getMessageType(Intent intent) {
        if (intent == null) {
            return null;
        }
        // The intent's action is not checked, unlike Play services, which gives null for an intent
        // that is not a received message.
        String type = intent.getStringExtra(EXTRA_MESSAGE_TYPE);
        return type != null ? type : MESSAGE_TYPE_MESSAGE;
    }
}
