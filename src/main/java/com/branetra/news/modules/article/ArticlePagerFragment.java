/*
 * Adds article-specific actions to the article pager: favourite, share and refresh menu items, a
 * loading overlay during refresh, and reloading when the network returns. The current article is
 * read from mArticles at the pager's current item, and mCurrentArticle carries that choice between
 * item selection and menu rebuilding. A refresh shows the overlay, posts an OnArticleRefreshEvent
 * and sets IS_UPDATING. The overlay is hidden and the flag cleared when a page reports it has
 * loaded (via EventBus) or the pager's scroll state changes. A connectivity receiver is registered
 * in onResume and unregistered in onPause.
 */
package com.branetra.news.modules.article;

import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.branetra.basic.DialogActionBarActivity;
import com.branetra.news.R;
import com.branetra.news.basic.views.RefreshManager;
import com.branetra.news.model.Article;
import com.branetra.news.modules.article.events.OnArticleRefreshEvent;
import com.branetra.news.modules.article.events.OnInitGalleryPagerEvent;
import com.branetra.news.modules.download.CachePreferences;
import com.branetra.news.modules.tracking.TrackingUtils;
import com.branetra.news.utils.image.ImageLab;
import com.branetra.news.utils.network.NetworkBroadcastReceiver;
import com.branetra.news.utils.network.NetworkUtils;

