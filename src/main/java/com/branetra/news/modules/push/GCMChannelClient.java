/*
 * Keeps the device's push categories in step with the news backend, using a REST client and the
 * app's stored push settings. getPushCategories asks the server which channels the current GCM
 * token is registered for, rewrites the stored enabled flags from that list and returns the stored
 * categories. Each failure path also passes back the stored categories, so callers still have a
 * list to show. activateDefaultCategories registers the token for the locally enabled categories,
 * and handleRegistration adds or removes a single channel, reporting through
 * OnPushChannelRegistrationChanged. The server calls send the GCM registration id held in
 * GlobalSettings.
 */
package com.branetra.news.modules.push;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import com.branetra.news.GlobalSettings;
import com.branetra.news.model.PushCategory;
import com.branetra.news.utils.MiscUtils;
import com.branetra.news.utils.cache.SettingsService;
import com.branetra.news.utils.log.Log;
import com.branetra.news.utils.network.NetworkUtils;
import com.branetra.news.utils.network.NewsNC2RESTClient;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedInput;

public class GCMChannelClient {
    private static final String TAG = "GCMChannelClient";


    private Context mContext;
    /**
     * Lazily created singleton that keeps the application context rather than the caller's
     * context, so a passed-in activity is not held.
     */
    private static GCMChannelClient instance = null;

    private GCMChannelClient(Context appContext) {
        mContext = appContext;
    }

    public static GCMChannelClient getInstance(Context context) {
        if (instance == null) {
            instance = new GCMChannelClient(context.getApplicationContext());
        }

        return instance;
    }

    public void getPushCategories(final OnPushChannelsSynchronized callback) {
        // The offline and no-token cases return early, and onFailure still receives the stored
        // list in both.
        if (!NetworkUtils.getInstance(mContext).isOnline()) {
            callback.onFailure(getLocalCategories(),
                    new Exception("No network connection, unable to sync push categories"));

            return;
        }

        String token = GlobalSettings.getInstance(mContext).getPushRegistrationId();

        if (TextUtils.isEmpty(token)) {
            callback.onFailure(getLocalCategories(),
                    new Exception("No gcm token, unable to sync push categories"));

            return;
        }

        NewsNC2RESTClient.getInstance().getPushChannelsRegisteredFor(token,
                new Callback<Response>() {
                    @Override
                    public void success(Response result, Response response) {
                        // The body is read as raw JSON: an object whose "categories" array lists
                        // the channel names this token is registered for. Any read or parse error
                        // goes to onFailure with the stored list.
                        TypedInput responseBody = result.getBody();
                        InputStream inputStream;
                        JSONArray receivedCategories;
                        try {
                            inputStream = responseBody.in();
                            MiscUtils utils = MiscUtils.getInstance(mContext);
                            String content = utils.readInputStream(result.getUrl(), inputStream);
                            JSONObject responseObject = new JSONObject(content);

                            receivedCategories = responseObject.getJSONArray("categories");
                        } catch (Exception e) {
                            Log.e(TAG, "JSON parsing failed", e);
                            callback.onFailure(getLocalCategories(), e);
                            return;
                        }

                        // An empty array leaves the stored flags untouched instead of disabling
                        // every category.
                        if (receivedCategories.length() > 0) {
                            updateLocalPushSettings(receivedCategories, callback);
                        }

                        // Re-reads the settings after the update, so the result shows what was
                        // just stored.
                        callback.onSuccess(getLocalCategories());
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // Failure during network request
                        callback.onFailure(getLocalCategories(), error);
                    }
                }
        );
    }

    public void activateDefaultCategories() {
        // Names of the categories currently enabled in the stored settings; these are the ones
        // sent to the server.
        List<String> channelNames = new ArrayList<String>();
        final ArrayList<PushCategory> categories = getLocalCategories();

        for (PushCategory category : categories) {
            if (category.isEnabled()) {
                channelNames.add(category.getName());
            }
        }

        // The device's android_id is sent along with the token.
        String android_id = Settings.Secure.getString(mContext.getContentResolver(),
                "android_id");

        NewsNC2RESTClient.getInstance().addDeviceToPushChannels(channelNames,
                GlobalSettings.getInstance(mContext).getPushRegistrationId(), "gcm", android_id,
                new Callback<String>() {


                    @Override
                    public void success(String result, Response response) {

                        // A "true" body marks the registered categories enabled; any other body,
                        // including null, leaves the flags as they were.
                        if ("true".equals(result)) {
                            for (PushCategory category : categories) {
                                category.setEnabled(channelNames.contains(category.getName()));
                            }
                        }

                        // Success and failure both persist the same category list through
                        // SettingsService; only the recorded defaults-registered flag differs.
                        SettingsService.startActionSetGCMDefaultsRegistered(mContext, true);

                        SettingsService.startActionSetGCMSettings(mContext, categories);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        SettingsService.startActionSetGCMDefaultsRegistered(mContext, false);

                        SettingsService.startActionSetGCMSettings(mContext, categories);

                    }
                }
        );
    }

