/*
 * Stand-in for the vertical page flipper of the outside flip view library (se.emilsjolander.flipview),
 * which no registry serves. Written from the app's callers (StartFlipFragment, RessortFlipFragment,
 * StartFlipAdapter, DragContainer): a FrameLayout that shows one page of a ListAdapter at a time and
 * moves to the previous/next page on a vertical drag or fling past a threshold, or by
 * flipTo/smoothFlipTo. Pages slide vertically; there is no 3D fold.
 *
 * What the app relies on:
 * - the current page and its two neighbours are direct children; the page on screen carries the tag
 *   R.id.currentFlipView = Boolean.TRUE, the others Boolean.FALSE (DragContainer looks for it);
 * - every page that is bound or becomes the current page is passed to
 *   IFlipAdapterExtension.updateView(position, view) when the adapter implements it;
 * - with no adapter or no pages the empty view is shown and this view is hidden;
 * - the adapter's data changes rebind the pages on screen.
 */
package se.emilsjolander.flipview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.DecelerateInterpolator;
import android.widget.Adapter;
import android.widget.EdgeEffect;
import android.widget.FrameLayout;
import android.widget.ListAdapter;

import com.branetra.news.R;
import com.branetra.news.modules.start.flip.IFlipAdapterExtension;

import java.util.ArrayList;
import java.util.List;

public class FlipView extends FrameLayout {

    public interface OnFlipListener {
        void onFlippedToPage(FlipView v, int position, long id);
    }

    public interface OnOverFlipListener {
        void onOverFlip(FlipView v, OverFlipMode mode, boolean overFlippingPrevious,
                        float overFlipDistance, float flipDistancePerPage);
    }

    /** Duration of a flip (or of the way back) in ms. */
    private static final int FLIP_DURATION = 300;
    /** Duration of the peek at the next page in ms. */
    private static final int PEAK_DURATION = 900;
    /** Part of the page height shown by the peek. */
    private static final float PEAK_FRACTION = 0.15f;
    /** A drag released beyond this part of the page height flips. */
    private static final float FLIP_THRESHOLD = 0.3f;
    /** Detached page views kept for reuse. */
    private static final int MAX_SCRAP = 3;

    /** A bound page view and the adapter view type it was made for. */
    private static final class Page {
        final View view;
        final int type;

        Page(View view, int type) {
            this.view = view;
            this.type = type;
        }
    }

    private ListAdapter mAdapter;
    private int mPageCount;
    private int mCurrentPage;
    private SparseArray<Page> mActivePages = new SparseArray<Page>();
    private final List<Page> mScrap = new ArrayList<Page>();
    private View mEmptyView;

    private OverFlipMode mOverFlipMode = OverFlipMode.GLOW;
    private OnFlipListener mOnFlipListener;
    private OnOverFlipListener mOnOverFlipListener;

    private boolean mPeakWanted;
    private boolean mPeakOnce;
    private boolean mPeaked;

    private final int mTouchSlop;
    private final int mMinFlingVelocity;
    private final int mMaxFlingVelocity;
    private VelocityTracker mVelocityTracker;
    private float mDownX;
    private float mDownY;
    private float mLastY;
    private boolean mDragging;

    /** Vertical shift of all pages in px; negative moves towards the next page. */
    private float mOffset;
    /** Distance pulled beyond the first (positive) or last (negative) page. */
    private float mOverFlip;
    private ValueAnimator mAnimator;

    private final EdgeEffect mTopGlow;
    private final EdgeEffect mBottomGlow;

