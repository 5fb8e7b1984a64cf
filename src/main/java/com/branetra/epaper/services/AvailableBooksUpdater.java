package com.branetra.epaper.services;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.IBinder;

import com.branetra.epaper.util.BookUtils;
import com.branetra.epaper.util.MiscUtils;
import com.branetra.news.CustomApplication;
import com.branetra.news.R;
import com.branetra.news.utils.log.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * AvailableBooksUpdater refreshes the list of available books in the background.
 */
public class AvailableBooksUpdater extends Service {

	private static final String TAG = "AvailableBooksUpdater";
	
	/**
	 * Connection setup may take up to 30 s and each socket read up to 50 s before the request
	 * fails.
	 */
	public static final int CONNECTION_TIMEOUT_IN_MILLISECONDS = 30000;
	public static final int SOCKET_TIMEOUT_IN_MILLISECONDS = 50000;

	// Intent actions
	public static final String EXTRA_ACTION = "extra_action";
	public static final String ACTION_UPDATE_AVAILABLE_BOOKS = "ACTION_UPDATE_AVAILABLE_BOOKS";
	public static final String ACTION_CANCEL_AVAILABLE_BOOKS_UPDATE = "ACTION_CANCEL_AVAILABLE_BOOKS_UPDATE";
	
	
	/***
	 * This service broadcasts the following actions to notify all concerned
	 * parties about the status of UpdateAvailableBooksWorker
	 *
	 * Please always prefix the broadcast with R.string.broadcast_prefix
	 */
	public static final String ACTION_AVAILABLE_BOOKS_UPDATED = "ACTION_AVAILABLE_BOOKS_UPDATED";
	/**
	 * Receivers must match the string values, which are spelled "CANCELED", not the constant
	 * names.
	 */
	public static final String ACTION_AVAILABLE_BOOKS_UPDATE_CANCELLED = "ACTION_AVAILABLE_BOOKS_UPDATE_CANCELED";
	public static final String ACTION_AVAILABLE_BOOKS_UPDATE_REALLY_CANCELLED = "ACTION_AVAILABLE_BOOKS_UPDATE_REALLY_CANCELED";
	public static final String ACTION_AVAILABLE_BOOKS_UPDATE_FAILURE = "ACTION_AVAILABLE_BOOKS_UPDATE_FAILURE";

	/***
	 * This service broadcasts the following extra
	 */
	public static final String EXTRA_CAUSE = "extra_cause";

	/***
	 * Runs the update worker
	 */
	private ExecutorService executorService = null;

	/***
	 * The most recently submitted update worker
	 */
	private Future<?> workerFuture = null;

	@Override
	public void onCreate() {
		super.onCreate();
		// A single thread means submitted updates run one at a time, in submission order.
		executorService = Executors.newSingleThreadExecutor();
	}

	@Override
	public void onDestroy() {
		if (executorService != null) {
			// shutdown() lets queued and running workers finish; it does not interrupt them.
			executorService.shutdown();
		}
		super.onDestroy();
	}

	/**
	 * This is only invoked by startService() commands
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			Log.d(TAG, "onStartCommand called with EXTRA_ACTION = " + intent.getStringExtra(EXTRA_ACTION));
			// Callers must always set EXTRA_ACTION; getStringExtra() returns null without it, and
			// equals() is called on that result.
			if (intent.getStringExtra(EXTRA_ACTION).equals(ACTION_UPDATE_AVAILABLE_BOOKS)) {
				startWorker();
			} else if (intent.getStringExtra(EXTRA_ACTION).equals(ACTION_CANCEL_AVAILABLE_BOOKS_UPDATE)) {
				cancelWorker();
			}
		}
		// The service is not recreated after being killed, so an interrupted update needs a new
		// start command.
		return START_NOT_STICKY;
	}

	private void cancelWorker() {
		Log.d(TAG, "Intent received to cancel updating of available books");
		CustomApplication app = ((CustomApplication) this.getApplication());
		
		// we do not really know if the job is being killed just yet. 
		// the job may be in the middle of a http call to a server. this makes 
		// hard killing not feasible. we shall rely on respecting this flag 
		// and let the job decide when to kill itself 
		if (workerFuture != null && !workerFuture.isDone()) {
			app.isUpdateAvailableBooksJobBeingCancelled.set(true);
		}
	
		// broadcast that we are about to cancel this job
		Intent intent = new Intent(getString(R.string.broadcast_prefix) + ACTION_AVAILABLE_BOOKS_UPDATE_CANCELLED);
		// The broadcast is sticky, so receivers registered later still get the latest status.
		sendStickyBroadcast(intent);
	}

	private void startWorker() {
		Log.d(TAG, "Intent received to start updating list of available books");

		// check network availability
		if (!new MiscUtils().isOnline(AvailableBooksUpdater.this)) {
			// The failure broadcast does not return early; the worker is still submitted below.
			Log.w(TAG, "Offline. Cannot refresh list of available books");
			Intent intent = new Intent(getString(R.string.broadcast_prefix) + ACTION_AVAILABLE_BOOKS_UPDATE_FAILURE);
			sendStickyBroadcast(intent);
		}

		// get the context and pass it to the worker and kick off the worker
		workerFuture = executorService.submit(new UpdateAvailableBooksWorker(AvailableBooksUpdater.this));
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/***
	 * Does the actual work of updating the list of available books
	 */
	public static class UpdateAvailableBooksWorker implements Runnable {

