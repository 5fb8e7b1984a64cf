/*
 * Base fragment that gets a ressort and keeps it current through background fetch jobs. onCreate
 * takes the ressort, or only its path, from the activity intent or from the saved state; a path
 * alone starts a single RessortFetcherJob. refresh() queues one job per path recorded in the
 * application-wide loaded-ressorts state, and each job gets its own slot index. Results arrive
 * over EventBus in onEventMainThread while the fragment is resumed and are stored by slot; once
 * the answer counter shows every job has replied, they are merged in slot order into the ressort
 * and the subclass is told through onRessortUpdated.
 */
package com.branetra.news.modules.ressort.flip;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.branetra.basic.DialogActionBarActivity;
import com.branetra.news.CustomApplication;
import com.branetra.news.R;
import com.branetra.news.model.Ressort;
import com.branetra.news.modules.tracking.TrackingUtils;
import com.branetra.news.utils.CommonUriUtils;
import com.branetra.news.utils.cache.Priority;
import com.branetra.news.utils.cache.RessortFetcherJob;
import com.branetra.news.utils.network.NetworkUtils;
import com.path.android.jobqueue.JobManager;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class BaseRessortFragment extends Fragment {
    public static final int REQUEST_CODE = 1000;
    private static final String TAG = "BaseRessortFragment";
    /**
     * Set while a refresh is running
     */
    protected AtomicBoolean mIsRefreshing;
    private Ressort mRessort;
    private String mRessortPath;
    private String mTitle;
    /**
     * Guards trackRessort so a view is reported at most once, until onResume clears the flag
     * again.
     */
    private AtomicBoolean mTracked = new AtomicBoolean(false);
    private JobManager mJobManager;
    /**
     * Answer counter for the queued fetch jobs, set up so that it reaches -1 when the last pending
     * job has answered; onEventMainThread decrements it once per event.
     */
    private AtomicInteger mMaxIndexOfRessortsToBeDownloaded;
    /**
     * One slot per queued job, indexed by the job's position; onEventMainThread fills it and sets
     * it to null after the merge.
     */
    @SuppressWarnings({"FieldCanBeLocal", "CanBeFinal"})
    private Ressort[] mReceivedRessorts;


    public BaseRessortFragment() {
        mMaxIndexOfRessortsToBeDownloaded = new AtomicInteger(0);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This is the application-wide JobManager, so the clear() in onDestroy acts on that shared
        // queue and not on a per-fragment one.
        mJobManager = CustomApplication.getInstance().getJobManager();
        mIsRefreshing = new AtomicBoolean(false);

        // Intent extras are read only on first creation; after recreation the values written in
        // onSaveInstanceState are used instead.
        if (savedInstanceState == null) {
            final Intent intent = getActivity().getIntent();

            if (intent.hasExtra("ARG_ACTIONBAR_TITLE")) {
                mTitle = intent.getStringExtra("ARG_ACTIONBAR_TITLE");
            }

            if (intent.hasExtra("ARG_RESSORT")) {
                mRessort = intent.getParcelableExtra("ARG_RESSORT");
            } else if (intent.hasExtra("ARG_RESSORT_PATH")) {
                mRessortPath = intent.getStringExtra("ARG_RESSORT_PATH");
            }
        } else {
            mTitle = savedInstanceState.getString("ARG_ACTIONBAR_TITLE");
            mRessort = savedInstanceState.getParcelable("ARG_RESSORT");
            mRessortPath = savedInstanceState.getString("ARG_RESSORT_PATH");
        }

        if (mRessort != null) {
            // Records the ressort's URL, or its path when the URL is empty, in the shared state so
            // a later refresh() fetches it again.
            String path = TextUtils.isEmpty(mRessort.getRessortURL()) ? mRessort.getRessortPath():mRessort.getRessortURL();
            CustomApplication.getInstance()
                .getStateInRessortFlipFragment()
                .addPathOfLoadedRessort(path);
        } else if (!TextUtils.isEmpty(mRessortPath)) {
            // We only have the ressort path, not the whole ressorts contents
            // so download them
            fetchRessort();
        } else {
            ((DialogActionBarActivity) getActivity()).openAlertDialog(R.string.title_info,
                R.string.downloadFailed,
                R.string.message_ressort);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // When only a path was given, the ressort is still null here and nothing is tracked at
        // this point.
        if (getRessort() != null) {
            trackRessort();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering lets onEventMainThread receive fetch results; events posted while the
        // fragment is paused are not delivered to it. Resetting mTracked lets the next
        // trackRessort call report the view again.
        EventBus.getDefault().register(this);
        mTracked.set(false);
    }

    @Override
    public void onPause() {
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These are the values onCreate reads back when savedInstanceState is not null.
        outState.putParcelable("ARG_RESSORT", mRessort);
        outState.putString("ARG_RESSORT_PATH", mRessortPath);
        outState.putString("ARG_ACTIONBAR_TITLE", mTitle);
        outState.putString("ARG_ACTIONBAR_TITLE", mTitle);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        mJobManager.clear();
        super.onDestroy();
    }

    private void fetchRessort() {
        // For this single job the counter goes from 0 to 1; the first result brings it back to 0
        // in the mRessort == null branch of onEventMainThread.
        mMaxIndexOfRessortsToBeDownloaded.incrementAndGet();
        mReceivedRessorts = new Ressort[1];
        mJobManager.addJobInBackground(new RessortFetcherJob(mRessortPath, Priority.MID, getActivity()));
    }

    protected void fetchRessort(String path) {
        // Unlike the private variant, this restarts the counter at 0 and queues the job at
        // position 0, so when mRessort is already set, its one answer fills slot 0, drops the
        // counter to -1 and triggers the merge at once.
        mMaxIndexOfRessortsToBeDownloaded = new AtomicInteger(0);
        mReceivedRessorts = new Ressort[1];
        mJobManager.addJobInBackground(new RessortFetcherJob(path, Priority.MID, mMaxIndexOfRessortsToBeDownloaded.get(), getActivity()));
    }

    /**
     * Refresh Ressort with the data contained in the state object. Nearly equivalent
     * to fetchRessort.
     *
     * @param refreshIfCacheUpToDate If true, the fetch jobs run with high priority
     */
    protected final void refresh(boolean refreshIfCacheUpToDate) {
        mMaxIndexOfRessortsToBeDownloaded = new AtomicInteger(0);

        List<String> paths = CustomApplication.getInstance()
            .getStateInRessortFlipFragment()
            .getPathsOfLoadedRessorts();

        // The articles are emptied first because the merge in onEventMainThread appends each
        // slot's articles; without this the old articles would appear twice.
        mRessort.setArticles(new ArrayList<>());

        // With this flag set, the merge calls onRessortUpdated even when every job returned
        // nothing, so the emptied list is still passed on.
        mIsRefreshing.set(true);

        // One slot per path; with no paths, no job is queued and the counter ends at -1.
        mReceivedRessorts = new Ressort[paths.size()];

        int prio;
        for (String path : paths) {
            prio = refreshIfCacheUpToDate ? Priority.HIGH:Priority.MID;
            // getAndIncrement hands out 0, 1, 2, and so on as slot positions, matching the array
            // indices.
            int value = mMaxIndexOfRessortsToBeDownloaded.getAndIncrement();
            mJobManager.addJobInBackground(new RessortFetcherJob(path,
                prio,
                value,
                getActivity()));
        }

        // Example with three stored paths: positions 0, 1 and 2 are handed out and the counter
        // ends at 3, so this leaves 2; the third answer then brings it to -1 and starts the merge.
        mMaxIndexOfRessortsToBeDownloaded.decrementAndGet();
    }

    /**
     * Called on the main thread when a ressort fetch job has finished
     *
     * @param event flip ressort event
     */
    @SuppressWarnings("unused")
    public void onEventMainThread(final RessortFetcherJob.OnRessortFetchedEvent event) {
        // The event carries the fetched ressort, or null when the job produced none, and
        // getPosition below serves as its slot index.
        Ressort receivedRessort = event.getRessort();
        // No ressort loaded yet and nothing received: the download failed, we're done then.
        if (mRessort == null) {
            if (receivedRessort == null) {
                // The two alerts differ only in their last argument: empty when online, an offline
                // notice otherwise.
                if (NetworkUtils.getInstance(getActivity()).isOnline()) {
                    ((DialogActionBarActivity) getActivity()).openAlertDialog(R.string.info,
                        R.string.downloadFailed,
                        R.string.message_ressort,
                        R.string.empty);
                } else {
                    ((DialogActionBarActivity) getActivity()).openAlertDialog(R.string.info,
                        R.string.downloadFailed,
                        R.string.message_ressort,
                        R.string.device_is_offline);
                }
                mIsRefreshing.set(false);
                return;
            } else {
                // The first result becomes the ressort itself rather than filling a merge slot. It
                // answers the single job of fetchRessort(), which leaves nothing to merge.
                mRessort = receivedRessort;
                // The return skips the shared decrement below, so this is the only decrement for
                // that answer.
                mMaxIndexOfRessortsToBeDownloaded.decrementAndGet();
                onRessortUpdated();
                return;
            }
        } else if (receivedRessort != null) {
            // Keep the whole ressort merging from here on later
            mReceivedRessorts[event.getPosition()] = receivedRessort;
            // The received ressort's own path is recorded as well, so the next refresh() also
            // queues a job for it.
            CustomApplication.getInstance()
                .getStateInRessortFlipFragment()
                .addPathOfLoadedRessort(receivedRessort.getRessortPath());
        } else if (mRessort.getArticles().isEmpty()) {
            // A failed job raises an alert only when there are no articles to show; either way its
            // slot stays null and the counter below still counts the answer.
            if (NetworkUtils.getInstance(getActivity()).isOnline()) {
                ((DialogActionBarActivity) getActivity()).openAlertDialog(R.string.info,
                    R.string.downloadFailed,
                    R.string.message_ressort,
                    R.string.empty);
            } else {
                ((DialogActionBarActivity) getActivity()).openAlertDialog(R.string.info,
                    R.string.downloadFailed,
                    R.string.message_ressort,
                    R.string.device_is_offline);
            }
        }

        // All jobs have answered once the counter drops to -1
        if (mMaxIndexOfRessortsToBeDownloaded.decrementAndGet() + 1 == 0) {

            // Empty slots are skipped; the remaining results are still merged.
            Ressort lastReceived = null;
            // Slots are walked by index, so the articles keep the order in which refresh() queued
            // the paths, whatever order the jobs finish in.
            for (Ressort ressort : mReceivedRessorts) {
                if (ressort == null) {
                    continue;
                }

                mRessort.addArticles(ressort.getArticles());
                lastReceived = ressort;
            }

            // The next result URL is taken from the last received ressort
            if (lastReceived != null) {
                mRessort.setNextResultURL(lastReceived.getNextResultURL());
            }
            // Clearing the slots ends this round; the next fetchRessort(path) or refresh()
            // allocates a new array.
            mReceivedRessorts = null;

            // A next page that brought nothing leaves the pages as they are; a refresh always ends
            // here, so its flag is cleared.
            if (lastReceived != null || mIsRefreshing.get()) {
                onRessortUpdated();
            }
        }
    }

    /**
     * Track a new seen ressort; tracks only once per resume cycle
     */
    protected void trackRessort() {
        // Repeated calls within one resume cycle do nothing; a null ressort is not tracked and
        // leaves the flag unset, so a later call can still report it.
        if (!mTracked.get() && mRessort != null) {

            // The ressort whose path equals the gastro JSON file resource is reported under its
            // own view; all others report the derived tracking URL.
            if (TextUtils.equals(mRessort.getRessortPath(), getString(R.string.gastroJSONFile))) {
                TrackingUtils.getTracker(getActivity()).trackView(R.string.gastroHints);
            } else {
                TrackingUtils.getTracker(getActivity()).trackView(R.string.tracking_view_ressort, getTrackingUrl());
            }
            mTracked.set(true);
        }
    }

    private String getTrackingUrl() {
        String result;
        // Topic ressorts are keyed by their search item, so a search item X gives Themen/X.
        if (mRessort.isTopic()) {
            // Topic ressort
            result = "Themen/" + mRessort.getSearchItem();
        } else {
            String path;
            // Here the path is preferred over the URL, the reverse of the choice made in onCreate.
            if (TextUtils.isEmpty(mRessort.getRessortPath()))
                path = mRessort.getRessortURL();
            else
                path = mRessort.getRessortPath();

            // When both path and URL are empty, the tracking URL is the root "/".
            if (TextUtils.isEmpty(path))
                result = "/";
            else {
                // Both the percent-encoded and the literal form of the triple-pipe separator
                // become a slash.
                result = path.replaceAll("%7C%7C%7C", "/").replaceAll("\\|\\|\\|", "/");
                // Strips the server URI (which replaceAll reads as a regular expression), the
                // suffixes _1 to _5, the ressort_ prefix and the .json extension; for example,
                // ressort_sport_2.json becomes ressort_sport.json and then sport.
                result = result.replaceAll(CommonUriUtils.getS3ServerURI(), "").replaceAll("_1","").replaceAll("_2","").replaceAll("_3","").replaceAll("_4","").replaceAll("_5","").replaceAll("\\/ressort\\_", "").replaceAll("ressort\\_", "").replaceAll("\\.json","");
            }
        }

        return result;
    }

    protected final Ressort getRessort() {
        return mRessort;
    }

    /**
     * @return title of ressort
     */
    protected String getTitle() {
        return mTitle;
    }

    /**
     * Adopts the given ressort when none is held; otherwise it copies the received articles into a
     * new list and takes the next-result URL, keeping the held object itself. A null argument
     * changes nothing.
     */
    protected void updateRessort(Ressort receivedRessort) {
        if (receivedRessort != null) {
            if (mRessort== null) {
                mRessort = receivedRessort;
            } else {
                mRessort.setArticles(new ArrayList<>(receivedRessort.getArticles()));
                mRessort.setNextResultURL(receivedRessort.getNextResultURL());
            }
        }
    }

    /**
     * Callback method which is triggered as soon as the fetched ressorts
     * have been merged into the ressort field of this fragment.
     */
    protected abstract void onRessortUpdated();


}
