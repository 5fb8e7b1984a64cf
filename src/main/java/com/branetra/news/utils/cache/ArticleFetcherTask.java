/*
 * Fetches several articles by path in an AsyncTask with the same cache policy as the job, with two
 * differences: there is no offline check, and a forceDownload flag, rather than priority, disables
 * reuse of a cache entry younger than five minutes. Each result, null when nothing could be
 * loaded, is passed to Callback.oneFetched on the UI thread as soon as it is ready. The whole
 * list, in the order of the paths, then goes to allFetched in onPostExecute.
 */
package com.branetra.news.utils.cache;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.branetra.news.model.Article;
import com.branetra.news.utils.FileUtils;
import com.branetra.news.utils.log.Log;
import com.branetra.news.utils.network.NewsCloudRESTClient;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ArticleFetcherTask extends AsyncTask<String, Article, List<Article>> {

	private static final String TAG = "ArticleFetcherTask";

	public interface Callback {
		void oneFetched(Article article);

		void allFetched(List<Article> result);
	}

	private Context mContext;

	private Callback mCallback;

	private final Cache mCache;

	private boolean mForceDownload;

	public ArticleFetcherTask(Context context, Callback callback,
			boolean forceDownload) {
		mContext = context;
		mCallback = callback;
		mCache = Cache.getInstance(context);
		mForceDownload = forceDownload;
	}

	/**
	 * Same as the three-argument constructor with forceDownload false.
	 */
	public ArticleFetcherTask(Context context, Callback callback) {
		mContext = context;
		mCallback = callback;
		mCache = Cache.getInstance(context);
		mForceDownload = false;
	}

	@Override
	protected List<Article> doInBackground(String... params) {
		List<Article> allLoadedArticles = new ArrayList<Article>();

		Log.d(TAG, "doInBackground " + Thread.currentThread().getId());

		for (String articlePath : params) {
			Article loadedArticle = null;
			String completeCloudUrl = NewsCloudRESTClient.BASE_URL
					+ "/articles/" + articlePath;

			long lastModificationTime = mCache
					.getLastModified(completeCloudUrl);
			// A value above -1 means the URL was cached before.
			boolean isAlreadySavedBefore = lastModificationTime > -1;

			if (isAlreadySavedBefore
					&& !mForceDownload
					&& mCache.lastModificationWithinMinutes(5,
							lastModificationTime)) {
				loadedArticle = getCachedArticle(completeCloudUrl);
				// Every path publishes exactly one result and adds it to the list, even when it is
				// null, so list positions match the paths.
				publishProgress(loadedArticle);
				allLoadedArticles.add(loadedArticle);
			} else {
				try {
					// A cached copy makes the request conditional on its modification time, sent
					// as an HTTP date.
					if (isAlreadySavedBefore) {
						loadedArticle = NewsCloudRESTClient.getInstance()
								.getArticle(
										articlePath,
										mCache.toHTTPDateFormat(lastModificationTime));
					} else {
						loadedArticle = NewsCloudRESTClient.getInstance()
								.getArticle(articlePath);
					}

					if (loadedArticle == null) {
						// nothing new from the server, fall back to the cached copy
						if (isAlreadySavedBefore)
							loadedArticle = getCachedArticle(completeCloudUrl);
					} else {
						// Fresh content replaces the cached JSON, and the article records the file
						// path.
						String cachePath = mCache.writeToCache(
								completeCloudUrl,
								new Gson().toJson(loadedArticle));
						loadedArticle.setLocalPath(cachePath);
					}
				} catch (Exception e) {
					Log.w(TAG, "Error while loading article " + articlePath, e);
					if (isAlreadySavedBefore)
						loadedArticle = getCachedArticle(completeCloudUrl);
				}

				publishProgress(loadedArticle);
				allLoadedArticles.add(loadedArticle);
			}
		}
		return allLoadedArticles;
	}

	@Override
	protected void onProgressUpdate(Article... values) {
		super.onProgressUpdate(values);
		Log.d(TAG, "progress " + Thread.currentThread().getId());
		// publishProgress is always called with a single article, so only the first value is read.
		Article article = values[0];
		mCallback.oneFetched(article);
	}

	@Override
	protected void onPostExecute(List<Article> result) {
		super.onPostExecute(result);
		Log.d(TAG, "onPostExecute " + Thread.currentThread().getId());

		mCallback.allFetched(result);
	}

	/**
	 * Returns null when the cache file is empty or any step throws, logging the error.
	 */
	private Article getCachedArticle(String completeCloudUrl) {
		Article loadedArticle = null;
		try {
			File cachedFile = mCache.getFileFromCache(completeCloudUrl);
			String fileText = FileUtils.getInstance(mContext)
					.read(cachedFile).asString();
			if (!TextUtils.isEmpty(fileText)) {
				loadedArticle = new Gson().fromJson(fileText, Article.class);
				loadedArticle.setLocalPath(cachedFile.getAbsolutePath());
			}
		} catch (Exception e1) {
			Log.w(TAG, "Error while loading cached startDataFlip "
					+ completeCloudUrl, e1);
		}
		return loadedArticle;
	}
}
