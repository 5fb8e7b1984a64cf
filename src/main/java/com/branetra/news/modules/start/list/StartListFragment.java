/*
 * Shows the start page as a web template in a WebView and feeds it locally stored JSON once both
 * sides are ready. onCreate or refresh queue background StartDataFetcherJobs for list and flip
 * data, and EventBus delivers each result to onEventMainThread on the main thread. Two flags gate
 * handleTemplateState, which hands the page either the JSON path or a failure call:
 * mTemplateLoaded is set from page script through StartWebInterface, and mActivityLoaded is set by
 * the fetch event or restored state. Refreshes come from the menu, from onResume when the data is
 * over 15 minutes old, and from a connectivity receiver that exists only between onResume and
 * onPause.
 */
package com.branetra.news.modules.start.list;

import android.app.Activity;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.branetra.basic.DialogActionBarActivity;
import com.branetra.news.CustomApplication;
import com.branetra.news.GlobalSettings;
import com.branetra.news.MainActivity;
import com.branetra.news.R;
import com.branetra.news.basic.WebFragment;
import com.branetra.news.basic.views.CustomWebView;
import com.branetra.news.model.Ressort;
import com.branetra.news.model.StartData;
import com.branetra.news.modules.start.event.OnChangeToFlipEvent;
import com.branetra.news.modules.tracking.TrackingUtils;
import com.branetra.news.utils.cache.Priority;
import com.branetra.news.utils.cache.SettingsService;
import com.branetra.news.utils.cache.StartDataFetcherJob;
import com.branetra.news.utils.log.Log;
import com.branetra.news.utils.network.NetworkBroadcastReceiver;
import com.branetra.news.utils.network.NetworkUtils;
import com.path.android.jobqueue.JobManager;

import de.greenrobot.event.EventBus;

import java.util.concurrent.atomic.AtomicBoolean;

import org.joda.time.DateTime;

public class StartListFragment extends WebFragment {

    /**
     * Bundle key under which the parcelable StartData is saved in onSaveInstanceState and read
     * back in onCreate.
     */
    public final static String EXTRA_START_DATA = "EXTRA_START_DATA";

    private static final String TAG               = "StartListFragment";
    private static final String EXTRA_PATH        = "ARG_PATH";
    private static final String EXTRA_POSITION    = "EXTRA_POSITION";


    private String mLocalPathToJSON;

    /**
     * Becomes true only through setTemplateLoaded, which the page reaches by calling
     * templateReadyToLoadJSON on the "Start" interface.
     */
    private boolean mTemplateLoaded = false;
    /**
     * True once a list-data result (success or failure) has arrived or state was restored, meaning
     * there is something to hand to the page.
     */
    private boolean mActivityLoaded = false;
    /**
     * Chooses which script handleTemplateState runs: downloadNotSuccessful() when true,
     * addDownloadedJsonWithPath otherwise.
     */
    private boolean mLoadingFailed = false;

    private int mPosition;

    private JobManager mJobManager;
    /**
     * Starts true, so the refresh menu item and the connectivity receiver do not queue more jobs
     * while the fetches from onCreate are pending; it is set false only when a list-data event
     * arrives.
     */
    private AtomicBoolean mIsRefreshing =  new AtomicBoolean(true);

    private StartData mStartData;
    private LoadingBroadcastReceiver mNetworkBroadcastReceiver;


    /**
     * The position goes into the arguments because onAttach reads it from there to report the
     * section to MainActivity.
     */
    public static Fragment newInstance(int position) {
        StartListFragment fragment = new StartListFragment();
        Bundle args = new Bundle();
        args.putInt(EXTRA_POSITION, position);
        fragment.setArguments(args);
        return fragment;
    }

    public StartListFragment() {
    }

