/*
 * Bridge exposed to the favourites page: it reports template readiness to the host fragment,
 * removes favourites and opens articles in the pager. The application-wide deletionInProgress flag
 * links removal and opening, so article taps are ignored while a removal is under way and for
 * about a second after it.
 */
package com.branetra.news.modules.favourites;

import android.app.Activity;
import android.content.Intent;
import android.webkit.JavascriptInterface;

import com.branetra.news.CustomApplication;
import com.branetra.news.R;
import com.branetra.news.modules.article.ArticlePagerActivity;
import com.branetra.news.modules.download.CachePreferences;
import com.branetra.news.utils.log.Log;

public class FavouritesWebInterface {
    private static final String TAG = "FavouritesWebInterface";

    Activity mActivity;
    Callback mCallback;

    public FavouritesWebInterface(Activity context, FavouritesWebInterface.Callback callback) {
        mActivity = context;
        mCallback = callback;
    }

    @JavascriptInterface
    public void templateReadyToLoadJSON() {
        mCallback.setTemplateLoaded(true);
        mCallback.handleTemplateState();
    }

    @JavascriptInterface
    public void removeArticle(final String completeCloudUrl) {
        // The flag is set synchronously on the calling bridge thread, before the UI-thread work is
        // posted, so a loadArticle call that follows straight after already sees it.
        final CustomApplication application = (CustomApplication) mActivity.getApplication();
        application.deletionInProgress.set(true);
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final CachePreferences settings = CachePreferences.getInstance(mActivity);
                final boolean removed = settings.unmarkFavourite(completeCloudUrl);
                if (removed) {
                    mCallback.loadUrl("javascript:didDeleteArticle();");
                }
                // The flag is cleared one second later on a separate thread; an interruption is
                // logged and clears it early.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            Log.w(TAG, "interrupted");
                        }
                        application.deletionInProgress.set(false);
                    }
                }).start();
            }
        });
    }

    @JavascriptInterface
    public void loadArticle(int position) {
        final CustomApplication application = (CustomApplication) mActivity.getApplication();
        final boolean deleting = application.deletionInProgress.get();
        // While a removal is in progress the tap is dropped without any feedback.
        if (deleting) {
            return;
        }
        final Intent intent = new Intent(mActivity, ArticlePagerActivity.class);
        intent.putExtra("EXTRA_POSITION", position);
        // The path comes from the host fragment, so position indexes the favourites JSON file that
        // the fragment prepared.
        intent.putExtra("EXTRA_LOCAL_RESSORT_PATH", mCallback.getLocalPathToJSON());
        intent.putExtra("EXTRA_ACTIONBAR_TITLE", mActivity.getString(R.string.favourites));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mActivity.startActivity(intent);
    }

    public interface Callback {
        void loadUrl(String url);
        void setTemplateLoaded(boolean state);
        void handleTemplateState();
        String getLocalPathToJSON();
    }
}
