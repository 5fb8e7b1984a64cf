/*
 * Drag-and-drop reordering for a ListView. A drag starts in onInterceptTouchEvent when ACTION_DOWN
 * lands on a row's handle: startDrag snapshots the row into a bitmap, the hover cell, hides the
 * row and claims the gesture. onTouchEvent then moves the hover cell with the finger, swapIfNeeded
 * exchanges neighbours in mCategories and scrollIfNeeded scrolls at the edges, until ACTION_UP or
 * ACTION_CANCEL runs stopDrag. dispatchDraw keeps the dragged item's row hidden and draws the
 * hover cell on top. Start and end are also posted on EventBus as OnDragNDropEvent with 1 and 0.
 */
package com.branetra.news.modules.categories;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.branetra.news.model.Ressort;
import com.branetra.news.utils.log.Log;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;

/**
 * ListView whose rows are reordered by dragging them at their drag handle. The row at position 0
 * is the header and stays in place. Rows are swapped in the categories list that the adapter
 * shows, so the adapter must use that same list and stable ids. The listener hears when a drag
 * starts and gets the reordered list when it ends.
 */
public class DynamicListView extends ListView {

    private static final String TAG = "DynamicListView";

    /**
     * Marks that no item is being dragged, so adapter ids must never be -1.
     */
    private static final long INVALID_ID = -1;

    public interface ChangeListener {
        void onListChangingStarted();

        void onListChangingStopped(ArrayList<Ressort> configuration);
    }

    private ArrayList<Ressort> mCategories;
    private int mDragHandlerId;
    private ChangeListener mCallback;

    private boolean mDragging;
    /**
     * The dragged item is tracked by adapter id, not by position, because its position changes
     * with every swap.
     */
    private long mMobileItemId = INVALID_ID;
    private BitmapDrawable mHoverCell;
    private Rect mHoverCellOriginalBounds;
    private Rect mHoverCellBounds;
    private int mDownY;
    /**
     * Set after a swap and cleared in layoutChildren; it blocks further swaps until the next
     * layout pass.
     */
    private boolean mLayoutPending;
    private final int mScrollStep;

