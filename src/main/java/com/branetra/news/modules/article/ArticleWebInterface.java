/*
 * Connects article page JavaScript to the app. Each @JavascriptInterface method can be called from
 * script in a WebView this object is added to. Zoom values and the identifier are kept in
 * GlobalSettings. Answers are sent back to the page as javascript: URLs through Callback.loadUrl,
 * and other events are passed to the Callback or start activities.
 */
package com.branetra.news.modules.article;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.google.gson.Gson;
import com.branetra.news.GlobalSettings;
import com.branetra.news.model.Article;
import com.branetra.news.modules.gallery.FullscreenGalleryActivity;
import com.branetra.news.utils.log.Log;

public class ArticleWebInterface {
    
    private static final String TAG = "ArticleWebInterface";
    
    Activity mActivity;
    Callback mCallback; 
    Gson mGson;

    public ArticleWebInterface(Activity activity, Callback callback) {
        mActivity = activity;
        mCallback = callback;
        mGson = new Gson();
    }
    
    @JavascriptInterface
    public void loadArticle(String articlePath, boolean succeedRecommendation) {
        ArticlePagerActivity.openArticle()
            .withPath(articlePath)
            .succeedRecommendation(succeedRecommendation)
            .now(mActivity);
    }

    @JavascriptInterface
    public void initCurrentZoom(String defaultValue) {
        GlobalSettings settings = GlobalSettings.getInstance(mActivity);
        String currentZoom = settings.getCurrentZoom();
        if (TextUtils.isEmpty(currentZoom)) {
            storeCurrentZoom(defaultValue);
        } else {
            mCallback.loadUrl("javascript:initFontSize(" + currentZoom + ");");
        }
    }

    @JavascriptInterface
    public void storeCurrentZoom(String value) {
        GlobalSettings settings = GlobalSettings.getInstance(mActivity);
        settings.storeCurrentZoom(value);
    }

    @JavascriptInterface
    public void storeAvailableZooms(String zoomOptions) {
        GlobalSettings settings = GlobalSettings.getInstance(mActivity);
        settings.storeAvailableZooms(zoomOptions);
        // JavaScript interface calls do not arrive on the UI thread, so the menu is invalidated
        // through runOnUiThread.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mActivity.invalidateOptionsMenu();
            }
        });
    }

    @JavascriptInterface
    public void templateReadyToLoadJSON() {
        // The loaded flag is set before handleTemplateState is called, so that call runs with the
        // template marked as loaded.
        mCallback.setTemplateLoaded(true);
        mCallback.handleTemplateState();
    }
    
    @JavascriptInterface
    public void getUniqueIdentifier() {
        GlobalSettings settings = GlobalSettings.getInstance(mActivity);
        String uuid = settings.getPlistaId();
        // The identifier is placed inside single quotes as a string argument to
        // receivedUniqueIdentifier.
        mCallback.loadUrl("javascript:receivedUniqueIdentifier('" + uuid + "');");
    }
    
    @JavascriptInterface
    public void openGallery() {
        Log.d(TAG, "starting gallery..");
        Intent notificationIntent = new Intent(mActivity, FullscreenGalleryActivity.class);
        notificationIntent.putExtra("ARG_ARTICLE", mCallback.getArticleObject());
        mActivity.startActivity(notificationIntent);
    }

    @JavascriptInterface 
    public void jsonLoaded() {
        mCallback.jsonLoaded();
    }

    @JavascriptInterface
    public void openGalleryWithNodeId(String nodeId) {
        mCallback.openGalleryWithNodeId(nodeId);
    }

    @JavascriptInterface
    public void openVideoWithNodeId(String nodeId) {
        mCallback.openVideoWithNodeId(nodeId);
    }

    /**
     * Implemented by the page host. It runs URLs and answers events on behalf of this interface.
     */
    public interface Callback {
        String getFileName();
        void loadUrl(final String url);
        void handleTemplateState();
        void setTemplateLoaded(boolean b);
        long getGalleryFragmentId();
        Article getArticleObject();
        void jsonLoaded();
        void openGalleryWithNodeId(String nodeId);
        void openVideoWithNodeId(String nodeId);
    }
}