		// service instance
		AvailableBooksUpdater serviceContext;

		// class constructor
		public UpdateAvailableBooksWorker(AvailableBooksUpdater serviceContext) {
			this.serviceContext = serviceContext;
		}

		// helper function for building an HTTP client
		private HttpClient buildHttpClient() {
			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, CONNECTION_TIMEOUT_IN_MILLISECONDS);
			HttpConnectionParams.setSoTimeout(httpParameters, SOCKET_TIMEOUT_IN_MILLISECONDS);

			// pass a custom user agent string containing the app version to the HTTP client
			String versionName = "";
			try {
				// If the package lookup fails, versionName stays empty and the user agent is built
				// with an empty version.
				versionName = serviceContext.getPackageManager().getPackageInfo(serviceContext.getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				Log.w(TAG, "package not found?", e);
			}
			String userAgent = String.format(serviceContext.getString(R.string.user_agent), versionName);
			HttpProtocolParams.setUserAgent(httpParameters, userAgent);

			// return a plain http client
			return new DefaultHttpClient(httpParameters);
		}

		
		// the newly built worker is running, this is normally caused by the background service
		@Override
		public void run() {
			Boolean wasSuccessful = false;
			// The cause stays empty when the caught exception has no cause.
			String exceptionCause = "";

			// the running application instance, used mainly to access the 
			// flags defined there
			CustomApplication app = ((CustomApplication) serviceContext.getApplication());

			// build a new HTTP client for use by worker methods
			HttpClient httpClient = buildHttpClient();

			// do the hard work
			try {

				// wait until we may continue with our update job
				while (app.downloadOldThumbsIsRunning.get()) {
					try {
						Log.d(TAG, "Download of old thumbs is running");
						// Polls every 250 ms until the old-thumbnail download clears its flag.
						Thread.sleep(250);
					} catch (InterruptedException e) {
						Log.d(TAG, "my sleep was interrupted");
						// Restores the interrupt status that catching InterruptedException
						// cleared.
						Thread.currentThread().interrupt();
					}
				}
				 

				////////////////////////////////////////////////////////////////
				// work starts here 
				////////////////////////////////////////////////////////////////

				// tell others that we are running and synchronize all other jobs until we finish 
				app.isRefreshingRack.set(true);

				// update available books is going to block other 
				// jobs until we finish
				BookUtils.updateAvailableBooks(serviceContext,httpClient);

				// work stops here, let's free up the rest of the service	
				app.isRefreshingRack.set(false);

				// all well and good
				wasSuccessful = true;

			} catch (Exception e) {

				// log and forward the root cause
				if (e.getCause() != null) {
					// Only the cause, not the top-level exception, is logged and sent to
					// listeners.
					Log.d(TAG, "Cannot refresh list of available books", e.getCause());
					exceptionCause = e.getCause().toString();
				}

				// the update is over, don't keep blocking other jobs
				app.isRefreshingRack.set(false);

				wasSuccessful = false;
			} finally {
				// The nested finally resets the cancel flag even if the connection shutdown or the
				// broadcast throws.
				try {

					// cleanup the http client
					if (httpClient != null && httpClient.getConnectionManager() != null) {
						// Releases the connections held by this worker's client; each run builds
						// its own.
						httpClient.getConnectionManager().shutdown();
					}
					
					// all is good or bad, send a message to the service
					sendWorkerResultNotification(app, wasSuccessful, exceptionCause);

				} finally { 
					// ALWAYS reset the is cancelled flag
					app.isUpdateAvailableBooksJobBeingCancelled.set(false);
				}
			}
		}

		/**
		 * Cancellation takes precedence over success or failure. This must run before run() resets
		 * the cancel flag, or a cancelled job would be reported as updated or failed.
		 */
		private void sendWorkerResultNotification(CustomApplication app, Boolean wasSuccessful, String exceptionCause) {

			// Always make this check
			if (app.isUpdateAvailableBooksJobBeingCancelled.get()) {

				// job may be half way done, maybe even useful to the
				// service. nevertheless listeners should be aware of 
				// the cancellation
				Intent intent = new Intent(serviceContext.getString(R.string.broadcast_prefix)
						+ ACTION_AVAILABLE_BOOKS_UPDATE_REALLY_CANCELLED);
				serviceContext.sendStickyBroadcast(intent);
			} else {
				// determine what to say
				if (wasSuccessful) {
					Intent intent = new Intent(serviceContext.getString(R.string.broadcast_prefix)
							+ ACTION_AVAILABLE_BOOKS_UPDATED);
					serviceContext.sendStickyBroadcast(intent);
				} else {
					Intent intent = new Intent(serviceContext.getString(R.string.broadcast_prefix)
							+ ACTION_AVAILABLE_BOOKS_UPDATE_FAILURE);
					// The cause may be an empty string when the exception had no cause.
					intent.putExtra(EXTRA_CAUSE, exceptionCause);
					serviceContext.sendStickyBroadcast(intent);
				}
			}
		}
	}
}
