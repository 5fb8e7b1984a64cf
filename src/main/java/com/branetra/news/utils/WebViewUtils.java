/*
 * Runs a JavaScript string in a WebView, using evaluateJavascript on KitKat and later and a
 * javascript: URL before that; a null view or empty script is ignored, and a call made off the
 * main thread is ignored with a warning.
 */
package com.branetra.news.utils;

import android.os.Build;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.WebView;

import com.branetra.news.utils.log.Log;

public class WebViewUtils {

	private static final String TAG = "WebViewUtils";

	public static void evaluateJavascript(WebView view, String script) {

		if (view == null || TextUtils.isEmpty(script)) {
			return;
		}

		if (Looper.myLooper() != Looper.getMainLooper()) {
			Log.w(TAG, "evaluateJavascript() called outside of main thread! "
					+ script);

			return;
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			view.evaluateJavascript(script, null);
		} else {
			view.loadUrl("javascript:" + script);
		}
	}

}
