/*
 * Intercepts navigations in the authentication WebView and turns URLs with the ERASMO_PROTOCOL
 * scheme into outcomes for the host. shouldOverrideUrlLoading parses such a URL into the
 * succeeded, exited, logout, status, token and product key fields. manageClientStatus then reads
 * those fields and picks exactly one WebCallback action: start billing, reset settings, exit,
 * store the token and fetch profiles, or show a failure message. onPageFinished can run the same
 * decision again from the last parsed state, and it always hides the host's loading overlay. All
 * other URLs load as usual.
 */
package com.branetra.auth.activity;

import android.net.Uri;
import android.os.Message;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.branetra.news.R;
import com.branetra.news.utils.log.Log;

public class CustomWebViewClient extends WebViewClient {

    private static final String TAG = "CustomWebViewClient";
    private WebCallback mCallback;
    /**
     * Passed unchanged to storeTmpData on every successful outcome.
     */
    private String profileName;
    /**
     * State written by shouldOverrideUrlLoading and read by manageClientStatus, which may run
     * again from onPageFinished on the same values.
     */
    private boolean succeeded;
    private boolean exited;
    private int status;
    private String token;
    /**
     * Starts as "" and becomes null once billing starts. It is not reset per URL, so a key kept
     * after an offline attempt is acted on again at the next successful URL.
     */
    private String mProductKey;
    private boolean logout;

    private static final String KEY_STATUS = "status";
    private static final String KEY_TOKEN = "authtoken";
    private static final String KEY_PRODUCT = "productkey";
    private static final String ERASMO_PROTOCOL = "erasmo";

    private static final String SUCCEEDED = "succeeded";
    private static final String FAILED = "failed";
    private static final String SELECTED = "selected";
    private static final String CANCELED = "canceled";
    private static final String EXIT = "exit";
    private static final String BOUGHT = "bought";
    private static final String LOGOUT = "logout";

    /**
     * Chosen when the URL matches no known keyword. manageClientStatus treats it like a 500 server
     * error unless the status query parameter overwrites it.
     */
    private static final int CODE_UNKNOWN = 1;

    public CustomWebViewClient(String profileName, WebCallback callback) {
        super();
        this.profileName = profileName;
        this.mCallback = callback;
        // Starting empty makes manageClientStatus skip billing until a selected URL supplies a
        // key.
        this.mProductKey = "";
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        Log.e(TAG, "onReceivedError: " + errorCode + ", " + description);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Log.w(TAG, "erasmo shouldOverride: " + url);
        // True keeps the WebView from loading the scheme URL itself; other URLs fall back to the
        // base class decision.
        boolean returnValue = true;
        if (url != null) {
            Uri uri = Uri.parse(url);
            if (ERASMO_PROTOCOL.equals(uri.getScheme())) {
                // An earlier erasmo URL's exit, logout and status do not carry over to this one.
                exited = false;
                logout = false;
                status = 0;
                // Keywords are matched with contains on the whole URL, query included, so the
                // branch order decides the outcome: a URL holding both succeeded and exit goes to
                // this first branch. Example: a succeeded URL that also contains logout sets
                // succeeded and logout, and manageClientStatus then calls resetSettings unless a
                // product key is pending.
                if (url.contains(SUCCEEDED) || url.contains(BOUGHT)) {
                    succeeded = true;
                    if (url.contains(LOGOUT)) {
                        logout = true;
                    }
                } else if (url.contains(EXIT)) {
                    succeeded = true;
                    exited = true;
                } else if (url.contains(SELECTED)) {
                    // With a missing or empty productkey nothing is set here, so succeeded keeps
                    // the value left by the previous URL.
                    String key = uri.getQueryParameter(KEY_PRODUCT);
                    if (!TextUtils.isEmpty(key)) {
                        succeeded = true;
                        mProductKey = key;
                        logout = false;
                    }
                } else if (url.contains(FAILED)) {
                    succeeded = false;
                    logout = false;
                } else if (url.contains(CANCELED)) {
                    // Example: a canceled URL with status=2 counts as success with exited set, so
                    // manageClientStatus calls exit. Any other cancel is a failure whose status
                    // comes from the query below.
                    succeeded = url.contains("status=2");
                    exited = true;
                } else {
                    Log.e(TAG, "don't know how to handle " + url);
                    succeeded = false;
                    status = CODE_UNKNOWN;
                    logout = false;
                }

                // An explicit status parameter overrides the 0 or CODE_UNKNOWN chosen above. For
                // example, an unknown URL with status=401 leads to the access-denied message
                // rather than the server-error one.
                String statusCode = uri.getQueryParameter(KEY_STATUS);
                if (statusCode != null) {
                    status = Integer.parseInt(statusCode);
                }
                // Read on every scheme URL, so a URL without authtoken sets token to null.
                token = uri.getQueryParameter(KEY_TOKEN);
                Log.d(TAG, "succeeded: " + succeeded + ", status: " + status + ", token present: " + !TextUtils.isEmpty(token));
                manageClientStatus();
            } else {
                returnValue = super.shouldOverrideUrlLoading(view, url);
            }
        } else {
            returnValue = super.shouldOverrideUrlLoading(view, url);
        }
        return returnValue;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        Log.d(TAG, "page finished: " + url);
        // Repeats the decision from the fields left by the last intercepted URL. Nothing guards
        // against repeats, so the chosen callback can fire again after shouldOverrideUrlLoading
        // already ran it.
        if (url.startsWith(ERASMO_PROTOCOL)) {
            manageClientStatus();
        }
        mCallback.hideLoadingOverlay();
    }

