/*
 * Shows the saved favourites in a WebView template and feeds it the path of a cached JSON file.
 * onCreate resolves or creates that file, and onCreateView loads the template and registers
 * FavouritesWebInterface as "Favourite". The page then reports readiness through the callback.
 * handleTemplateState acts only once both the template and onCreate have finished, so whichever
 * comes last, onResume or the page's readiness call, triggers the load.
 */
package com.branetra.news.modules.favourites;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.branetra.news.CustomApplication;
import com.branetra.news.R;
import com.branetra.news.basic.WebFragment;
import com.branetra.news.basic.views.CustomWebView;
import com.branetra.news.model.Ressort;
import com.branetra.news.utils.cache.Cache;
import com.branetra.news.utils.log.Log;

import java.io.File;
import java.util.ArrayList;

public class FavouritesOverviewFragment extends WebFragment {
    private static final String TAG = "DownloadFragment";
    private static final String EXTRA_PATH = "ARG_PATH";
    private Cache mCache;
    private String mLocalPathToJSON;
    private boolean mTemplateLoaded = false;
    private boolean mActivityLoaded = false;
    private boolean mLoadingFailed = false;

    public static Fragment newInstance() {
        FavouritesOverviewFragment fragment = new FavouritesOverviewFragment();
        return fragment;
    }

    public FavouritesOverviewFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCache = Cache.getInstance(getActivity());

        File cachedFile;
        // On a fresh start the file is looked up in the cache by the favourites title; after
        // recreation the path saved in onSaveInstanceState is reused instead.
        if (savedInstanceState == null) {
            cachedFile = mCache.getFileFromCache(getString(R.string.titleFavourites));
            if (cachedFile == null) {
                mLocalPathToJSON = null;
            } else {
                mLocalPathToJSON = cachedFile.getAbsolutePath();
            }
        } else {
            mLocalPathToJSON = savedInstanceState.getString(EXTRA_PATH);
            cachedFile = mLocalPathToJSON == null ? null : new File(mLocalPathToJSON);
        }

        // A missing file is replaced by an empty Ressort serialized with Gson, so the page
        // receives an empty list rather than nothing; the path returned by writeToCache becomes
        // the new path.
        if (cachedFile == null || !cachedFile.exists()) {
            Ressort favRessort = new Ressort();
            favRessort.addArticles(new ArrayList<>());
            mLocalPathToJSON = mCache.writeToCache(getString(R.string.titleFavourites), new Gson().toJson(favRessort));
        }
        // An empty or null path from the cache write marks loading as failed, and
        // handleTemplateState then tells the page the download was not successful.
        mLoadingFailed = TextUtils.isEmpty(mLocalPathToJSON);

        mActivityLoaded = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so once both flags are set the page is sent the JSON path again
        // each time the fragment returns to the foreground.
        handleTemplateState();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.webview, container, false);

        mWebView = (CustomWebView) rootView.findViewById(R.id.webview);
        initWebView();
        mWebView.loadUrl(getString(R.string.favourites_template));

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString(EXTRA_PATH, mLocalPathToJSON);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void initWebView() {
        super.initWebView();
        // Registered before loadUrl in onCreateView, so the page can call Favourite methods as
        // soon as its script runs.
        mWebView.addJavascriptInterface(new FavouritesWebInterface(getActivity(), templateCallback), "Favourite");
    }

    /*
    JavaScript Callbacks
     */
    FavouritesWebInterface.Callback templateCallback = new FavouritesWebInterface.Callback() {
        @Override
        public void loadUrl(String url) {
            FavouritesOverviewFragment.this.loadUrl(url);
        }

        @Override
        public void setTemplateLoaded(boolean state) {
            FavouritesOverviewFragment.this.setTemplateLoaded(state);
        }

        @Override
        public void handleTemplateState() {
            FavouritesOverviewFragment.this.handleTemplateState();
        }

        @Override
        public String getLocalPathToJSON() {
            return FavouritesOverviewFragment.this.mLocalPathToJSON;
        }
    };

    @Override
    public void setTemplateLoaded(boolean templateLoaded) {
        this.mTemplateLoaded = templateLoaded;
    }

    @Override
    public void handleTemplateState() {
        Log.d(TAG, "temp state: " + mTemplateLoaded + ", act state: " + mActivityLoaded);
        // Nothing happens until the page has reported readiness and onCreate has set
        // mActivityLoaded; both branches then clear the application-wide currentlyLoading flag.
        if (mTemplateLoaded && mActivityLoaded) {
            if (mLoadingFailed) {
                loadUrl("javascript:downloadNotSuccessful();");
                final CustomApplication app = (CustomApplication) getActivity().getApplication();
                app.currentlyLoading.set(false);
            } else {
                loadUrl("javascript:addDownloadedJsonWithPath('" + mLocalPathToJSON + "');");
                final CustomApplication app = (CustomApplication) getActivity().getApplication();
                app.currentlyLoading.set(false);
            }
        }
    }
}
