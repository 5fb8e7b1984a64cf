/*
 * Provides connectivity helpers on top of the application context. These are an online check
 * through ConnectivityManager, an HTTP reachability probe that reports through ConnectionCallback,
 * and broadcasts that ask a receiver to show an offline dialog. isReachable calls isOnline first
 * and only then opens a connection on a background thread, so callers must handle callbacks on
 * either thread. A single instance is created by the first getInstance call.
 */
package com.branetra.news.utils.network;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.branetra.news.utils.log.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;

public class NetworkUtils {
    /**
     * Extra key for the message text that sendIntentOfflineDialog(int) puts on the broadcast.
     */
    public static final String EXTRA_MESSAGE = "EXTRA_MESSAGE";
    public static final String ACTION_OFFLINE_DIALOG = "ACTION_OFFLINE_DIALOG ";
    private static final String TAG = "NetworkUtils";
    private static NetworkUtils instance;
    private Context mContext;

    private NetworkUtils(Context appContext) {
        mContext = appContext;
    }

    public static NetworkUtils getInstance(Context context) {
        if (instance == null) {
            // Stores only the application context; once the instance exists, later calls ignore
            // their context argument.
            instance = new NetworkUtils(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * When online, the callback runs on a new thread. When offline, it runs on the caller's
     * thread. An error code of -1 means offline, an invalid URL or an I/O failure. Any other code
     * is the non-200 HTTP status.
     */
    public void isReachable(final String urlString, final ConnectionCallback callback) {
        if (isOnline()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // A null from convertToUrl becomes an IOException so that the same catch
                        // reports it as -1.
                        URL url = convertToUrl(urlString);
                        if (url == null) throw new IOException("Invalid URL: " + urlString);
                        HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
                        try {
                            // getResponseCode sends the request and blocks this thread until the
                            // status arrives; for example 200 calls onSucceed and 404 calls
                            // onFailed with 404.
                            int result = urlConn.getResponseCode();
                            if (result == HttpURLConnection.HTTP_OK) {
                                callback.onSucceed(urlString);
                            } else {
                                callback.onFailed(urlString, result);
                            }
                        } finally {
                            // Runs even if the callback throws, so the connection is always
                            // released.
                            urlConn.disconnect();
                        }
                    } catch (IOException e) {
                        Log.w(TAG, "Connection failed to " + urlString, e);
                        callback.onFailed(urlString, -1);
                    }
                }
            }).start();
        } else {
            callback.onFailed(urlString, -1);
        }
    }

    private URL convertToUrl(String targetUrl) {
        URL encodedUrl = null;
        try {
            URL url = new URL(targetUrl);
            // Rebuilding through the multi-argument URI constructor percent-encodes illegal
            // characters, e.g. a path "/a b" becomes "/a%20b"; any parse failure makes the method
            // return null.
            URI uri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(),
              url.getQuery(), url.getRef());
            encodedUrl = uri.toURL();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return encodedUrl;
    }

    public boolean isOnline() {
        boolean result = false;
        try {
            ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            // A null NetworkInfo means there is no active network; a connection still being set up
            // counts as online.
            if (netInfo != null && netInfo.isConnectedOrConnecting()) {
                Log.d(TAG, "User is online.");
                result = true;
            } else {
                Log.d(TAG, "User is offline.");
            }
        } catch (Exception e) {
            Log.w(TAG, "Error: ", e);
        }

        return result;

    }

    public void sendIntentOfflineDialog() {
        Intent intent = new Intent(ACTION_OFFLINE_DIALOG);
        mContext.sendBroadcast(intent);
    }

    public void sendIntentOfflineDialog(int message) {
        Intent intent = new Intent(ACTION_OFFLINE_DIALOG);
        // message is a string resource id, resolved here so the broadcast carries the text itself.
        intent.putExtra(EXTRA_MESSAGE, mContext.getString(message));
        mContext.sendBroadcast(intent);
    }

    /**
     * Callback for the result of a reachability check.
     */
    public interface ConnectionCallback {
        /**
         * tag receives the URL string that was checked.
         */
        public void onSucceed(String tag);

        public void onFailed(String tag, int error);
    }
}
