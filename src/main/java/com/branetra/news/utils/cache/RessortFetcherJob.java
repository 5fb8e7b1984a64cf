/*
 * Job-queue job that loads one category by path, either from the cache or from the REST client,
 * and posts an OnRessortFetchedEvent on the default EventBus with the result and the list position
 * given at construction. getRessort normalizes the path, then picks the source. Jobs with priority
 * HIGH or above reuse a copy cached less than five minutes ago; all others always contact the
 * server. The posted category can be null.
 */
package com.branetra.news.utils.cache;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.branetra.news.model.Ressort;
import com.branetra.news.utils.FileUtils;
import com.branetra.news.utils.log.Log;
import com.branetra.news.utils.network.NewsCloudRESTClient;
import com.path.android.jobqueue.Params;

import de.greenrobot.event.EventBus;

import java.io.File;

public class RessortFetcherJob extends BaseJob {

    private static final String TAG = "RessortFetcherJob";

    String mRessortPath;
    Cache mCache;
    FileUtils mFileUtils;
    /**
     * Stays 0 when the constructor without a position is used.
     */
    int mPosition;


    public RessortFetcherJob(String path, int priority, Context context) {
        super(new Params(priority));
        mRessortPath = path;
        mCache = Cache.getInstance(context);
        mFileUtils = FileUtils.getInstance(context);
    }

    public RessortFetcherJob(String path, int priority,int position, Context context) {
        super(new Params(priority));
        mRessortPath = path;
        mCache = Cache.getInstance(context);
        mFileUtils = FileUtils.getInstance(context);
        mPosition = position;
    }


    @Override
    public void onRun() throws Throwable {
        Ressort ressort = getRessort();
        // Posted even when the category is null, so subscribers must handle a missing result.
        EventBus.getDefault().post(new OnRessortFetchedEvent(ressort,mPosition));
    }

    public Ressort getRessort() {
        Ressort ressort = null;
        // Normalizes the path in place. "sport" becomes "ressort_sport" and then
        // "ressort_sport_1.json". A path already starting with "ressort" or "special-ressort" and
        // ending in ".json" is left unchanged, so calling this again does not add the prefix
        // twice.
        if(!mRessortPath.startsWith("ressort") && !mRessortPath.startsWith("special-ressort")) {
            mRessortPath = "ressort_" + mRessortPath;
        }

        if (!mRessortPath.endsWith(".json"))
            mRessortPath = mRessortPath + "_1" + ".json";
        String completeCloudUrl = NewsCloudRESTClient.BASE_URL + "/ressorts/" + mRessortPath;
        long lastModified = mCache.getLastModified(completeCloudUrl);

        final boolean savedBefore = lastModified > -1;

        // Example: priority 1000 with a copy saved two minutes ago reads the cache only; priority
        // 500 makes a request in the same situation.
        if (savedBefore && getPriority() >= Priority.HIGH && mCache.lastModificationWithinMinutes(5, lastModified)) {
            ressort = getCachedRessort(completeCloudUrl);
        } else {


            try {
                if(savedBefore) {
                    ressort = NewsCloudRESTClient.getInstance().getRessort(mRessortPath,mCache.toHTTPDateFormat(lastModified));
                }else {
                    ressort = NewsCloudRESTClient.getInstance().getRessort(mRessortPath);
                    Log.d(TAG,"Ressort from REST: " + ressort);
                }

                // A null result is replaced by the cached copy when there is one, and otherwise
                // stays null.
                if (ressort == null) {
                    if (savedBefore) {
                        ressort = getCachedRessort(completeCloudUrl);
                    }
                } else {
                        Log.d(TAG,"Ressort URL: " + completeCloudUrl);
                        Log.d(TAG,"Ressort: " + new Gson().toJson(ressort));
                        // The JSON is written before the local and category paths are set, so the
                        // cached file holds whatever those fields had when the object was
                        // serialized.
                        String localPath = mCache.writeToCache(completeCloudUrl,new Gson().toJson(ressort));
                        ressort.setLocalPath(localPath);
                        ressort.setRessortPath(mRessortPath);


                }
            }catch(Exception e) {

                Log.w(TAG,"Error while loading ressort " + mRessortPath);
                if (savedBefore) {
                    ressort = getCachedRessort(completeCloudUrl);
                }
            }
        }
        return ressort;
    }

    /**
     * Reads and parses the cached file for the URL and sets its absolute path as the local path.
     * Returns null on empty content or on any error.
     */
    private Ressort getCachedRessort(String completeCloudUrl) {

        Ressort ressort = null;
        try {
            //TODO parallel ressort cache access
            File cachedFile = mCache.getFileFromCache(completeCloudUrl);
            String content = mFileUtils.read(cachedFile).asString();
            if (!TextUtils.isEmpty(content)) {

                ressort = new Gson().fromJson(content, Ressort.class);
                ressort.setLocalPath(cachedFile.getAbsolutePath());

            }
        } catch (Exception e1) {
            Log.w(TAG, "Error while loading cached startDataFlip " + completeCloudUrl, e1);
        }
        return ressort;
    }


    /**
     * Carries the loaded category, possibly null, together with the position passed to the job.
     */
    public static class OnRessortFetchedEvent {
        Ressort ressort;
        private final int position;

        public OnRessortFetchedEvent(Ressort ressort, int position) {
            this.ressort = ressort;
            this.position = position;
        }

        public Ressort getRessort() {
            return ressort;
        }

        public int getPosition() {
            return position;
        }
    }
}
