/*
 * Hosts the top teaser LoopViewPager with a page indicator and an optional breaking news banner,
 * and drives both automatic and event-driven paging. onCreate takes the Ressort and BreakingNews
 * from saved state or the arguments bundle, and creates the adapter and Timer once per instance.
 * onResume registers with the EventBus and starts the SwipeTimer; onPause unregisters and cancels
 * it, so auto swiping runs only while the fragment is resumed. Next and previous events move the
 * pager and restart the timer. New teaser data that arrives by event is held in mNewData until
 * onActivityCreated.
 */
package com.branetra.news.modules.start.flip.topteaser;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.imbryk.viewPager.LoopViewPager;
import com.branetra.auth.Authenticator;
import com.branetra.news.GlobalSettings;
import com.branetra.news.R;
import com.branetra.news.basic.fragments.BaseFragment;
import com.branetra.news.model.BreakingNews;
import com.branetra.news.model.Ressort;
import com.branetra.news.modules.article.media.gallery.CirclePageIndicator;
import com.branetra.news.modules.start.event.OnNewTopTeasersAvailableEvent;
import com.branetra.news.modules.start.event.OnNextTopTeaserSelectedEvent;
import com.branetra.news.modules.start.event.OnPreviousTopTeaserSelectedEvent;
import com.branetra.news.utils.log.Log;

import de.greenrobot.event.EventBus;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Fragment Implements a ViewPager based on a set of News. The Fragment contains a LoopViewPager as well in order to
 * display the corresponding items.
 */
public class TopTeaserFragment extends BaseFragment {

    private static final String ARG_TOP_TEASERS = "ARG_TOP_TEASERS";
    private static final String ARG_BREAKING_NEWS = "ARG_BREAKING_NEWS";
    private static final String TAG = "TopTeaserFragment";
    /**
     * Used to start the pager in the middle of a large range of items: with 5 articles the start
     * item is 5 * 1000 / 2 = 2500.
     */
    public static final int LOOPS = 1000;
    private Ressort mTopTeaser;
    private BreakingNews mBreakingNews = null;
    private LoopViewPager mPager;
    private TopTeaserAdapter mAdapter;
    private CirclePageIndicator mCirclePageIndicator;
    private Timer mTimer;
    /**
     * The currently scheduled auto swipe task; null while paused.
     */
    private TimerTask mTimerTask;
    private Authenticator.OnAuthenticationFinished mAuthCallback;

    /**
     * This Object holds the new Data while the Fragment is not shown.
     * This should be 'null' most of the times
     */
    private Ressort mNewData = null;

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    /**
     * creates a new Instance of the Fragment
     *
     * @param topteaser the data that will be loaded
     * @return Fragment
     */
    public static Fragment newInstance(Ressort topteaser, BreakingNews breakingNews) {
        Fragment fragment = new TopTeaserFragment();
        Bundle args = new Bundle();
        // Arguments are kept by the framework when it recreates the fragment, so onCreate can read
        // the data again from there.
        args.putParcelable(ARG_TOP_TEASERS, topteaser);
        args.putParcelable(ARG_BREAKING_NEWS, breakingNews);
        fragment.setArguments(args);
        return fragment;
    }

