/*
 * Shows a media center page in a WebView. An HTML template is loaded from a string resource, and
 * media data is fetched page by page with MediaCenterFetcherTask, then pushed into the page as
 * JavaScript calls. Data can only be injected once two things have happened: the template has
 * reported that it is ready, through the "Media" bridge, and the view exists. Both the bridge and
 * the fetch callback call handleTemplateState, and whichever one finds both flags set does the
 * push. The bridge callback also handles paging, opening videos and the rotation lock around video
 * playback.
 */
package com.branetra.news.modules.media;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.branetra.basic.DialogActionBarActivity;
import com.branetra.news.CustomApplication;
import com.branetra.news.R;
import com.branetra.news.basic.WebFragment;
import com.branetra.news.basic.views.CustomWebView;
import com.branetra.news.model.MediaCenter;
import com.branetra.news.model.Video;
import com.branetra.news.modules.article.media.video.HTML5VideoActivity;
import com.branetra.news.modules.article.media.video.VideoActivity;
import com.branetra.news.utils.WebViewUtils;
import com.branetra.news.utils.cache.MediaCenterFetcherTask;
import com.branetra.news.utils.log.Log;
import com.branetra.news.utils.network.NetworkUtils;

import java.util.List;

public class MediaCenterFragment extends WebFragment {
	/**
	 * Used both as the Intent extra key and as the saved-state key for the MediaCenter.
	 */
	public static final String ARG_MEDIA = "ARG_MEDIA";
	private static final String ARG_LOCAL_PATH = "ARG_LOCAL_PATH";

	private static final String TAG = "MediaCenterFragment";
	/**
	 * Holds the first fetched page, and later pages are merged into it by oneFetched.
	 */
	private MediaCenter mMediaCenter;

	public static Fragment newInstance() {
		MediaCenterFragment articleFragment = new MediaCenterFragment();
		Bundle args = new Bundle();
		articleFragment.setArguments(args);
		return articleFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// On recreation the saved state wins over the Intent, so data passed in the Intent is read
		// only on first creation.
		if (savedInstanceState != null) {
			mMediaCenter = savedInstanceState.getParcelable(ARG_MEDIA);
			mLocalPathToJSON = savedInstanceState.getString(ARG_LOCAL_PATH);
			// Cleared so that a restored fragment sends data, or its path, to the template instead
			// of the failure script.
			mLoadingFailed = false;
		} else {
			Intent intent = getActivity().getIntent();
			if (intent.hasExtra(ARG_MEDIA)) {
				mMediaCenter = intent.getParcelableExtra(ARG_MEDIA);
			}
		}
		setRetainInstance(true);

		// Lock screen on create
		lockScreenRotation(Configuration.ORIENTATION_PORTRAIT);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_media, container, false);
		mWebView = (CustomWebView) view.findViewById(R.id.webview);
		initWebView();
		// The template page later calls templateReadyToLoadJSON on the bridge, which sets
		// mTemplateLoaded.
		mWebView.loadUrl(getString(R.string.mediacenter_template));
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		mActivityLoaded = true;

