/*
 * ViewPager that decides, gesture by gesture, whether it may take over touches. dispatchTouchEvent
 * resets the state on every ACTION_DOWN and notes whether the touch began inside mSubPagerBounds.
 * requestDisallowInterceptTouchEvent records a child's request. onInterceptTouchEvent then
 * declines while either flag is set, so the touch stays with the child instead of turning pages.
 */
package com.branetra.news.modules.article;

import android.content.Context;
import android.graphics.Rect;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager that leaves touches alone while paging is disabled (an inner image pager or a
 * scrolling page asked for it) and touches that start inside the region of an inner pager.
 */
public class CustomViewPager extends ViewPager {

    private final Rect mSubPagerBounds = new Rect();
    private boolean mPagingDisabled;
    private boolean mTouchInSubPager;

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Touches starting within these bounds go to the inner pager only.
     */
    public void initSubPager(int left, int top, int right, int bottom) {
        // The bounds are in this pager's own coordinates, because they are compared with the
        // event's x and y.
        mSubPagerBounds.set(left, top, right, bottom);
    }

    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        // The request is kept here as well as passed on, because onInterceptTouchEvent reads it
        // from this field.
        mPagingDisabled = disallowIntercept;
        super.requestDisallowInterceptTouchEvent(disallowIntercept);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Like the ViewGroup's own flag, a request lasts until the next gesture starts.
            mPagingDisabled = false;
            mTouchInSubPager = mSubPagerBounds.contains((int) ev.getX(), (int) ev.getY());
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (mPagingDisabled || mTouchInSubPager) {
            return false;
        }
        return super.onInterceptTouchEvent(ev);
    }
}
