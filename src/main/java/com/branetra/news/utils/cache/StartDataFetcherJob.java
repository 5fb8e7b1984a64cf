/*
 * Runs in the background to load start-page data as either a list or a flip view, then posts an
 * OnStartDataFetchedEvent carrying the result and the requested kind. A cancelled job posts the
 * same event with null data. Each loader keys a cached copy by its URL. If a copy exists, the
 * job's priority is not HIGH and the copy changed within the last 9 minutes, the copy is returned
 * without any network call. Otherwise the response body is written to the cache and parsed back
 * from the cached file, and on failure an older copy is used if there is one. The flip kind first
 * asks the NC2 service, using the user's category configuration, and falls back to the cloud
 * service when that gives null.
 */
package com.branetra.news.utils.cache;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.branetra.news.model.Ressort;
import com.branetra.news.model.StartData;
import com.branetra.news.modules.categories.CategoriesSettings;
import com.branetra.news.utils.FileUtils;
import com.branetra.news.utils.log.Log;
import com.branetra.news.utils.network.NewsCloudRESTClient;
import com.branetra.news.utils.network.NewsNC2RESTClient;
import com.path.android.jobqueue.Params;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import retrofit.client.Response;

public class StartDataFetcherJob extends BaseJob
{
	private static final String TAG = StartDataFetcherJob.class.getSimpleName();

	/**
	 * Values accepted for dataToLoad; any other value falls through the switch in onRun, which
	 * then posts null data.
	 */
	public static final int LIST_DATA = 0;
	public static final int FLIP_DATA = 1;

	private final Context mContext;
	private final int mDataToLoad;
	private final FileUtils mFileUtils;
	private Cache mCache;
	private CategoriesSettings mSettings;


