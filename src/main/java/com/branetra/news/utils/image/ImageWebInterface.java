/*
 * Serves as a bridge for WebView JavaScript: it fetches images the page asks for and hands each
 * result back by running addImage with the MD5 of the URL and the fetched result. It counts
 * outstanding images, and each failed fetch or loaded() call from the page lowers the count. When
 * the count first drops below minLimit, onImagesLoaded fires once for that batch; when it reaches
 * zero, the page is asked to run getMissingImages. Counter updates lock this instance, including
 * the one made on the loadImages worker thread.
 */
package com.branetra.news.utils.image;

import android.app.Activity;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.branetra.news.modules.article.media.gallery.OnViewPagerEvent;
import com.branetra.news.utils.MiscUtils;
import com.branetra.news.utils.cache.SimpleImageFetcherTask;
import com.branetra.news.utils.log.Log;

import de.greenrobot.event.EventBus;

public class ImageWebInterface {
    private static final String TAG = ImageWebInterface.class.getSimpleName();
    public static final int MIN_LIMIT_PERCENT = 30;
    private int imagesToLoad;
    private int minLimit;
    private Activity mContext;
    private Callback mLoader;
    boolean firstImagesLoaded = false;
    SimpleImageFetcherTask.Callback mOnImageLoaded = new SimpleImageFetcherTask.Callback() {
        @Override
        public void oneFetched(String key, String result) {
            // An empty result counts as done at once; a successful one is only counted down when
            // the page later calls loaded().
            if (TextUtils.isEmpty(result)) {
                Log.w(TAG, "Loading Image failed: " + key);
                decreaseImagesToLoad();
                return;
            }
            mLoader.loadUrl("javascript:addImage('" + MiscUtils.md5(key) + "', '" + result + "');");
        }
        @Override
        public void allFetched() {}
    };

    public ImageWebInterface(Activity context, Callback loader) {
        mContext = context;
        mLoader = loader;
        imagesToLoad = 0;
        minLimit = 0;
    }

    @JavascriptInterface
    public synchronized void loadImage(String url) {
        if (!TextUtils.isEmpty(url)) {
            // Adding images re-arms the one-time onImagesLoaded signal for the grown batch.
            firstImagesLoaded = false;
            imagesToLoad++;
            // The 30 percent is taken by integer division: 10 images give 10 - 300/100 = 7, so
            // onImagesLoaded fires when the count falls to 6.
            minLimit = imagesToLoad - Math.round((imagesToLoad * MIN_LIMIT_PERCENT) / 100);
            Log.d(TAG, "imagesToLoad: " + imagesToLoad + ", minLimit: " + minLimit);
            new SimpleImageFetcherTask(mContext, mOnImageLoaded).execute(url);
        }
    }

    @JavascriptInterface
    public synchronized void loadImages(final String imageUrls) {
        firstImagesLoaded = false;
        // Splitting and counting run on a new thread, and the outer lock is released once it
        // starts, so the count update locks this instance again.
        new Thread(new Runnable() {
            public void run() {
                // Splitting an empty string yields one empty element, which is still counted.
                String[] urlsArray = imageUrls.split(",");
                int length = urlsArray.length;
                synchronized (ImageWebInterface.this) {
                    imagesToLoad = imagesToLoad + length;
                    minLimit = imagesToLoad - Math.round((imagesToLoad * MIN_LIMIT_PERCENT) / 100);
                    Log.d(TAG, "imagesToLoad: " + imagesToLoad + ", minLimit: " + minLimit);
                }
                new SimpleImageFetcherTask(mContext, mOnImageLoaded).execute(urlsArray);
            }
        }).start();
    }

    @JavascriptInterface
    public void loaded() {
        decreaseImagesToLoad();
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void scrollStarted() {
        EventBus.getDefault().post(new OnViewPagerEvent(true));
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void scrollStopped() {
        EventBus.getDefault().post(new OnViewPagerEvent(false));
    }

    public interface Callback {
        public void loadUrl(String url);
        public void onImagesLoaded();
    }

    public synchronized void decreaseImagesToLoad() {
        --imagesToLoad;
        Log.d(TAG, "images to load: " + imagesToLoad);
        // Example: with minLimit 7, going from 7 to 6 triggers once, and firstImagesLoaded blocks
        // repeats until more images are added.
        if (!firstImagesLoaded && imagesToLoad < minLimit) {
            firstImagesLoaded = true;
            mLoader.onImagesLoaded();
        }
        if (imagesToLoad == 0) {
            mLoader.loadUrl("javascript:getMissingImages();");
        }
    }
}
