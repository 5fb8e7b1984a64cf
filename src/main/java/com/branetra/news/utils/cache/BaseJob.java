/*
 * Common base for jobs of the com.path job queue library. It passes the Params through and logs
 * each job's class and priority when the job is queued. It does nothing on cancel, and it logs
 * every throwable before refusing a retry.
 */
package com.branetra.news.utils.cache;

import com.branetra.news.utils.log.Log;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

/**
 * Base of the app's fetcher jobs. The jobs catch their own errors and always post a result event,
 * so a job that still throws is not run again.
 */
public abstract class BaseJob extends Job {

	private static final String TAG = "BaseJob";

	protected BaseJob(Params params) {
		super(params);
	}

	@Override
	public void onAdded() {
		Log.d(TAG, getClass().getSimpleName() + " added with priority " + getPriority());
	}

	@Override
	protected void onCancel() {
	}

	@Override
	protected boolean shouldReRunOnThrowable(Throwable throwable) {
		Log.w(TAG, getClass().getSimpleName() + " failed", throwable);
		return false;
	}
}
