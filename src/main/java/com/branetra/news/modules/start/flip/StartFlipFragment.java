/*
 * Shows the start page as flippable pages of tiles, built from start data fetched in the
 * background and ordered by the user's category configuration. onCreate either restores the JSON
 * and configuration from a saved bundle and splits them with splitToPages, or calls fetchPages,
 * which queues a StartDataFetcherJob. The job's result arrives over EventBus in onEventMainThread,
 * which reloads the configuration, runs createPages and hands the pages to setupPagesAdapter.
 * mIsRefreshing is set while a fetch is pending and makes fetchPages ignore further calls.
 * onResume, the refresh menu item and a connectivity receiver each trigger fetches, and dragging a
 * tile against the top or bottom edge flips pages.
 */
package com.branetra.news.modules.start.flip;

import android.app.Activity;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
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
import com.branetra.news.MainActivity;
import com.branetra.news.R;
import com.branetra.news.basic.WebFragment;
import com.branetra.news.basic.views.DragContainer;
import com.branetra.news.model.Article;
import com.branetra.news.model.Ressort;
import com.branetra.news.model.StartData;
import com.branetra.news.model.StartPage;
import com.branetra.news.modules.categories.CategoriesSettings;
import com.branetra.news.modules.start.event.OnChangeToListEvent;
import com.branetra.news.modules.tracking.TrackingUtils;
import com.branetra.news.modules.tutorial.TutorialSettings;
import com.branetra.news.utils.DisplayUtils;
import com.branetra.news.utils.MiscUtils;
import com.branetra.news.utils.cache.Priority;
import com.branetra.news.utils.cache.StartDataFetcherJob;
import com.branetra.news.utils.network.NetworkBroadcastReceiver;
import com.branetra.news.utils.network.NetworkUtils;
import com.path.android.jobqueue.JobManager;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.joda.time.DateTime;

import se.emilsjolander.flipview.FlipView;
import se.emilsjolander.flipview.OverFlipMode;

/**
 * Listens to its own FlipView: flips record the current page and release the drag-flip lock, while
 * over-flips are ignored.
 */
public class StartFlipFragment extends WebFragment implements FlipView.OnFlipListener, FlipView.OnOverFlipListener {

  private static final String TAG = "StartFlipFragment";
  /**
   * Argument key for the section number that onAttach passes to MainActivity.onSectionAttached.
   */
  private static final String ARG_SECTION_NUMBER = "section_number";
  private static final String STATE_FRAGMENT = "STATE_FRAGMENT";
  /**
   * STATE_JSON and STATE_CONFIG are written in onSaveInstanceState and read back in onCreate.
   */
  private static final String STATE_JSON = "STATE_JSON";
  private static final String STATE_CONFIG = "STATE_CONFIG";

  private FlipView mFlipView;
  private StartFlipAdapter mPagesAdapter;
  Fragment.SavedState mState;
  private ArrayList<StartPage> mStartPages;
  /**
   * Titles of the top-teaser articles, shared with each new adapter; replaced in createPages only
   * when the data has top teasers.
   */
  private List<String> mUsedArticleTitles = new ArrayList<>();
  private DragContainer dragContainer;
  /**
   * Index of the visible page, updated in onFlippedToPage and used by the edge-drag listener to
   * pick the neighbouring page.
   */
  private int mCurrentPage = 0;
  private JobManager mJobManager;
  /**
   * Ordered category list that createPages walks, so it must be set before createPages runs; it
   * comes from CategoriesSettings on each fetch result or from the saved bundle.
   */
  private ArrayList<Ressort> mConfiguration;
  /**
   * True from the moment fetchPages queues a job until its result event arrives; onResume also
   * clears it.
   */
  private AtomicBoolean mIsRefreshing = new AtomicBoolean(false);
  private StartData mStartData;
  private String mStartJson;
  private LoadingBroadcastReceiver mNetworkBroadcastReceiver;
  /**
   * Set when an edge drag starts a flip and cleared 500 ms after the flip lands, so one drag does
   * not flip several pages.
   */
  private boolean lockDragFlip = false;

