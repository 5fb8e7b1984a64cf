/*
 * Event object carrying a page id and four bounds, in the same left, top, right, bottom order that
 * CustomViewPager.initSubPager takes. The id is fixed at construction, and the bounds are int
 * fields read through getters.
 */
package com.branetra.news.modules.article.events;

/**
 * Tells the article pager that the page with the given id holds an inner image pager, within the
 * given bounds.
 */
public class OnInitGalleryPagerEvent {

    private final int mId;
    private int mLeft;
    private int mTop;
    private int mRight;
    private int mBottom;

    public OnInitGalleryPagerEvent(int id) {
        mId = id;
    }

    public int getId() {
        return mId;
    }

    public int getLeft() {
        return mLeft;
    }

    public int getTop() {
        return mTop;
    }

    public int getRight() {
        return mRight;
    }

    public int getBottom() {
        return mBottom;
    }
}
