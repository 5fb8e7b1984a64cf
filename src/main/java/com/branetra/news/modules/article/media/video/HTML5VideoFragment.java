/*
 * Plays one video inside a WebView that loads a local HTML template and passes the video to it as
 * JSON. Readiness works as a handshake: onViewCreated calls handleTemplateState, which sends
 * playVideo when the template-loaded flag is set and otherwise calls isReady() in the page. The
 * callback given to the "Video" JavaScript interface exposes setTemplateLoaded,
 * handleTemplateState, jsonLoaded and stop to that bridge. The host activity's intent must carry
 * the video under VIDEO before onCreate. stopVideo, or a failed serialisation, clears the page and
 * finishes the host activity.
 */
package com.branetra.news.modules.article.media.video;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.gson.Gson;
import com.branetra.basic.DialogActionBarActivity;
import com.branetra.news.R;
import com.branetra.news.basic.CustomWebChromeClient;
import com.branetra.news.basic.WebFragment;
import com.branetra.news.basic.views.CustomWebView;
import com.branetra.news.model.Video;
import com.branetra.news.modules.media.VideoWebInterface;
import com.branetra.news.modules.tracking.TrackingUtils;
import com.branetra.news.utils.WebViewUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class HTML5VideoFragment extends WebFragment {

    public static final String VIDEO = "VIDEO";
    private LinearLayout mFullScreenLayout;

    private Video mVideo;

    public static Fragment newFragment() {
        Fragment fragment = new HTML5VideoFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The video comes from the host activity's intent, not from fragment arguments, so
        // newFragment takes no parameters; HTML5VideoActivity.openVideo stores it under VIDEO.
        mVideo = getActivity().getIntent().getParcelableExtra(VIDEO);
        TrackingUtils.getTracker(getActivity()).trackView(R.string.tracking_view_video, mVideo.getName());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.webview_video, container, false);
        // A fully transparent background (alpha 0), so whatever lies behind the layout shows
        // through.
        view.setBackgroundColor(0x00000000);

        mWebView = (CustomWebView) view.findViewById(R.id.videoWebView);
        mFullScreenLayout = (LinearLayout) view.findViewById(R.id.videoContainer);

        initWebView();

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mVideoWebViewCallback.handleTemplateState();
    }

    @Override
    public void initWebView() {
        super.initWebView(mWebView);

        WebSettings webSettings = mWebView.getSettings();
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);
        // These two setters exist only from API 16 on. They let scripts in a page loaded from a
        // file URL reach other file URLs and any origin.
        if (Build.VERSION.SDK_INT >= 16) {
            webSettings.setAllowFileAccessFromFileURLs(true);
            webSettings.setAllowUniversalAccessFromFileURLs(true);
        }
        mWebView.addJavascriptInterface(new VideoWebInterface(getActivity(), mVideoWebViewCallback), "Video");
        // mFullScreenLayout is handed to the chrome client as its full-screen container. The show
        // and hide callbacks do nothing, so the normal content view is left as it is.
        mWebView.setWebChromeClient(new CustomWebChromeClient(getActivity(), mFullScreenLayout, new CustomWebChromeClient.Callback() {
            @Override
            public void showContentView() {

            }

            @Override
            public void hideContentView() {

            }
        }));
        // Loading starts here, before onViewCreated, so the page may still be loading when
        // handleTemplateState first runs; that case takes the isReady() branch.
        mWebView.loadUrl(getString(R.string.video_template));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Only portrait and landscape are handled. The page is told the new orientation through
        // rotateTo, and the action bar is shown in portrait and hidden in landscape. The cast
        // requires the host to be a DialogActionBarActivity.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            mWebView.loadUrl("javascript:rotateTo('portrait');");
            ((DialogActionBarActivity) getActivity()).getSupportActionBar().show();
        } else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mWebView.loadUrl("javascript:rotateTo('landscape');");
            ((DialogActionBarActivity) getActivity()).getSupportActionBar().hide();
        }
    }

    public void stopVideo() {
        mVideoWebViewCallback.stop();
    }

    VideoWebInterface.Callback mVideoWebViewCallback = new VideoWebInterface.Callback() {
        @Override
        public void setTemplateLoaded(boolean state) {
            // mTemplateLoaded is inherited state that handleTemplateState reads. Setting it to
            // true does not start playback by itself; handleTemplateState must be called
            // afterwards.
            mTemplateLoaded = state;
        }

        @Override
        public void handleTemplateState() {
            if (getActivity() != null) {

                // WebView calls must run on the UI thread, while JavaScript-interface callbacks
                // arrive on a background thread, so the work is posted to the UI thread. The
                // getActivity check skips posting once the fragment is detached.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (mVideo != null && mTemplateLoaded) {
                                try {
                                    // Gson serialises the whole Video model, and
                                    // issueSourceCreated is removed before the object is spliced
                                    // into the script as a literal, e.g. playVideo( {"name":"…",…}
                                    // );.
                                    JSONObject video = new JSONObject(new Gson().toJson(mVideo));
                                    video.remove("issueSourceCreated");

                                    WebViewUtils.evaluateJavascript(mWebView, "playVideo( " + video + " );");
                                    mWebView.scrollTo(0, 0);
                                } catch (JSONException e) {
                                    // If serialisation fails, a short toast is shown and stop()
                                    // clears the page and closes the activity.
                                    Toast.makeText(getActivity(), "Video kann zur Zeit nicht abgespielt werden", Toast.LENGTH_SHORT).show();
                                    stop();
                                }
                            } else {
                                // Template not ready yet: ask the page to report back once it is
                                WebViewUtils.evaluateJavascript(mWebView, "isReady();");
                            }
                        } catch (Exception e) {
                        }
                    }
                });
            }
        }

        @Override
        public void jsonLoaded() {
            // Handler() binds to the calling thread's looper. After 500 ms the page is scrolled to
            // the top and the requested orientation is reset to unspecified, so the device
            // orientation decides again.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mWebView.scrollTo(0, 0);
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                }
            }, 500);
        }

        @Override
        public void stop() {
            // Loads an empty URL in place of the page and then finishes the host activity; both
            // steps need the fragment to still be attached.
            mWebView.loadUrl("");
            getActivity().finish();
        }
    };
}
