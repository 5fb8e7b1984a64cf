/*
 * An Application subclass that holds process-wide state: the constructor publishes the instance
 * through a static field, and onCreate loads five info node ids from string resources and builds
 * the background job queue. Its public atomic flags and collections are shared state that other
 * components read and set across threads. Two RessortState objects are created lazily by their
 * getters, and syncWithArticleState copies loaded paths and the article position from the
 * article-pager state into a fresh ressort-flip state.
 */
package com.branetra.news;

import android.app.Application;
import android.graphics.Bitmap;

import com.branetra.epaper.models.Book;
import com.branetra.news.model.Ressort;
import com.branetra.news.modules.ressort.RessortState;
import com.branetra.news.utils.log.CustomJobLogger;
import com.branetra.news.utils.log.Log;
import com.path.android.jobqueue.JobManager;
import com.path.android.jobqueue.config.Configuration;
import com.path.android.jobqueue.log.CustomLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.joda.time.DateTime;

@SuppressWarnings("all")
public class CustomApplication extends Application {
    private static CustomApplication INSTANCE;
    private static final String TAG = "CustomApplication";
    public static AtomicInteger loadArticleWithPosition = new AtomicInteger(-1);

    // SYNCH:
    public AtomicBoolean downloadOldThumbsIsRunning = new AtomicBoolean(false);
    public AtomicBoolean needsToDownloadLatestBooks = new AtomicBoolean(true);
    public AtomicBoolean isRefreshingRack = new AtomicBoolean(false);

    public static String NODE_ID_INFO_ABOUT = null;
    public static String NODE_ID_INFO_AGB = null;
    public static String NODE_ID_INFO_DATA_PRIVACY = null;
    public static String NODE_ID_INFO_IMPRESS = null;
    public static String NODE_ID_INFO_HELP = null;

    // LOCAL STATE VARIABLES

    public AtomicBoolean isUpdateAvailableBooksJobBeingCancelled = new AtomicBoolean();

    /**
     * A final reference to a plain ArrayList, so all callers share one list whose contents no lock
     * here guards.
     */
    final public List<Book> currentBooks = new ArrayList<Book>();
    /**
     * Collections.synchronizedMap locks single get and put calls, but iterating over its views
     * still requires synchronizing on the map.
     */
    final public Map<String, Bitmap> currentThumbnailsMap = Collections.synchronizedMap(new HashMap<String, Bitmap>());

    private Ressort mRessort;

    public AtomicBoolean mConfigurationChanged = new AtomicBoolean(true);

    public AtomicBoolean currentlyLoading = new AtomicBoolean(false);
    public long currentIndex = 1;
    public AtomicInteger waitingTrackings = new AtomicInteger(0);

    public long appStarts = 1;

    public long timestampFirstVisitEver = 0;
    public String screenMetrics = "";

    public AtomicBoolean startTemplateLoadingComplete = new AtomicBoolean(false);

    public AtomicBoolean fetchingInProgress = new AtomicBoolean(false);
    public AtomicBoolean justCheckedIn = new AtomicBoolean(false);


    public AtomicBoolean isVideoViewOpenNow = new AtomicBoolean(false);
    public String currentPhotoPath = null;
    public AtomicBoolean deletionInProgress = new AtomicBoolean(false);

    public DateTime mLastOfflineDialogShown = DateTime.now();

    public long mStartPageLastUpdated = -1;

    private JobManager mJobManager;

    private RessortState mStateInRessortFlipFragment;
    private RessortState mStateInArticlePagerFragment;

    public String mTmpReadArticleNodeId;

    /**
     * Returns null if called before onCreate has run configureJobManager.
     */
    public JobManager getJobManager() {
        return mJobManager;
    }

    /**
     * INSTANCE is assigned in the constructor, so this returns null only before the framework has
     * created the application object.
     */
    public static CustomApplication getInstance() {
        return INSTANCE;
    }

    public CustomApplication() {
        INSTANCE = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // These static ids stay null until onCreate runs, so code that reads them earlier sees
        // null.
        NODE_ID_INFO_ABOUT = getString(R.string.infoAbout);
        NODE_ID_INFO_AGB = getString(R.string.infoAGB);
        NODE_ID_INFO_DATA_PRIVACY = getString(R.string.infoDataPrivacy);
        NODE_ID_INFO_IMPRESS = getString(R.string.infoImpressum);
        NODE_ID_INFO_HELP = getString(R.string.infoHelp);

        configureJobManager();
    }

    /**
     * Sets up the job queue used for background work.
     */
    private void configureJobManager() {
        Configuration configuration = new Configuration.Builder(this) //
                .customLogger(new CustomLogger() {

                    private static final String TAG = "JOBS";

                    @Override
                    public boolean isDebugEnabled() {
                        // Always true, so every d call formats its arguments and logs them.
                        return true;
                    }

                    @Override
                    public void d(String text, Object... args) {
                        // String.format throws if text has more format specifiers than args, so
                        // callers must pass matching arguments.
                        Log.d(TAG, String.format(text, args));
                    }

                    @Override
                    public void e(Throwable t, String text, Object... args) {
                        Log.e(TAG, String.format(text, args), t);
                    }

                    @Override
                    public void e(String text, Object... args) {
                        Log.e(TAG, String.format(text, args));
                    }
                }) //
                .minConsumerCount(1)//always keep at least one consumer alive
                .maxConsumerCount(3)//up to 3 consumers at a time
                .loadFactor(3)//3 jobs per consumer
                .consumerKeepAlive(120)//wait 2 minute
                .customLogger(CustomJobLogger.getInstance(this)).build();
        // Created once in onCreate; every caller of getJobManager shares this same queue.
        mJobManager = new JobManager(this, configuration);
    }

    public void initStateInRessortFlipFragment() {
        // Replaces any existing state with an empty one, which discards loaded paths and the
        // stored position.
        mStateInRessortFlipFragment = new RessortState();
    }

    public void initStateInArticlePagerFragment() {
        mStateInArticlePagerFragment = new RessortState();
    }

    public void resetStateInArticlePagerFragment() {
        // After this, syncWithArticleState does nothing until the getter creates a fresh
        // article-pager state.
        mStateInArticlePagerFragment = null;
    }

    public RessortState getStateInRessortFlipFragment() {
        // Because of lazy creation, this getter never returns null.
        if (mStateInRessortFlipFragment == null) {
            initStateInRessortFlipFragment();
        }
        return mStateInRessortFlipFragment;
    }

    public RessortState getStateInArticlePagerFragment() {
        if (mStateInArticlePagerFragment == null) {
            initStateInArticlePagerFragment();
        }
        return mStateInArticlePagerFragment;
    }

    public void syncWithArticleState() {
        // Runs only when an article-pager state exists; the ressort-flip state is replaced rather
        // than merged, so its earlier paths are dropped before copying.
        if (mStateInArticlePagerFragment != null) {
            initStateInRessortFlipFragment();
            // The getter returns the existing state here because of the check above, so it creates
            // no new one.
            mStateInRessortFlipFragment.addAllPathsOfLoadedRessort(getStateInArticlePagerFragment().getPathsOfLoadedRessorts());
            mStateInRessortFlipFragment.setArticlePosition(getStateInArticlePagerFragment().getArticlePosition());
        }
    }

    public void setRessort(Ressort ressort) {
        mRessort = ressort;
    }

    public Ressort getRessort() {
        return mRessort;
    }

}
