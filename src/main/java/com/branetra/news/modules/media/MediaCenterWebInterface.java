/*
 * Acts as the JavaScript bridge through which the media center page talks to native code. Each
 * @JavascriptInterface method is called from page script and mostly forwards to a Callback
 * supplied by the host. The video methods also set the application-wide isVideoViewOpenNow flag,
 * and openGallery launches the full-screen gallery itself.
 */
package com.branetra.news.modules.media;

import android.app.Activity;
import android.content.Intent;
import android.webkit.JavascriptInterface;

import com.branetra.news.CustomApplication;
import com.branetra.news.modules.gallery.FullscreenGalleryActivity;
import com.branetra.news.utils.log.Log;

public class MediaCenterWebInterface {
	Activity mActivity;
	Callback mCallback;
	private static final String TAG = "MediaCenterWebInterface";

	public MediaCenterWebInterface(Activity context, Callback callback) {
		mActivity = context;
		mCallback = callback;
	}

	@JavascriptInterface
	public void templateReadyToLoadJSON() {
		// The flag must be set before handleTemplateState, which checks it.
		mCallback.setTemplateLoaded(true);
		mCallback.handleTemplateState();
	}

	@JavascriptInterface
	public void loadNext(String nextApiUrl) {
		// The callback takes the next URL from its own data.
		mCallback.loadNext();
	}

	@JavascriptInterface
	public void startVideo(String videoId) {
		CustomApplication c = (CustomApplication) mActivity.getApplication();
		// Set before the callback, so the flag is already true while the video opens.
		c.isVideoViewOpenNow.set(true);
		mCallback.openVideo(videoId);
	}

	@JavascriptInterface
	public void stopVideo() {
		CustomApplication c = (CustomApplication) mActivity.getApplication();
		c.isVideoViewOpenNow.set(false);
		mCallback.closeVideo();
		Log.d(TAG, "stop video hack executed");
	}

	@JavascriptInterface
	public void openGallery(String galleryUrl) {
		Intent i = new Intent(mActivity, FullscreenGalleryActivity.class);
		// The gallery activity receives the URL under the extra "ARG_FILE_NAME".
		i.putExtra("ARG_FILE_NAME", galleryUrl);
		mActivity.startActivity(i);
		// Clears the page's selection once the gallery has been started.
		mCallback.loadUrl("javascript:resetSelection();");
	}

	@JavascriptInterface
	public void complete() {
	}

	@JavascriptInterface
	public void jsonLoaded() {
		mCallback.jsonLoaded();
	}

	public static interface Callback {
		public void loadUrl(String url);

		public void setTemplateLoaded(boolean templateLoaded);

		public void handleTemplateState();

		public String getLocalPathToJSON();

		public void loadNext();

		public void openVideo(String videoId);

		public void closeVideo();

		public void jsonLoaded();
	}

	/**
	 * Its done method takes a single result string.
	 */
	public static interface WebCallback {
		public void done(final String result);
	}
}