import de.greenrobot.event.EventBus;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class ArticlePagerFragment extends BaseArticlePagerFragment {

    public static Fragment newFragment() {
        ArticlePagerFragment fragment = new ArticlePagerFragment();

        return fragment;
    }

    private static final String TAG = "ArticlePagerFragment";

    /**
     * Request code for the share chooser. onActivityResult matches it to track the share.
     */
    static final int SHARE = 1200;

    /**
     * Set by onOptionsItemSelected and refresh. When it is null, onCreateOptionsMenu falls back to
     * the article at mArticlePosition.
     */
    private Article mCurrentArticle = null;

    /**
     * Marker event. Posting it routes the refresh reset through EventBus to onEventMainThread.
     */
    private static class OnResetRefreshIconEvent {
    }

    private LoadingBroadcastReceiver mNetworkBroadcastReceiver;

    private MenuItem mMenuItemRefresh;

    private RefreshManager mRefreshManager;

    /**
     * Static, so one flag is shared by every instance in the process. It blocks a second refresh
     * from the menu until resetRefresh clears it.
     */
    private static boolean IS_UPDATING = false;

    public ArticlePagerFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    protected String getName() {
        return TAG;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // onPageSelected is left empty. Page changes are forwarded as scroll positions, and any
        // scroll state change ends a running refresh.
        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                ArticlePagerFragment.this.onPageScrolled(position);
            }

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                resetRefresh();
            }
        });

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.article_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);


        // With no articles, the menu is inflated but the title, refresh manager and item states
        // are not set up.
        if (mArticles == null || mArticles.isEmpty()) {
            return;
        }

        if (mCurrentArticle == null) {
            mCurrentArticle = mArticles.get(mArticlePosition);
        }

        if (mCurrentArticle == null) {
            return;
        }

        setTitle(mCurrentArticle);

        mMenuItemRefresh = menu.findItem(R.id.menu_item_refresh);
        mRefreshManager = new RefreshManager(getActivity(), mMenuItemRefresh);
        mRefreshManager.onRefreshDone();

        final MenuItem fav = menu.findItem(R.id.menu_item_favourite);
        MenuItem share = menu.findItem(R.id.menu_item_share);

        // Info articles hide the share, favourite and refresh items.
        if (mCurrentArticle.isInfoArticle()) {
            share.setVisible(false);
            fav.setVisible(false);
            mMenuItemRefresh.setVisible(false);
        } else {
            CachePreferences cachePreferences = CachePreferences.getInstance(getActivity());
            // The favourite flag is re-read from CachePreferences every time the menu is built,
            // keyed by the article's complete JSON URL. This keeps the icon in line with what is
            // stored.
            mCurrentArticle.setIsFavourite(cachePreferences.isFavourite(mCurrentArticle.getCompleteURLToJSON()));

            if (fav != null && mCurrentArticle != null) {
                try {
                    fav.setIcon(mCurrentArticle.isFavourite() ?
                            getResources().getDrawable(R.drawable.ic_action_important_black) : getResources().getDrawable(R.drawable.ic_action_important));
                } catch (NullPointerException e) {
                    Log.e(TAG, e.getMessage());
                }
            }

            // Cleared only on the non-info path. The next rebuild then starts from
            // mArticlePosition again, unless an item selection sets it first.
            mCurrentArticle = null;
        }
    }

    private void setTitle(Article currentArticle) {
        if (getActivity() != null) {
            ActionBar actionBar =
                    ((DialogActionBarActivity) getActivity()).getSupportActionBar();

            // The title is replaced only while it still equals the app-name fallback. A title
            // passed in as an intent extra is kept.
            if (actionBar != null && actionBar.getTitle() != null
                    && actionBar.getTitle().equals(getString(R.string.app_name))) {
                String title = mCurrentArticle.getFirstRessortName();
                actionBar.setTitle(title);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Re-read from the pager on every selection, so each action applies to the page being
        // shown.
        mCurrentArticle = (mArticles == null || mArticles.isEmpty()) ? null : mArticles.get(mPager.getCurrentItem());

        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().finish();
                break;
            case R.id.menu_item_favourite:
                // Favourite and share only act on articles with a non-empty local path. Otherwise
                // the click is consumed and nothing happens.
                if (mCurrentArticle != null && !TextUtils.isEmpty(mCurrentArticle.getLocalPath())) {
                    if (mCurrentArticle.isFavourite()) {
                        removeFromFavourites();
                    } else {
                        addToFavourites();
                    }
                }
                break;
            case R.id.menu_item_share:
                if (mCurrentArticle != null && !TextUtils.isEmpty(mCurrentArticle.getLocalPath())) {
                    shareArticle();
                }
                break;
            case R.id.menu_item_refresh:
                // Ignored while a refresh is running or when there is no article. When offline, an
                // alert is shown instead of refreshing.
                if (!IS_UPDATING && mCurrentArticle != null) {
                    NetworkUtils networkUtils = NetworkUtils.getInstance(getActivity());
                    if (networkUtils.isOnline()) {
                        IS_UPDATING = true;
                        refresh();
                    } else {
                        ((DialogActionBarActivity) getActivity()).openAlertDialog(R.string.info, R.string.device_is_offline);
                    }
                }
                break;
            default:
                // Unknown items return false so other handlers can process them. Every handled
                // case returns true.
                return false;
        }
        return true;
    }

    private ArticleFragment.Callback mCallback = new ArticleFragment.Callback() {

        @Override
        public void articleLoaded() {
            // articleLoaded may be called from any thread. Posting the event makes resetRefresh
            // run through onEventMainThread.
            EventBus.getDefault().post(new OnResetRefreshIconEvent());
        }

    };

    @Override
    protected void onGetItem(ArticleFragment fragment) {
        // Every ArticleFragment created by the base pager gets the same callback, so a load
        // finishing on any page clears the refresh state.
        fragment.setCallback(mCallback);
    }

    /**
     * Refreshes the article at the pager's current item and posts it with its position. Pending
     * image loads are cancelled. IS_UPDATING is not set here, so the network receiver's refreshes
     * do not take the flag.
     */
    private void refresh() {
        ((DialogActionBarActivity) getActivity()).showLoadingOverlay();
        final int position = mPager.getCurrentItem();
        mCurrentArticle = mArticles.get(position);
        EventBus.getDefault().post(new OnArticleRefreshEvent(mCurrentArticle, position));
        ImageLab.getInstance(getActivity()).cancelAll();
    }

    private void removeFromFavourites() {
        CachePreferences cachePreferences = CachePreferences.getInstance(getActivity());
        boolean success = cachePreferences.removeFavouritesMark(getActivity(), mCurrentArticle.getCompleteURLToJSON());
        // The flag is the inverse of success. A removal that fails leaves the article marked as a
        // favourite. invalidateOptionsMenu then rebuilds the menu from stored state.
        mCurrentArticle.setIsFavourite(!success);
        getActivity().invalidateOptionsMenu();
    }

    private void addToFavourites() {
        CachePreferences cachePreferences = CachePreferences.getInstance(getActivity());
        boolean success = cachePreferences.markAsFavourite(getActivity(), mCurrentArticle.getCompleteURLToJSON());
        // The flag matches the stored result, but the tracking event below is sent whether or not
        // marking succeeded.
        mCurrentArticle.setIsFavourite(success);

        // track action
        TrackingUtils.getTracker(getActivity()).trackEvent(R.string.tracking_event_category_article,
                R.string.tracking_event_action_menu_article,
                R.string.tracking_event_label_favourite
        );

        getActivity().invalidateOptionsMenu();
    }

    public void shareArticle() {
        String title = mCurrentArticle.getFirstHeadline();

        try {
            // The headline is URL-decoded before sharing. If decoding throws, the headline is used
            // undecoded.
            title = URLDecoder.decode(title, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, mCurrentArticle.getShareUrl());

        // The share URL is also stored in the static field on ArticleFragment before the chooser
        // opens.
        ArticleFragment.ARTICLE_PUBLIC_URL = mCurrentArticle.getShareUrl();
        startActivityForResult(Intent.createChooser(intent, getString(R.string.shareTitle)), SHARE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case SHARE:
                // A share is tracked for any result code, so cancelling the chooser is counted
                // too.
                TrackingUtils.getTracker(getActivity()).trackEvent(R.string.tracking_event_category_article,
                        R.string.tracking_event_action_menu_article,
                        R.string.tracking_event_label_share
                );
                break;
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    public void onEventMainThread(OnResetRefreshIconEvent e) {
        resetRefresh();
    }

    public void onEventMainThread(OnInitGalleryPagerEvent e) {
        // Only the event from the page currently shown sets up the sub-pager. Events from
        // off-screen pages are ignored.
        if (e.getId() == mPager.getCurrentItem()) {
            mPager.initSubPager(e.getLeft(), e.getTop(), e.getRight(), e.getBottom());
        }
    }

    /**
     * Hides the loading overlay and clears the shared refresh flag. It is called on scroll state
     * changes and when a page reports it has loaded.
     */
    final void resetRefresh() {
        ((DialogActionBarActivity) getActivity()).hideLoadingOverlay();
        IS_UPDATING = false;
    }

    private class LoadingBroadcastReceiver extends NetworkBroadcastReceiver {

        /**
         * Reports true only when the article on the current page has no local path.
         */
        @Override
        protected boolean condition() {
            // There is nothing to check until the pager and article list exist and hold articles.
            if (mPager == null || mArticles == null || mArticles.isEmpty()) return false;
            Article currentArticle = mArticles.get(mPager.getCurrentItem());
            return currentArticle != null && TextUtils.isEmpty(currentArticle.getLocalPath());
        }

        @Override
        protected void loadContent() {
            refresh();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new receiver is created on each resume. onPause unregisters this same instance, which
        // keeps registration balanced.
        mNetworkBroadcastReceiver = new LoadingBroadcastReceiver();
        getActivity().registerReceiver(mNetworkBroadcastReceiver, new IntentFilter(
                ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onPause() {
        getActivity().unregisterReceiver(mNetworkBroadcastReceiver);
        // Image loads still pending are cancelled when the fragment pauses.
        ImageLab.getInstance(getActivity()).cancelAll();
        super.onPause();
    }

}