  public static StartFlipFragment newInstance(int sectionNumber) {
    StartFlipFragment fragment = new StartFlipFragment();
    Bundle args = new Bundle();
    args.putInt(ARG_SECTION_NUMBER, sectionNumber);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    // when the start list is enabled, switch to it
    if (GlobalSettings.getInstance(getActivity()).isStartListEnabled()) {
      EventBus.getDefault().post(new OnChangeToListEvent());
    }
    ((MainActivity) activity).onSectionAttached(
            getArguments().getInt(ARG_SECTION_NUMBER));
  }

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setHasOptionsMenu(true);
    // A retained instance keeps its fields when the activity is re-created; the bundle branch
    // below covers a fragment rebuilt from saved state.
    setRetainInstance(true);
    mJobManager = CustomApplication.getInstance().getJobManager();

    // retrieve old data
    if (savedInstanceState != null) {
      mStartJson = savedInstanceState.getString(STATE_JSON);
      mConfiguration = savedInstanceState.getParcelableArrayList(STATE_CONFIG);
      // If the saved JSON parses to nothing, splitToPages starts a fetch instead.
      splitToPages(mStartJson);
    }
    // get new data
    else {
      // The application's configuration-changed flag becomes forceDownload, which only selects
      // HIGH rather than MID job priority.
      fetchPages(((CustomApplication) getActivity().getApplication()).mConfigurationChanged.get());
    }
  }

  @Override
  public View onCreateView(
          LayoutInflater inflater, ViewGroup container,
          Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.fragment_start_flip, container,
            false);
    initFlipView(rootView);

    // drag and drop of tiles
    dragContainer = (DragContainer) rootView;
    dragContainer
            .setDropMissListener(new DragContainer.DropMissListener() {
              @Override
              public void onDropMiss(View dragView) {
                // The adapter exists only once pages have arrived, so a drop before then is
                // ignored.
                if (mPagesAdapter != null && mPagesAdapter
                        .dropMissListener != null) {
                  mPagesAdapter.dropMissListener.onDropMiss(dragView);
                }
              }
            });

    dragContainer
            .setDragOverEdgeListener(new DragContainer.DragOverEdgeListener() {
              @Override
              public boolean onDragOverEdge(View dragView, int edge) {
                // the top edge flips to the previous page, the bottom edge to the next one
                boolean flipped = true;
                // The listener returns true for the top and bottom edges even when nothing flips,
                // for example on the last of 3 pages (2 < 3 - 1 fails) or while locked; only other
                // edges return false.
                if (!lockDragFlip) {
                  if (edge == EDGE_TOP) {
                    if (mCurrentPage > 0) {
                      // The lock is set before the animation starts, so repeated edge callbacks
                      // during the flip do not queue further flips.
                      lockDragFlip = true;
                      mFlipView.smoothFlipTo(mCurrentPage - 1);
                    }
                  } else if (edge == EDGE_BOTTOM) {
                    if (mCurrentPage < mFlipView.getPageCount() - 1) {
                      lockDragFlip = true;
                      mFlipView.smoothFlipTo(mCurrentPage + 1);
                    }
                  } else {
                    flipped = false;
                  }
                }
                return flipped;
              }
            });
    return rootView;
  }

  @Override
  public void onViewCreated(final View view, final Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Pages restored in onCreate already exist here; if none exist, the adapter is cleared and the
    // FlipView shows its empty view, the progress indicator.
    setupPagesAdapter();
  }

  @Override
  public void onStart() {
    super.onStart();
    // Registration lasts from onStart to onStop, so fetch results posted while the fragment is
    // stopped are not delivered; onResume refetches when needed.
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
    if (mPagesAdapter != null) {
      mPagesAdapter.hideLoadingViews();
    }
    // A fresh receiver is registered on each resume and unregistered in onPause, keeping the two
    // calls paired.
    mNetworkBroadcastReceiver = new LoadingBroadcastReceiver();
    getActivity()
            .registerReceiver(mNetworkBroadcastReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
    final CustomApplication application = ((CustomApplication) getActivity()
            .getApplication());
    // Clearing the guard lets the check below always queue a job, even if one was pending when the
    // fragment paused.
    mIsRefreshing.set(false);
    // Data is refetched when the configuration changed or the last update is more than 15 minutes
    // old; for example, a timestamp 16 minutes back plus 15 minutes is already past.
    if (application.mConfigurationChanged
            .get() || (new DateTime(application.mStartPageLastUpdated).plusMinutes(15).isBeforeNow())) {
      ((DialogActionBarActivity) getActivity())
              .showLoadingOverlay(R.string.info, R.string.sync_data_message);
      fetchPages(((CustomApplication) getActivity().getApplication())
              .mConfigurationChanged.get());
    }
    TrackingUtils.getTracker(getActivity())
            .trackView(R.string.tracking_view_startFlip);
  }

  private void initFlipView(final View rootView) {
    mFlipView = (FlipView) rootView.findViewById(R.id.flip_view);
    mFlipView.setOnFlipListener(this);
    mFlipView.peakNext(false);
    mFlipView.setOverFlipMode(OverFlipMode.GLOW);
    mFlipView.setOnOverFlipListener(this);
    // set progress view
    mFlipView.setEmptyView(rootView.findViewById(R.id.progressIndicator));
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // set the action bar background
    ((DialogActionBarActivity) getActivity()).getSupportActionBar()
            .setBackgroundDrawable(getResources().getDrawable(R.drawable.cab_background_top_newscope));
  }

  @Override
  public void onCreateOptionsMenu(
          final Menu menu,
          final MenuInflater inflater) {
    inflater.inflate(R.menu.start_menu, menu);
    super.onCreateOptionsMenu(menu, inflater);
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    switch (item.getItemId()) {
      case R.id.menu_item_refresh:
        final GlobalSettings settings = GlobalSettings
                .getInstance(getActivity());
        if (settings.isStartListEnabled()) {
          System.gc();
          EventBus.getDefault().post(new OnChangeToListEvent());
        } else {
          // Taps are ignored while a fetch is pending.
          if (!mIsRefreshing.get()) {
            if (NetworkUtils.getInstance(getActivity()).isOnline()) {
              ((DialogActionBarActivity) getActivity()).showLoadingOverlay(
                      R.string.info, R.string.sync_data_message);
              // A manual refresh always forces the download, which queues the job at HIGH
              // priority.
              fetchPages(true);
            } else {
              ((DialogActionBarActivity) getActivity()).openOfflineDialog(R.string.device_is_offline_complete, true);
            }
          }
        }
        break;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onFlippedToPage(final FlipView v, final int position,
                              final long id) {
    // The lock is released only after a 500 ms delay, so a tile still held at the edge cannot flip
    // again at once.
    mCurrentPage = position;
    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        lockDragFlip = false;
      }
    }, 500);
  }

  @Override
  public void onOverFlip(final FlipView v, final OverFlipMode mode,
                         final boolean overFlippingPrevious,
                         final float overFlipDistance,
                         final float flipDistancePerPage) {
  }

  @Override
  public void onPause() {
    // Kept in mState and written under STATE_FRAGMENT when the instance state is saved.
    mState = getFragmentManager().saveFragmentInstanceState(StartFlipFragment.this);
    // Matches the registration in onResume; unregistering a receiver that is not registered throws
    // IllegalArgumentException.
    getActivity().unregisterReceiver(mNetworkBroadcastReceiver);
    mNetworkBroadcastReceiver = null;
    exitEditMode();
    super.onPause();
  }

  public boolean exitEditMode() {
    // Returns false when no adapter exists; otherwise the adapter's own result.
    return mPagesAdapter != null
            && mPagesAdapter.exitEditMode();
  }

  @Override
  public void onSaveInstanceState(final Bundle outState) {
    outState.putString(STATE_JSON, mStartJson);
    outState.putParcelable(STATE_FRAGMENT, mState);
    outState.putParcelableArrayList(STATE_CONFIG, mConfiguration);
    super.onSaveInstanceState(outState);
  }

  /**
   * Loads the data and splits it into tiles
   *
   * @param startJson String with content of json data
   */
  private void splitToPages(final String startJson) {
    Gson gson = new Gson();
    // Gson returns null for null JSON, which is what mStartJson holds after fetchPages cleared it.
    final StartData data = gson.fromJson(startJson, StartData.class);
    if (data == null) {
      ((DialogActionBarActivity) getActivity()).showLoadingOverlay();
      fetchPages(((CustomApplication) getActivity().getApplication())
              .mConfigurationChanged.get());
    } else {
      mStartPages = createPages(data);
      setupPagesAdapter();
    }
  }

  /**
   * Initiates fetching data with a JobManager if not already refreshing
   *
   * @param forceDownload Whether to force the download
   */
  private void fetchPages(boolean forceDownload) {
    // While a fetch is pending, further triggers from the menu, onResume or the network receiver
    // are dropped rather than queued.
    if (!mIsRefreshing.get()) {
      mIsRefreshing.set(true);
      // The old JSON is discarded so that a saved bundle no longer carries it.
      mStartJson = null;
      EventBus.clearCaches();
      // FLIP_DATA tags the request; onEventMainThread handles only events whose isFlip() is true.
      mJobManager.addJobInBackground(new StartDataFetcherJob(StartDataFetcherJob.FLIP_DATA, forceDownload ? Priority.HIGH : Priority.MID, getActivity()));
    }
  }

  /**
   * Creates and sets a {@link StartFlipAdapter} to the
   * mFlipView if activity and mFlipView aren't null
   */
  private void setupPagesAdapter() {
    // Returns silently when the fragment is detached or its view does not exist yet; onViewCreated
    // calls it again.
    if (getActivity() != null && mFlipView != null) {
      if (mStartPages == null) {
        mFlipView.setAdapter(null);
      } else {
        // A new adapter is built on every call and receives the current titles list.
        mPagesAdapter = new StartFlipAdapter(this,
                mStartPages, mUsedArticleTitles);
        mFlipView.setAdapter(mPagesAdapter);
        // The home tutorial opens 1500 ms later, unless it has already been shown.
        if (!TutorialSettings.getInstance(getActivity())
                .didShowTutorial(MiscUtils.TUTORIAL_HOME)) {
          MiscUtils.getInstance(getActivity()).openTutorialScreen(MiscUtils.TUTORIAL_HOME, new Handler(), 1500);
        }
      }
    }
  }

  /**
   * Splits {@link com.branetra.news.model.StartData} into a list of {@link StartPage}s.
   *
   * @param startData The StartData to be split
   * @return A list of StartPages
   */
  private ArrayList<StartPage> createPages(final StartData startData) {
    // create the list of tiles content
    final List<Ressort> startRessorts = startData.getRessorts();
    final List<Ressort> startTopics = startData.getTopics();
    final ArrayList<Ressort> correctRessorts = new ArrayList<>();
    // Tiles follow the configuration order. Inactive entries are skipped and action tiles are kept
    // as they are. Topics are replaced by the matching start-data entry, found through equals via
    // indexOf, or else kept as configured. Ressorts missing from the start data are dropped.
    for (final Ressort ressort : mConfiguration) {
      if (ressort.isActiveRessort()) {
        // action tile
        if (ressort.isActionTile()) {
          correctRessorts.add(ressort);
          // ressort-tiles
        } else {
          if (ressort.isTopic()) {
            final int position = startTopics.indexOf(ressort);
            if (position != -1) {
              final Ressort topic = startTopics.get(position);
              // The entry taken from the start data is flagged as a topic, like its configuration
              // entry.
              topic.setTopic(true);
              correctRessorts.add(topic);
            } else {
              correctRessorts.add(ressort);
            }
          } else {
            final int position = startRessorts.indexOf(ressort);
            if (position != -1) {
              correctRessorts.add(startRessorts.get(position));
            }
          }
        }
      }
    }
    // adding the "more"-tile
    final Ressort addMoreRessort = new Ressort();
    addMoreRessort.setActive(true);
    addMoreRessort.setAddMoreTile(true);
    // The "more" tile always comes last, so at least one tile is always placed.
    correctRessorts.add(addMoreRessort);

    // calculate how many tiles fit on a page
    int tilesOnPage = DisplayUtils.getFlipRowCount(getActivity()) * 2;

    final Ressort topTeasers = startData.getTopTeasers();
    if (topTeasers != null) {
      // Without top teasers, the previous titles list stays as it is.
      mUsedArticleTitles = new ArrayList<>();
      for (Article article : topTeasers.getArticles()) {
        mUsedArticleTitles.add(article.getTitle());
      }
    }

    // on the first page, fit only half if there are top teasers
    int tilesOnFirstPage = topTeasers != null ? tilesOnPage / 2 : tilesOnPage;
    ArrayList<Ressort> tiles = new ArrayList<>();
    // add tiles to the first page
    for (int i = 0; i < tilesOnFirstPage && !correctRessorts.isEmpty(); i++) {
      tiles.add(correctRessorts.remove(0));
    }

    final ArrayList<StartPage> pages = new ArrayList<>();
    // add first page to list
    pages.add(new StartPage(tiles, topTeasers,
            startData.getBreakingNews()));

    // iterate over remaining tiles and add to pages
    while (!correctRessorts.isEmpty()) {
      tiles.clear();
      for (int i = 0; i < tilesOnPage && !correctRessorts
              .isEmpty(); i++) {
        tiles.add(correctRessorts.remove(0));
      }
      pages.add(new StartPage(tiles));
    }
    return pages;
  }

  @Override
  public void onDestroy() {
    // EventBus's cached event-type lookups are cleared when the fragment is destroyed, as they are
    // before each fetch.
    EventBus.clearCaches();
    super.onDestroy();
  }

  public void onEventMainThread(final StartDataFetcherJob.OnStartDataFetchedEvent event) {
    final FragmentActivity activity = getActivity();
    // Events are ignored once the fragment is detached, and so are results that were not fetched
    // for the flip view.
    if (activity != null && event.isFlip()) {
      final CustomApplication application = (CustomApplication) activity
              .getApplication();

      final boolean online = NetworkUtils.getInstance(activity).isOnline();

      // while offline, keep the configuration marked as changed so it is reloaded later
      application.mConfigurationChanged.set(!online);

      // Rebuilt from CategoriesSettings before createPages, which walks it.
      mConfiguration = new ArrayList<>();
      mConfiguration.addAll(CategoriesSettings.getInstance(activity)
              .getConfiguration());
      // Cleared before the result is checked, so a failed fetch can be retried at once.
      mIsRefreshing.set(false);
      if (event.getStartData() == null) {
        ((DialogActionBarActivity) activity).hideLoadingOverlay();
        ((DialogActionBarActivity) activity).openAlertDialog(R.string.title_info, R.string.downloadFailed, R.string.message_startpage, online ? R.string.empty : R.string.device_is_offline);
      } else {
        mStartData = event.getStartData();
        final ArrayList<StartPage> pages = createPages(mStartData);
        if (pages.isEmpty()) {
          ((DialogActionBarActivity) activity).hideLoadingOverlay();
          ((DialogActionBarActivity) activity).openAlertDialog(R.string.title_info, R.string.downloadFailed, R.string.message_startpage, R.string.empty);
        } else {
          mStartPages = pages;
          activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
              setupPagesAdapter();
              ((DialogActionBarActivity) activity).hideLoadingOverlay();
            }
          });

          // Sets the timestamp that onResume checks against the 15-minute limit.
          application.mStartPageLastUpdated = DateTime.now().getMillis();
          // opens the article if one was pushed
          if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).openPushedArticle();
          }
        }
      }
    }
  }

  public void startDrag(final View view) {
    // Needs the view to exist, since dragContainer is assigned in onCreateView.
    dragContainer.startDrag(view);
  }

  private class LoadingBroadcastReceiver extends NetworkBroadcastReceiver {
    @Override
    protected boolean condition() {
      // True when there is no data, the data has no ressorts, or the configuration changed, and no
      // fetch is pending. getActivity is used because the receiver is registered only between
      // onResume and onPause.
      return (mStartData == null || mStartData.getRessorts().isEmpty()
              || ((CustomApplication) getActivity().getApplication()).mConfigurationChanged.get()) && !mIsRefreshing.get();
    }

    @Override
    protected void loadContent() {
      // Reloads with a forced download, so the job runs at HIGH priority.
      fetchPages(true);
    }
  }
}
