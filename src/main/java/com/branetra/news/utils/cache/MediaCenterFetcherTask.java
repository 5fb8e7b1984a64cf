/*
 * For each media center path passed to execute, loads the media center from the server, caches it
 * and publishes it as progress, then returns all results in parameter order. Unlike the gallery
 * task, it always makes a request. When a cached copy exists, the request carries its time. A null
 * result or an exception falls back to the cached file, which is parsed and given that file's
 * absolute path. Results can be null, and the callback receives them as they are.
 */
package com.branetra.news.utils.cache;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.branetra.news.model.MediaCenter;
import com.branetra.news.utils.FileUtils;
import com.branetra.news.utils.log.Log;
import com.branetra.news.utils.network.NewsCloudRESTClient;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Async task for fetching all media centers from feed in background. Notifies when one mediacenter is done to allow UI updates
 */
public class MediaCenterFetcherTask  extends AsyncTask<String, MediaCenter, List<MediaCenter>> {

    private static final String TAG = "MediaCenterFetcherTask";

    Context mContext;
    Callback mCallback;
    private final Cache mCache;

    public MediaCenterFetcherTask(Context context, Callback callback) {
        mContext = context;
        mCallback = callback;
        mCache = Cache.getInstance(context);
    }

    @Override
    protected List<MediaCenter> doInBackground(String... params) {


       List<MediaCenter> allLoadedMediaCenters = new ArrayList<MediaCenter>();

        for (String mediaCenterPath : params) {
            MediaCenter mediaCenter = null;
            String completeCloudUrl = NewsCloudRESTClient.BASE_URL + "/mediaCenters/" + mediaCenterPath;
            long lastModified = mCache.getLastModified(completeCloudUrl);


            // A last-modified value above -1 means a cached copy exists for this URL.
            final boolean savedBefore = lastModified > -1;

            try {
                if (savedBefore) {
                    mediaCenter = NewsCloudRESTClient.getInstance().getMediaCenter(mediaCenterPath, mCache.toHTTPDateFormat(lastModified));
                }else {
                    mediaCenter = NewsCloudRESTClient.getInstance().getMediaCenter(mediaCenterPath);
                }


                // A null result is replaced by the cached copy when there is one, and otherwise
                // stays null.
                if (mediaCenter == null) {
                    if (savedBefore) {
                        mediaCenter = getMediaCenter(completeCloudUrl);
                    }
                } else {
                    // The object is stored as JSON under its URL, and the written file's path
                    // becomes its local path.
                    String localPath = mCache.writeToCache(completeCloudUrl, new Gson().toJson(mediaCenter));
                    mediaCenter.setLocalPath(localPath);
                }
            } catch (Exception e) {

                Log.w(TAG, "Error while loading mediaCenter " + mediaCenterPath);
                if (savedBefore) {
                    mediaCenter = getMediaCenter(completeCloudUrl);
                }
            }
            // Published and added even when null, so positions stay aligned with the paths passed
            // in.
            publishProgress(mediaCenter);

            allLoadedMediaCenters.add(mediaCenter);

        }


        return  allLoadedMediaCenters;
    }

    /**
     * Reads the cached file through FileUtils and parses it. The local path is set to the file's
     * absolute path. Empty content, a read error or a parse error gives null.
     */
    private MediaCenter getMediaCenter(String completeCloudUrl) {
        MediaCenter mediaCenter = null;
        try {
            //TODO parallel mediacenter cache access
            File cachedFile = mCache.getFileFromCache(completeCloudUrl);
            String content = FileUtils.getInstance(mContext).read(cachedFile).asString();
            if (!TextUtils.isEmpty(content)) {

                mediaCenter = new Gson().fromJson(content, MediaCenter.class);
                mediaCenter.setLocalPath(cachedFile.getAbsolutePath());
            }
        } catch (Exception e1) {
            Log.w(TAG, "Error while loading cached startDataFlip " + completeCloudUrl, e1);
        }
        return mediaCenter;
    }

    @Override
    protected void onProgressUpdate(MediaCenter... values) {
        super.onProgressUpdate(values);
        // One media center is published per call, so only the first value is read.
        mCallback.oneFetched(values[0]);
    }


    @Override
    protected void onPostExecute(List<MediaCenter> mediaCenters) {
        super.onPostExecute(mediaCenters);
        mCallback.allFetched(mediaCenters);
    }

    public static interface Callback {
        public void allFetched(List<MediaCenter> result);//TODO handle null result
        public void oneFetched(MediaCenter result);//TODO handle null result
    }
}
