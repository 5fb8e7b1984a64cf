/*
 * Acts as the JavaScript bridge for a video page, forwarding template readiness, stop and
 * JSON-loaded events to a Callback. Template readiness and stop are posted to the UI thread before
 * the callback runs, while jsonLoaded calls it directly. Stop also clears the application-wide
 * isVideoViewOpenNow flag.
 */
package com.branetra.news.modules.media;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import com.branetra.news.CustomApplication;
import com.branetra.news.utils.log.Log;

public class VideoWebInterface {
	Activity mActivity;
	Callback mCallback;
	private static final String TAG = "VideoWebInterface";

	public VideoWebInterface(Activity context, Callback callback) {
		mActivity = context;
		mCallback = callback;
	}

	@JavascriptInterface
	public void templateReadyToLoadJSON() {
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				// Only this path checks for a null callback.
				if (mCallback != null) {
					// The ready flag is set before handleTemplateState so that the check sees it.
					mCallback.setTemplateLoaded(true);
					mCallback.handleTemplateState();
				}
			}
		});

	}

	@JavascriptInterface
	public void stopVideo() {
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				CustomApplication c = (CustomApplication) mActivity.getApplication();
				// The shared flag is cleared before the callback's stop runs.
				c.isVideoViewOpenNow.set(false);
				mCallback.stop();
				Log.d(TAG, "stop video hack executed");
			}
		});
	}

	@JavascriptInterface
	public void jsonLoaded() {
		mCallback.jsonLoaded();
	}

	public static interface Callback {
		public void setTemplateLoaded(boolean templateLoaded);

		public void handleTemplateState();

		public void stop();

		public void jsonLoaded();
	}
}
