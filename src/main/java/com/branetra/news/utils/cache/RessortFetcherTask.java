/*
 * Loads ressorts on a background thread, one per path argument, returning a cache entry modified
 * within the last five minutes unless a download is forced, and otherwise asking the REST client,
 * sending the cache's last-modified time as an HTTP date when an entry exists. Downloaded ressorts
 * are serialized to JSON and written to the cache. On a null result or an exception, the cached
 * copy is read back instead. Each ressort, possibly null, reaches the callback's oneFetched
 * through onProgressUpdate, and the full list reaches allFetched in onPostExecute.
 */
package com.branetra.news.utils.cache;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.branetra.news.model.Ressort;
import com.branetra.news.utils.FileUtils;
import com.branetra.news.utils.log.Log;
import com.branetra.news.utils.network.NewsCloudRESTClient;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RessortFetcherTask extends AsyncTask<String, Ressort, List<Ressort>> {
	public static interface Callback {
		public void oneFetched(Ressort ressort);
		public void allFetched(List<Ressort> ressorts);
	}

    private static final String TAG = "RessortFetcherTask";

    Callback mCallback;
	Context mContext;
    private final Cache mCache;
    private boolean mForceDownload;

	public RessortFetcherTask(Context context, Callback callback, boolean forceDownload) {
		super();
		mContext = context;
		mCallback = callback;
        mCache = Cache.getInstance(context);
        mForceDownload = forceDownload;
	}

	@Override
	protected List<Ressort> doInBackground(String... params) {
		Log.d(TAG, "doInBackground " + Thread.currentThread().getId());
		List<Ressort> allLoadedRessorts = new ArrayList<Ressort>();
		for (String ressortPath : params) {
			Ressort ressort = null;
			// Path can either be a ressort name or a complete ressort path
			if(!ressortPath.startsWith("ressort") && !ressortPath.startsWith("special-ressort")) {
				// Example: a bare name "sport" becomes "ressort_sport" here and
				// "ressort_sport_1.json" below.
				ressortPath = "ressort_" + ressortPath;
			}
			// A path already ending in .json is kept as is; otherwise the _1.json suffix is
			// appended.
			if(!ressortPath.endsWith(".json"))
				ressortPath +="_1.json";
			String completeCloudUrl = NewsCloudRESTClient.BASE_URL + "/ressorts/" + ressortPath;

            // Any value above -1 counts as a cached entry for this URL.
            long lastModified = mCache.getLastModified(completeCloudUrl);
            boolean cachedRessortExists = (lastModified > -1);
            boolean cachedRecently = false;
            boolean returnCacheOnly = false;

            // With forceDownload set, the cache is never returned directly, but it still supplies
            // the timestamp for the request and the fallback copy.
            if (cachedRessortExists && mForceDownload == false) {
                cachedRecently = mCache.lastModificationWithinMinutes(5, lastModified);
                returnCacheOnly = cachedRecently;
            }

            if (returnCacheOnly) {
                ressort = getCachedRessort(completeCloudUrl);
                publishProgress(ressort);
                allLoadedRessorts.add(ressort);
            } else {
                try {
                    if (cachedRessortExists) {
                        String lastMod = mCache.toHTTPDateFormat(lastModified);
                        // This is a conditional request using the cached timestamp; a null result
                        // falls through to the cached copy below.
                        ressort = NewsCloudRESTClient.getInstance().getRessort(ressortPath, lastMod);
                    } else {
                        ressort = NewsCloudRESTClient.getInstance().getRessort(ressortPath);
                    }
                    if (ressort == null) {
                        // Couldn't update ressort, get it from local cache
                        if (cachedRessortExists) {
                            ressort = getCachedRessort(completeCloudUrl);
                        }
                    } else {
                        // Put local path of cached file into ressort
                        String localPath = mCache.writeToCache(completeCloudUrl, new Gson().toJson(ressort));
                        ressort.setLocalPath(localPath);
                    }
                } catch (Exception e) {
                    Log.w(TAG, "Error while loading ressort " + ressortPath);
                    // Couldn't update ressort, get it from local cache
                    if (cachedRessortExists) {
                        ressort = getCachedRessort(completeCloudUrl);
                    }
                }
				// Null is published and added to the list when neither the download nor the cache
				// produced a ressort, so callbacks must accept null.
				publishProgress(ressort);
                allLoadedRessorts.add(ressort);
            }
		}
		return allLoadedRessorts;
	}

    /**
     * Returns null on an empty file or on any read or parse error, logging the exception;
     * otherwise the parsed ressort carries the cached file's absolute path.
     */
    private Ressort getCachedRessort(String completeCloudUrl) {
        try {
            File cachedFile = mCache.getFileFromCache(completeCloudUrl);
            String mainRessortFileContent = FileUtils.getInstance(mContext).read(cachedFile).asString();
            if (!TextUtils.isEmpty(mainRessortFileContent)) {
                Ressort ressort = new Gson().fromJson(mainRessortFileContent, Ressort.class);
                ressort.setLocalPath(cachedFile.getAbsolutePath());
                return ressort;
            }
        } catch (Exception e1) {
            Log.w(TAG, "Error while loading cached startDataFlip " + completeCloudUrl, e1);
        }
        return null;
    }

    @Override
	protected void onProgressUpdate(Ressort... values) {
		super.onProgressUpdate(values);
		Log.d(TAG, "progress " + Thread.currentThread().getId());
		// This runs on the UI thread; only the first value is forwarded, which matches the
		// single-ressort publishProgress calls above.
		mCallback.oneFetched(values[0]);
	}
	@Override
	protected void onPostExecute(List<Ressort> result) {
		super.onPostExecute(result);
		Log.d(TAG, "onPostExecute " + Thread.currentThread().getId());
		mCallback.allFetched(result);
	}
}
