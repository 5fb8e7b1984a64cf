/*
 * Carries a single boolean that is fixed at construction; isDisableArticlePager returns it
 * unchanged.
 */
package com.branetra.news.modules.article.events;

/**
 * Sent while the images of a gallery are swiped; tells whether the article pager must stay still.
 */
public class OnSwipeToNextImageEvent {

    private final boolean mDisableArticlePager;

    public OnSwipeToNextImageEvent(boolean disableArticlePager) {
        mDisableArticlePager = disableArticlePager;
    }

    public boolean isDisableArticlePager() {
        return mDisableArticlePager;
    }
}
