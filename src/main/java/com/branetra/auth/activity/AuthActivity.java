/*
 * Hosts the authentication screens in one fragment, choosing between a subscription screen and a
 * profile-based web screen from an Intent extra. The static open methods store the caller's
 * callback in a static field and then start the activity. createFragment reads the extras, and
 * onAllowed and onNotAllowed pass results on to the stored callback. Back presses go to the
 * fragment's WebView, and activity results are re-posted on the EventBus.
 */
package com.branetra.auth.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

import com.branetra.auth.Authenticator;
import com.branetra.auth.wksso.WKShop;
import com.branetra.basic.SingleFragmentActionBarActivity;
import com.branetra.news.CustomApplication;
import com.branetra.news.R;
import com.branetra.news.basic.views.CustomWebView;
import com.branetra.news.utils.WebViewUtils;
import com.branetra.news.utils.log.Log;
import com.branetra.news.utils.network.NetworkUtils;

import de.greenrobot.event.EventBus;

public class AuthActivity extends SingleFragmentActionBarActivity implements Authenticator.OnAuthenticationFinished {

    private static final String TAG = "AuthActivity";

    public static final String SCREEN_TO_OPEN = "SCREEN_TO_OPEN";
    public static final int SCREEN_MY_ABO = 0;
    public static final int SCREEN_UNIVERSAL_SCREEN = 1;

    private static final String EXTRA_PROFILE_NAME = "com.branetra.auth.utils.Consts.EXTRA_PROFILE_NAME";

    /**
     * Shared by all instances because the open methods run before any instance exists. Each open
     * call replaces the previous callback, and while it is null, auth results are dropped.
     */
    private static Authenticator.OnAuthenticationFinished AUTH_CALLBACK;

    /**
     * Set only in createFragment and read by onBackPressed to pick the back-handling path.
     */
    private Fragment mTheFragment;

    /**
     * Holds the three onActivityResult arguments unchanged, so EventBus subscribers receive
     * results that arrive at this activity.
     */
    public static class OnActivityResultEvent {

        private final int requestCode;
        private final int resultCode;
        private final Intent data;

        public OnActivityResultEvent(int requestCode, int resultCode, Intent data) {
            this.requestCode = requestCode;
            this.resultCode = resultCode;
            this.data = data;
        }

        public int getRequestCode() {
            return requestCode;
        }

        public int getResultCode() {
            return resultCode;
        }

        public Intent getData() {
            return data;
        }
    }

    /**
     * Implemented by fragments that show their content in a WebView, so that the back button can be routed to it.
     */
    public interface WebInterface {
        /**
         * @return The WebView shown inside the fragment.
         */
        WebView getWebView();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // animate opening of this activity (transition from Left to middle)
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }

    /**
     * With a null context nothing happens, and the callback is not stored either. Section -1
     * passes the article profile string; any other value, such as 3, is replaced by
     * transformPositionIdToAuthId(3). FLAG_ACTIVITY_NEW_TASK lets a non-activity context start the
     * screen.
     */
    public static void openUniversalScreen(Context context, int section,
            Authenticator.OnAuthenticationFinished callback) {

        if (context != null) {
            AUTH_CALLBACK = callback;
            String profileName = context.getResources().getString(R.string.erasmo_profile_article);

            // -1 keeps the default article profile, any other section is mapped to its auth profile
            if (section != -1) {
                profileName = Authenticator.getInstance(context).transformPositionIdToAuthId(
                        section);
            }

            Intent i = new Intent(context, AuthActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.putExtra(SCREEN_TO_OPEN, SCREEN_UNIVERSAL_SCREEN);
            i.putExtra(EXTRA_PROFILE_NAME, profileName);
            context.startActivity(i);
        }
    }

    /**
     * Context must be non-null here, since it is dereferenced without a check, and the Intent
     * carries no profile name extra.
     */
    public static void openMyAboScreen(Context context,
            Authenticator.OnAuthenticationFinished callback) {

        AUTH_CALLBACK = callback;
        Intent i = new Intent(context, AuthActivity.class);
        i.putExtra(SCREEN_TO_OPEN, SCREEN_MY_ABO);
        context.startActivity(i);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        ActionBar ab = getSupportActionBar();
        // Both screen types get the same title.
        ab.setTitle(getString(R.string.my_abo_title));

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public Fragment createFragment() {

        // A missing extra opens the universal screen, and any unknown value also falls through to
        // the default branch.
        int screenToOpen = getIntent().getIntExtra(SCREEN_TO_OPEN, SCREEN_UNIVERSAL_SCREEN);

        switch (screenToOpen) {
            case SCREEN_MY_ABO:
                mTheFragment = MyAboFragment.newInstance();
                break;

            case SCREEN_UNIVERSAL_SCREEN:
            default:
                mTheFragment = UniversalScreenFragment.newInstance(getIntent()
                        .getStringExtra(EXTRA_PROFILE_NAME));
                break;
        }

        return mTheFragment;
    }

    /**
     * On the hardware back button, send the cancel action to the JS when online, otherwise navigate back in the WebView.
     */
    @Override
    public void onBackPressed() {

        // Fragments offering a WebView through WebInterface get the online/offline handling;
        // WKShop fragments get history navigation only.
        if (mTheFragment instanceof WebInterface) {
            WebView mWebView = ((WebInterface) mTheFragment).getWebView();

            Log.d(TAG, "onBackPressed(), mWebView is there: " + Boolean.toString(mWebView != null));

            CustomApplication app = (CustomApplication) getApplication();
            // The application-wide fetch flag is cleared on every back press of a WebInterface
            // fragment, even when its WebView is null. This cast requires the application class to
            // be CustomApplication.
            app.fetchingInProgress.set(false);

            if (mWebView != null) {
                if (NetworkUtils.getInstance(this).isOnline()) {
                    Log.d(TAG, "Hardware back button pressed, now calling JavaScript");

                    // While online, the activity is not finished here; the page's script receives
                    // the cancel action instead.
                    WebViewUtils.evaluateJavascript(mWebView, "emoGUI.action( 'universal.cancel' );");

                } else {
                    if (mWebView.canGoBack()) {
                        mWebView.goBack();

                    } else {
                        super.onBackPressed();
                    }
                }
            } else {
                super.onBackPressed();
            }

        } else if (mTheFragment instanceof WKShop) {
            // The WKShop WebView is used without a null check, so the fragment must have created
            // it by this point.
            CustomWebView wb = ((WKShop) mTheFragment).getWebView();
            if (wb.canGoBack()) {
                wb.goBack();
            } else {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // super is not called, so the only delivery of the result is this event.
        EventBus.getDefault().post(new OnActivityResultEvent(requestCode, resultCode, data));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * For auth callback management
     */
    @Override
    public void onAllowed(Context appContext) {

        // Results are passed to whichever callback the most recent open call stored.
        if (AUTH_CALLBACK != null) {
            AUTH_CALLBACK.onAllowed(appContext);
        }
    }

    /**
     * For auth callback management
     */
    @Override
    public void onNotAllowed() {

        if (AUTH_CALLBACK != null) {
            AUTH_CALLBACK.onNotAllowed();
        }
    }
}
