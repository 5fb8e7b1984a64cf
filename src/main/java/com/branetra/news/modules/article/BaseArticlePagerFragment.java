package com.branetra.news.modules.article;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.gson.Gson;
import com.branetra.basic.DialogActionBarActivity;
import com.branetra.news.CustomApplication;
import com.branetra.news.R;
import com.branetra.news.basic.fragments.BaseFragment;
import com.branetra.news.model.Article;
import com.branetra.news.model.Ressort;
import com.branetra.news.modules.article.media.gallery.OnViewPagerEvent;
import com.branetra.news.modules.tracking.TrackingUtils;
import com.branetra.news.utils.FileUtils;
import com.branetra.news.utils.cache.ArticleFetcherJob;
import com.branetra.news.utils.cache.Cache;
import com.branetra.news.utils.cache.Priority;
import com.branetra.news.utils.cache.RessortFetcherJob;
import com.branetra.news.utils.cache.SettingsService;
import com.branetra.news.utils.network.NetworkUtils;
import com.path.android.jobqueue.JobManager;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Pages through the articles of a ressort, a single article or an article URL. It prefetches
 * neighbours and loads further ressort pages near the end.
 */
public class BaseArticlePagerFragment extends BaseFragment implements
        ArticleFragment.TrackingCallback {

    private static final String TAG = "BaseArticlePagerFragment";
    // Your ViewPager
    protected   CustomViewPager mPager;
    protected   MyFragmentStatePagerAdapter mAdapter;
    // Viewpager can consists of Articles or URLs of Articles (JSON URLs)
    protected   ArrayList<Article> mArticles;

    // To save the Article which was clicked in the overview (mainpageFragment or moreFragment)
    // it can happen that mArticles is null or doesn't contain this Article (in case only the
    // URL of an Article was transmitted)
    private     String mArticleUrl;
    private     Ressort mRessort;
    private     String mArticleNodeId;

    private     Gson mGson;
    private     View mView;
    private     View mLoadingView;
    private     FrameLayout mLoadingLayout;
    private     JobManager mJobManager;
    private     AtomicBoolean mLoadingNextRessortStarted = new AtomicBoolean(false);
    private     AtomicBoolean mOfflineMessageDisplayedOneTime = new AtomicBoolean(false);
    private     AtomicInteger mWasOfflineBeforeCounter = new AtomicInteger(0);
    private     AtomicBoolean mCurrentPositionTracked = new AtomicBoolean(false);

    /**
     * Used both as the offscreen page limit and as the number of page rebuilds after an offline
     * stretch.
     */
    public static final int PAGES_IN_CACHE = 3;

    // Only one of the Strings is transferred to PagerFragment
    private     String mRessortPath;
    private     String mLocalRessortPath;

    private     boolean mForceDownload;

    // Job id used when prefetching Articles
    private     static final int ID = -1;

    protected   int mArticlePosition;

    /*
     *
     * EXTRA CONSTANTS
     *
     */
    public static final String  EXTRA_POSITION = "EXTRA_POSITION";
    public static final String  EXTRA_ACTIONBAR_TITLE = "EXTRA_ACTIONBAR_TITLE";
    public static final String  EXTRA_RESSORT = "EXTRA_RESSORT";
    public static final String  EXTRA_FORCE_DOWNLOAD = "EXTRA_FORCE_DOWNLOAD";
    public static final String  EXTRA_ARTICLE = "EXTRA_ARTICLE";
    public static final String  EXTRA_ARTICLE_NODE_ID = "EXTRA_ARTICLE_NODE_ID";
    public static final String  EXTRA_ARTICLES = "articles";
    public static final String  EXTRA_ARTICLE_URL = "EXTRA_ARTICLE_URL";

    // used for saving ressort, so the user can see the articles
    // offline
    public static final String  EXTRA_RESSORT_PATH = "EXTRA_RESSORT_PATH";
    public static final String  EXTRA_LOCAL_RESSORT_PATH = "EXTRA_LOCAL_RESSORT_PATH";

    /*
     *
     * FRAGMENT LIFECYCLE
     *
     */
    public static Fragment newFragment(){
        Fragment fragment = new BaseArticlePagerFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent i = getActivity().getIntent();
        mArticlePosition = i.getIntExtra(EXTRA_POSITION, 0);
        EventBus.getDefault().register(this);

        // Used to parse locally stored ressorts
        mGson = new Gson();

        mJobManager = CustomApplication.getInstance().getJobManager();

        // Only on the first creation of the Fragment we want to load data
        if (null == savedInstanceState) {
            mArticles = null;

            if(i.hasExtra(EXTRA_ARTICLE_NODE_ID)){
                mArticleNodeId = i.getStringExtra(EXTRA_ARTICLE_NODE_ID);
            }

            if (i.hasExtra(EXTRA_RESSORT)) {
                mRessort = i.getParcelableExtra(EXTRA_RESSORT);
                mForceDownload = i.getBooleanExtra(EXTRA_FORCE_DOWNLOAD, false);
            }

            if(i.hasExtra(EXTRA_RESSORT_PATH)){
                mRessortPath = i.getStringExtra(EXTRA_RESSORT_PATH);
            }

            if(i.hasExtra(EXTRA_LOCAL_RESSORT_PATH)){
                mLocalRessortPath = i.getStringExtra(EXTRA_LOCAL_RESSORT_PATH);
            }

            // Fragment was called with selection of a single Article
            if(i.hasExtra(EXTRA_ARTICLE)) {
                Article a = i.getParcelableExtra(EXTRA_ARTICLE);
                if (a != null) {
                    mArticles = new ArrayList<Article>();
                }
                mArticles.add(a);
            }

            // Fragment was called with selection of a single Article URL
            if(i.hasExtra(EXTRA_ARTICLE_URL)) {
                Article a = new Article();
                a.setArticleURL(i.getStringExtra(EXTRA_ARTICLE_URL));
                if (mArticles == null) {
                    mArticles = new ArrayList<Article>();
                }
                mArticles.add(a);
            }
        }else{
            mArticles = savedInstanceState.getParcelableArrayList(EXTRA_ARTICLES);
            mArticleUrl = savedInstanceState.getString(EXTRA_ARTICLE_URL);
            mRessort = savedInstanceState.getParcelable(EXTRA_RESSORT);
            mLocalRessortPath = savedInstanceState.getString(EXTRA_LOCAL_RESSORT_PATH);
            mArticlePosition = savedInstanceState.getInt(EXTRA_POSITION);
            mArticleNodeId = savedInstanceState.getString(EXTRA_ARTICLE_NODE_ID);
        }

        // Load the Articles from the given source
        setupFragment();
    }

    @Override
    protected String getName() {
        return TAG;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Save current data
        outState.putParcelableArrayList(EXTRA_ARTICLES, mArticles);
        outState.putInt(EXTRA_POSITION, mArticlePosition);
        outState.putString(EXTRA_ARTICLE_URL, mArticleUrl);
        outState.putString(EXTRA_LOCAL_RESSORT_PATH, mLocalRessortPath);
        outState.putParcelable(EXTRA_RESSORT, mRessort);
        outState.putString(EXTRA_ARTICLE_NODE_ID, mArticleNodeId);

        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate Fragment Layout
        mView = inflater.inflate(R.layout.view_pager, container, false);

        // Inflate loading Layout
        mLoadingLayout = (FrameLayout) mView.findViewById(R.id.loadingContainer);
        mLoadingView = inflater.inflate(R.layout.progress_container, container, false);
        mLoadingView.setBackgroundColor(getResources().getColor(android.R.color.white));
        mLoadingLayout.addView(mLoadingView);

        // Set up ViewPager and Adapter
        mPager = (CustomViewPager) mView.findViewById(R.id.pager);

        // Preload and keep alive
        mPager.setOffscreenPageLimit(PAGES_IN_CACHE);
        // mAdapter is null on first creation and is built in onViewCreated(). When the view is
        // recreated, the existing adapter is attached again.
        mPager.setAdapter(mAdapter);

        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
        return mView;
    }

    protected   void onPageScrolled(int position) {
        // TODO this might be broken if the user loads a ressort (+ 30 articles) but NOT the nextressort

        mArticlePosition = position;
        mCurrentPositionTracked.set(false);

        if(mAdapter.mItems != null && mAdapter.mItems.size() != 0) {
            // Which Article is now visible?
            final Article lastArticle = mAdapter.mItems.get(position);

            // The Article can neither be downloaded nor taken from the cache
            if(!NetworkUtils.getInstance(getActivity()).isOnline()
                    && Cache.getInstance(getActivity()).getLastModified(lastArticle.getCompleteURLToJSON()) < 0){
                // The offline dialog appears once per offline stretch. A page that is online or
                // cached clears the flag below.
                if(!mOfflineMessageDisplayedOneTime.get()) {
                    ((DialogActionBarActivity) getActivity()).openAlertDialog(R.string.info, R.string.downloadFailed,
                            R.string.message_article, R.string.device_is_offline);
                    mOfflineMessageDisplayedOneTime.set(true);
                }
                // In case internet connection is available again, the displayed pages
                // get refreshed on the next article data updates
                mWasOfflineBeforeCounter.set(PAGES_IN_CACHE);
            }else{
                // The next page is prefetched if it exists, otherwise the current one. For
                // example, with a count of 5 and position 4, article 4 itself is fetched.
                int prefetchedPosition = mAdapter.getCount() > position + 1 ? position + 1 : position;
                final Article json = mAdapter.mItems.get(prefetchedPosition);
                // Prefetch the next article in the ViewPager so we have a fluent loading experience
                mJobManager.addJobInBackground(
                        new ArticleFetcherJob(
                                json.getArticleJsonURL(),
                                Priority.LOW,
                                ID,
                                getActivity()));
                mOfflineMessageDisplayedOneTime.set(false);
            }

            // Show the ressort of the Article as title for top teasers
            if(mRessort != null && mRessort.isTopTeaser()){

                ((DialogActionBarActivity)getActivity()).getSupportActionBar().setTitle(lastArticle.getFirstRessortName());
            }

            // Remember which position is currently viewed by the user
            CustomApplication.getInstance().getStateInArticlePagerFragment().setArticlePosition(mArticlePosition);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupAdapter(mArticles);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onStop() {
        // Stop loading
        mJobManager.clear();
        super.onStop();
    }

    /**
     * If we are pressing the back button the pager is not recreated and the
     * mArticlePosition remains the same where the user started. Changing this
     * during orientation change is problematic as well (maybe solution: save
     * instance state of the viewpager)
     * So we set the current item as last step.
     */
    @Override
    public void onResume() {
        super.onResume();
        // The node id lookup can only run once articles exist. Otherwise the stored position is
        // kept.
        if(!TextUtils.isEmpty(mArticleNodeId) && mArticles != null
                && !mArticles.isEmpty()) {
                setCorrectPositionByNodeId();
        }
        // Done last so the pager shows the stored position even when the view was kept, for
        // example after back navigation.
        mPager.setCurrentItem(mArticlePosition);

    }

    /*
     *
     * CUSTOM EVENT LISTENER
     *
     */

    // Enables or disables the touch interception of the ViewPager
    public void onEventMainThread(OnViewPagerEvent event) {
        // Pager touch handling is changed only while the fragment is attached.
        if(!isDetached()){
            boolean state = event.disablePagerEvent();
            mPager.requestDisallowInterceptTouchEvent(state);
        }
    }

    /*
     *
     * CUSTOM METHODS
     *
     * @LOGIC: there is always either an mRessort, or a mRessortPath or a mLocalRessortPath
     *
     * ALWAYS save mArticlePosition and mRessort or mRessortPath or mArticles
     */
    private void setupFragment() {

        // A passed ressort already carries its articles, so nothing is fetched here.
        if(mRessort != null){
            mArticles = new ArrayList<>();
            mArticles.addAll(mRessort.getArticles());
        } else if(!TextUtils.isEmpty(mRessortPath)){ // This means we have only a ressortPath as reference we have to getit from the API
            // Load Articles
            mJobManager.addJobInBackground(
                    new RessortFetcherJob(
                            mRessortPath,
                            Priority.HIGH,
                            getActivity()));
        } else if(!TextUtils.isEmpty(mLocalRessortPath)) {
            String json = null;
            try {
                json = FileUtils.getInstance(getActivity()).read(mLocalRessortPath).asString();
                // Any failure reading or parsing the stored JSON, including a null result, ends in
                // the download-failed dialog.
                mRessort = mGson.fromJson(json, Ressort.class);
                mArticles = new ArrayList<>();
                mArticles.addAll(mRessort.getArticles());
            } catch (Exception e1) {
                // TODO: we should display some nice reconnect icon!
                ((DialogActionBarActivity) getActivity()).openAlertDialog(R.string.info, R.string.downloadFailed,
                        R.string.message_ressort, R.string.empty);
            }
        }
    }

    protected void onGetItem(ArticleFragment fragment){}

    private void trackArticle(Article articleToTrack) {
        // Important - only track if the articlegot successfully downloaded
        if (articleToTrack != null && articleToTrack.getFirstHeadline() != null) {
            if (!TextUtils.isEmpty(articleToTrack.getFirstHeadline()) &&
                    !TextUtils.isEmpty(articleToTrack.getShareUrl())) {
                TrackingUtils.getTracker(getActivity()).trackView(
                        getString(R.string.tracking_view_article),
                        articleToTrack.getShareUrl(),
                        articleToTrack.getFirstHeadline());
            }
        }
    }

    private void loadNextRessort(){
        mLoadingNextRessortStarted.set(true);
        final String nextRessort = mRessort.getNextResultURL();
        // Prefetch the next ressort in the ViewPager so we have a fluent loading experience
        mJobManager.addJobInBackground(new RessortFetcherJob(
                nextRessort, Priority.MID, getActivity()));
    }

    private boolean nextRessortAvailable(int position) {
        if(NetworkUtils.getInstance(getActivity()).isOnline()) {
            // True only within the last three items: with 30 articles, positions 27 to 29 pass
            // (position > 26). A missing next URL or the value "none" ends paging.
            return position > mArticles.size() - 4 && mRessort != null
                    && !TextUtils.isEmpty(mRessort.getNextResultURL())
                    && !"none".equals(mRessort.getNextResultURL());
        } else {
            return false;
        }
    }

    // Stop the loading view above viewPager and show content
    protected void hideLoadingView(){
        if(mLoadingView != null) {
            // Hide loading View
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                // Fades out before hiding. Older platforms hide at once.
                mLoadingView.animate().alpha(0f).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mLoadingView.setVisibility(View.GONE);
                    }
                }).start();
            }else{
                mLoadingView.setVisibility(View.GONE);
            }

            mLoadingLayout.setVisibility(View.GONE);

            // Show content
            mPager.setVisibility(View.VISIBLE);
        }
    }

    /*
     *
     * LISTENER CALLBACKS
     *
     */
    @Override
    public void updateArticleData(Article article) {
        // The adapter and its items may not exist yet

        if(mAdapter != null && mAdapter.mItems != null) {
            // Matching uses Article.equals(). A fetched copy replaces the placeholder at the same
            // position.
            int index = mAdapter.mItems.indexOf(article);
            if(index >= 0){
                // Inject the article json with now loaded images
                mAdapter.mItems.set(index, article);
                mArticles.set(index, article);
            }

            // Track the currently displayed article only once per position
            if(!mCurrentPositionTracked.getAndSet(true)) {
                // mArticles and mAdapter.mItems are expected to hold the same articles in the same
                // order. This index and the set() above use one position for both lists.
                final Article articleToTrack = mArticles.get(mPager.getCurrentItem());
                // (1)
                // Mark the displayed article as read
                SettingsService.startActionMarkAsRead(getActivity().getApplicationContext(), articleToTrack);

                // (2)
                // Track the actual article
                trackArticle(articleToTrack);
            }

            // Counts down once per article update. Each step rebuilds every page through
            // POSITION_NONE.
            if(mWasOfflineBeforeCounter.get() > 0){
                mAdapter.notifyDataSetChanged();
                mWasOfflineBeforeCounter.decrementAndGet();
            }

            // Make sure that updateArticleData got called and the isArticleDataUpdating is set to false
            ArticleFragment.mIsArticleDataUpdating.set(false);
        }
    }

    /*
     *
     * SETUP
     *
     */

    private void setupAdapter(List<Article> items) {
        // Skipped before the view exists or after the fragment lost its activity.
        if (getActivity() == null
                || mPager == null)
            return;

        // A null list detaches the adapter and leaves the loading view in place.
        if (items == null) {
            mPager.setAdapter(null);
        } else {
            mAdapter = new MyFragmentStatePagerAdapter(getChildFragmentManager(), items);
            mPager.setAdapter(mAdapter);

            // Set current item - this is important if a user clicks on an article
            // in morefragment and returns later
            mPager.setCurrentItem(mArticlePosition);

            // Show content
            hideLoadingView();
        }
    }

    private void preLoadArticles(List<Article> items) {
        List<String> loadingItems = new ArrayList<String>();

        for(Article a : items) {
            loadingItems.add(a.getArticleJsonURL());
        }
        for (String loadingItem : loadingItems) {
            mJobManager.addJobInBackground(
                    new ArticleFetcherJob(loadingItem, Priority.LOW, ID, getActivity()));
        }
    }

    /*
     *
     * JOB EVENT CALLBACKS
     *
     */
    public void onEventMainThread(RessortFetcherJob.OnRessortFetchedEvent event) {
        if(getActivity() != null) {
            ((DialogActionBarActivity) getActivity()).hideLoadingOverlay();

            if (event.getRessort() == null) {
                if(NetworkUtils.getInstance(getActivity()).isOnline()) {
                    ((DialogActionBarActivity) getActivity()).openAlertDialog(R.string.info, R.string.downloadFailed,
                            R.string.message_ressort, R.string.empty);

                }else{
                    ((DialogActionBarActivity) getActivity()).openAlertDialog(R.string.info, R.string.downloadFailed,
                            R.string.message_ressort, R.string.device_is_offline);
                }
            } else {
                // Set the ressort which has been received by the server
                // or add its articles to the existing one
                if(mRessort == null) {
                    // The first ressort received is adopted as is. Later ones are appended to it
                    // and carry its next URL forward, which drives paging.
                    mRessort = event.getRessort();
                } else {
                    mRessort.addArticles(event.getRessort().getArticles());
                    mRessort.setNextResultURL(event.getRessort().getNextResultURL());

                    // Remember the path of the loaded ressort
                    CustomApplication.getInstance().getStateInArticlePagerFragment().addPathOfLoadedRessort(event.getRessort().getRessortPath());
                    CustomApplication.getInstance().setRessort(mRessort);
                }

                if (mArticles == null) {
                    mArticles = new ArrayList<>();
                }

                List<Article> articles = event.getRessort().getArticles();

                // The received ressort may contain no articles
                if(articles != null && !articles.isEmpty()) {
                    mArticles.addAll(articles);

                    // Recomputed after each append, because the wanted article may only arrive
                    // with a later page.
                    if(!TextUtils.isEmpty(mArticleNodeId)){
                        setCorrectPositionByNodeId();
                    }

                    // Important for first insert - if the ressort has 0 articles and the topteaser has some
                    if(mAdapter == null ) {
                        setupAdapter(mArticles);
                    } else {
                        mAdapter.addArticles(articles);
                    }
                } else {
                    // The dialog appears only if nothing at all has been loaded. An empty
                    // follow-up page is ignored.
                    if(mArticles.isEmpty()){
                        ((DialogActionBarActivity) getActivity()).openAlertDialog(R.string.title_info, R.string.downloadFailed, R.string.message_article, R.string.empty);
                    }
                }

                // Cleared only after a ressort arrived, so getCount() may request the following
                // page again.
                mLoadingNextRessortStarted.set(false);
            }
        }
    }

    private void setCorrectPositionByNodeId(){
        List<Article> foundArticles = new ArrayList<>();

        for(Article a : mArticles){
            if(TextUtils.equals(a.getArticleNodeId(), mArticleNodeId)){
                foundArticles.add(a);
            }
        }

        // The first article whose node id equals mArticleNodeId sets the position. If none
        // matches, the pager starts at 0.
        mArticlePosition = !foundArticles.isEmpty() ? mArticles.indexOf(foundArticles.get(0)) : 0;
    }

    public void onEventMainThread(ArticleFetcherJob.OnArticleFetchedEvent event) {
        // Only mArticles gets the fetched copy. The adapter items are updated through
        // updateArticleData().
        int index = mArticles.indexOf(event.getArticle());
        if(index > - 1){
            mArticles.set(index, event.getArticle());
        }
    }

    /**
     *
     * Responsible to handle the various Fragments to be displayed.
     * Loads the next Article in the viewPager Order
     */
    protected class MyFragmentStatePagerAdapter extends FragmentStatePagerAdapter {

        ArrayList<Article> mItems; // hold article objects

        public MyFragmentStatePagerAdapter(FragmentManager fm, List<Article> newItems) {
            super(fm);

            // Requires mPager to be set already, so the adapter is built only after
            // onCreateView(). setupAdapter() checks this.
            mPager.setCurrentItem(mArticlePosition);
            mItems = new ArrayList<Article>();
            mItems.addAll(newItems);

            // Articles to prefetch
            List<Article> newArticles = new ArrayList<Article>();

            for (Article item : mItems) {

                if(!TextUtils.isEmpty(item.getLocalPath())) {

                }

                newArticles.add(item);
            }

            // Every article in the list is queued for prefetching at LOW priority under the shared
            // job id ID.
            preLoadArticles(newArticles);
        }

        @Override
        public Fragment getItem(int pos) {
            // Fall back to the first article if the position is out of range
            Article item;
            // Out-of-range positions fall back to the first article instead of throwing.
            if(mItems.size() > pos){
                item = mItems.get(pos);
            } else {
                item = mItems.get(0);
            }

            Fragment fragment = ArticleFragment.newInstance(item, pos, mForceDownload);

            // Allow implemented classes to modify fragment
            onGetItem((ArticleFragment) fragment);

            return fragment;
        }

        @Override
        public int getItemPosition(Object object) {
            // Returning POSITION_NONE makes every notifyDataSetChanged() destroy and rebuild all
            // attached ArticleFragments, so refreshed article data and newly appended articles
            // reach pages that already exist.
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            // Load the next ressort when approaching the end of the list
            if(!mLoadingNextRessortStarted.get() && nextRessortAvailable(mPager.getCurrentItem())){
                loadNextRessort();
            }

            return (mItems == null) ? 0 : mItems.size();
        }

        private void addArticles(List<Article> articles) {
            // Null or empty lists are ignored, so no needless page rebuild happens.
            if (articles != null && !articles.isEmpty()) {
                if (mItems == null) {
                    mItems = new ArrayList<>();
                }

                mItems.addAll(articles);
                // Notify dataSetChange when a ressort got added
                notifyDataSetChanged();
            }

        }
    }
}