		if (mMediaCenter == null && TextUtils.isEmpty(mLocalPathToJSON)) {
			// No data yet, so fetch the first page
			((DialogActionBarActivity) getActivity()).showLoadingOverlay();
			// The first page is always fetched as "media-center_1.json", and later pages use the
			// next URL from the previous result.
			new MediaCenterFetcherTask(getActivity(), mOnMediaCenterLoaded).execute("media-center_1.json");
		} else {
			// Data is already there (e.g. after a configuration change), so no fetch will call back and the template state is handled directly
			((DialogActionBarActivity) getActivity()).showLoadingOverlay();
			handleTemplateState();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putParcelable(ARG_MEDIA, mMediaCenter);
		outState.putString(ARG_LOCAL_PATH, mLocalPathToJSON);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void initWebView() {
		super.initWebView();
		// Page scripts reach the bridge as the global object "Media".
		mWebView.addJavascriptInterface(new MediaCenterWebInterface(getActivity(), templateCallback), "Media");
	}

	@Override
	public void setTemplateLoaded(boolean templateLoaded) {
		mTemplateLoaded = templateLoaded;

	}

	@Override
	public void handleTemplateState() {
		Log.d(TAG, "temp state: " + mTemplateLoaded + ", act state: " + mActivityLoaded);
		// Reached from onViewCreated, from the template-ready signal and after each fetch, and it
		// does nothing until both flags are true.
		if (mTemplateLoaded && mActivityLoaded) {
			// Everything is ready, we can load JSON into the template
			((DialogActionBarActivity) getActivity()).hideLoadingOverlay();
			if (mLoadingFailed) {
				loadUrl("javascript:downloadNotSuccessful();");
				CustomApplication c = (CustomApplication) getActivity().getApplication();
				c.currentlyLoading.set(false);
			} else {
				if (mMediaCenter == null) {
					// Without a parsed MediaCenter, such as after a restore that kept only the
					// path, the template is given the local file path to read.
					loadUrl("javascript:addDownloadedJsonWithPath('" + mLocalPathToJSON + "');");
				} else {
					// The whole accumulated MediaCenter is serialised, so after a second page has
					// been merged, both pages' items are sent.
					loadUrl("javascript:addJson(" + new Gson().toJson(mMediaCenter) + ")");
				}
				CustomApplication c = (CustomApplication) getActivity().getApplication();
				// The app-wide loading flag is cleared on both the failure and the success path.
				c.currentlyLoading.set(false);
			}
		}
	}

	MediaCenterWebInterface.Callback templateCallback = new MediaCenterWebInterface.Callback() {

		@Override
		public void loadUrl(String url) {
			MediaCenterFragment.this.loadUrl(url);

		}

		@Override
		public void setTemplateLoaded(boolean state) {
			MediaCenterFragment.this.setTemplateLoaded(state);

		}

		@Override
		public void handleTemplateState() {
			MediaCenterFragment.this.handleTemplateState();

		}

		@Override
		public String getLocalPathToJSON() {
			return mLocalPathToJSON;
		}

		@Override
		public void loadNext() {
			// A missing MediaCenter or an empty next URL means there is nothing to page to, so no
			// fetch starts.
			if (mMediaCenter != null) {
				String nextResultURL = mMediaCenter.getNextResultURL();
				if (!TextUtils.isEmpty(nextResultURL)) {
					new MediaCenterFetcherTask(getActivity(), mOnMediaCenterLoaded).execute(nextResultURL);
				}
			}
		}

		@Override
		public void openVideo(final String videoId) {
			// Bridge calls arrive off the UI thread, so the lookup, the script call and the
			// activity start are posted to it.
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					if (mMediaCenter != null) {
						Video video = mMediaCenter.findVideoById(videoId);
						WebViewUtils.evaluateJavascript(mWebView, "resetSelection();");
						Log.d(TAG, "getString(R.string.brightcoveToken) = " + getString(R.string.brightcoveToken));
						// When the token resource is "NONE", the HTML5 player is used; otherwise
						// VideoActivity is started with the video id.
						if ("NONE".equals(getString(R.string.brightcoveToken))) {
							HTML5VideoActivity.openVideo(video).now(getActivity());
						} else {
							Intent i = new Intent(getActivity(), VideoActivity.class);
							i.putExtra("VIDEOID", video.getVideoId());
							startActivity(i);
						}
						// Rotation is unlocked while a video plays; closeVideo locks it back to
						// portrait.
						lockScreenRotation(Configuration.ORIENTATION_UNDEFINED);
					}
				}
			});
		}

		@Override
		public void closeVideo() {
			lockScreenRotation(Configuration.ORIENTATION_PORTRAIT);
		}

		@Override
		public void jsonLoaded() {

		}
	};

	MediaCenterFetcherTask.Callback mOnMediaCenterLoaded = new MediaCenterFetcherTask.Callback() {

		@Override
		public void oneFetched(MediaCenter object) {
			// A null result means the fetch failed, and the alert's last line depends on whether
			// the device is online.
			if (object == null) {
				mLoadingFailed = true;
				if (NetworkUtils.getInstance(getActivity()).isOnline()) {
					((DialogActionBarActivity) getActivity()).openAlertDialog(R.string.title_info, R.string.downloadFailed, R.string.message_media, R.string.empty);
				} else {
					((DialogActionBarActivity) getActivity()).openAlertDialog(R.string.title_info, R.string.downloadFailed, R.string.message_media, R.string.device_is_offline);
				}
				handleTemplateState();
			} else {
				if (mMediaCenter == null) {
					// The first successful page becomes the base object.
					mMediaCenter = object;
				} else {
					// Add to existing MediaCenter item galleries, videos and set next api url
					mMediaCenter.setNextResultURL(object.getNextResultURL());
					mMediaCenter.addGalleries(object.getGalleries());
					mMediaCenter.addVideos(object.getVideos());
				}
				// Always overwritten with the newest page's path.
				mLocalPathToJSON = object.getLocalPath();
				mActivityLoaded = true;
				mLoadingFailed = false;
				handleTemplateState();
			}
		}

		@Override
		public void allFetched(List<MediaCenter> elements) {
		}
	};

	public void cancelMedia() {

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The action bar is hidden in landscape and shown again in portrait, and other
		// orientations leave it as it is.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			((ActionBarActivity) getActivity()).getSupportActionBar().hide();
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			((ActionBarActivity) getActivity()).getSupportActionBar().show();
		}
	}

	/**
	 * Turns a Configuration orientation into a requested activity orientation, and any value other
	 * than portrait or landscape, such as ORIENTATION_UNDEFINED, gives
	 * SCREEN_ORIENTATION_UNSPECIFIED.
	 */
	private void lockScreenRotation(int orientation) {
		switch (orientation) {
			case Configuration.ORIENTATION_PORTRAIT:
				getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				break;
			case Configuration.ORIENTATION_LANDSCAPE:
				getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				break;
			default:
				getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
				break;
		}
	}
}