    /**
     * If the start list is disabled, an OnChangeToFlipEvent is posted for another subscriber to
     * switch views, yet the position is still reported; the cast requires a MainActivity host.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (!GlobalSettings.getInstance(getActivity()).isStartListEnabled()) {
            EventBus.getDefault().post(new OnChangeToFlipEvent());
        }
        ((MainActivity) activity).onSectionAttached(getArguments().getInt(EXTRA_POSITION));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mJobManager = CustomApplication.getInstance().getJobManager();

        // On a fresh start, two fetch jobs are queued (list data before flip data by priority). On
        // restore, the saved path and data are reused without fetching. A new instance has
        // mTemplateLoaded false, so the JSON goes to the page only after the template reports ready.
        if (savedInstanceState == null) {
            ((DialogActionBarActivity) getActivity()).showLoadingOverlay(R.string.info, R.string.sync_data_message);
            mJobManager.addJob(new StartDataFetcherJob(StartDataFetcherJob.LIST_DATA, Priority.MID, getActivity()));
            mJobManager.addJob(new StartDataFetcherJob(StartDataFetcherJob.FLIP_DATA, Priority.LOW, getActivity()));
        } else {
            mLocalPathToJSON = savedInstanceState.getString(EXTRA_PATH);
            mPosition = savedInstanceState.getInt(EXTRA_POSITION);
            mActivityLoaded = true;
            mLoadingFailed = false;
            mStartData = savedInstanceState.getParcelable(EXTRA_START_DATA);
            handleTemplateState();
        }
        setHasOptionsMenu(true);
        // A retained instance keeps its fields across configuration changes, so this method runs
        // again only when the fragment is newly created.
        setRetainInstance(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.start_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPause() {
        // Pairs with the registration in onResume; nulling the field lets onResume create a fresh
        // receiver next time.
        getActivity().unregisterReceiver(mNetworkBroadcastReceiver);
        mNetworkBroadcastReceiver = null;
        ((DialogActionBarActivity) getActivity()).hideLoadingOverlay();

        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            // Three outcomes: switch to the flip view if the list is disabled, an offline alert if
            // there is no network, otherwise a refresh unless a fetch is still pending.
            case R.id.menu_item_refresh:
                if (!GlobalSettings.getInstance(getActivity()).isStartListEnabled()) {
                    EventBus.getDefault().post(new OnChangeToFlipEvent());
                } else {
                    if (!NetworkUtils.getInstance(getActivity()).isOnline()) {
                        ((DialogActionBarActivity) getActivity()).openAlertDialog(R.string.title_info, R.string.device_is_offline_complete);
                    } else {
                        if (!mIsRefreshing.get()) {
                            refresh();
                        }
                    }
                }
                break;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Results come back through onEventMainThread, not through a return value; only the list-data
     * event updates this fragment.
     */
    private void refresh() {
        ((DialogActionBarActivity) getActivity()).showLoadingOverlay(R.string.info, R.string.sync_data_message);
        // addJobInBackground does not block the UI thread. The list data job gets the higher
        // priority.
        mJobManager.addJobInBackground(new StartDataFetcherJob(StartDataFetcherJob.LIST_DATA, Priority.HIGH, getActivity()));
        mJobManager.addJobInBackground(new StartDataFetcherJob(StartDataFetcherJob.FLIP_DATA, Priority.LOW, getActivity()));
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.webview, container, false);

        mWebView = (CustomWebView) rootView.findViewById(R.id.webview);

        initWebView();
        // Loading the template starts the other half of the handshake: the page's script later
        // calls templateReadyToLoadJSON, which sets mTemplateLoaded.
        mWebView.loadUrl(getString(R.string.start_template));

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These three values let onCreate rebuild the page without fetching again.
        outState.putInt(EXTRA_POSITION, mPosition);
        outState.putString(EXTRA_PATH, mLocalPathToJSON);
        outState.putParcelable(EXTRA_START_DATA, mStartData);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void initWebView() {
        super.initWebView();
        // Page script reaches the StartWebInterface methods under the name "Start"; mCallback
        // routes its calls back into this fragment.
        mWebView.addJavascriptInterface(new StartWebInterface(getActivity(), mCallback), "Start");
    }

