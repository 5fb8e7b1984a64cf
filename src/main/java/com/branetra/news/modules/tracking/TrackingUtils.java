package com.branetra.news.modules.tracking;

import android.content.Context;

/**
 * Utility class to provide tracker. 
 * <p>Provides the configured tracker (Default, GATracker, PiwikTracker) to the calling component.
 * Depending on package the module name is analyzed and tracking decision is made.</p>
 * 
 * @see GATracker
 * @see PiwikTracker
 * @see NewscloudTracker
 */
public class TrackingUtils implements TrackingConstants {
	
	/** log tag */
	private static final String TAG = "TrackingUtils";
	
	/** activate tracking on module. <b>warning:</b> user agreement dependend settings are performed in
	 * {@link GlobalSettings}  */
	public static final boolean TRACKING_ENABLED_GLOBAL = true;
	/** tracking for every news modules */
	public static final boolean TRACKING_ENABLED_NEWS = true;
	/** tracking only for ecommerce purchases */
	public static final boolean TRACKING_ENABLED_ECOMMERCE = true;
	/** tracking only for e-paper module */
	public static final boolean TRACKING_ENABLED_EPAPER = true;
	/**
	 * Only PIWIK and GOOGLE_ANALYTICS have a case in getTracker.
	 */
	public static final int TRACKING_TYPE_PIWIK = 0;
	public static final int TRACKING_TYPE_GOOGLE_ANALYTICS = 1;
	private static final int TRACKING_TYPE_AUTO = 2;
	/** choose the tracking type */ 
	public static final int TRACKING_TYPE = TRACKING_TYPE_GOOGLE_ANALYTICS;
	public static final boolean ARTICLE_TRACKING_DETAILED_VIEW_NAME = true;
	public static final boolean GALLERY_TRACKING_DETAILED_VIEW_NAME = true;
	public static final boolean SEARCH_TRACKING_DETAILED_VIEW_NAME = true;

	/** internal tracker for sending request */
	private static NewscloudTracker tracker;
	
	/**
	 * Static access only.
	 */
	private TrackingUtils() { }
	
	/**
	 * Provides the desired tracker.
	 * 
	 * Tracked modules get the tracker of the configured {@link #TRACKING_TYPE},
	 * all others the {@link DefaultTracker}.
	 * 
	 * @param context
	 * @return tracker implementation
	 */
	public static NewscloudTracker getTracker(Context context) {
		// The tracker is cached in a static field. A cached DefaultTracker is replaced by the
		// configured tracker once a tracked module asks for one.
		if (trackingActiveForModule(context)) {
			switch (TRACKING_TYPE){
				case TRACKING_TYPE_GOOGLE_ANALYTICS: if (tracker == null || tracker instanceof DefaultTracker) {
														tracker = new GATracker(context);
													}
													 break;
				case TRACKING_TYPE_PIWIK: if (tracker == null || tracker instanceof DefaultTracker) {
												tracker = new PiwikTracker(context);
											}
											 break;
			}
		} else if (tracker == null){
			tracker = new DefaultTracker(context);
		}
		return tracker;
	}

	/**
	 * Decides by the package of the context whether the module is tracked.
	 * 
	 * @param context
	 * @return true if certain module is to tracking 
	 */
	private static boolean trackingActiveForModule(Context context) {
		// The check uses the package of the context's class by substring, so subpackages count,
		// e.g. com.branetra.epaper.activities.
		return context.getClass().getPackage().getName().contains("com.branetra.epaper")
				|| context.getClass().getPackage().getName().contains("com.branetra.news")
				|| context.getClass().getPackage().getName().contains("com.branetra.android.aerasmo") ;
	}
}