    public void handleRegistration(String _channelName, boolean toRegister,
            final OnPushChannelRegistrationChanged callback) {
        // A blank channel name returns without calling the callback at all.
        if (TextUtils.isEmpty(_channelName)) {
            return;
        }

        String deviceToken = GlobalSettings.getInstance(mContext).getPushRegistrationId();
        final String channelName = _channelName;

        String android_id = Settings.Secure.getString(mContext.getContentResolver(),
                "android_id");

        // Registration sends android_id along with the token, while removal below sends only the
        // token.
        if (toRegister) {
            NewsNC2RESTClient.getInstance().addDeviceToPushChannel(channelName, deviceToken, "gcm",
                    android_id, new Callback<String>() {

                        @Override
                        public void success(String result, Response response) {
                            // The server answers with a plain "true" on success; any other body,
                            // null included, is reported as a failure.
                            if ("true".equals(result)) {
                                callback.onAdded(channelName);
                            } else {
                                // The boolean tells the caller which direction failed: true for
                                // adding, false for removing.
                                callback.onFailure(
                                        new Exception("Push channel registration failed!"), true,
                                        channelName);
                            }
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            callback.onFailure(
                                    new Exception("Push channel registration failed!", error), true,
                                    channelName);
                        }

                    }
            );
        } else {
            NewsNC2RESTClient.getInstance()
                    .removeDeviceFromPushChannel(channelName, deviceToken, "gcm",
                            new Callback<String>() {

                                @Override
                                public void success(String result, Response response) {
                                    if ("true".equals(result)) {
                                        callback.onRemoved();
                                    } else {
                                        callback.onFailure(
                                                new Exception("Push channel de-registration failed!"),
                                                false, channelName);
                                    }
                                }

                                @Override
                                public void failure(RetrofitError error) {
                                    callback.onFailure(
                                            new Exception("Push channel de-registration failed!",
                                                    error), false, channelName);
                                }

                            }
                    );
        }
    }

    /**
     * Returns a new ArrayList over the persisted categories, so callers can change the list
     * without touching the stored one. The PushCategory objects inside are shared, not copied.
     */
    private ArrayList<PushCategory> getLocalCategories() {
        GlobalSettings globalSettings = GlobalSettings.getInstance(mContext);
        List<PushCategory> persistedCategories = globalSettings.getPushSettings();

        return new ArrayList<PushCategory>(persistedCategories);
    }

    private void updateLocalPushSettings(JSONArray categories,
            OnPushChannelsSynchronized callback) {
        int length = categories.length();
        ArrayList<PushCategory> localPushCategories = getLocalCategories();

        List<String> enabledCategories = new ArrayList<String>();

        // A JSONException while reading a name reports onFailure and returns before anything is
        // stored.
        for (int i = 0; i < length; i++) {
            try {
                String name = categories.getString(i);

                enabledCategories.add(name);
            } catch (JSONException e) {
                callback.onFailure(localPushCategories, e);
                return;
            }
        }

        // Only categories already known locally are stored, and server names with no local match
        // are dropped. Example: local sport and politics with server ["sport", "weather"] gives
        // {sport: true, politics: false}.
        Map<String, Boolean> categoriesToStore = new HashMap<String, Boolean>();

        for (PushCategory category : localPushCategories) {
            categoriesToStore.put(category.getName(),
                    enabledCategories.contains(category.getName()));
        }

        GlobalSettings globalSettings = GlobalSettings.getInstance(mContext);

        globalSettings.storePushSettings(categoriesToStore);
    }

    /**
     * Builds a PushCategory from string fields. Boolean.parseBoolean turns a missing value, or any
     * value other than "true", into false.
     */
    private PushCategory mapToPushCategory(Map<String, String> pushCategory) {
        /*
            pushCategory has following fields:
            - title (name)
            - name (key)
            - enabled (bool)
            - default (bool, active or disabled)
         */

        String title = pushCategory.get("title");
        String name = pushCategory.get("name");
        boolean enabled = Boolean.parseBoolean(pushCategory.get("enabled"));
        boolean defaultActive = Boolean.parseBoolean(pushCategory.get("default"));

        PushCategory category = new PushCategory(title);
        category.setEnabled(enabled);
        category.setName(name);
        category.setDefaultActive(defaultActive);

        return category;
    }

    /**
     * onAdded names the channel and onRemoved does not; onFailure carries the direction flag and
     * the channel name.
     */
    public interface OnPushChannelRegistrationChanged {

        void onAdded(String channelName);

        void onRemoved();

        void onFailure(Throwable throwable, boolean added, String channelName);
    }

    /**
     * Both callbacks receive the stored categories, and onFailure also gets the cause.
     */
    public interface OnPushChannelsSynchronized {

        void onSuccess(ArrayList<PushCategory> categories);

        void onFailure(ArrayList<PushCategory> localCategories, Throwable throwable);
    }
}
