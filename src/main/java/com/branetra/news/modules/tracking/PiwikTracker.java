/*
 * Turns tracking calls into Intents for PiwikTrackingService. Each method that sends something
 * first reads settings.isTrackingEnabled() on that call, with no cached flag. Views and events
 * become a path built from a fixed base plus view, action and label names. sendIntentForTracking
 * then adds a timestamp in seconds and the app-start count, and bumps the waitingTrackings counter
 * on CustomApplication before starting the service. Purchases go to the same service as order JSON
 * instead of a path.
 */
package com.branetra.news.modules.tracking;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.branetra.news.CustomApplication;
import com.branetra.news.GlobalSettings;
import com.branetra.news.R;
import com.branetra.news.model.TransactionInfo;
import com.branetra.news.modules.article.ArticleFragment;
import com.branetra.news.services.PiwikTrackingService;
import com.branetra.news.utils.log.Log;

/**
* Piwik specific class for tracking of user activities to the server
* 
*
* @see NewscloudTracker
 */

public class PiwikTracker implements NewscloudTracker, PiwikConstants {
	private static final String TAG = "PiwikTracker";
	public static final String URL = "";
	public static final String SITE_ID = "";
	public static final String TOKEN = "";
	private Context context;
	private GlobalSettings settings;

	/**
	 * GlobalSettings is only held here; the enabled state is read again on every tracking call, so
	 * a toggle takes effect on the next call.
	 */
	public PiwikTracker(Context context){
		this.context = context;
		settings = GlobalSettings.getInstance(context);
		initTracker(context);
	}
	
	private void initTracker(Context context) {
		CustomApplication app = (CustomApplication) context.getApplicationContext();
	}
	
	@Override
	public void trackView(int viewNameResourceId) throws IllegalArgumentException {
		// The view resource name is appended straight to the base with no separator, e.g. a view
		// name "Ressort" gives base + "Ressort".
		if (settings.isTrackingEnabled()) {
			// refreshed articles are not tracked again
			if (ArticleFragment.mIsUpdating.get()) {
				Log.d(TAG, "article refreshed - no tracking");
				return;
			} 
			String absolutePath = "http://piwiktrack.de/";
			
			absolutePath = String.format("%s%s",
					absolutePath, context.getString(viewNameResourceId));
			sendIntentForTracking(context.getString(viewNameResourceId), absolutePath);
		}
	}
	

	@Override
	public void trackView(String viewName, String path, String title) throws IllegalArgumentException{
		if (settings.isTrackingEnabled()) {
			
			String absolutePath;
			
			// Article views send path unchanged as the URL. Other views send base/viewName/path,
			// e.g. "Video" and "clip1" give base + "Video/clip1". A null path becomes the text
			// "null". title is never used.
			if (viewName.contains(context.getString(R.string.tracking_view_article))) {
				absolutePath = path;
			} else {
				absolutePath = "http://piwiktrack.de/";
				absolutePath = String.format("%s%s/%s",
						absolutePath, viewName, path);
			}
			
			sendIntentForTracking(viewName, absolutePath);
		}
	}
	
	@Override
	public void trackView(int viewNameResourceId, String path) throws IllegalArgumentException {
		if (settings.isTrackingEnabled()) {
			trackView(context.getString(viewNameResourceId), path, null);
		}
	}
	

	/**
	 * indexCustomDimension is ignored, so this behaves like the two-argument trackView.
	 */
	@Override
	public void trackView(int viewNameResourceId, String path, int indexCustomDimension)
			throws IllegalArgumentException {
		if (settings.isTrackingEnabled()) {
			trackView(context.getString(viewNameResourceId), path, null);
		}
	}

	@Override
	public void trackView(int viewNameResourceId, int indexCustomDimension, String value)
			throws IllegalArgumentException {
		
	}

	@Override
	public void trackEvent(int categoryResourceId, int actionResourceId, int labelResourceId, Long value)
			throws IllegalArgumentException {
		// The category is not used. The path is base/action/label/value, e.g. "open", "gallery"
		// and 3 give base + "open/gallery/3".
		if (settings.isTrackingEnabled()) {
			String action = context.getString(actionResourceId);
			String label = context.getString(labelResourceId);
			String valueText = String.valueOf(value);

			String absolutePath = "http://piwiktrack.de/";
			absolutePath = String.format("%s%s/%s/%s",
					absolutePath, action, label, valueText);
			sendIntentForTracking(context.getString(actionResourceId), absolutePath);
		}
	}

	@Override
	public void trackEvent(int categoryResourceId, int actionResourceId, int labelResourceId)
			throws IllegalArgumentException {
		if (settings.isTrackingEnabled()) {
			// This goes to the String-label variant, not the four-argument one, so no value
			// segment is added to the path.
			trackEvent(categoryResourceId, actionResourceId, context.getString(labelResourceId));
		}
	}
	@Override
	public void trackEvent(int categoryResourceId, int actionResourceId, String label)
			throws IllegalArgumentException {
		if (!settings.isTrackingEnabled()) {
			return;
		}
		// An empty or null label sends nothing and throws nothing.
		if (!TextUtils.isEmpty(label)) {
			String absolutePath = "http://piwiktrack.de/";
			absolutePath = String.format("%s%s/%s",
					absolutePath, context.getString(actionResourceId),
					label);
			// For the search category, the category name replaces the action name as the action
			// sent, while the path still uses the action.
			if (context.getString(categoryResourceId).equals(context.getString(R.string.tracking_event_category_search))) {
				sendIntentForTracking(context.getString(categoryResourceId), absolutePath);
			} else {
				sendIntentForTracking(context.getString(actionResourceId), absolutePath);
			}
		}
	}

