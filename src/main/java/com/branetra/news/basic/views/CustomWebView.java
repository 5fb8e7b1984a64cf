/*
 * WebView with two optional behaviours. Once setSelectable has given it an activity,
 * text-selection action modes are started by that activity instead of the view. While
 * mYoutubeHackEnabled is true, which is the default, the view's onResume and onPause follow the
 * visibility of its window.
 */
package com.branetra.news.basic.views;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.View;
import android.webkit.WebView;

import com.branetra.news.utils.log.Log;

public class CustomWebView extends WebView {

    private static final String TAG = "CustomWebView";

    private Activity mActivity = null;
    private boolean mYoutubeHackEnabled = true;

    public CustomWebView(Context context) {
        super(context);
    }

    public CustomWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Makes the text of the page selectable. The selection's action mode is started through the
     * given activity, so it shows in that activity's action bar.
     */
    public void setSelectable(Activity activity) {
        mActivity = activity;
    }

    @Override
    public ActionMode startActionMode(ActionMode.Callback callback) {
        if (mActivity != null) {
            // Returning the activity's ActionMode hands the selection menu to the activity; with
            // no activity set, the WebView's default handling applies.
            return mActivity.startActionMode(callback);
        }

        return super.startActionMode(callback);
    }

    /**
     * With the hack enabled, the WebView is paused while its window is hidden, so that embedded
     * (YouTube) videos do not keep playing in the background.
     */
    public void setYoutubeHackEnabled(boolean enabled) {
        mYoutubeHackEnabled = enabled;
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        // The base call runs first. Then every change to VISIBLE resumes the view and every other
        // value, INVISIBLE or GONE, pauses it.
        super.onWindowVisibilityChanged(visibility);

        if (mYoutubeHackEnabled) {
            if (visibility == View.VISIBLE) {
                onResume();
            } else {
                Log.d(TAG, "window hidden, pausing WebView");
                onPause();
            }
        }
    }
}
