/*
 * Shows one news section (a ressort) inside a WebView template and feeds it the section's JSON,
 * either read from a local file or fetched in the background from a cloud path. Two independent
 * events must both happen before data is pushed to the page: the template reports it is ready
 * through the RessortWebInterface bridge, and the fragment's view is created. handleTemplateState
 * is called from both sides plus from fetch results, and only the last arrival does the work.
 * Fetch results come back as EventBus events, received only between onResume and onPause, and page
 * tracking is sent at most once per resume.
 */
package com.branetra.news.modules.ressort.list;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.branetra.basic.DialogActionBarActivity;
import com.branetra.news.CustomApplication;
import com.branetra.news.GlobalSettings;
import com.branetra.news.R;
import com.branetra.news.basic.WebFragment;
import com.branetra.news.basic.views.CustomWebView;
import com.branetra.news.model.Ressort;
import com.branetra.news.modules.article.ArticlePagerActivity;
import com.branetra.news.modules.start.event.OnChangeToFlipEvent;
import com.branetra.news.modules.tracking.TrackingUtils;
import com.branetra.news.utils.CommonUriUtils;
import com.branetra.news.utils.FileUtils;
import com.branetra.news.utils.cache.Priority;
import com.branetra.news.utils.cache.RessortFetcherJob;
import com.branetra.news.utils.log.Log;
import com.branetra.news.utils.network.NetworkUtils;
import com.path.android.jobqueue.JobManager;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

public class RessortListFragment extends WebFragment {
	public static final String ARG_PATH = "ARG_PATH";
	public static final String ARG_LOCAL_PATH = "ARG_LOCAL_PATH";
	public static final String ARG_ACTIONBAR_TITLE = "ARG_ACTIONBAR_TITLE";
	public static final String ARG_RESSORT = "ARG_RESSORT";

	private static final String EXTRA_POSITION = "EXTRA_POSITION";
	private static final String TAG = "RessortListFragment";

	private JobManager mJobManager;
	private Ressort mRessort;
	private String mCloudPath;
	private int mPosition;
	/**
	 * True from a user refresh until handleTemplateState finishes; it blocks a second refresh and
	 * makes the next fetch result replace the section instead of appending to it.
	 */
	private AtomicBoolean mIsRefreshing = new AtomicBoolean(false);
	/**
	 * Reset in onPause, so each return to the screen tracks the view again.
	 */
	AtomicBoolean mTracked = new AtomicBoolean(false);

