/*
 * A fragment that sets up a WebView to show a page with JavaScript, DOM storage, a database path
 * and script bridges for logging and image loading, then drives that page by sending it script
 * calls. Script strings given to loadUrl are run on the UI thread, and the image bridge reaches
 * back into the fragment through imageLoaderCallback. handleTemplateState waits until both the
 * template and the activity are flagged as loaded, then tells the page whether the JSON download
 * worked and clears the application's currentlyLoading flag.
 */
package com.branetra.news.basic;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.branetra.basic.DialogActionBarActivity;
import com.branetra.news.CustomApplication;
import com.branetra.news.basic.fragments.BaseFragment;
import com.branetra.news.basic.views.CustomWebView;
import com.branetra.news.utils.WebViewUtils;
import com.branetra.news.utils.image.ImageWebInterface;
import com.branetra.news.utils.log.LogWebInterface;
import com.branetra.news.utils.network.CustomWebViewClient;

public class WebFragment extends BaseFragment {
    
    private final static String TAG = "WebFragment";

    protected CustomWebView mWebView;
    protected WebView mNormalWebView;
    
    public CustomWebViewClient mWebViewClient = null;
    public WebChromeClient mChromeClient = null;


    protected String mLocalPathToJSON;
    /**
     * handleTemplateState acts only once both this flag and mActivityLoaded are true;
     * mLoadingFailed then picks which script runs.
     */
    protected boolean mTemplateLoaded = false;
    protected boolean mActivityLoaded = false;
    protected boolean mLoadingFailed = false;


    /**
     * Sets up a given view; the host activity must be a DialogActionBarActivity, or the casts
     * below throw.
     */
    public void initWebView(CustomWebView webView) {

        if (mChromeClient == null)
            mChromeClient = new WebChromeClient();

        webView.setVisibility(View.VISIBLE);
        webView.setWebChromeClient(mChromeClient);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        // The client and the chrome client are created once and reused when this is called for
        // several views.
        if (mWebViewClient == null)
            mWebViewClient = new CustomWebViewClient((DialogActionBarActivity)getActivity());

        webView.setWebViewClient(mWebViewClient);

        webView.getSettings().setDatabaseEnabled(true);
        // Points the WebView database at the app's private directory named database.
        String databasePath = getActivity().getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();
        webView.getSettings().setDatabasePath(databasePath);

        if (Build.VERSION.SDK_INT >= 16) {
            webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
        }

        webView.addJavascriptInterface(new LogWebInterface(getActivity()), "Log");
        // Page script reaches the image bridge under the name Image here, but under NMImage in the
        // no-argument variant.
        webView.addJavascriptInterface(new ImageWebInterface(getActivity(), imageLoaderCallback), "Image");

        webView.setLongClickable(false);
        webView.setSelectable(getActivity());
    }

    /**
     * Sets up mWebView, which must already be assigned; unlike the other variant it always makes a
     * new web view client and turns on plugins.
     */
    protected void initWebView() {

        if (mChromeClient == null)
            mChromeClient = new WebChromeClient();

        mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);

        mWebView.setVisibility(View.VISIBLE);
        mWebView.setWebChromeClient(mChromeClient);
        
        // Remote debugging of page content is enabled only on API 19 or higher and only in
        // debuggable builds.
        if (Build.VERSION.SDK_INT >= 19
                && (getActivity().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setAppCacheEnabled(true);

        mWebViewClient = new CustomWebViewClient((DialogActionBarActivity)getActivity());

        mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        mWebView.setWebViewClient(mWebViewClient);

        mWebView.getSettings().setDatabaseEnabled(true);
        String databasePath = getActivity().getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();
        mWebView.getSettings().setDatabasePath(databasePath);

        if (Build.VERSION.SDK_INT >= 16) {
            mWebView.getSettings().setAllowUniversalAccessFromFileURLs(true);
        }

        mWebView.addJavascriptInterface(new LogWebInterface(getActivity()), "Log");
        // Page script loaded by this variant must use the name NMImage to reach the image bridge.
        mWebView.addJavascriptInterface(new ImageWebInterface(getActivity(), imageLoaderCallback), "NMImage");

        mWebView.setLongClickable(false);
        if (Build.VERSION.SDK_INT >= 19) {
        }

        mWebView.setSelectable(getActivity());
    }

    @Override
    protected String getName() {
        return TAG;
    }

    /**
     * Does nothing when the fragment is detached, mWebView is null or url is empty; otherwise the
     * work is posted to the UI thread, so it may be called from any thread.
     */
    public void loadUrl(final String url) {

        if (getActivity() != null) {
            if (mWebView != null && !TextUtils.isEmpty(url)) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // For example, javascript:downloadNotSuccessful(); is cut down to
                        // downloadNotSuccessful(); and evaluated, while any other string is loaded
                        // as a URL.
                        if (url.startsWith("javascript:")) {
                            WebViewUtils.evaluateJavascript(mWebView, url.substring("javascript:".length()));
                        } else {
                            mWebView.loadUrl(url);
                        }
                    }
                });
            }
        }
    }

    /**
     * Lets the image bridge send script back into this page and report when images are done,
     * through the fragment's loadUrl and onImagesLoaded.
     */
    private ImageWebInterface.Callback imageLoaderCallback = new ImageWebInterface.Callback() {
        @Override
        public void loadUrl(String url) {
            WebFragment.this.loadUrl(url);
        }

        @Override
        public void onImagesLoaded() {
            WebFragment.this.onImagesLoaded();
        }
    };

    /**
     * Empty hook that subclasses override to react once the page reports its images loaded.
     */
    public void onImagesLoaded() {}
    
    protected void setTemplateLoaded(boolean loaded) {
        mTemplateLoaded = loaded;
    }
    
    public void handleTemplateState() {

        if (getActivity() == null) return;

        // Whichever flag is set last must call this again, because nothing happens until both are
        // true.
        if (mTemplateLoaded && mActivityLoaded)
        {
            if (mLoadingFailed)
            {
                loadUrl("javascript:downloadNotSuccessful();");
                CustomApplication app = (CustomApplication) getActivity().getApplication();
                app.currentlyLoading.set(false);
            }
            else
            {
                // With mLocalPathToJSON set to /data/a.json, the page runs
                // addDownloadedJsonWithPath('/data/a.json'); the path is put between single quotes
                // unescaped.
                loadUrl("javascript:addDownloadedJsonWithPath('" + mLocalPathToJSON + "');");
                if (getActivity() != null) {
                    CustomApplication app = (CustomApplication) getActivity().getApplication();
                    app.currentlyLoading.set(false);
                }
            }
        }

    }
}
