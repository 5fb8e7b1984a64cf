/*
 * Makes sure each URL has a local copy in Cache and reports where it is. doInBackground skips
 * empty URLs, reuses an existing cache file or downloads via writeToCache, and publishes each url
 * and local path pair as progress. When run through execute, AsyncTask delivers those pairs and
 * the completion to the optional Callback on the main thread.
 */
package com.branetra.news.utils.cache;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.branetra.news.utils.log.Log;

import java.io.File;

public class SimpleImageFetcherTask extends AsyncTask<String, String[], Void> {

    private static final String TAG = "ImageFetcherTask";

    private final Cache mCache;
    Context mContext;
    Callback mCallback;

    /**
     * oneFetched receives each url with its local path; allFetched runs once after all URLs.
     */
    public interface Callback {

        public void oneFetched(String url, String localPath);

        public void allFetched();

    }

    public SimpleImageFetcherTask(Context context, Callback callback) {
        mContext = context;
        mCallback = callback;
        mCache = Cache.getInstance(context);
    }

    @Override
    protected Void doInBackground(String... urls) {
        Log.d(TAG, "doInBackground " + Thread.currentThread().getId());
        for (String url : urls) {
            if(!TextUtils.isEmpty(url)){
                Log.d(TAG, "loading " + url);
                File cachedFile = mCache.getFileFromCache(url);
                String localPath;
                // A null file means no cached copy exists, so the image is downloaded and its path
                // taken from writeToCache.
                if(cachedFile == null){
                    long start = System.currentTimeMillis();
                    localPath = mCache.writeToCache(url);

                    long end = System.currentTimeMillis();
                    long time = (end - start);
                    Log.d(TAG, "Bild URL: " + url + " Zeit: " + time + "ms");

                }else {
                    localPath = cachedFile.getAbsolutePath();
                }
                // Wraps one pair per call, so onProgressUpdate reads only values[0].
                publishProgress(new String[][] {{url, localPath}});
            }
        }

        return null;
    }

    @Override
    protected void onProgressUpdate(String[]... values) {
        super.onProgressUpdate(values);
        Log.d(TAG, "process " + Thread.currentThread().getId());

        String[] singleResult = values[0];
        if(mCallback != null){
            // Index 0 is the URL and index 1 the local path, as packed in doInBackground.
            mCallback.oneFetched(singleResult[0], singleResult[1]);

        }
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        Log.d(TAG, "post execute " + Thread.currentThread().getId());

        if(mCallback != null){
            mCallback.allFetched();
        }
    }
}
