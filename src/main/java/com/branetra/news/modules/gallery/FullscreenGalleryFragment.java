/*
 * Shows one gallery as a swipeable pager of FullscreenGalleryItemFragment pages. On a fresh start,
 * onCreate takes the gallery from the launching intent in one of three ways: the first gallery of
 * an article, a GalleryFetcherTask load from a file name, or a gallery extra. After recreation it
 * restores the gallery and page from saved state instead. The pager view and the gallery can
 * become ready in either order, so setupAdapter is called from both onViewCreated and the fetch
 * callback, and it only builds the adapter once both exist. The current page index is kept in
 * mPosition, saved with the gallery and reapplied whenever an adapter is set.
 */
package com.branetra.news.modules.gallery;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.branetra.basic.DialogSimpleActivity;
import com.branetra.news.R;
import com.branetra.news.model.Article;
import com.branetra.news.model.Gallery;
import com.branetra.news.model.Image;
import com.branetra.news.modules.article.CustomViewPager;
import com.branetra.news.modules.tracking.TrackingUtils;
import com.branetra.news.utils.cache.GalleryFetcherTask;

import java.util.ArrayList;
import java.util.List;

public class FullscreenGalleryFragment extends Fragment {

    public static final String ARG_GALLERY = "ARG_GALLERY";
    public static final String ARG_ARTICLE = "ARG_ARTICLE";
    public static final String ARG_FILE_NAME = "ARG_FILE_NAME";
    public static final String ARG_POSITION = "ARG_POSITION";

    /**
     * Static and public; it is overwritten with the headline each time a gallery comes from the
     * intent or a fetch, and stays null until then.
     */
    public static String GALLERY_TITLE = null;
    private static final String TAG = FullscreenGalleryFragment.class.getSimpleName();

    private Gallery mGallery;
    /**
     * Starting page index, read from ARG_POSITION with a default of 0, then kept current by the
     * page listener and saved in onSaveInstanceState.
     */
    private int mPosition;

    private MyFragmentStatePagerAdapter mAdapter;
    private CustomViewPager mPager;
    private View mLoadingView;
    private FrameLayout mLoadingLayout;
    private GalleryFetcherTask mGalleryFetcherTask;
    private ImageViewPagerCallback mCallback;

    public static FullscreenGalleryFragment newInstance() {
        return new FullscreenGalleryFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mCallback = (ImageViewPagerCallback) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallback = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only a fresh start reads the intent; on recreation the fetcher task is not created and
        // the gallery comes from the saved bundle.
        if (savedInstanceState == null) {
            mGalleryFetcherTask = new GalleryFetcherTask(getActivity(), mOnGalleryLoaded, false);

            Intent intent = getActivity().getIntent();
            mPosition = intent.getIntExtra(ARG_POSITION, 0);

            if (intent.hasExtra(ARG_ARTICLE)) {
                Article article = intent.getParcelableExtra(ARG_ARTICLE);
                // Only the article's first gallery is shown.
                mGallery = article.getGalleries().get(0);
                GALLERY_TITLE = mGallery.getHeadline();
            } else if (intent.hasExtra(ARG_FILE_NAME)) {
                String path = intent.getStringExtra(ARG_FILE_NAME);
                // mGallery stays null until oneFetched runs, so the setupAdapter call from
                // onViewCreated does nothing and the loading view stays up meanwhile.
                mGalleryFetcherTask.execute(path);
            } else {
                mGallery = intent.getParcelableExtra(ARG_GALLERY);
                GALLERY_TITLE = mGallery.getHeadline();
            }
        } else {
            mGallery = savedInstanceState.getParcelable(ARG_GALLERY);
            mPosition = savedInstanceState.getInt(ARG_POSITION);
        }
    }

