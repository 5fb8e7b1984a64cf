/*
 * Shows a web page whose address comes from the string resource wkLoginServer and lets that page
 * read and change the login state through a JavaScript object named "handler". newInstance puts
 * the URL into the arguments, and onCreate reads it back, or from saved state after recreation.
 * onCreateView then builds the WebView, registers the bridge, loads the URL and keeps links to the
 * same host inside the view. The page's login and logout calls clear the stored account via
 * WKSSOSettings, and a granted login or any logout ends with a Back press on the activity.
 */
package com.branetra.auth.wksso;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.branetra.auth.WKSSOSettings;
import com.branetra.auth.WeserKurierAuthenticatorTask;
import com.branetra.auth.utils.MeteredPaywall;
import com.branetra.basic.DialogActionBarActivity;
import com.branetra.news.R;
import com.branetra.news.basic.WebFragment;
import com.branetra.news.basic.views.CustomWebView;

public class WKShop extends WebFragment {
    public static final String ARG_URL = "ARG_URL";
    private static final String TAG = "WebViewFragment";
    private String mWebViewURL;

    public static Fragment newInstance(Context context) {
        WKShop fragment = new WKShop();
        Bundle args = new Bundle();

        // The resource is looked up by name at runtime, so a build without wkLoginServer gives id
        // 0; the fragment then gets no arguments bundle at all.
        int resId = context.getResources().getIdentifier("wkLoginServer", "string", context.getPackageName());

        if (resId != 0) {
            String url = context.getResources().getString(resId);
            args.putString(ARG_URL, url);
            fragment.setArguments(args);
        }

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // After recreation the saved URL is used instead of the arguments, and the inherited
        // failed-load flag is cleared.
        if (savedInstanceState != null) {
            mWebViewURL = savedInstanceState.getString(ARG_URL);
            mLoadingFailed = false;
        } else {
            mWebViewURL = getArguments().getString(ARG_URL);
        }

        // Retaining the instance keeps this fragment and mWebViewURL across configuration changes.
        setRetainInstance(true);
        lockScreenRotation(Configuration.ORIENTATION_PORTRAIT);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Loads the page the view is currently on again; before any page has loaded, getUrl()
        // returns null and reload() is used instead.
        String url = mWebView.getUrl();

        if (url != null) {
            mWebView.loadUrl(url);
        } else {
            mWebView.reload();
        }
    }