    @Override
    public void onFormResubmission(WebView view, Message dontResend, Message resend) {
        Log.d(TAG, "onFormResubmission: resending...");
        // Always resends, so reloading a posted page goes through without asking the user.
        resend.sendToTarget();
    }

    private void manageClientStatus() {
        Log.w(TAG, "manageClientStatus() started");
        // On success the priority is: pending product key, then logout, then exit, then plain
        // login. On failure the status picks the message: 401 is access denied, 500 or
        // CODE_UNKNOWN is a server error, and anything else, including the default 0, is an
        // unexpected status.
        if (succeeded) {
            // Stored before any branch is chosen, so the billing, logout and exit paths also
            // record the token, which may be null.
            mCallback.storeTmpData(token, profileName);
            if (mProductKey != null && !TextUtils.isEmpty(mProductKey)) {
                Log.w(TAG, "manageClientStatus() Product selected: " + mProductKey);
                if (mCallback.isOnline()) {
                    mCallback.startBilling(mProductKey);
                    mProductKey = null;
                } else {
                    mCallback.failedMessage(false, R.string.info, R.string.device_is_offline);
                }
            } else if (logout) {
                Log.w(TAG, "manageClientStatus() User logged out successful");
                mCallback.resetSettings();
            } else if(exited) {
                Log.w(TAG, "User has exited my abo screen");
                mCallback.exit();
            } else {
                Log.w(TAG, "manageClientStatus() Login succeeded");
                String token = this.token;
                // The token is stored before fetchProfiles, which reads it back from settings for
                // its request.
                mCallback.storeToken(token);
                mCallback.fetchProfiles();
            }
        } else if (status == 401) {
            Log.w(TAG, "manageClientStatus() Login failed, denied");
            mCallback.failedMessage(false, R.string.my_abo_title, R.string.access_denied);
        } else if (status == 500 || status == CODE_UNKNOWN) {
            Log.w(TAG, "manageClientStatus() Login failed, error");
            mCallback.failedMessage(true, R.string.my_abo_title, R.string.access_denied_why,
                    R.string.error_auth_erasmo_server_error);
        } else {
            Log.w(TAG, "manageClientStatus() Unexpected Status: " + status);
            mCallback.failedMessage(true, R.string.my_abo_title, R.string.error_message_why,
                    R.string.error_auth_erasmo_unexpected_status);
        }
    }

    /**
     * Host side of the client: every outcome of manageClientStatus, and the hiding of the overlay,
     * goes through these methods.
     */
    public interface WebCallback {

        public void hideLoadingOverlay();

        /**
         * exit true makes the host close its activity when the message is dismissed; false only
         * dismisses the dialog.
         */
        public void failedMessage(boolean exit, int titleCode, int messageCode, Integer... params);

        public void startBilling(String productKey);

        public void exit();

        public void storeToken(String token);

        public void storeTmpData(String token, String profileName);

        public void resetSettings();

        public void fetchProfiles();

        public boolean isOnline();

    }

}
