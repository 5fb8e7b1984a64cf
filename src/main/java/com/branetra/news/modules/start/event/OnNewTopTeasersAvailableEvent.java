/*
 * Immutable event holding the Ressort given at construction, which getTopTeasers returns unchanged
 * to every subscriber.
 */
package com.branetra.news.modules.start.event;

import com.branetra.news.model.Ressort;

/**
 * Carries new top teasers for the carousel.
 */
public class OnNewTopTeasersAvailableEvent {

    private final Ressort mTopTeasers;

    public OnNewTopTeasersAvailableEvent(Ressort topTeasers) {
        mTopTeasers = topTeasers;
    }

    public Ressort getTopTeasers() {
        return mTopTeasers;
    }
}
