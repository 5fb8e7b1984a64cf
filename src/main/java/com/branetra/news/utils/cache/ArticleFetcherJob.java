/*
 * Loads one article by path on a job queue and posts an OnArticleFetchedEvent to the default
 * EventBus. The event carries the article, which may be null, the fragment id, and the title given
 * to setTitle before the job runs. Offline, only the cache is read. Online, a cached copy younger
 * than five minutes is reused for jobs of at least HIGH priority. Otherwise the server is asked,
 * conditionally when a cached copy exists; new results are written to the cache, and a null answer
 * or an error falls back to the cached copy.
 */
package com.branetra.news.utils.cache;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.branetra.news.model.Article;
import com.branetra.news.utils.FileUtils;
import com.branetra.news.utils.log.Log;
import com.branetra.news.utils.network.NetworkUtils;
import com.branetra.news.utils.network.NewsCloudRESTClient;
import com.path.android.jobqueue.Params;

import de.greenrobot.event.EventBus;

import java.io.File;

public class ArticleFetcherJob extends BaseJob {

	private static final String TAG = "ArticleFetcherJob";

	private final String mArticlePath;

	private final int mFragmentId;

	private String mTitle;

	public static class OnArticleFetchedEvent {

		private Article article;

		private int position;

		private String title;

		public Article getArticle() {
			return article;
		}

		/**
		 * The position field holds the fragment id passed by the job.
		 */
		private OnArticleFetchedEvent(Article article, int id, String title) {
			this.article = article;
			this.position = id;
			this.title = title;
		}

		public int getId() {
			return position;
		}

		public String getTitle() {
			return title;
		}
	}

	private Cache mCache;

	private FileUtils mFileUtils;

	private Context mContext;

	public ArticleFetcherJob(String articlePath, int priority, int fragmentId,
			Context context) {
		super(new Params(priority));
		mArticlePath = articlePath;
		mFragmentId = fragmentId;
		mCache = Cache.getInstance(context);
		mFileUtils = FileUtils.getInstance(context);
		mContext = context;
	}

	@Override
	public void onRun() throws Throwable {

		Article loadedArticle = getArticle();

		EventBus.getDefault().post(
				new OnArticleFetchedEvent(loadedArticle, mFragmentId, mTitle));
	}

	private Article getArticle() {
		Article loadedArticle = null;
		String completeCloudUrl = NewsCloudRESTClient.BASE_URL + "/articles/"
				+ mArticlePath;
		if (!NetworkUtils.getInstance(mContext).isOnline()) {
			Log.d(TAG, "Offline, try to fetch article from cache: "
					+ completeCloudUrl);
			loadedArticle = getCachedArticle(completeCloudUrl);
			if (loadedArticle == null)
				Log.d(TAG,
						"Could not find article in cache: " + completeCloudUrl);
		} else {
			long lastModificationTime = mCache.getLastModified(completeCloudUrl);
			// A last-modified value above -1 is taken to mean the URL has a cached copy.
			boolean isAlreadySavedBefore = lastModificationTime > -1;

			if (isAlreadySavedBefore 
					&& getPriority() >= Priority.HIGH
					&& mCache.lastModificationWithinMinutes(5,
							lastModificationTime)) {
				loadedArticle = getCachedArticle(completeCloudUrl);
			} else {
				try {
					// The cached time is sent as an HTTP date, so the request is conditional on
					// it.
					if (isAlreadySavedBefore) {
						loadedArticle = NewsCloudRESTClient.getInstance()
								.getArticle(
										mArticlePath,
										mCache.toHTTPDateFormat(lastModificationTime));
					} else {
						loadedArticle = NewsCloudRESTClient.getInstance()
								.getArticle(mArticlePath);
					}
					if (loadedArticle == null) {
						// nothing new from the server, fall back to the cached copy
						if (isAlreadySavedBefore)
							loadedArticle = getCachedArticle(completeCloudUrl);
					} else {
						// The article is stored as JSON under its full URL, and its local path
						// points at the written file.
						String cachePath = mCache.writeToCache(
								completeCloudUrl,
								new Gson().toJson(loadedArticle));
						loadedArticle.setLocalPath(cachePath);
					}
				} catch (Exception e) {
					Log.w(TAG, "Error while loading article " + mArticlePath, e);
					if (isAlreadySavedBefore)
						loadedArticle = getCachedArticle(completeCloudUrl);
				}
			}
		}

		return loadedArticle;
	}

	@Override
	protected void onCancel() {
	}

	/**
	 * Returns null when the cached file is empty or when reading or parsing throws; the error is
	 * only logged.
	 */
	private Article getCachedArticle(String completeCloudUrl) {
		Article loadedArticle = null;
		try {
			File cachedFile = mCache.getFileFromCache(completeCloudUrl);
			String fileText = mFileUtils.read(cachedFile).asString();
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

	public void setTitle(String title) {
		mTitle = title;
	}
}