    @SuppressLint("JavascriptInterface")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_media, container, false);
        mWebView = (CustomWebView) v.findViewById(R.id.webview);

        initWebView();

        // JavaScript must be on for the page to call the methods of the object registered below as
        // window.handler.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public String isLoggedin() {
                // Returns the strings "true" or "false" to the page; "true" when either the "news"
                // or the "epaper" profile is allowed.
                boolean niAllowed = WKSSOSettings.getInstance(getActivity()).isProfileAllowed("news");
                boolean epAllowed = WKSSOSettings.getInstance(getActivity()).isProfileAllowed("epaper");

                if (!niAllowed && !epAllowed) {
                    return "false";
                }

                return "true";
            }

            @JavascriptInterface
            public String paywall() {
                // Returns an empty string when the "news" profile is allowed; otherwise a German
                // sentence built from the metered-paywall count and a fixed limit of 10, e.g. a
                // size of 3 gives "3 von 10 kostenlos zugänglichen Artikeln in den vergangenen 30
                // Tagen gelesen".
                boolean niAllowed = WKSSOSettings.getInstance(getActivity()).isProfileAllowed("news");

                if (niAllowed) {
                    return "";
                }

                return Integer.toString(MeteredPaywall.getInstance(getActivity()).size()) +
                        " von " + Integer.toString(10) +
                        " kostenlos zugänglichen Artikeln in den vergangenen 30 Tagen gelesen";
            }

            @JavascriptInterface
            public void login(String username, String password) {

                // Unlike logout, this runs directly on the bridge thread; logIn stores the
                // credentials and starts the authenticator task.
                logIn(username, password);
            }

            @JavascriptInterface
            public void logout() {
                // Bridge calls run on the JavaBridge thread; the WebView and Back need the main thread.
                mWebView.post(new Runnable() {
                    @Override
                    public void run() {
                        logOut();
                    }
                });
            }
        }, "handler");

        // The resource is read again here, so when wkLoginServer exists it replaces the URL that
        // onCreate restored; only when it is missing does the saved or argument value stay.
        int resId = getActivity().getResources().getIdentifier("wkLoginServer", "string", getActivity().getPackageName());

        if (resId != 0) {
            mWebViewURL = getActivity().getResources().getString(resId);
        }

        mWebView.loadUrl(mWebViewURL);

        ((DialogActionBarActivity) getActivity()).showLoadingOverlay();
        // The client compares the host of each link with the host of mWebViewURL; a link to
        // another host is handed to ACTION_VIEW and true is returned so the WebView does not load
        // it, while a same-host link is loaded in this view.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Only the shop's own pages stay here with the handler bridge; other sites open in
                // another app.
                if (!TextUtils.equals(Uri.parse(url).getHost(), Uri.parse(mWebViewURL).getHost())) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (ActivityNotFoundException ignored) {
                        // No app takes the link, so it stays unopened.
                    }
                    return true;
                }
                view.loadUrl(url);
                return false;
            }
        });

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Sets the inherited loaded flag, hides the overlay that onCreateView showed, and then
        // lets WebFragment apply its template state.
        mActivityLoaded = true;
        ((DialogActionBarActivity) getActivity()).hideLoadingOverlay();
        handleTemplateState();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the current URL so that onCreate can read it back when the fragment is recreated.
        outState.putString(ARG_URL, mWebViewURL);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void initWebView() {
        super.initWebView();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Landscape hides the support action bar and portrait shows it; other orientation values
        // leave it unchanged. The host must be an ActionBarActivity.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
            ((ActionBarActivity)getActivity()).getSupportActionBar().hide();
        else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
            ((ActionBarActivity)getActivity()).getSupportActionBar().show();
    }

    public CustomWebView getWebView() {
        return mWebView != null ? mWebView : null;
    }

    private void lockScreenRotation(int locked) {

        // Values other than the two orientation constants request SCREEN_ORIENTATION_UNSPECIFIED;
        // onCreate passes ORIENTATION_PORTRAIT.
        switch (locked) {
            case Configuration.ORIENTATION_PORTRAIT:
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            default:
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                break;
        }
    }

    /**
     * Runs on the main thread through the post in logout; it removes all stored account data,
     * shows a toast, reloads the page and then presses Back on the activity.
     */
    private void logOut() {
        WKSSOSettings wksso = WKSSOSettings.getInstance(getActivity());
        wksso.removeAll();
        Toast.makeText(getActivity(), "Sie sind nun ausgeloggt", Toast.LENGTH_LONG).show();
        mWebView.reload();

        getActivity().onBackPressed();
    }

    private void logIn(String username, String password) {
        final WeserKurierAuthenticatorTask.Callback callback = new WeserKurierAuthenticatorTask.Callback() {
            @Override
            public void onResult(boolean granted) {
                // The result can arrive after the fragment has been detached, when getActivity()
                // is null, so nothing is shown then.
                if (getActivity() == null) {
                    return;
                }
                if (granted) {
                    Toast.makeText(getActivity(), "Sie sind nun eingeloggt", Toast.LENGTH_LONG).show();
                    getActivity().onBackPressed();
                } else {
                    Toast.makeText(getActivity(), "Login fehlgeschlagen", Toast.LENGTH_LONG).show();
                }
            }
        };

        // Any earlier account data is cleared before the new credentials are stored; a refused
        // login does not remove them again.
        WKSSOSettings wksso = WKSSOSettings.getInstance(getActivity());
        wksso.removeAll();
        wksso.storeCurrentAccount(username, password);

        Resources r = getActivity().getResources();
        // The profile name from resources is the single argument the task is executed with.
        String product = r.getString(R.string.weserkurier_profile_article);
        WeserKurierAuthenticatorTask authenticate = new WeserKurierAuthenticatorTask(getActivity(), callback);

        authenticate.execute(product);
    }
}
