/*
 * Hosts a WebView's fullscreen custom view in the given container. onShowCustomView adds the view,
 * shows the container, sets the window flag and asks the Callback to hide the page.
 * onHideCustomView undoes each of these steps and then tells WebView, through the stored
 * CustomViewCallback, that the view is gone. mCustomView and mCustomViewCallback are set and
 * cleared together, and mCustomView being non-null is what marks a view as shown.
 */
package com.branetra.news.basic;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.widget.LinearLayout;

import com.branetra.news.utils.log.Log;

/**
 * Shows the fullscreen view of an HTML5 video inside the given container. While it is shown the
 * callback hides the rest of the content and the window goes fullscreen.
 */
public class CustomWebChromeClient extends WebChromeClient {

    private static final String TAG = "CustomWebChromeClient";

    public interface Callback {
        public void showContentView();
        public void hideContentView();
    }

    private final Activity mActivity;
    private final LinearLayout mContainer;
    private final Callback mCallback;

    private View mCustomView = null;
    private CustomViewCallback mCustomViewCallback = null;

    public CustomWebChromeClient(Activity activity, LinearLayout container, Callback callback) {
        mActivity = activity;
        mContainer = container;
        mCallback = callback;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // Only one fullscreen view at a time.
        if (mCustomView != null) {
            // The second view is refused by telling WebView at once that it is hidden, so WebView
            // does not go on waiting for it.
            callback.onCustomViewHidden();
            return;
        }

        Log.d(TAG, "onShowCustomView");

        mCustomView = view;
        mCustomViewCallback = callback;

        mContainer.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mContainer.setVisibility(View.VISIBLE);

        // Activity and callback may be null; the container is still changed either way.
        if (mActivity != null) {
            mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        if (mCallback != null) {
            mCallback.hideContentView();
        }
    }

    @Override
    public void onHideCustomView() {
        if (mCustomView == null) {
            return;
        }

        Log.d(TAG, "onHideCustomView");

        mContainer.removeView(mCustomView);
        mContainer.setVisibility(View.GONE);
        mCustomView = null;

        if (mActivity != null) {
            mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        // WebView is told only after the container and window flag are reset. The stored callback
        // is then dropped, so nothing stale is kept until the next show.
        mCustomViewCallback.onCustomViewHidden();
        mCustomViewCallback = null;

        if (mCallback != null) {
            mCallback.showContentView();
        }
    }
}
