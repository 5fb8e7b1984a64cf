/*
 * Bridges a WebView page to native code for offline downloads. The page calls these methods
 * through JavaScript, and each one forwards its work to the Callback supplied by the hosting
 * screen. Template readiness is reported back so the host can push data, and article taps open the
 * pager on the host's JSON path. Removals unmark a favourite and tell the page, and a
 * separator-joined list of sections starts the download through the callback.
 */
package com.branetra.news.modules.download;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.branetra.basic.DialogActionBarActivity;
import com.branetra.news.R;
import com.branetra.news.modules.article.ArticlePagerActivity;
import com.branetra.news.utils.log.Log;
import com.branetra.news.utils.network.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

public class DownloadWebInterface {
    private static final String TAG = "DownloadWebInterface";

    public static final String ACTION_OFFLINE_ARTICLE  = "cacheArticle";
    public static final String ACTION_OFFLINE_RESSORT = "cacheRessort";
    public static final String ACTION_OFFLINE_IMAGE = "cacheImage";
    public static final String DOWNLOAD_DIALOG_START = "startDownload";

    Activity mActivity;
    Callback mCallback;

    public DownloadWebInterface(Activity context, DownloadWebInterface.Callback callback) {
        mActivity = context;
        mCallback = callback;
    }

    /**
     * Called by the page once its template can accept data; the flag must be set before
     * handleTemplateState so the host sees the template as ready when it checks.
     */
    @JavascriptInterface
    public void templateReadyToLoadJSON() {
        mCallback.setTemplateLoaded(true);
        mCallback.handleTemplateState();
    }

    @JavascriptInterface
    public void removeArticle(final String url) {
        // Bridge methods are invoked on a WebView background thread, so the preference change and
        // the page callback are posted to the UI thread.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final CachePreferences settings = CachePreferences.getInstance(mActivity);
                settings.startProgress();
                final boolean removed = settings.unmarkFavourite(url);
                if (removed) {
                    mCallback.loadUrl("javascript:didDeleteArticle();");
                }
                // Progress is stopped one second later on a separate thread so the UI thread is
                // not blocked; if the sleep is interrupted, this is logged and progress stops at
                // once.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            Log.w(TAG, "interrupted");
                        }
                        settings.stopProgress();
                    }
                }).start();
            }
        });
    }

    @JavascriptInterface
    public void loadArticle(int position) {
        final Intent intent = new Intent(mActivity, ArticlePagerActivity.class);
        intent.putExtra("EXTRA_POSITION", position);
        // The pager gets the list index together with the JSON path reported by the host, so the
        // position is read against that file.
        intent.putExtra("EXTRA_LOCAL_RESSORT_PATH", mCallback.getLocalPathToJSON());
        intent.putExtra("EXTRA_ACTIONBAR_TITLE", mActivity.getString(R.string.favourites));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mActivity.startActivity(intent);
    }

    @JavascriptInterface
    public void cacheRessortsForOfflineUsage(final String activeRessortsString, final int withPictures) {
        // The offline check runs before input validation, so an offline device shows the alert
        // even for an empty list; the activity must be a DialogActionBarActivity or the cast
        // throws.
        if (!NetworkUtils.getInstance(mActivity).isOnline()) {
            ((DialogActionBarActivity) mActivity).openAlertDialog(R.string.info, R.string.device_is_offline);
            return;
        }

        if (activeRessortsString == null || TextUtils.isEmpty(activeRessortsString)) {
            return;
        }

        List<String> activeRessorts = new ArrayList<>();
        // Entries are separated by the literal sequence ",.,"; for example "A,.,B,.," yields A and
        // B, because split drops trailing empty strings and the loop skips empty inner pieces
        // before trimming the rest.
        String[] result = activeRessortsString.split(",\\.,");
        for (String s : result) {
            if (!s.isEmpty()) {
                activeRessorts.add(s.trim());
            }
        }
        mCallback.startDownloadProgress(activeRessorts, withPictures);
    }

    public interface Callback {
        void loadUrl(String url);
        void setTemplateLoaded(boolean state);
        void handleTemplateState();
        String getLocalPathToJSON();
        void startDownloadProgress(List<String> activeRessorts, int withPictures);
    }
}
