/*
 * For each gallery path passed to execute, builds the cloud URL and chooses between the cached
 * copy and a network request. Each result is published as progress and collected into the returned
 * list in parameter order. A copy saved less than five minutes ago is used without a request
 * unless a download is forced. Otherwise the request passes the cached time when one exists. Empty
 * responses, a missing "gallery" key and exceptions all fall back to the cached copy, or to null.
 * The callback gets oneFetched per gallery and allFetched at the end, both on the UI thread.
 */
package com.branetra.news.utils.cache;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.branetra.news.model.Gallery;
import com.branetra.news.utils.MiscUtils;
import com.branetra.news.utils.log.Log;
import com.branetra.news.utils.network.NewsCloudRESTClient;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Async task for fetching all galleries from feed in background. Notifies when one gallery is done to allow UI updates
 */
public class GalleryFetcherTask extends AsyncTask<String, Gallery, List<Gallery>> {

    private static final String TAG = "GalleryFetcherTask";

    /**
     * Forcing a download only skips the five-minute shortcut. A previously saved gallery is still
     * requested with its cached time.
     */
    private final boolean mForceDownload;

    private Context mContext;
    private Callback mCallback;
    private Cache mCache;

    public GalleryFetcherTask(Context context, Callback callback, boolean forceDownload) {
        mContext = context;
        mCallback = callback;
        mCache = Cache.getInstance(context);
        mForceDownload = forceDownload;
    }

    @Override
    protected List<Gallery> doInBackground(String... params) {

        List<Gallery> allLoadedGallerys = new ArrayList<Gallery>();
        Gson gson = new Gson();

        for (String galleryPath : params) {
            Gallery gallery = null;
            String completeCloudUrl = NewsCloudRESTClient.BASE_URL + "/galleries/" + galleryPath;
            long lastModified = mCache.getLastModified(completeCloudUrl);

            // A last-modified value above -1 means a cached copy exists for this URL.
            final boolean savedBefore = lastModified > -1;

            // Example: a copy saved three minutes ago with no forced download is read from the
            // cache and no request is made.
            if (savedBefore && !mForceDownload &&  mCache.lastModificationWithinMinutes(5, lastModified)) {
                gallery = getCachedGallery(completeCloudUrl);
                publishProgress(gallery);
                allLoadedGallerys.add(gallery);
            } else {
                try {
                    if (savedBefore) {
                        // The cached time is sent in HTTP date format together with the gallery
                        // path.
                        InputStream inputStream = NewsCloudRESTClient.getInstance().getGallery(galleryPath, mCache.toHTTPDateFormat(lastModified)).getBody().in();
                        String content = MiscUtils.getInstance(mContext).readInputStream(completeCloudUrl, inputStream);
                        if (!TextUtils.isEmpty(content)) {
                            // parseGallery returns null when the "gallery" key is absent, and Gson
                            // turns a null string into a null gallery, which is handled below.
                            String rawGallery = parseGallery(gson, content);
                            gallery =  gson.fromJson(rawGallery, Gallery.class);

                            SettingsService.startActionCachePlainText(mContext, rawGallery, completeCloudUrl);
                        }else {
                            // An empty body is treated as a failure so the catch block falls back
                            // to the cached copy.
                            throw new Exception("Unexpexcted Server Response");
                        }
                    }else {
                        InputStream inputStream = NewsCloudRESTClient.getInstance().getGallery(galleryPath).getBody().in();
                        String content = MiscUtils.getInstance(mContext).readInputStream(completeCloudUrl, inputStream);
                        if (!TextUtils.isEmpty(content)) {
                            String rawGallery = parseGallery(gson, content);
                            gallery = gson.fromJson(rawGallery, Gallery.class);
                            SettingsService.startActionCachePlainText(mContext, rawGallery, completeCloudUrl);
                        }else {
                            throw new Exception("Unexpexcted Server Response");
                        }
                    }

                    if (gallery == null) {
                        if (savedBefore) {
                            gallery = getCachedGallery(completeCloudUrl);
                        }
                    } else {
                        //TODO: queue gallery in background
                        String localPath = mCache.writeToCache(completeCloudUrl, gson.toJson(gallery));
                        // The gallery is serialized again and cached under its URL, and the path
                        // of the written file is stored on it.
                        gallery.setLocalPath(localPath);
                    }
                } catch (Exception e) {
                    // Errors are logged and not rethrown, so one failing gallery does not stop the
                    // loop.
                    Log.w(TAG, "Error while loading gallery " + galleryPath);
                    if (savedBefore) {
                        gallery = getCachedGallery(completeCloudUrl);
                    }
                }
                // Published and added even when null, so list positions stay aligned with the
                // paths passed in.
                publishProgress(gallery);

                allLoadedGallerys.add(gallery);
            }
        }
        return allLoadedGallerys;
    }

    private void sendIntentTocacheGallery(String completeCloudUrl, String rawGallery) {
    }

    /**
     * Returns the inner "gallery" object as JSON text, or null if the key is missing. Malformed
     * content throws JSONException.
     */
    private String parseGallery(Gson gson, String content) throws JSONException {
        String gallery = null;
        JSONObject jsonObject = new JSONObject(content);
        if (jsonObject.has("gallery")) {
            JSONObject galleryObject = jsonObject.getJSONObject("gallery");
            gallery = galleryObject.toString();
        }
        return gallery;
    }

    @Override
    protected void onProgressUpdate(Gallery... values) {
        super.onProgressUpdate(values);
        // Each publishProgress call passes exactly one gallery, so only the first value is read.
        mCallback.oneFetched(values[0]);
    }

    @Override
    protected void onPostExecute(List<Gallery> gallerys) {
        super.onPostExecute(gallerys);
        mCallback.allFetched(gallerys);
    }

    /**
     * Reads the cached JSON for the URL. Returns null when the content is empty or reading or
     * parsing fails. Unlike the media center and category loaders, it does not set a local path.
     */
    private Gallery getCachedGallery(String completeCloudUrl) {
        Gallery gallery = null;
        try {
            //TODO parallel gallery cache access
            String content = mCache.readData(completeCloudUrl);
            if (!TextUtils.isEmpty(content)) {

                gallery = new Gson().fromJson(content, Gallery.class);
            }
        } catch (Exception e1) {
            Log.w(TAG, "Error while loading cached startDataFlip " + completeCloudUrl, e1);
        }
        return gallery;
    }

    public static interface Callback {
        public void allFetched(List<Gallery> result);//TODO handle null result

        public void oneFetched(Gallery result);//TODO handle null result
    }

}
