/*
 * Runs as a high-priority job that reloads a search item by name through the REST client, marks it
 * as a topic, and posts it on the default EventBus as a fetched-ressort event with 0 as its second
 * argument.
 */
package com.branetra.news.utils.cache;

import com.branetra.news.model.Ressort;
import com.branetra.news.utils.log.Log;
import com.branetra.news.utils.network.NewsNC2RESTClient;
import com.path.android.jobqueue.Params;

import de.greenrobot.event.EventBus;

public class SearchItemRefreshJob extends BaseJob {
    private static final String TAG = "SearchItemRefreshJob";

	private final String mName;

	public SearchItemRefreshJob(String search) {
		super(new Params(Priority.HIGH));
		mName = search;
	}

	@Override
    public void onRun() throws Throwable {

        Ressort ressort = getRessort();
        // The event is posted even when the reload failed, so subscribers may receive a null
        // ressort.
        EventBus.getDefault().post(new RessortFetcherJob.OnRessortFetchedEvent(ressort, 0));
    }

    private Ressort getRessort() {
        Ressort ressort = null;

		try {
			ressort = NewsNC2RESTClient.getInstance().reloadSearchItem(mName);
		} catch (Exception e) {
            Log.w(TAG, "Error while reloading search item " + mName);
        }

        // The topic flag is set only when the reload returned a ressort.
        if (ressort != null) {
            ressort.setTopic(true);
        }
        return ressort;
    }
}