	/**
	 * priority goes into the job Params and is also compared with Priority.HIGH, so a HIGH job
	 * skips the fresh-cache shortcut and goes to the network.
	 */
	public StartDataFetcherJob(int dataToLoad, int priority, Context context)
	{
		super(new Params(priority));
		mDataToLoad = dataToLoad;
		mContext = context;
		mCache = Cache.getInstance(mContext);
		mFileUtils = FileUtils.getInstance(context);
		mSettings = CategoriesSettings.getInstance(context);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onRun() throws Throwable
	{
		StartData startData = null;
		switch (mDataToLoad)
		{
			case LIST_DATA:
			{
				startData = fetchListStartData();
				break;
			}
			case FLIP_DATA:
			{
				startData = fetchFlipStartData();
				break;
			}
		}
		// Posted even when startData is null, so subscribers must null-check getStartData.
		EventBus.getDefault().post(new OnStartDataFetchedEvent(startData, mDataToLoad));
	}

	@Override
	protected void onCancel()
	{
		// Cancellation still answers with null data of the same kind, so listeners waiting on this
		// kind get a reply.
		EventBus.getDefault().post(new OnStartDataFetchedEvent(null, mDataToLoad));
	}

	/**
	 * Splits active, non-special ressorts into plain sections, sent as paths, and topics, sent as
	 * search items; the request variant depends on whether any topic is active.
	 */
	private StartData loadStartDataFlipFromNC2(List<Ressort> configuration)
	{
		List<Ressort> activeRessorts = new ArrayList<>();
		List<Ressort> activeTopics = new ArrayList<>();
		for (Ressort ressort : configuration)
		{
			if (ressort.isActiveRessort() && !ressort.isSpecialRessort())
				if (!ressort.isTopic()) activeRessorts.add(ressort);
				else activeTopics.add(ressort);
		}

		StartData startData = null;
		String url = NewsNC2RESTClient.BASE_URL + "/flipapi/getflipview";
		long lastModified = mCache.getLastModified(url);
		// A timestamp above -1 is taken to mean a cached copy exists, which enables both the
		// shortcut and the failure fallback.
		boolean usePrevious = lastModified > -1L;
		// Example: a copy cached 5 minutes ago with a non-HIGH priority is returned as is; at 10
		// minutes, or at HIGH priority, the network is used.
		if (usePrevious && getPriority() != Priority.HIGH && mCache.lastModificationWithinMinutes(9, lastModified))
		{
			return getCachedStartData(url);
		}

		try
		{
			if (activeTopics != null && activeRessorts != null)
			{
				List<String> paths = new ArrayList<>();
				for (Ressort ressort : activeRessorts)
				{
					paths.add(ressort.getRessortPath());
				}
				Response response;
				if (activeTopics.isEmpty()) response = NewsNC2RESTClient.getInstance().getStartData(paths);
				else
				{
					List<String> topics = new ArrayList<>();
					for (Ressort topic : activeTopics)
					{
						topics.add(topic.getSearchItem());
					}
					response = NewsNC2RESTClient.getInstance().getStartData(paths, topics);
				}
				// The body is stored first and then read back, so the returned object comes from
				// the cached file and has its local path set.
				mCache.writeToCache(response.getBody().in(), url, true);
				startData = getCachedStartData(url);
			}
			else
			{
				Exception e = new Exception("Both active ressorts and topics NULL");
				throw e;
			}
		}
		catch (Exception e)
		{
			Log.w(TAG, "Error while loading startDataFlip " + url + ". Trying to use cached file..", e);
			// With no earlier copy this returns null, which makes getStartData try the cloud
			// source.
			if (usePrevious) startData = getCachedStartData(url);
		}
		return startData;
	}

	private StartData loadStartDataFlipFromCloud()
	{
		StartData startData = null;
		String url = NewsCloudRESTClient.BASE_URL + "/flip/flipView.json";
		long lastModified = mCache.getLastModified(url);
		boolean usePrevious = lastModified > -1L;
		if (usePrevious && getPriority() != Priority.HIGH && mCache.lastModificationWithinMinutes(9, lastModified))
		{
			return getCachedStartData(url);
		}

		try
		{
			Response response;
			if (usePrevious)
			{
				// When a copy exists, its timestamp is passed to the client in HTTP date form.
				response = NewsCloudRESTClient.getInstance().getStartDataFlip(mCache.toHTTPDateFormat(lastModified));
			}
			else
			{
				response = NewsCloudRESTClient.getInstance().getStartDataFlip();
			}
			mCache.writeToCache(response.getBody().in(), url, true);
			startData = getCachedStartData(url);
		}
		catch (Exception e)
		{
			Log.w(TAG, "Error while loading startDataFlip " + url);
			if (usePrevious) startData = getCachedStartData(url);
		}
		return startData;
	}

	/**
	 * Uses the same cache-shortcut, network and fallback sequence as the cloud flip loader, but
	 * for start.json.
	 */
	private StartData fetchListStartData()
	{
		StartData startData = null;
		String url = NewsCloudRESTClient.BASE_URL + "/start/start.json";
		long lastModified = mCache.getLastModified(url);
		boolean usePrevious = lastModified > -1L;
		if (usePrevious && getPriority() != Priority.HIGH && mCache.lastModificationWithinMinutes(9, lastModified))
		{
			return getCachedStartData(url);
		}

		try
		{
			Response response;
			if (usePrevious)
			{
				response = NewsCloudRESTClient.getInstance().getStartDataList(mCache.toHTTPDateFormat(lastModified));
			}
			else
			{
				response = NewsCloudRESTClient.getInstance().getStartDataList();
			}
			mCache.writeToCache(response.getBody().in(), url, true);
			startData = getCachedStartData(url);
		}
		catch (Exception e)
		{
			Log.w(TAG, "Error while loading startDataList " + url);
			if (usePrevious) startData = getCachedStartData(url);
		}
		return startData;
	}

	private StartData fetchFlipStartData()
	{
		// An empty configuration is filled by running CategoriesFetcherTask.doInBackground
		// directly, so the categories load synchronously on this job's thread.
		List<Ressort> configuration = mSettings.getConfiguration();
		if (configuration.isEmpty())
		{
			CategoriesFetcherTask categoriesFetcherTask = new CategoriesFetcherTask(mContext, null);
			configuration = categoriesFetcherTask.doInBackground();
		}
		Ressort specialRessort = CategoriesFetcherTask.createSpecialRessort(mContext);
		// The special ressort is appended and saved only if it is missing, as judged by Ressort
		// equality. The NC2 request still leaves it out, because it filters special ressorts.
		if (!configuration.contains(specialRessort))
		{
			configuration.add(specialRessort);
			mSettings.saveConfiguration(configuration);
		}
		return getStartData(configuration);
	}

	private StartData getStartData(List<Ressort> configuration)
	{
		StartData startData = loadStartDataFlipFromNC2(configuration);
		// The cloud source is used only when NC2 yields null, including when NC2 failed with no
		// cached copy.
		if (startData == null) startData = loadStartDataFlipFromCloud();

		return startData;
	}

	/**
	 * Returns null when no cached file exists, when its content is empty, or when reading or
	 * parsing fails; otherwise the result carries the file's absolute path.
	 */
	private StartData getCachedStartData(String url)
	{
		StartData startData = null;
		try
		{
			File cachedFile = mCache.getFileFromCache(url);
			if (cachedFile == null) return null;

			String data = mFileUtils.read(cachedFile).asString();
			if (!TextUtils.isEmpty(data))
			{
				startData = new Gson().fromJson(data, StartData.class);
				startData.setLocalPath(cachedFile.getAbsolutePath());
			}
		}
		catch (Exception e)
		{
			Log.w(TAG, "Error while loading cached startData " + url, e);
		}

		return startData;
	}

	/**
	 * Holds the result, which may be null, and the requested kind; isFlip is true only for
	 * FLIP_DATA.
	 */
	public static class OnStartDataFetchedEvent
	{
		private final StartData startData;
		private final int type;

		private OnStartDataFetchedEvent(StartData result, int type)
		{
			startData = result;
			this.type = type;
		}

		public StartData getStartData()
		{
			return startData;
		}

		public boolean isFlip()
		{
			return type == FLIP_DATA;
		}
	}
}