    public DynamicListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScrollStep = (int) (8 * getResources().getDisplayMetrics().density);
        // A hidden row that leaves the screen is shown again before it is reused for another item.
        setRecyclerListener(new RecyclerListener() {
            @Override
            public void onMovedToScrapHeap(View view) {
                showRow(view, true);
            }
        });
    }

    public void setCategories(ArrayList<Ressort> categories) {
        mCategories = categories;
    }

    public void setDragHandler(int viewId) {
        mDragHandlerId = viewId;
    }

    public void setCallback(ChangeListener callback) {
        mCallback = callback;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN
                && startDrag((int) ev.getX(), (int) ev.getY())) {
            // Returning true here sends the rest of the gesture to onTouchEvent, where mDragging
            // is now true.
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!mDragging) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // The hover cell keeps its left edge and moves vertically by the finger's distance
                // from the down point. Example: an original top of 200, a down at y 230 and a
                // finger now at y 260 give a new top of 230.
                mHoverCellBounds.offsetTo(mHoverCellOriginalBounds.left,
                        mHoverCellOriginalBounds.top + (int) ev.getY() - mDownY);
                mHoverCell.setBounds(mHoverCellBounds);
                invalidate();
                swapIfNeeded();
                scrollIfNeeded();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                stopDrag();
                break;
        }
        // While dragging, every event is consumed, so the ListView's own scrolling and clicks do
        // not run.
        return true;
    }

    /**
     * Starts a drag when the touch is on the drag handle of a row below the header.
     */
    private boolean startDrag(int x, int y) {
        // Without a list, a handle id or an adapter, no drag can start; a handle id of 0 means
        // none was set.
        if (mCategories == null || mDragHandlerId == 0 || getAdapter() == null) {
            return false;
        }
        final int position = pointToPosition(x, y);
        if (position == INVALID_POSITION || position < 1) {
            return false;
        }
        final View row = getChildAt(position - getFirstVisiblePosition());
        final View handle = row.findViewById(mDragHandlerId);
        if (handle == null || handle.getVisibility() != View.VISIBLE) {
            return false;
        }
        // The handle's own rectangle is moved into list coordinates through its parents, so it can
        // be compared with the touch point.
        final Rect handleBounds = new Rect(0, 0, handle.getWidth(), handle.getHeight());
        offsetDescendantRectToMyCoords(handle, handleBounds);
        if (!handleBounds.contains(x, y)) {
            return false;
        }

        // The row is made INVISIBLE rather than GONE, so its space stays in the list while the
        // hover cell is drawn in its place.
        mMobileItemId = getAdapter().getItemId(position);
        mHoverCell = createHoverCell(row);
        mDownY = y;
        mDragging = true;
        row.setVisibility(View.INVISIBLE);
        invalidate();

        if (mCallback != null) {
            mCallback.onListChangingStarted();
        }
        EventBus.getDefault().post(new OnDragNDropEvent(1));
        return true;
    }

    private BitmapDrawable createHoverCell(View row) {
        final Bitmap bitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
        // The snapshot is taken before startDrag hides the row, so it shows the row as it looks.
        row.draw(new Canvas(bitmap));
        final BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
        // These are the row's bounds in list coordinates; every ACTION_MOVE offsets the hover cell
        // from them.
        mHoverCellOriginalBounds = new Rect(row.getLeft(), row.getTop(), row.getRight(), row.getBottom());
        mHoverCellBounds = new Rect(mHoverCellOriginalBounds);
        drawable.setBounds(mHoverCellBounds);
        return drawable;
    }

    /**
     * Swaps the dragged item with its neighbour once the hover cell's centre passes the middle of
     * that neighbour. The header at position 0 is never swapped.
     */
    private void swapIfNeeded() {
        if (mLayoutPending) {
            return;
        }
        final int mobilePosition = getPositionForId(mMobileItemId);
        if (mobilePosition == INVALID_POSITION) {
            return;
        }
        final int hoverCenter = mHoverCellBounds.centerY();
        // A neighbour above counts only at position 1 or more, which keeps the header fixed. A
        // neighbour that is off screen gives null, so no swap happens in that direction.
        final View above = mobilePosition - 1 >= 1 ? getViewForPosition(mobilePosition - 1) : null;
        // Positions are used directly as indexes into mCategories, so list index i must be adapter
        // position i; this bound keeps the neighbour below inside the list.
        final View below = mobilePosition + 1 < mCategories.size() ? getViewForPosition(mobilePosition + 1) : null;

        int target = INVALID_POSITION;
        // Example: if the row below has a top of 300 and a height of 80, the swap happens once the
        // hover centre passes 340. Moving down is tested before moving up.
        if (below != null && hoverCenter > below.getTop() + below.getHeight() / 2) {
            target = mobilePosition + 1;
        } else if (above != null && hoverCenter < above.getTop() + above.getHeight() / 2) {
            target = mobilePosition - 1;
        }
        if (target == INVALID_POSITION) {
            return;
        }

        // The data is swapped, not the views. After notifyDataSetChanged, dispatchDraw hides
        // whichever row now shows the dragged id.
        Collections.swap(mCategories, mobilePosition, target);
        // The rows are still in their old places until the next layout.
        mLayoutPending = true;
        ((BaseAdapter) getAdapter()).notifyDataSetChanged();
    }

    private void scrollIfNeeded() {
        // Scrolls one step whenever the hover cell touches or crosses the top or bottom edge, and
        // repeats on every ACTION_MOVE while it stays there.
        if (mHoverCellBounds.top <= 0) {
            smoothScrollBy(-mScrollStep, 0);
        } else if (mHoverCellBounds.bottom >= getHeight()) {
            smoothScrollBy(mScrollStep, 0);
        }
    }

    private void stopDrag() {
        mDragging = false;
        mMobileItemId = INVALID_ID;
        mHoverCell = null;
        // All visible rows are shown again, because the row holding the dragged item may have
        // changed during the drag.
        for (int i = 0; i < getChildCount(); i++) {
            showRow(getChildAt(i), true);
        }
        invalidate();

        Log.d(TAG, "drag stopped");
        if (mCallback != null) {
            // The listener gets the same list object that was reordered in place.
            mCallback.onListChangingStopped(mCategories);
        }
        EventBus.getDefault().post(new OnDragNDropEvent(0));
    }

    private int getPositionForId(long itemId) {
        for (int position = 0; position < getAdapter().getCount(); position++) {
            if (getAdapter().getItemId(position) == itemId) {
                return position;
            }
        }
        return INVALID_POSITION;
    }

    private View getViewForPosition(int position) {
        final int index = position - getFirstVisiblePosition();
        return index >= 0 && index < getChildCount() ? getChildAt(index) : null;
    }

    private static void showRow(View row, boolean show) {
        final int visibility = show ? View.VISIBLE : View.INVISIBLE;
        if (row.getVisibility() != visibility) {
            row.setVisibility(visibility);
        }
    }

    @Override
    protected void layoutChildren() {
        super.layoutChildren();
        // Cleared after the base layout, once the rows stand in the swapped order and swapIfNeeded
        // may act again.
        mLayoutPending = false;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (mDragging) {
            // Rows are recycled while dragging, so the row of the dragged item is looked up on
            // every frame and only that one is hidden.
            for (int i = 0; i < getChildCount(); i++) {
                // Child i shows adapter position getFirstVisiblePosition() + i, so its id tells
                // whether it is the dragged item's row.
                final boolean mobile = getAdapter().getItemId(getFirstVisiblePosition() + i) == mMobileItemId;
                showRow(getChildAt(i), !mobile);
            }
        }
        super.dispatchDraw(canvas);
        // The hover cell is drawn after the rows, so it lies on top of them.
        if (mHoverCell != null) {
            mHoverCell.draw(canvas);
        }
    }
}