	@Override
	public void trackEcommerceEvent(TransactionInfo transInfo) throws IllegalArgumentException {
		if (!settings.isTrackingEnabled()) {
			return;
		}
		long now = System.currentTimeMillis(); 
		// Integer division truncates milliseconds, e.g. 12,345 ms gives 12 s.
		long timestampInSeconds = now / 1000; // timestamp in standard
		
		// Only a null transaction or an empty transaction id stops the send; totals and products
		// are not checked here.
		if ((transInfo == null) || TextUtils.isEmpty(transInfo.getTransId())){
			Log.d(TAG, "Tracking failed: no tracking info");
			return;
		}
		
		// -- JSON from purchase engines generated content
		String transInfoJson = transInfo.toJSON();		
		// -- idSite is default tracking instance for all tracking types
		String idSite = SITE_ID;
		// -- count of app starts, sent as count of visits
		CustomApplication app = (CustomApplication) context.getApplicationContext();
		// The app-start count from CustomApplication is sent as the visit count.
		long visitorId = app.appStarts;
		Log.d(TAG, "All Done Visits (Starts): " + Long.toString(visitorId));
		int waitingTrackings = app.waitingTrackings.get();
		// Raises the shared waitingTrackings count by one before the service starts, e.g. 4
		// becomes 5.
		app.waitingTrackings.set(++waitingTrackings);
		Log.d(TAG, "Waiting Trackings: " + Integer.toString(waitingTrackings));
		
		Intent piwikTrackingServiceIntent = new Intent(context, PiwikTrackingService.class); 
		piwikTrackingServiceIntent.putExtra("EXTRA_ORDER_JSON", transInfoJson); 
		piwikTrackingServiceIntent.putExtra("EXTRA_ID_SITE", idSite); 
		piwikTrackingServiceIntent.putExtra("EXTRA_TIMESTAMP", timestampInSeconds);
		piwikTrackingServiceIntent.putExtra("EXTRA_COUNT_OF_VISIT", visitorId);  
		context.startService(piwikTrackingServiceIntent);
		
		Log.d(TAG, "trackEcommerceEvent() tracking ready to sent: " + transInfo.getTransId());
	}
	
	@Override
	public void toggleTracking() {
		boolean isActive = settings.isTrackingEnabled();
		isActive = !isActive;
		toggleTracking(isActive);
	}
	
	/**
	 * The state is stored first, then a short toast confirms it. Toast.makeText needs a thread
	 * with a Looper, so this must be called from such a thread.
	 */
	@Override
	public void toggleTracking(boolean activate) {
		settings.storeTrackingState(activate);
		
		Toast.makeText(context, activate ? R.string.toggle_tracking_active : R.string.toggle_tracking_inactive, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Takes the view or action name and the finished path, and starts the service with them plus
	 * the site id, the visit count and the timestamp.
	 */
	private void sendIntentForTracking(String actionName, String path) {
		
		long now = System.currentTimeMillis() ; 
		long timestampInSeconds = now / 1000; // timestamp in standard
		// -- idSite is default tracking instance for all tracking types
		String idSite = SITE_ID;
		// -- count of app starts, sent as count of visits
		CustomApplication app = (CustomApplication) context.getApplicationContext();
		long visitorId = app.appStarts;
		Log.d(TAG, "All Done Visits (Starts): " + Long.toString(visitorId));
		int waitingTrackings = app.waitingTrackings.get();
		app.waitingTrackings.set(++waitingTrackings);
		Log.d(TAG, "Waiting Trackings: " + Integer.toString(waitingTrackings));
		
		// Only "%26" and "%20" are turned back into "&" and a space; other percent escapes stay as
		// they are. The escaped "\\&" in the replacement yields a literal ampersand, e.g.
		// "a%26b%20c" becomes "a&b c".
		path = path.replaceAll("%26", "\\&");
		path = path.replaceAll("%26", "\\&");
		path = path.replaceAll("%20", " ");
		
		Intent piwikTrackingServiceIntent = new Intent(context, PiwikTrackingService.class); 
		piwikTrackingServiceIntent.putExtra("EXTRA_ACTION_NAME", actionName); 
		piwikTrackingServiceIntent.putExtra("EXTRA_URL", path); 
		piwikTrackingServiceIntent.putExtra("EXTRA_COUNT_OF_VISIT", visitorId);  
		piwikTrackingServiceIntent.putExtra("EXTRA_ID_SITE", idSite); 
		piwikTrackingServiceIntent.putExtra("EXTRA_TIMESTAMP", timestampInSeconds); 
		context.startService(piwikTrackingServiceIntent);
	}

	@Override
	public void trackException(Throwable e) {
		
	}
}