    @Override
    public void onDestroy() {
        mWebView.clearCache(true);
        EventBus.clearCaches();
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        // onEventMainThread receives fetch results only between onStart and onStop.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();

        mNetworkBroadcastReceiver = new LoadingBroadcastReceiver();
        getActivity().registerReceiver(mNetworkBroadcastReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // mStartPageLastUpdated is set on each successful list fetch; for example, with an update
        // at 10:00, a resume at 10:16 refreshes (10:15 is past) while a resume at 10:10 does not.
        final DateTime lastUpdated = new DateTime(((CustomApplication) getActivity().getApplicationContext()).mStartPageLastUpdated);
        // refresh when the start page is older than 15 minutes
        if (lastUpdated.plusMinutes(15).isBeforeNow()) {
            if (NetworkUtils.getInstance(getActivity()).isOnline()) {
                refresh();
            }
        }
        TrackingUtils.getTracker(getActivity()).trackView(R.string.tracking_view_startFlip);
    }


    @Override
    public void setTemplateLoaded(boolean templateLoaded) {
        this.mTemplateLoaded = templateLoaded;
    }

    /**
     * Called from both sides of the handshake, so whichever of template-ready or data-arrived
     * comes second triggers the hand-off; for example, data arriving first leaves mTemplateLoaded
     * false and does nothing until the page calls in. Both branches also clear the application's
     * currentlyLoading flag.
     */
    @Override
    public void handleTemplateState() {
        // once both the template and the json are loaded, pass the json to the view
        Log.d(TAG, "temp state: " + mTemplateLoaded + ", act state: " + mActivityLoaded);
        if (mTemplateLoaded && mActivityLoaded) {
            ((DialogActionBarActivity) getActivity()).hideLoadingOverlay();
            if (mLoadingFailed) {
                loadUrl("javascript:downloadNotSuccessful();");
                CustomApplication app = (CustomApplication) getActivity().getApplication();
                app.currentlyLoading.set(false);
                return;
            }
            // The path is inserted between single quotes as a JavaScript string argument.
            loadUrl("javascript:addDownloadedJsonWithPath('" + mLocalPathToJSON + "');");
            CustomApplication app = (CustomApplication) getActivity().getApplication();
            app.currentlyLoading.set(false);
        }
    }

    /**
     * Gives StartWebInterface access to this fragment's page, flags and data without holding the
     * fragment type itself.
     */
    StartWebInterface.Callback mCallback = new StartWebInterface.Callback() {

        @Override
        public void loadUrl(String url) {
            StartListFragment.this.loadUrl(url);
        }

        @Override
        public void setTemplateLoaded(boolean templateLoaded) {
            StartListFragment.this.setTemplateLoaded(templateLoaded);
        }

        @Override
        public void handleTemplateState() {
            StartListFragment.this.handleTemplateState();
        }

        @Override
        public String getLocalPathToJSON() {
            return mLocalPathToJSON;
        }

        @Override
        public void jsonLoaded() {
            Log.d(TAG, "json loaded");
        }

        // Returns the first ressort of the first section and needs mStartData to be loaded;
        // StartWebInterface indexes into its articles by the position the page passes.
        @Override
        public Ressort getTopTeasers() {
            return mStartData.getSections().get(0).getRessorts().get(0);
        }
    };

    /**
     * EventBus calls this on the main thread for each fetch event; flip-data events and events
     * arriving while detached are ignored.
     */
    public void onEventMainThread(StartDataFetcherJob.OnStartDataFetchedEvent event) {

        if (getActivity() != null && !event.isFlip()) {
            ((DialogActionBarActivity) getActivity()).hideLoadingOverlay();
            final boolean online = NetworkUtils.getInstance(getActivity()).isOnline();
            // Null data means the fetch failed: the page is told so and an alert explains it.
            if (event.getStartData() == null) {
                mIsRefreshing.set(false);
                mLoadingFailed = true;
                mActivityLoaded = true;
                mIsRefreshing.set(false);
                handleTemplateState();
                ((DialogActionBarActivity) getActivity()).openAlertDialog(R.string.title_info,
                        R.string.downloadFailed, R.string.message_startpage,
                        (online) ? R.string.empty : R.string.device_is_offline);
            } else {
                if (!online) {
                    ((DialogActionBarActivity) getActivity()).openAlertDialog(R.string.title_info, R.string.device_is_offline_complete);
                }

                mStartData = event.getStartData();

                // Image caching is started only while a network is available.
                if (NetworkUtils.getInstance(getActivity()).isOnline()) {
                    SettingsService.startActionCacheStartDataImages(getActivity().getApplicationContext(), mStartData);
                }

                mLocalPathToJSON = mStartData.getLocalPath();
                mActivityLoaded = true;
                mLoadingFailed = false;
                handleTemplateState();
                mIsRefreshing.set(false);
                ((CustomApplication) getActivity().getApplication()).mStartPageLastUpdated = DateTime.now().getMillis();

                // open a pushed article, if there is one
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).openPushedArticle();
                }
            }
        }
    }

    /**
     * Refetches when connectivity changes: condition() holds only when no data or no ressorts are
     * loaded and no fetch is pending, and loadContent() starts the refresh.
     */
    private class LoadingBroadcastReceiver extends NetworkBroadcastReceiver {

        @Override
        protected boolean condition() {
            return (mStartData == null || mStartData.getRessorts().isEmpty()) && !mIsRefreshing.get();
        }

        @Override
        protected void loadContent() {
            refresh();
        }
    }

}