    public static Fragment newInstance(int sectionNumber) {
        RessortListFragment fragment = new RessortListFragment();
        Bundle args = new Bundle();
        args.putInt(EXTRA_POSITION, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    public RessortListFragment() { }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if(!GlobalSettings.getInstance(getActivity()).isStartListEnabled())
            EventBus.getDefault().post(new OnChangeToFlipEvent());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        mJobManager =  CustomApplication.getInstance().getJobManager();

        // Inputs come from the hosting activity's intent, not from the fragment arguments set in
        // newInstance. A local JSON path wins over a parcelled ressort when both are present.
        if(savedInstanceState == null) {
            Intent i = getActivity().getIntent();
            if(i.hasExtra(ARG_PATH)) {
                mCloudPath = getActivity().getIntent().getStringExtra(ARG_PATH);
            }
            if(i.hasExtra(ARG_LOCAL_PATH)) {
                mLocalPathToJSON = i.getStringExtra(ARG_LOCAL_PATH);
                handleTemplateState();
            } else if(i.hasExtra(ARG_RESSORT)) {
                mRessort = i.getParcelableExtra(ARG_RESSORT);
                mLocalPathToJSON = mRessort.getLocalPath();
                handleTemplateState();
            }

        } else {
            mLocalPathToJSON = savedInstanceState.getString(ARG_LOCAL_PATH);
            mCloudPath = savedInstanceState.getString(ARG_PATH);
            mPosition = savedInstanceState.getInt(EXTRA_POSITION);
            mRessort = savedInstanceState.getParcelable(ARG_RESSORT);
            // A restored fragment retries loading instead of showing the stored failure page.
            mLoadingFailed = false;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.ressort_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.menu_item_refresh:
                // While the start list is disabled, refresh switches to the flip view instead of
                // fetching.
                if(!GlobalSettings.getInstance(getActivity()).isStartListEnabled())
                    EventBus.getDefault().post(new OnChangeToFlipEvent());
                else if(!mIsRefreshing.get()) {
                if(NetworkUtils.getInstance(getActivity()).isOnline()) {
                    mIsRefreshing.set(true);
                    ((DialogActionBarActivity)getActivity()).showLoadingOverlay(R.string.info, R.string.sync_data_message);
                    // HIGH priority for a user refresh, against MID for the first load; the result
                    // arrives in onEventMainThread, which replaces the section because
                    // mIsRefreshing is set.
                    mJobManager.addJobInBackground(new RessortFetcherJob(mCloudPath, Priority.HIGH, getActivity()));
                } else {
                    ((DialogActionBarActivity)getActivity()).openAlertDialog(
                            R.string.title_info,
                            R.string.downloadFailed,
                            R.string.message_startpage,
                            R.string.device_is_offline);
                }
            } break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.webview, container, false);
        mWebView = (CustomWebView)rootView.findViewById(R.id.webview);

        // Registers the "Ressort" JavaScript bridge before the template loads, so the page can
        // report readiness through it.
        initWebView();

        loadUrl(getString(R.string.ressort_template));
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Marks the view side ready for handleTemplateState; the template side is set by the
        // bridge.
        mActivityLoaded = true;
        // With neither a ressort nor a local file, a cloud path starts a fetch and leaves the
        // overlay up until the result event; with no source at all the failure flag makes
        // handleTemplateState show the page's failure state.
        if(mRessort == null && TextUtils.isEmpty(mLocalPathToJSON)) {
            if(!TextUtils.isEmpty(mCloudPath)) {
                ((DialogActionBarActivity)getActivity()).showLoadingOverlay();
                mJobManager.addJobInBackground(new RessortFetcherJob(mCloudPath, Priority.MID, getActivity()));
                return;
            } else {
                mLoadingFailed = true;
            }
        } 
        ((DialogActionBarActivity)getActivity()).showLoadingOverlay(R.string.info, R.string.sync_data_message);
        handleTemplateState();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(EXTRA_POSITION, mPosition);
        outState.putString(ARG_LOCAL_PATH, mLocalPathToJSON);
        outState.putString(ARG_PATH, mCloudPath);
        outState.putParcelable(ARG_RESSORT, mRessort);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void initWebView() {
        super.initWebView();
        mWebView.addJavascriptInterface(new RessortWebInterface(getActivity(), templateCallback), "Ressort");
    }

    @Override
    public void onDestroy() {
        // The JobManager comes from the application instance, so this clears that shared queue.
        mJobManager.clear();
        super.onDestroy();
    }
    
    @Override
    public void setTemplateLoaded(boolean templateLoaded) {
        mTemplateLoaded = templateLoaded;
    }

    @Override
    public void handleTemplateState() {
        Log.d(TAG, "temp state: " + mTemplateLoaded + ", act state: " + mActivityLoaded);
        // Runs only once both the template and the view are ready; an earlier call is a no-op and
        // the later one does the work.
        if (mTemplateLoaded && mActivityLoaded) {
            ((DialogActionBarActivity) getActivity()).hideLoadingOverlay();
            if (mLoadingFailed) {
                loadUrl("javascript:downloadNotSuccessful();");
                CustomApplication app = ((CustomApplication) getActivity().getApplication());
                app.currentlyLoading.set(false);
                mIsRefreshing.set(false);
            } else {
                // Only a file path is known: the page is told the path, and the same file is
                // parsed with Gson so article clicks and tracking have a model. A read error
                // leaves mRessort null, so setJson is skipped.
                if (!TextUtils.isEmpty(mLocalPathToJSON) && mRessort == null) {
                    loadUrl("javascript:addDownloadedJsonWithPath('" + mLocalPathToJSON + "');");
                    try {
                        String json = FileUtils.getInstance(getActivity()).read(mLocalPathToJSON).asString();
                        mRessort = new Gson().fromJson(json, Ressort.class);
                    } catch (IOException e) {
                        Log.w(TAG, "Error while reading json file " + mLocalPathToJSON, e);
                    }
                }

                if (mRessort != null) {
                    // Sends the whole model, including pages appended later, as a JavaScript
                    // object literal.
                    loadUrl("javascript:setJson(" + new Gson().toJson(mRessort) + ")");
                }

                trackRessort();

                CustomApplication app = ((CustomApplication) getActivity().getApplication());
                app.currentlyLoading.set(false);
                mIsRefreshing.set(false);
            }
        }
    }

    /**
     * Bridge target for RessortWebInterface: routes page requests back into this fragment and
     * exposes its current state.
     */
    RessortWebInterface.Callback templateCallback = new RessortWebInterface.Callback() {
        @Override
        public void loadUrl(String url) {
            RessortListFragment.this.loadUrl(url);
        }

        @Override
        public void setTemplateLoaded(boolean state) {
            RessortListFragment.this.setTemplateLoaded(state);
        }

        @Override
        public void handleTemplateState() {
            RessortListFragment.this.handleTemplateState();
        }

        @Override
        public String getLocalPathToJSON() {
            return mLocalPathToJSON;
        }

        @Override
        public void appendNextLoadedJson(Ressort ressort) {
            // The first page becomes the section; later pages append their articles and move the
            // next-page URL forward, so article positions from the page keep matching the list.
            if(mRessort == null) {
                mRessort = ressort;
            } else {
                mRessort.addArticles(ressort.getArticles());
                mRessort.setNextResultURL(ressort.getNextResultURL());
            }
        }

        @Override
        public void jsonLoaded() {
        }

        @Override
        public Ressort getRessort() {
            return mRessort;
        }

        @Override
        public void loadArticle(int position, Context appContext) {
            loadTheArticle(position);
        }
    };

    private void loadTheArticle(int position) {
        // Runs from an authentication callback that may arrive later, so it does nothing once the
        // fragment has lost its activity.
        if(getActivity() != null && !isDetached())
            ArticlePagerActivity.openArticle()
                .fromRessort(mRessort)
                    .atPosition(position)
                        .withActionBarTitle(generateTitleForArticleView())
                            .now(getActivity());
    }

    private String generateTitleForArticleView() {
        String title;
        // Uses the action bar title, or the app name when that title is empty; only without an
        // action bar does it fall back to the section's own title.
        if(getActivity() != null && ((DialogActionBarActivity)getActivity()).getSupportActionBar() != null) {
            CharSequence title1 = ((DialogActionBarActivity)getActivity()).getSupportActionBar().getTitle();
            title = TextUtils.isEmpty(title1)?
                    getString(R.string.app_name)
                    : title1.toString();
        } else {
            title = mRessort.getRessortTitle();
        }

        return title;
    }

    private void trackRessort() {
        // Prefers the section URL and falls back to its path; if both are empty nothing is sent
        // and mTracked stays false, so a later call can try again.
        if(!mTracked.get() && mRessort != null) {
            String title;
            if(TextUtils.isEmpty(mRessort.getRessortURL())) {
                title = mRessort.getRessortPath();
            } else {
                title = mRessort.getRessortURL();
            }

            if(!TextUtils.isEmpty(title)) {
                if(TextUtils.equals(title, getString(R.string.gastroJSONFile))) {
                    TrackingUtils.getTracker(getActivity()).trackView(R.string.gastroHints);
                } else {
                    TrackingUtils.getTracker(getActivity()).trackView(R.string.tracking_view_ressort, getTrackingUrl());
                }

                mTracked.set(true);
            }
        }
    }

    private String getTrackingUrl() {
        if(mRessort == null)
            return "/";

        String title;
        // Unlike trackRessort this prefers the path over the URL.
        if(TextUtils.isEmpty(mRessort.getRessortPath())) {
            title = mRessort.getRessortURL();
        } else {
            title = mRessort.getRessortPath();
        }

        if(TextUtils.isEmpty(title))
            return "/";

        // Each step strips one part of the path. Example, when the path does not contain the
        // server URI: "/ressorts/ressort_sport_1.json" loses "_1", then "/ressorts", then
        // "/ressort_", then ".json", giving "sport".
        title = title.replaceAll("%7C%7C%7C", "/");
        title = title.replaceAll("\\|\\|\\|", "/");
        title = title.replaceAll(CommonUriUtils.getS3ServerURI(), "");
        title = title.replaceAll("_1", "");
        title = title.replaceAll("_2", "");
        title = title.replaceAll("_3", "");
        title = title.replaceAll("_4", "");
        title = title.replaceAll("_5", "");
        title = title.replaceAll("\\/ressorts", "");
        title = title.replaceAll("\\/ressort\\_", "");
        title = title.replaceAll("ressort\\_", "");
        title = title.replaceAll("\\.json", "");

        return title;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fetch results are delivered only while resumed; onPause unregisters.
        EventBus.getDefault().register(this);
        trackRessort();
    }

    @Override
    public void onPause() {
        mTracked.set(false);
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    public void onEventMainThread(RessortFetcherJob.OnRessortFetchedEvent event) {
        // A null ressort means the fetch failed: the page shows its failure state, and the alert
        // names the offline case when there is no network.
        if(event.getRessort() == null) {
            mLoadingFailed = true;
            handleTemplateState();

            if(NetworkUtils.getInstance(getActivity()).isOnline()) {
                ((DialogActionBarActivity) getActivity()).openAlertDialog(R.string.info, R.string.downloadFailed,
                        R.string.message_ressort, R.string.empty);
            } else {
                ((DialogActionBarActivity) getActivity()).openAlertDialog(R.string.info, R.string.downloadFailed,
                        R.string.message_ressort, R.string.device_is_offline);
            }

        } else {
            // Marking the view ready here lets handleTemplateState proceed as soon as the template
            // is ready too.
            mLocalPathToJSON = event.getRessort().getLocalPath();
            mActivityLoaded = true;
            mLoadingFailed = false;
            // A first load or a refresh replaces the model and records the cloud path as its URL
            // for tracking; otherwise the fetched articles are appended.
            if(mRessort == null || mIsRefreshing.get()) {
                mRessort = event.getRessort();
                mRessort.setRessortURL(mCloudPath);
            } else {
                mRessort.addArticles(event.getRessort().getArticles());
            }

            if(!mIsRefreshing.get())
                trackRessort();

            // Because mRessort is set by now, handleTemplateState pushes it with setJson rather
            // than reading the file again.
            handleTemplateState();
        }
    }
}
