/*
 * Shows weather content as a web page template loaded into a CustomWebView. onCreateView inflates
 * the view, registers a WeatherWebInterface under the JavaScript name "Weather" and loads the
 * template URL from resources. When the page script reports that it is ready, the interface calls
 * back through templateCallback to set mTemplateLoaded and run handleTemplateState. That method
 * does nothing until both the template and activity flags are true. Then it either tells the page
 * the download failed or passes it the local JSON path, and clears the application's
 * currentlyLoading flag.
 */
package com.branetra.news.modules.weather;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.branetra.news.CustomApplication;
import com.branetra.news.R;
import com.branetra.news.basic.WebFragment;
import com.branetra.news.basic.views.CustomWebView;
import com.branetra.news.utils.log.Log;

public class WeatherFragment extends WebFragment {

    private static final String TAG = "DownloadFragment";
    /**
     * Private flags that handleTemplateState reads; the template flag is set through the
     * JavaScript callback.
     */
    private boolean mTemplateLoaded = false, mActivityLoaded = false, mLoadingFailed = false;
    private String mLocalPathToJSON;

    public static Fragment newInstance() {
        WeatherFragment f = new WeatherFragment();
        Bundle args = new Bundle();
        f.setArguments(args);
        return f;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.webview, container, false);
        mWebView = (CustomWebView) rootView.findViewById(R.id.webview);
        // Must run before loadUrl so the "Weather" object already exists when the template's
        // scripts execute.
        initWebView();
        mWebView.loadUrl(getString(R.string.weather_template));
        return rootView;
    }

    @Override
    protected void initWebView() {
        super.initWebView();
        // Page script reaches the interface's @JavascriptInterface methods through a global object
        // named "Weather".
        mWebView.addJavascriptInterface(new WeatherWebInterface(getActivity(),
                templateCallback), "Weather");
    }

    /**
     * A field initializer, so the callback exists at construction, before initWebView hands it to
     * the interface.
     */
    WeatherWebInterface.Callback templateCallback = new WeatherWebInterface.Callback() {
        @Override
        public void loadUrl(String toLoad) {
            WeatherFragment.this.loadUrl(toLoad);
        }

        @Override
        public void setTemplateLoaded(boolean t) {
            WeatherFragment.this.setTemplateLoaded(t);
        }

        @Override
        public void handleTemplateState() {
            WeatherFragment.this.handleTemplateState();
        }
    };

    @Override
    public void setTemplateLoaded(boolean templateState) {
        this.mTemplateLoaded = templateState;
    }

    @Override
    public void handleTemplateState() {
        Log.d(TAG, "temp state: " + mTemplateLoaded + ", act state: " + mActivityLoaded);
        // Both readiness flags are needed; if only one is true, the call returns without effect
        // and a later call must finish the work.
        if (mTemplateLoaded && mActivityLoaded) {
            if (mLoadingFailed) {
                loadUrl("javascript:downloadNotSuccessful();");
                ((CustomApplication) (getActivity().getApplication())).currentlyLoading.set(false);
            } else {
                // The path is inserted inside single quotes in a javascript: URL, so it becomes a
                // string literal argument to the page function.
                loadUrl("javascript:addDownloadedJsonWithPath('" + mLocalPathToJSON + "');");
                ((CustomApplication) (getActivity().getApplication())).currentlyLoading.set(false);
            }
        }
    }

}
