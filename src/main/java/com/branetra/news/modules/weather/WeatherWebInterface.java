/*
 * Exposes two methods that page script in the weather WebView can call. Each one only sets a flag
 * or forwards to the callback supplied by the fragment. WebView calls such methods on a thread
 * other than the UI thread.
 */
package com.branetra.news.modules.weather;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import com.branetra.news.CustomApplication;

/**
* used as interface between the webview content and the Java Application, provides callbacks only.
*/

public class WeatherWebInterface {
    private static final String TAG = "FavouritesWebInterface";
    public interface Callback {
        public void loadUrl (String toLoad);
        public void setTemplateLoaded (boolean t);
        public void handleTemplateState ();
    }

    Activity mActivity;
    Callback mCallback;
    public WeatherWebInterface(Activity context, Callback callback) {
        mActivity = context;
        mCallback = callback;
    }

    @JavascriptInterface
    public void complete () {
        CustomApplication app = (CustomApplication)mActivity.getApplication();
        // Records on the shared application object that the template's start-up loading has
        // finished.
        app.startTemplateLoadingComplete.set(true);
    }

    @JavascriptInterface
    public void templateReadyToLoadJSON () {
        // The flag is set before handleTemplateState runs so that the state check already sees the
        // template as loaded.
        mCallback.setTemplateLoaded(true);
        mCallback.handleTemplateState();
    }
}