    /**
     * Receives the result of the file-name load; only oneFetched is acted on.
     */
    GalleryFetcherTask.Callback mOnGalleryLoaded = new GalleryFetcherTask.Callback() {
        @Override
        public void allFetched(List<Gallery> galleries) {
        }

        @Override
        public void oneFetched(Gallery gallery) {
            // A null result means the gallery could not be loaded. The alert is shown only while
            // the fragment still has its activity, and the cast expects that activity to be a
            // DialogSimpleActivity.
            if (gallery == null) {
                if (getActivity() != null) {
                    ((DialogSimpleActivity)getActivity()).openAlertDialog(R.string.title_info, R.string.downloadFailed, R.string.message_gallery, R.string.empty);
                }
            }
            else {
                mGallery = gallery;
                GALLERY_TITLE = mGallery.getHeadline();
                // If the view already exists this builds the pager now; otherwise onViewCreated
                // will.
                setupAdapter();
            }
        }
    };

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelable(ARG_GALLERY, mGallery);
        outState.putInt(ARG_POSITION, mPosition);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.view_pager, container, false);

        mLoadingLayout = (FrameLayout) view.findViewById(R.id.loadingContainer);
        mLoadingView = inflater.inflate(R.layout.progress_container, null);
        mLoadingView.setBackgroundColor(getResources().getColor(android.R.color.white));
        mLoadingLayout.addView(mLoadingView);

        mPager = (CustomViewPager) view.findViewById(R.id.pager);
        // Keeps three pages on each side of the current one alive, so those item fragments stay
        // registered and follow text-visibility events.
        mPager.setOffscreenPageLimit(3);
        // mAdapter is null on first creation; setupAdapter installs the real adapter later.
        mPager.setAdapter(mAdapter);
        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // While dragging, position is the index of the page at the left of the visible
                // area. mPosition therefore follows the page being scrolled from, e.g. 2 while
                // moving from page 2 toward 3.
                mPosition = position;
            }

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupAdapter();
    }

    private void setupAdapter() {
        // All three must be present: the activity for tracking and child fragments, the pager from
        // onCreateView, and the gallery from the intent, saved state or fetch.
        if (getActivity() != null && mPager != null && mGallery != null) {
            if (mGallery.getImages() == null) {
                // A gallery without images leaves an empty pager and keeps the loading view
                // visible.
                mPager.setAdapter(null);
            } else {
                TrackingUtils.getTracker(getActivity()).trackView(R.string.tracking_view_gallery, mGallery.getHeadline());
                mAdapter = new MyFragmentStatePagerAdapter(getChildFragmentManager(), mGallery.getImages());
                mPager.setAdapter(mAdapter);
                // Applies the saved or requested page after the new adapter is set.
                mPager.setCurrentItem(mPosition);
                hideLoadingView();
            }
        }
    }

    protected void hideLoadingView() {
        if (mLoadingView != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                // On API 14 and later the spinner fades to transparent and is set to GONE when the
                // fade ends; earlier versions hide it at once.
                mLoadingView.animate().alpha(0).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mLoadingView.setVisibility(View.GONE);
                    }
                }).start();
            } else {
                mLoadingView.setVisibility(View.GONE);
            }
            mLoadingLayout.setVisibility(View.GONE);
            mPager.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forwards only the orientation constant to the activity; mCallback is set in onAttach.
        mCallback.onConfigurationChanged(newConfig.orientation);
    }

    private class MyFragmentStatePagerAdapter extends FragmentStatePagerAdapter {

        ArrayList<Image> mItems;

        public MyFragmentStatePagerAdapter(FragmentManager fm, List<Image> images) {
            super(fm);
            mPager.setCurrentItem(mPosition);
            // Holds its own list of the images passed in.
            mItems = new ArrayList<>();
            mItems.addAll(images);
            notifyDataSetChanged();
        }

        @Override
        public Fragment getItem(int position) {
            Image image;
            // An index past the end falls back to the first image.
            if (mItems.size() > position) {
                image = mItems.get(position);
            } else {
                image = mItems.get(0);
            }

            // Passes a 1-based page number and the total, e.g. index 0 of 5 images shows 1 and 5.
            return FullscreenGalleryItemFragment.newInstance(image, (position + 1), mItems.size());
        }

        @Override
        public int getCount() {
            return (mItems == null) ? 0 : mItems.size();
        }
    }

    public interface ImageViewPagerCallback {

        void onConfigurationChanged(int newConfigurationLandscape);
    }
}
