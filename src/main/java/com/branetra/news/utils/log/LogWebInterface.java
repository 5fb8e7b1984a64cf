package com.branetra.news.utils.log;

import android.content.Context;
import android.webkit.JavascriptInterface;

/**
 * Exposed to page scripts. Each method passes the page's tag and message straight to Log.
 */
public class LogWebInterface {
    Context mContext;

    /** Instantiate the interface and set the context */
    public LogWebInterface(Context c) {
        mContext = c;
    }

    /** Write a debug log entry from the web page */
    @JavascriptInterface
    public void debug(String tag, String log) {
        Log.d(tag, log);
    }

    /** Write an error log entry from the web page */
    @JavascriptInterface
    public void error(String tag, String log) {
        Log.e(tag, log);
    }

}
