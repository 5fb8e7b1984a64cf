/*
 * Immutable event carrying one carousel position, fixed at construction and read back through
 * getPosition.
 */
package com.branetra.news.modules.start.event;

/**
 * A click on the top teaser at the given position.
 */
public class OnTopTeaserItemClickedEvent {

    private final int mPosition;

    public OnTopTeaserItemClickedEvent(int position) {
        mPosition = position;
    }

    public int getPosition() {
        return mPosition;
    }
}
