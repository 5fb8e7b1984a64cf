/*
 * A drop target for DragContainer: when the container finds this layout under the pointer it calls
 * dispatchDragOver or dispatchDrop, and these forward to the listener set for that event.
 */
package com.branetra.news.basic.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class DragDropLayout extends FrameLayout {

    private DropListener dropListener = null;
    private DragOverListener dragOverListener = null;

    public DragDropLayout(Context context) {
        super(context);
    }

    public DragDropLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DragDropLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setDropListener(DropListener dropListener) {
        this.dropListener = dropListener;
    }

    public void setDragOverListener(DragOverListener dragOverListener) {
        this.dragOverListener = dragOverListener;
    }

    /**
     * With no drop listener set, the container still sees the drop as taken, so its miss listener
     * is not called.
     */
    public void dispatchDrop() {
        if (dropListener != null)
            dropListener.onDrop(this);
    }

    /**
     * Called on each touch event of a drag while the pointer is inside this layout.
     */
    public void dispatchDragOver() {
        if (dragOverListener != null)
            dragOverListener.onDragOver(this);
    }

    public interface DropListener {
        public void onDrop(View v);
    }

    public interface DragOverListener {
        public void onDragOver(View v);
    }

}
