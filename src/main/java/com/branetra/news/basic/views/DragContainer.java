/*
 * A top-level layout that runs a drag: startDrag snapshots a view into a bitmap that follows the
 * finger, and while the bitmap exists touches are taken from the children. On each touch the
 * pointer is checked against 24dp bands at the top and bottom, which go to an edge listener once
 * the drag is over a second old; otherwise the point is passed down the view tree to the first
 * DragDropLayout under it. On release or cancel stopDrag drops the bitmap, asks the DragDropLayout
 * under the pointer to take the drop, and tells the miss listener when none does. Inside a
 * FlipView only children tagged as the current page are searched.
 */
package com.branetra.news.basic.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;

import com.branetra.news.R;

import se.emilsjolander.flipview.FlipView;

/**
 * Add this to activity layout as top most layout
 */

public class DragContainer extends LinearLayout {

    /**
     * Non-null exactly while a drag is active; the touch handlers and dispatchDraw branch on it.
     */
    private Bitmap bitmap;
    private PointF pos = new PointF();
    /**
     * Distance from the touch point to the dragged view's top-left corner, kept so the snapshot
     * does not jump under the finger.
     */
    private PointF offset = new PointF();
    private long dragStartTime;
    private Paint paint;
    private float twentyFourDp;
    private RectF topEdge = new RectF();
    private RectF bottomEdge = new RectF();
    private DropMissListener dropMissListener = null;
    private DragOverEdgeListener dragOverEdgeListener = null;

    public DragContainer(Context context) {
        super(context);
        init();
    }

