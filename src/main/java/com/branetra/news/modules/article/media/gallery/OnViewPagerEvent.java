/*
 * Carries one boolean that is fixed at construction and returned unchanged by disablePagerEvent.
 */
package com.branetra.news.modules.article.media.gallery;

/**
 * Disables (true) or enables (false) the touch interception of the article pager.
 */
public class OnViewPagerEvent {

    private final boolean mDisable;

    public OnViewPagerEvent(boolean disable) {
        mDisable = disable;
    }

    public boolean disablePagerEvent() {
        return mDisable;
    }
}