    private final DataSetObserver mDataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            dataChanged();
        }

        @Override
        public void onInvalidated() {
            dataChanged();
        }
    };

    private final Runnable mPeakRunnable = new Runnable() {
        @Override
        public void run() {
            peak();
        }
    };

    public FlipView(Context context) {
        this(context, null);
    }

    public FlipView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FlipView(Context context, AttributeSet attrs, int defStyle) {
        // The attributes reach only FrameLayout, so pages always move vertically, unlike the
        // library, whose orientation attribute can make them flip horizontally.
        super(context, attrs, defStyle);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
        mMinFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        mMaxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        mTopGlow = new EdgeEffect(context);
        mBottomGlow = new EdgeEffect(context);
        setWillNotDraw(false);
    }

    // ------------------------------------------------------------------ public API

    public void setAdapter(ListAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mDataObserver);
        }
        stopAnimation();
        removeCallbacks(mPeakRunnable);
        removeAllViews();
        mActivePages = new SparseArray<Page>();
        // views of another adapter are never handed to this one
        mScrap.clear();

        mAdapter = adapter;
        mCurrentPage = 0;
        mOffset = 0;
        mOverFlip = 0;
        mPageCount = 0;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mDataObserver);
            mPageCount = mAdapter.getCount();
        }
        populate(true);
        applyPagePositions();
        updateEmptyView();

        if (mAdapter != null && mPeakWanted && !(mPeakOnce && mPeaked)) {
            post(mPeakRunnable);
        }
    }

    public int getPageCount() {
        return mPageCount;
    }

    public int getCurrentPage() {
        return mCurrentPage;
    }

    /** Shows the given page at once. A page out of range is clamped to the first or last page. */
    public void flipTo(int page) {
        // With no pages the call does nothing, and an out-of-range page is clamped (page 7 of 5
        // pages gives page 4). The library throws IllegalArgumentException for a page that does
        // not exist.
        if (mPageCount == 0) {
            return;
        }
        page = clampPage(page);
        stopAnimation();
        if (page == mCurrentPage) {
            mOffset = 0;
            applyPagePositions();
            return;
        }
        showPage(page, true);
    }

    /** Slides to the given page. A page out of range is clamped to the first or last page. */
    public void smoothFlipTo(int page) {
        // Nothing happens with no pages, and a page out of range is clamped, where the library
        // throws as it does in flipTo.
        if (mPageCount == 0) {
            return;
        }
        page = clampPage(page);
        stopAnimation();
        if (page == mCurrentPage) {
            animateTo(0);
            return;
        }
        // A target more than one page away is reached by one slide from its neighbour, unlike the
        // library, whose flip runs over every page in between.
        int direction = page > mCurrentPage ? 1 : -1;
        if (Math.abs(page - mCurrentPage) > 1) {
            // jump next to the target without a callback, then slide the last step
            mCurrentPage = page - direction;
            mOffset = 0;
            populate(false);
            applyPagePositions();
        }
        animateTo(direction);
    }

    /**
     * Lets the next page peek in shortly when pages are shown; with once only the first time,
     * otherwise for every adapter set.
     */
    public void peakNext(boolean once) {
        // Here once decides whether later adapters peek again, and each peek plays a single time.
        // In the library, once plays the peek one time and otherwise repeats it without end.
        mPeakWanted = true;
        mPeakOnce = once;
        if (mAdapter != null && !(mPeakOnce && mPeaked)) {
            post(mPeakRunnable);
        }
    }

    public void setOverFlipMode(OverFlipMode overFlipMode) {
        mOverFlipMode = overFlipMode;
    }

    public void setOnFlipListener(OnFlipListener onFlipListener) {
        mOnFlipListener = onFlipListener;
    }

    public void setOnOverFlipListener(OnOverFlipListener onOverFlipListener) {
        mOnOverFlipListener = onOverFlipListener;
    }

    public void setEmptyView(View emptyView) {
        mEmptyView = emptyView;
        updateEmptyView();
    }

    // ------------------------------------------------------------------ pages

    private int clampPage(int page) {
        return Math.max(0, Math.min(mPageCount - 1, page));
    }

    private void dataChanged() {
        stopAnimation();
        mOffset = 0;
        mOverFlip = 0;
        mPageCount = mAdapter == null ? 0 : mAdapter.getCount();
        if (mPageCount == 0) {
            mCurrentPage = 0;
        } else {
            mCurrentPage = clampPage(mCurrentPage);
        }
        populate(true);
        applyPagePositions();
        updateEmptyView();
    }

    /**
     * Makes the current page and its neighbours children. With rebind all of them are bound anew
     * (reusing their views), otherwise only the ones not yet there are bound.
     */
    private void populate(boolean rebind) {
        SparseArray<Page> old = mActivePages;
        SparseArray<Page> pages = new SparseArray<Page>();
        List<Page> candidates = new ArrayList<Page>();

        if (mAdapter != null && mPageCount > 0) {
            int first = Math.max(0, mCurrentPage - 1);
            int last = Math.min(mPageCount - 1, mCurrentPage + 1);
            // pages that stay as they are
            if (!rebind) {
                for (int p = first; p <= last; p++) {
                    Page page = old.get(p);
                    if (page != null) {
                        pages.put(p, page);
                        old.remove(p);
                    }
                }
            }
            // every other attached page may be reused, the one of the same position first
            for (int i = 0; i < old.size(); i++) {
                candidates.add(old.valueAt(i));
            }
            for (int p = first; p <= last; p++) {
                if (pages.get(p) != null) {
                    continue;
                }
                int type = mAdapter.getItemViewType(p);
                Page reuse = takeReusable(old.get(p), type, candidates);
                View convertView = reuse == null ? null : reuse.view;
                View view = mAdapter.getView(p, convertView, this);
                if (reuse != null && view != reuse.view) {
                    // the adapter did not take it; keep it for later
                    keepScrap(reuse, candidates);
                }
                if (view.getParent() != this) {
                    if (view.getParent() instanceof ViewGroup) {
                        ((ViewGroup) view.getParent()).removeView(view);
                    }
                    addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                }
                pages.put(p, new Page(view, type));
                notifyPageShown(p, view);
            }
        } else {
            for (int i = 0; i < old.size(); i++) {
                candidates.add(old.valueAt(i));
            }
        }

        // attached views no page needs any more go to the scrap
        for (Page page : candidates) {
            if (page.view.getParent() == this) {
                removeView(page.view);
            }
            if (page.type != Adapter.IGNORE_ITEM_VIEW_TYPE && !mScrap.contains(page)) {
                mScrap.add(page);
            }
        }
        while (mScrap.size() > MAX_SCRAP) {
            mScrap.remove(0);
        }
        mActivePages = pages;
    }

    /** Picks a view for a page of the given type: the preferred one, an attached one, a scrap one. */
    private Page takeReusable(Page preferred, int type, List<Page> candidates) {
        if (type == Adapter.IGNORE_ITEM_VIEW_TYPE) {
            return null;
        }
        if (preferred != null && preferred.type == type && candidates.remove(preferred)) {
            return preferred;
        }
        for (int i = 0; i < candidates.size(); i++) {
            if (candidates.get(i).type == type) {
                return candidates.remove(i);
            }
        }
        for (int i = 0; i < mScrap.size(); i++) {
            if (mScrap.get(i).type == type) {
                return mScrap.remove(i);
            }
        }
        return null;
    }

    private void keepScrap(Page page, List<Page> candidates) {
        if (page.view.getParent() == this) {
            // still attached: removed with the other leftovers
            candidates.add(page);
        } else {
            mScrap.add(page);
        }
    }

    private void notifyPageShown(int position, View view) {
        if (mAdapter instanceof IFlipAdapterExtension) {
            ((IFlipAdapterExtension) mAdapter).updateView(position, view);
        }
    }

    /** Makes the given page the current one, binding its neighbours, and tells the listener. */
    private void showPage(int page, boolean notify) {
        mCurrentPage = page;
        mOffset = 0;
        mOverFlip = 0;
        populate(false);
        applyPagePositions();
        Page current = mActivePages.get(mCurrentPage);
        if (current != null) {
            notifyPageShown(mCurrentPage, current.view);
        }
        if (notify && mOnFlipListener != null) {
            mOnFlipListener.onFlippedToPage(this, mCurrentPage, mAdapter.getItemId(mCurrentPage));
        }
    }

    /** Places the pages, shows the ones on screen and tags the current one. */
    private void applyPagePositions() {
        int height = getHeight();
        for (int i = 0; i < mActivePages.size(); i++) {
            int position = mActivePages.keyAt(i);
            View view = mActivePages.valueAt(i).view;
            boolean current = position == mCurrentPage;
            float y = (position - mCurrentPage) * height + mOffset;
            view.setTranslationY(y);
            view.setVisibility(current || Math.abs(y) < height ? VISIBLE : INVISIBLE);
            view.setTag(R.id.currentFlipView, current ? Boolean.TRUE : Boolean.FALSE);
        }
    }

    private void updateEmptyView() {
        boolean empty = mAdapter == null || mPageCount == 0;
        if (mEmptyView != null) {
            mEmptyView.setVisibility(empty ? VISIBLE : GONE);
            setVisibility(empty ? GONE : VISIBLE);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        applyPagePositions();
    }

    // ------------------------------------------------------------------ animation

    /** Slides to the page at the given distance (-1, 0 or 1) and makes it current at the end. */
    private void animateTo(final int direction) {
        stopAnimation();
        final int height = getHeight();
        if (height == 0) {
            // not laid out yet: nothing to show moving
            if (direction != 0) {
                showPage(mCurrentPage + direction, true);
            } else {
                mOffset = 0;
                applyPagePositions();
            }
            return;
        }
        final float target = -direction * height;
        ValueAnimator animator = ValueAnimator.ofFloat(mOffset, target);
        animator.setDuration(FLIP_DURATION);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mOffset = (Float) animation.getAnimatedValue();
                applyPagePositions();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            private boolean mCanceled;

            @Override
            public void onAnimationCancel(Animator animation) {
                mCanceled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (mAnimator == animation) {
                    mAnimator = null;
                }
                if (mCanceled) {
                    return;
                }
                if (direction != 0) {
                    showPage(mCurrentPage + direction, true);
                } else {
                    mOffset = 0;
                    applyPagePositions();
                }
            }
        });
        mAnimator = animator;
        animator.start();
    }

    private void stopAnimation() {
        if (mAnimator != null) {
            ValueAnimator animator = mAnimator;
            mAnimator = null;
            animator.cancel();
        }
    }

    private void peak() {
        if (mPeakOnce && mPeaked) {
            return;
        }
        int height = getHeight();
        if (mAdapter == null || mCurrentPage >= mPageCount - 1 || height == 0 || mDragging || mAnimator != null) {
            return;
        }
        mPeaked = true;
        ValueAnimator animator = ValueAnimator.ofFloat(0, -height * PEAK_FRACTION, 0);
        animator.setDuration(PEAK_DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mOffset = (Float) animation.getAnimatedValue();
                applyPagePositions();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (mAnimator == animation) {
                    mAnimator = null;
                }
            }
        });
        mAnimator = animator;
        animator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(mPeakRunnable);
        stopAnimation();
        mOffset = 0;
        mOverFlip = 0;
        applyPagePositions();
        super.onDetachedFromWindow();
    }

    // ------------------------------------------------------------------ touch

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (mPageCount == 0) {
            return false;
        }
        trackVelocity(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mLastY = mDownY;
                mDragging = false;
                if (mAnimator != null) {
                    // catch the sliding page
                    stopAnimation();
                    startDragging();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging) {
                    checkStartDragging(ev);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    endDrag(0);
                }
                recycleVelocityTracker();
                break;
        }
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mPageCount == 0) {
            return false;
        }
        trackVelocity(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mLastY = mDownY;
                if (mAnimator != null) {
                    stopAnimation();
                    startDragging();
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging) {
                    checkStartDragging(ev);
                }
                if (mDragging) {
                    float y = ev.getY();
                    dragBy(y - mLastY);
                    mLastY = y;
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (mDragging) {
                    mVelocityTracker.computeCurrentVelocity(1000, mMaxFlingVelocity);
                    endDrag(mVelocityTracker.getYVelocity());
                }
                recycleVelocityTracker();
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    endDrag(0);
                }
                recycleVelocityTracker();
                return true;
        }
        return true;
    }

    @Override
    public boolean shouldDelayChildPressedState() {
        return true;
    }

    private void trackVelocity(MotionEvent ev) {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);
    }

    private void recycleVelocityTracker() {
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }

    private void checkStartDragging(MotionEvent ev) {
        float dx = Math.abs(ev.getX() - mDownX);
        float dy = Math.abs(ev.getY() - mDownY);
        if (dy > mTouchSlop && dy > dx) {
            startDragging();
            mLastY = ev.getY();
        }
    }

    private void startDragging() {
        mDragging = true;
        ViewParent parent = getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(true);
        }
    }

    private void dragBy(float dy) {
        int height = getHeight();
        float target = mOffset + mOverFlip + dy;
        boolean beyondFirst = target > 0 && mCurrentPage == 0;
        boolean beyondLast = target < 0 && mCurrentPage == mPageCount - 1;
        if (beyondFirst || beyondLast) {
            float before = mOverFlip;
            // While pulled beyond the first or last page the pages stay put, and only the glow and
            // the listener see the distance. The library's RUBBER_BAND mode instead lets the page
            // follow the finger with resistance.
            mOffset = 0;
            mOverFlip = target;
            overFlipChanged(before);
        } else {
            if (mOverFlip != 0) {
                mOverFlip = 0;
                overFlipChanged(0);
            }
            mOffset = Math.max(-height, Math.min(height, target));
        }
        applyPagePositions();
    }

    private void overFlipChanged(float before) {
        int height = getHeight();
        if (mOverFlipMode == OverFlipMode.GLOW && height > 0) {
            float pulled = Math.abs(mOverFlip) - Math.abs(before);
            if (mOverFlip > 0 && pulled > 0) {
                mTopGlow.onPull(pulled / height);
            } else if (mOverFlip < 0 && pulled > 0) {
                mBottomGlow.onPull(pulled / height);
            } else if (mOverFlip == 0) {
                mTopGlow.onRelease();
                mBottomGlow.onRelease();
            }
            invalidate();
        }
        if (mOnOverFlipListener != null) {
            boolean previous = mOverFlip != 0 ? mOverFlip > 0 : before > 0;
            // Both distances are in px here, the pull and the page height, unlike the library,
            // which gives them in its own flip distance units per page.
            mOnOverFlipListener.onOverFlip(this, mOverFlipMode, previous, Math.abs(mOverFlip), height);
        }
    }

    private void endDrag(float velocityY) {
        mDragging = false;
        if (mOverFlip != 0) {
            float before = mOverFlip;
            mOverFlip = 0;
            overFlipChanged(before);
        }
        int height = getHeight();
        int direction = 0;
        if (Math.abs(velocityY) > mMinFlingVelocity) {
            // finger moving up shows the next page
            direction = velocityY < 0 ? 1 : -1;
        } else if (mOffset < -height * FLIP_THRESHOLD) {
            direction = 1;
        } else if (mOffset > height * FLIP_THRESHOLD) {
            direction = -1;
        }
        if ((direction == 1 && (mOffset > 0 || mCurrentPage >= mPageCount - 1))
                || (direction == -1 && (mOffset < 0 || mCurrentPage <= 0))) {
            direction = 0;
        }
        animateTo(direction);
    }

    // ------------------------------------------------------------------ drawing

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mOverFlipMode != OverFlipMode.GLOW) {
            return;
        }
        int width = getWidth();
        int height = getHeight();
        boolean more = false;
        if (!mTopGlow.isFinished()) {
            mTopGlow.setSize(width, height);
            more |= mTopGlow.draw(canvas);
        }
        if (!mBottomGlow.isFinished()) {
            int save = canvas.save();
            canvas.translate(width, height);
            canvas.rotate(180);
            mBottomGlow.setSize(width, height);
            more |= mBottomGlow.draw(canvas);
            canvas.restoreToCount(save);
        }
        if (more) {
            postInvalidateOnAnimation();
        }
    }
}