    public DragContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DragContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        paint = new Paint();
        paint.setColor(0x7fff0000);
        // 24 dp in pixels for this screen; at density 2.0 this is 48.
        twentyFourDp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());
    }

    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        // Drawn after the children so the snapshot stays on top, with its corner at the touch
        // point plus offset.
        if (bitmap != null)
            canvas.drawBitmap(bitmap, pos.x + offset.x, pos.y + offset.y, null);
    }

    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        int w = r-l;
        int h = b-t;

        // With h = 800 and twentyFourDp = 48, the top band covers y 0 to 48 and the bottom band y
        // 752 to 800.
        topEdge.set(0, 0, w, twentyFourDp);
        bottomEdge.set(0, h-twentyFourDp, w, h);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // necessary for getx and gety
        pos.set(ev.getX(), ev.getY());

        // pos is updated on every event, even with no drag running, because startDrag uses the
        // last touch point to work out offset.
        if (bitmap != null) {
            dispatchDrag();

            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    break;
                case MotionEvent.ACTION_MOVE:
                    invalidate();
                    // Taking over on the first move makes later events of this gesture go to
                    // onTouchEvent instead of the children; down events still reach the children.
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    stopDrag();
                    return true;
            }
        }

        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without a drag this view does not take the gesture.
        if (bitmap == null)
            return false;

        // necessary for getx and gety
        pos.set(event.getX(), event.getY());

        dispatchDrag();

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                break;
            case MotionEvent.ACTION_MOVE:
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                stopDrag();
                break;
        }

        return true;
    }

    /**
     * Adds each view's left and top up the parent chain until container; a view at left 10 in a
     * parent at left 50 inside container gives x = 60. A view with no parent gives (0,0).
     */
    private static Point getAbsPos(ViewGroup container, View view) {
        Point p = new Point(0, 0);

        if (view != container) {
            ViewParent parent = view.getParent();

            if (parent == null)
                return p;

            p.offset(view.getLeft(), view.getTop());

            if (parent != container) {
                Point parentPos = getAbsPos(container, (View) parent);
                p.offset(parentPos.x, parentPos.y);
            }
        }

        return p;
    }

    public void startDrag(View view) {
        int w = view.getWidth();
        int h = view.getHeight();

        // The snapshot has the view's current size; the view must already be laid out with a
        // nonzero size for createBitmap to succeed.
        bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);

        Point p1 = getAbsPos(this, view);

        // View at (100,200) with the last touch at (130,220) gives offset (-30,-20), so the
        // snapshot is drawn 30 and 20 pixels up-left of the finger.
        offset.set(p1.x-pos.x, p1.y-pos.y);
        dragStartTime = System.currentTimeMillis();

        dispatchDrag();

        invalidate();
    }

    /**
     * Depth-first search over children in index order; the first DragDropLayout whose bounds
     * contain the point takes the drop and ends the search with true.
     */
    private boolean dispatchDrop(View root, Point pos) {
        if (!(root instanceof ViewGroup))
            return false;

        int num = ((ViewGroup) root).getChildCount();

        for (int i = 0; i < num; i++) {
            View v = ((ViewGroup) root).getChildAt(i);

            Rect r = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
            if (!r.contains(pos.x, pos.y))
                continue;

            // Moves the point into the child's own coordinates before searching inside it: point
            // (130,220) over a child at (100,200) becomes (30,20).
            Point p = new Point(pos.x-v.getLeft(), pos.y-v.getTop());

            if (v instanceof DragDropLayout) {
                ((DragDropLayout) v).dispatchDrop();
                return true;
            }

            // only check fv if it's visible
            if (root instanceof FlipView) {
                // Pages of a FlipView that are not tagged true under currentFlipView are skipped,
                // so a drop cannot land on a hidden page.
                Object currentFv = v.getTag(R.id.currentFlipView);
                if (!(currentFv != null && currentFv.equals(true)))
                    continue;
            }

            if (dispatchDrop(v, p))
                return true;

        }

        return false;
    }

    /**
     * Same search as dispatchDrop, but the DragDropLayout found is told the pointer is over it.
     */
    private boolean dispatchDragOver(View root, Point pos) {
        if (!(root instanceof ViewGroup))
            return false;

        int num = ((ViewGroup) root).getChildCount();

        for (int i = 0; i < num; i++) {
            View v = ((ViewGroup) root).getChildAt(i);

            Rect r = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
            if (!r.contains(pos.x, pos.y))
                continue;

            Point p = new Point(pos.x-v.getLeft(), pos.y-v.getTop());

            if (v instanceof DragDropLayout) {
                ((DragDropLayout) v).dispatchDragOver();
                return true;
            }

            // only check fv if it's visible
            if (root instanceof FlipView) {
                Object currentFv = v.getTag(R.id.currentFlipView);
                if (!(currentFv != null && currentFv.equals(true)))
                    continue;
            }

            if (dispatchDragOver(v, p))
                return true;
        }

        return false;
    }

    public void dispatchDrag() {
        boolean intercepted = false;

        long dt = System.currentTimeMillis()-dragStartTime;

        // The edge bands are ignored for the first 1000 ms after startDrag, so a drag that starts
        // near an edge does not fire at once.
        if (dragOverEdgeListener != null && dt > 1000) {
            if (topEdge.contains(pos.x, pos.y))
                intercepted = dragOverEdgeListener.onDragOverEdge(this, DragOverEdgeListener.EDGE_TOP);
            else if (bottomEdge.contains(pos.x, pos.y))
                intercepted = dragOverEdgeListener.onDragOverEdge(this, DragOverEdgeListener.EDGE_BOTTOM);
        }

        // A true return from the edge listener stops the drag-over search for this event.
        if (!intercepted)
            dispatchDragOver(this, new Point((int)pos.x, (int)pos.y));
    }

    public void stopDrag() {
        // Must be called only while a drag is active, since the bitmap is recycled without a null
        // check.
        bitmap.recycle();
        bitmap = null;

        // The miss listener is called only when no DragDropLayout under the pointer took the drop.
        if (!dispatchDrop(this, new Point((int)pos.x, (int)pos.y)))
            if (dropMissListener != null)
                dropMissListener.onDropMiss(this);

        invalidate();
    }

    public void setDropMissListener(DropMissListener dropMissListener) {
        this.dropMissListener = dropMissListener;
    }

    public void setDragOverEdgeListener(DragOverEdgeListener dragOverEdgeListener) {
        this.dragOverEdgeListener = dragOverEdgeListener;
    }


    public interface DropMissListener {
        public void onDropMiss(View dragContainer);
    }

    public interface DragOverEdgeListener {
        public final static int EDGE_TOP = 1;
        public final static int EDGE_BOTTOM = 3;

        /**
         * Returning true stops that event's drag-over search below the container.
         */
        public boolean onDragOverEdge(View dragContainer, int directionFlag);
    }

}
