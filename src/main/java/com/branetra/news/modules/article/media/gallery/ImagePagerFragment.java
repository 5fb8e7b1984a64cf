/*
 * Hosts a ViewPager whose pages are GalleryItemFragments, one for each gallery image that the
 * adapter counts, plus a circle indicator unless the gallery has exactly one image. The gallery
 * and article id come from the factory arguments or saved state in onCreate. The adapter reads
 * mGallery on every call, so replacing mGallery and notifying the adapter rebuilds the pages.
 * While resumed, the fragment listens on EventBus for OnSwipeToNextImageEvent, relays the flag as
 * an OnViewPagerEvent and applies it to the pager's touch interception.
 */
package com.branetra.news.modules.article.media.gallery;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.branetra.news.R;
import com.branetra.news.basic.fragments.BaseFragment;
import com.branetra.news.model.Gallery;
import com.branetra.news.model.Image;
import com.branetra.news.modules.article.events.OnSwipeToNextImageEvent;
import com.branetra.news.utils.log.Log;

import de.greenrobot.event.EventBus;

/**
 * A fragment hosting the {@link ViewPager} with the gallery images.
 * Pages are created in {@link MyFragmentStatePagerAdapter#getItem}
 */
public class ImagePagerFragment extends BaseFragment {
    private static final String TAG = "ImagePagerFragment";
    private static final String ARG_GALLERY = "ARG_GALLERY";
    public static final String ARG_ID = "ARG_ID";


    private ViewPager mPager;
    private MyFragmentStatePagerAdapter mMyFragmentAdapter;
    private Gallery mGallery;
    private CirclePageIndicator mCirclePageIndicator;
    private static int screenWidth;

    /**
     * Pending replacement gallery; onActivityCreated swaps it in and then clears it.
     */
    private Gallery mNewData = null;
    private int mId;
    public static Fragment newInstance(Gallery gallery, int articleId) {
        Fragment fragment = new ImagePagerFragment();

        Bundle args = new Bundle();
        args.putParcelable(ARG_GALLERY, gallery);
        args.putInt(ARG_ID,articleId);

        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Wraps a single image in a new Gallery so one article image can reuse the same pager; with
     * exactly one image, onCreateView leaves out the indicator.
     */
    public static Fragment newInstance(Image topImage, int articleId) {
        Fragment fragment = new ImagePagerFragment();

        Gallery g = new Gallery();
        g.addImage(topImage);
        Bundle args = new Bundle();
        args.putParcelable(ARG_GALLERY, g);
        args.putInt(ARG_ID,articleId);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The pages are nested fragments, so the adapter uses this fragment's child fragment
        // manager.
        FragmentManager fragmentManager = getChildFragmentManager();

        // The adapter is created once per fragment instance and attached to each new pager that
        // onCreateView inflates.
        mMyFragmentAdapter = new MyFragmentStatePagerAdapter(fragmentManager);

        if (savedInstanceState == null) {
            mGallery = getArguments().getParcelable(ARG_GALLERY);
            mId = getArguments().getInt(ARG_ID);
        } else {
            mGallery = savedInstanceState.getParcelable(ARG_GALLERY);
            mId = savedInstanceState.getInt(ARG_ID);
        }
    }

    @Override
    protected String getName() {
        return TAG;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returns no view when the fragment is detached or no gallery was supplied.
        if (!isDetached() && mGallery != null) {
            View v = inflater.inflate(R.layout.fragment_gallery_pager, container, false);
            mPager = (ViewPager) v.findViewById(R.id.viewpagerImages);
            mPager.setAdapter(mMyFragmentAdapter);

            // get ViewPagerIndicator view
            if (mGallery.getImages().size() != 1) { // don't display indicators for exactly one image
                // For a single-image gallery this lookup is skipped, so mCirclePageIndicator stays
                // null.
                mCirclePageIndicator = (CirclePageIndicator) v.findViewById(R.id.circlesIndicator);
                mCirclePageIndicator.setViewPager(mPager);
            }

            return v;
        }
            return null;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelable(ARG_GALLERY, mGallery);
        outState.putInt(ARG_ID, mId);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Applies a pending gallery once the activity exists; notifyDataSetChanged makes the
        // adapter re-read getCount and mGallery, and clearing mNewData keeps the swap from
        // happening again.
        if (mNewData != null) {
            mGallery = mNewData;
            mMyFragmentAdapter.notifyDataSetChanged();
            mNewData = null;
        }
    }



    @Override
    public void onResume() {
        super.onResume();
        // Paired with unregister in onPause, so events reach this fragment only while it is
        // resumed; EventBus finds onEvent by its name and parameter type.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Relays the event's flag. It posts an OnViewPagerEvent for other listeners and passes the
     * flag to requestDisallowInterceptTouchEvent on mPager, which while true asks the pager's
     * ancestors not to intercept touches, so swipes stay in the image pager.
     */
    public void onEvent(OnSwipeToNextImageEvent event) {
        EventBus.getDefault().post(new OnViewPagerEvent(event.isDisableArticlePager()));
        mPager.requestDisallowInterceptTouchEvent(event.isDisableArticlePager());
    }

    /**
     * FragmentStatePagerAdapter drops off-screen page fragments and keeps only their saved state,
     * so pages are recreated through getItem as the user swipes.
     */
    private class MyFragmentStatePagerAdapter extends FragmentStatePagerAdapter {
        public MyFragmentStatePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Returns a new GalleryItemFragment for the given position.
         */
        @Override
        public Fragment getItem(int position) {
            if (mGallery == null) { return null; }
            Fragment fragment = GalleryItemFragment.newInstance(position,mGallery,mId);
            return fragment;
        }

        @Override
        public int getCount() {

            // Zero pages while there is no gallery.
            if (mGallery == null) {
                return 0;
            }

            return mGallery.getImages(10).size(); // at most 10 images are shown
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            Log.d(TAG, "top teasers updated");
        }
    }

    /**
     * Adds no behaviour to ViewPager; the two constructors let it be created in code or inflated
     * from a layout.
     */
    public static class CustomPager2 extends ViewPager{
        public CustomPager2(Context context) {
            super(context);
        }

        public CustomPager2(Context context, AttributeSet attrs) {
            super(context, attrs);
        }
    }
}
