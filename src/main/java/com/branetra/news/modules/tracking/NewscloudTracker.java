/*
 * Declares the calls that TrackingUtils.getTracker hands back: views, events, purchases,
 * exceptions, and switching tracking on or off. DefaultTracker, GATracker and PiwikTracker
 * implement it.
 */
package com.branetra.news.modules.tracking;

import com.branetra.news.model.TransactionInfo;

/**
* Interface for all implementation of tracking.
* 
* @see PiwikTracker
* @see GATracker
*/

public interface NewscloudTracker {

	public abstract void toggleTracking(boolean activate);

	public abstract void trackView(int viewNameResourceId) throws IllegalArgumentException;

	/**
	 * title may be null; the int-id overloads in GATracker and PiwikTracker pass null here.
	 */
	public abstract void trackView(String viewName, String path, String title)
			throws IllegalArgumentException;
	
	public abstract void trackView(int viewNameResourceId, String path) throws IllegalArgumentException;

	public abstract void trackView(int viewNameResourceId, int indexCustomDimension, String value)
			throws IllegalArgumentException;

	public abstract void trackEvent(int categoryResourceId, int actionResourceId,
			int labelResourceId) throws IllegalArgumentException;

	public abstract void trackEvent(int categoryResourceId, int actionResourceId, String label)
			throws IllegalArgumentException;

	/**
	 * value may be null. GATracker sends 0 for it, while PiwikTracker writes the text "null" into
	 * the path.
	 */
	public abstract void trackEvent(int categoryResourceId, int actionResourceId,
			int labelResourceId, Long value) throws IllegalArgumentException;

	public abstract void trackEcommerceEvent(TransactionInfo transInfo)
			throws IllegalArgumentException;

	/**
	 * GATracker and PiwikTracker read the stored state and call toggleTracking(boolean) with its
	 * opposite.
	 */
	public abstract void toggleTracking();

	public abstract void trackException(Throwable e);

	void trackView(int viewNameResourceId, String dimension, int indexCustomDimension) throws IllegalArgumentException;
}
