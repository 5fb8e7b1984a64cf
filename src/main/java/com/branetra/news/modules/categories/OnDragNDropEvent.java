/*
 * An immutable value object that carries one int drag state, which receivers read through
 * getState.
 */
package com.branetra.news.modules.categories;

/**
 * Posted by DynamicListView: state 1 when a row is picked up, 0 when it is dropped.
 */
public class OnDragNDropEvent {

    private final int mState;

    public OnDragNDropEvent(int state) {
        mState = state;
    }

    public int getState() {
        return mState;
    }
}