    public TopTeaserFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        System.gc();
        // After the first creation, saved state takes precedence over the arguments, so any data
        // swapped in later is what gets restored.
        if (savedInstanceState == null) {
            mTopTeaser = getArguments().getParcelable(ARG_TOP_TEASERS);
            mBreakingNews =  getArguments().getParcelable(ARG_BREAKING_NEWS);
        } else {
            mTopTeaser = savedInstanceState.getParcelable(ARG_TOP_TEASERS);
            mBreakingNews = savedInstanceState.getParcelable(ARG_BREAKING_NEWS);
        }
        // The adapter holds the Ressort reference given here.
        mAdapter = new TopTeaserAdapter(getActivity(), mTopTeaser);
        mTimer = new Timer();
        mTimerTask = null;
    }

    @Override
    protected String getName() {
        return TAG;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without data no view is built; mPager then stays null, and onResume and the pager events
        // skip their work.
        if (isDetached() || mTopTeaser == null)
            return null;

        final View view = inflater.inflate(R.layout.fragment_top_teaser, container, false);
        mPager = (LoopViewPager) view.findViewById(R.id.viewpagerTopTeasers);

        mPager.setAdapter(mAdapter);
        // Keeps three pages on each side of the current one alive, so neighbouring teasers are not
        // re-inflated on every swipe.
        mPager.setOffscreenPageLimit(3);

        mCirclePageIndicator = (CirclePageIndicator) view.findViewById(R.id.circlesIndicator);
        mCirclePageIndicator.setViewPager(mPager);
        // The indicator is given the real article count, so its dots match articles rather than
        // the pager's looped positions.
        mCirclePageIndicator.setRealCount(mTopTeaser.getArticles().size());

        // The banner appears only when GlobalSettings says this headline still needs showing;
        // otherwise its views keep their layout visibility.
        if (hasBreakingNews()) {
            LinearLayout teaser = (LinearLayout) view.findViewById(R.id.breakingsNewsTeaser);
            FrameLayout content = (FrameLayout) view.findViewById(R.id.breakingNewsContent);

            teaser.setVisibility(View.VISIBLE);
            content.setVisibility(View.VISIBLE);

            TextView title = (TextView) content.findViewById(R.id.breakingNewsTitle);
            title.setText(mBreakingNews.getSubTitle());

            TextView text = (TextView) content.findViewById(R.id.breakingNewsText);
            text.setText(mBreakingNews.getArticleHeadline1());

            TextView url = (TextView) content.findViewById(R.id.articleURL);
            url.setText(mBreakingNews.getArticleURL());
        }
        return view;
    }

    private boolean hasBreakingNews() {
        if (mBreakingNews == null) {
            return false;
        }
        GlobalSettings settings = GlobalSettings.getInstance(getActivity());
        return settings.isBreakingNewsNeededToShow(mBreakingNews.getArticleHeadline1());
    }

    @Override
    public void onDestroyView() {
        Log.d(TAG, "onDestroyView");
        super.onDestroyView();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Starts in the middle of the looped range (see LOOPS) so the user can page in both
        // directions for a long time.
        mPager.setCurrentItem(mTopTeaser.getArticles().size() * LOOPS / 2);

        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelable(ARG_TOP_TEASERS, mTopTeaser);
        outState.putParcelable(ARG_BREAKING_NEWS, mBreakingNews);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Teasers received while the fragment was not shown replace its copy here. The buffer is
        // cleared so the data is applied only once.
        if (mNewData != null) {
            mTopTeaser = mNewData;
            mAdapter.notifyDataSetChanged();

            mNewData = null;
        }
    }

    @Override
    public void onDetach() {
        Log.d(TAG, "onDetach");
        super.onDetach();
    }


    @Override
    public void onPause() {
        // Unregistering first means no pager event can restart the timer after the task below is
        // cancelled.
        EventBus.getDefault().unregister(this);
        if (mTimerTask != null) {
            mTimerTask.cancel();
        }
        mTimerTask = null;
        // purge drops cancelled tasks from the Timer's queue; the Timer itself is kept and reused
        // in onResume.
        mTimer.purge();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
        if (mPager != null) {
            // No old task is passed, since onPause already cancelled it.
            mTimerTask = SwipeTimer.initAutoSwipeTimer(mPager, mTimer);
        }
    }

    public void onEventMainThread(OnNextTopTeaserSelectedEvent event) {
        if (mPager == null) {
            return;
        }
        // Stops the pending auto swipe, so a manual move is not followed at once by an automatic
        // one.
        mTimerTask.cancel();
        // Moves forward one page with animation when the pager can scroll right. Otherwise it
        // jumps to item 1 without animation, or to item 0 if that throws.
        if (mPager.canScrollHorizontally(1)) {
            int newCurrItem = mPager.getCurrentItem() + 1;
            mPager.setCurrentItem(newCurrItem, true);
        } else {
            try {
                mPager.setCurrentItem(1, false);
            } catch (Exception e) {
                mPager.setCurrentItem(0, false);
            }
        }
        // The old task is passed along so initScheduler cancels it as well, and the next auto
        // swipe again waits the full 9000 ms.
        mTimerTask = SwipeTimer.initAutoSwipeTimer(mPager, mTimer, mTimerTask);
    }

    public void onEventMainThread(OnPreviousTopTeaserSelectedEvent event) {
        if (mPager == null) {
            return;
        }
        mTimerTask.cancel();
        if (mPager.canScrollHorizontally(-1)) {
            int newCurrItem = mPager.getCurrentItem() - 1;
            mPager.setCurrentItem(newCurrItem, true);
        } else {
            // At the left edge the pager jumps to the last adapter index, for example 4 with 5
            // articles.
            int newCurrItem = mAdapter.getCount() - 1;
            mPager.setCurrentItem(newCurrItem, true);
        }
        mTimerTask = SwipeTimer.initAutoSwipeTimer(mPager, mTimer, mTimerTask);
    }

    public void onEventMainThread(OnNewTopTeasersAvailableEvent event) {
        // Only stored here; it is applied in onActivityCreated.
        mNewData = event.getTopTeasers();
    }
}
