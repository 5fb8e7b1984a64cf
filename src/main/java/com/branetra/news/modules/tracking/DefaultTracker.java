/*
 * Accepts every tracking call and does nothing. Each method, including the constructor, has an
 * empty body, so views, events, purchases, exceptions and tracking toggles are dropped without
 * sending, storing or throwing anything.
 */
package com.branetra.news.modules.tracking;

import android.content.Context;

import com.branetra.news.model.TransactionInfo;

/**
* Default class for tracking if no tracking is configured
* 
*
* @see PiwikTracker
* @see GATracker
*/
public class DefaultTracker implements NewscloudTracker {

	/**
	 * The context is not kept, and nothing in this class reads it.
	 */
	public DefaultTracker(Context context) {
	}
	
	@Override
	public void trackView(int viewNameResourceId) throws IllegalArgumentException {
		
	}

	@Override
	public void trackView(String viewName, String path, String articleTitle) throws IllegalArgumentException {
		
	}

	@Override
	public void trackView(int viewNameResourceId, String dimension) throws IllegalArgumentException {
		
	}

	@Override
	public void trackView(int viewNameResourceId, String dimension, int indexCustomDimension) throws IllegalArgumentException {
		
	}

	@Override
	public void trackView(int viewNameResourceId, int indexCustomDimension, String value) throws IllegalArgumentException {
		
	}

	@Override
	public void trackEvent(int categoryResourceId, int actionResourceId, int labelResourceId) throws IllegalArgumentException {
		
	}

	@Override
	public void trackEvent(int categoryResourceId, int actionResourceId, String label) throws IllegalArgumentException {
		
	}

	@Override
	public void trackEvent(int categoryResourceId, int actionResourceId, int labelResourceId, Long value) throws IllegalArgumentException {
		
	}

	public void trackEvent(int categoryResourceId, int actionResourceId, String label, Long value) throws IllegalArgumentException {
		
	}

	@Override
	public void trackEcommerceEvent(TransactionInfo transInfo) throws IllegalArgumentException {
		
	}

	@Override
	public void toggleTracking() {
		
	}

	/**
	 * Unlike GATracker and PiwikTracker, this does not write the state to GlobalSettings, so a
	 * toggle made here is lost.
	 */
	@Override
	public void toggleTracking(boolean activate) {
		
	}

	@Override
	public void trackException(Throwable t) {
		
	}

}
