/*
 * Stand-in for the outside looping ViewPager (com.imbryk.viewPager.LoopViewPager), which no
 * registry serves. Written from the app's callers (TopTeaserFragment, TopTeaserAdapter, SwipeTimer):
 * a support ViewPager whose pages wrap around. Callers work with real item indices only:
 * getAdapter() returns the adapter they set, getCurrentItem() gives a real index, and
 * setCurrentItem(i) takes any index, wrapping it into the real range (so count, -1 or
 * count * n / 2 are fine). Page change listeners are told real positions.
 *
 * With more than one item the adapter is wrapped in one that has an extra page on each side: a copy
 * of the last item before the first and a copy of the first after the last. When the pager comes to
 * rest on a copy it jumps, without animation, to the real page it copies.
 */
package com.imbryk.viewPager;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class LoopViewPager extends ViewPager {

    private PagerAdapter mRealAdapter;
    private LoopAdapter mLoopAdapter;
    private List<OnPageChangeListener> mListeners;
    private OnPageChangeListener mSetListener;
    private int mScrollState = SCROLL_STATE_IDLE;
    private int mLastSelected = -1;

    private final DataSetObserver mRealObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            realDataChanged();
        }

        @Override
        public void onInvalidated() {
            realDataChanged();
        }
    };

    private final Runnable mLeaveCopy = new Runnable() {
        @Override
        public void run() {
            leaveCopy();
        }
    };

    private final OnPageChangeListener mInnerListener = new OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            int real = toReal(position);
            for (OnPageChangeListener listener : listeners()) {
                listener.onPageScrolled(real, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(int position) {
            int real = toReal(position);
            if (real != mLastSelected) {
                mLastSelected = real;
                for (OnPageChangeListener listener : listeners()) {
                    listener.onPageSelected(real);
                }
            }
            if (mScrollState == SCROLL_STATE_IDLE && isCopy(position)) {
                post(mLeaveCopy);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            mScrollState = state;
            if (state == SCROLL_STATE_IDLE && isCopy(LoopViewPager.super.getCurrentItem())) {
                post(mLeaveCopy);
            }
            for (OnPageChangeListener listener : listeners()) {
                listener.onPageScrollStateChanged(state);
            }
        }
    };

    public LoopViewPager(Context context) {
        super(context);
        super.addOnPageChangeListener(mInnerListener);
    }

    public LoopViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.addOnPageChangeListener(mInnerListener);
    }

    // ------------------------------------------------------------------ adapter

    @Override
    public void setAdapter(PagerAdapter adapter) {
        if (mRealAdapter != null) {
            mRealAdapter.unregisterDataSetObserver(mRealObserver);
        }
        mRealAdapter = adapter;
        mLoopAdapter = adapter == null ? null : new LoopAdapter(adapter);
        mLastSelected = -1;
        if (adapter != null) {
            adapter.registerDataSetObserver(mRealObserver);
        }
        super.setAdapter(mLoopAdapter);
        if (isLooping()) {
            super.setCurrentItem(1, false);
        }
    }

    /** The adapter given to {@link #setAdapter(PagerAdapter)}. */
    @Override
    public PagerAdapter getAdapter() {
        return mRealAdapter;
    }

    private void realDataChanged() {
        if (mLoopAdapter == null) {
            return;
        }
        int count = mRealAdapter.getCount();
        mLoopAdapter.mCountChanged = count != mLoopAdapter.mLastCount;
        mLoopAdapter.mLastCount = count;
        mLoopAdapter.notifyDataSetChanged();
        mLoopAdapter.mCountChanged = false;
        if (isCopy(super.getCurrentItem())) {
            post(mLeaveCopy);
        }
    }

    private int realCount() {
        return mRealAdapter == null ? 0 : mRealAdapter.getCount();
    }

    private boolean isLooping() {
        return realCount() > 1;
    }

    /** The real index of an inner page. */
    private int toReal(int inner) {
        int count = realCount();
        if (count <= 1) {
            return inner;
        }
        if (inner <= 0) {
            return count - 1;
        }
        if (inner >= count + 1) {
            return 0;
        }
        return inner - 1;
    }

    private boolean isCopy(int inner) {
        return isLooping() && (inner == 0 || inner == realCount() + 1);
    }

    private void leaveCopy() {
        int inner = super.getCurrentItem();
        if (mScrollState == SCROLL_STATE_IDLE && isCopy(inner)) {
            super.setCurrentItem(toReal(inner) + 1, false);
        }
    }

    // ------------------------------------------------------------------ current item

    @Override
    public int getCurrentItem() {
        return mLoopAdapter == null ? super.getCurrentItem() : toReal(super.getCurrentItem());
    }

    @Override
    public void setCurrentItem(int item) {
        setCurrentItem(item, true);
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        int count = realCount();
        if (count == 0) {
            super.setCurrentItem(item, smoothScroll);
            return;
        }
        // Any index is reduced into the real range: with count 5, -1 gives 4 and 5 gives 0. The
        // library only shifts the index by one for the leading copy and leaves the pager to clamp
        // the rest.
        int real = ((item % count) + count) % count;
        if (!isLooping()) {
            super.setCurrentItem(real, smoothScroll);
            return;
        }
        int target = real + 1;
        // With count 5, going from inner page 5 to real 0, the copy at 6 is one step away and
        // inner 1 is four steps away, so the pager scrolls to 6 and leaveCopy then jumps to 1. The
        // library scrolls through all the pages instead.
        if (smoothScroll) {
            // wrap over the copy on the near side instead of scrolling through all pages
            int current = super.getCurrentItem();
            if (real == 0 && Math.abs(count + 1 - current) < Math.abs(target - current)) {
                target = count + 1;
            } else if (real == count - 1 && Math.abs(current) < Math.abs(target - current)) {
                target = 0;
            }
        }
        super.setCurrentItem(target, smoothScroll);
    }

    // ------------------------------------------------------------------ listeners

    private List<OnPageChangeListener> listeners() {
        List<OnPageChangeListener> all = new ArrayList<OnPageChangeListener>();
        if (mSetListener != null) {
            all.add(mSetListener);
        }
        if (mListeners != null) {
            all.addAll(mListeners);
        }
        return all;
    }

    @Override
    public void addOnPageChangeListener(OnPageChangeListener listener) {
        if (mListeners == null) {
            mListeners = new ArrayList<OnPageChangeListener>();
        }
        mListeners.add(listener);
    }

    @Override
    public void removeOnPageChangeListener(OnPageChangeListener listener) {
        if (mListeners != null) {
            mListeners.remove(listener);
        }
    }

    @Override
    public void clearOnPageChangeListeners() {
        if (mListeners != null) {
            mListeners.clear();
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    public void setOnPageChangeListener(OnPageChangeListener listener) {
        mSetListener = listener;
    }

    // ------------------------------------------------------------------ wrapping adapter

    /** Hands the real adapter's pages to the pager, with a copy at each end. */
    private class LoopAdapter extends PagerAdapter {
        private final PagerAdapter mReal;
        int mLastCount;
        boolean mCountChanged;

        LoopAdapter(PagerAdapter real) {
            mReal = real;
            mLastCount = real.getCount();
        }

        @Override
        public int getCount() {
            int count = mReal.getCount();
            // One item gets no copies and does not loop, unlike the library, whose wrapper adds
            // two pages for any count, so that a single page wraps onto itself.
            return count > 1 ? count + 2 : count;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return mReal.instantiateItem(container, toReal(position));
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            mReal.destroyItem(container, toReal(position), object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return mReal.isViewFromObject(view, object);
        }

        @Override
        public void startUpdate(ViewGroup container) {
            mReal.startUpdate(container);
        }

        @Override
        public void finishUpdate(ViewGroup container) {
            mReal.finishUpdate(container);
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            mReal.setPrimaryItem(container, toReal(position), object);
        }

        @Override
        public int getItemPosition(Object object) {
            if (mCountChanged) {
                // the copies now stand for other items: build all pages anew
                return POSITION_NONE;
            }
            int position = mReal.getItemPosition(object);
            if (position < 0 || mReal.getCount() <= 1) {
                return position;
            }
            return position + 1;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mReal.getPageTitle(toReal(position));
        }

        @Override
        public float getPageWidth(int position) {
            return mReal.getPageWidth(toReal(position));
        }

        @Override
        public Parcelable saveState() {
            return mReal.saveState();
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
            mReal.restoreState(state, loader);
        }
    }
}
