/*
 * Bridges script in a WebView template to the hosting screen: each method marked
 * @JavascriptInterface can be called from page JavaScript and forwards straight to the Callback
 * given in the constructor, which does the actual work.
 */
package com.branetra.news.modules.reporter;

import android.app.Activity;
import android.webkit.JavascriptInterface;

public class ReporterWebInterface {
    Activity mActivity;
    Callback mCallback;

    /**
     * Instantiate the interface and set the context
     */
    public ReporterWebInterface(final Activity c, final Callback callback) {
        mActivity = c;
        this.mCallback = callback;
    }

    /**
     * Callbacks from inside the js file of the template
     */

    @JavascriptInterface
    public void templateReadyToLoadJSON() {
        // The loaded flag is set before handleTemplateState runs, so that handler already sees the
        // template as loaded.
        mCallback.setTemplateLoaded(true);
        mCallback.handleTemplateState();
    }


    @JavascriptInterface
    public void showDialog() {
        mCallback.openDialog();
    }


    /**
     * Like the other bridge methods, this runs on the WebView's JavaScript thread, not on the main
     * thread.
     */
    @JavascriptInterface
    public void postImageToServer(String bodyText, String imagePath, String emailAddress, String telNum) {
        mCallback.postData(bodyText, imagePath, emailAddress, telNum);
    }

    public static interface Callback {
        public void loadUrl(String url);
        public void setTemplateLoaded(boolean state);
        public void openDialog();
        public void handleTemplateState();
        public void postData(String bodyText, String imagePath, String emailAddress, String telNum);
    }

}
