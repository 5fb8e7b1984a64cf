/*
 * Event object carrying an Article and a pager position, both fixed at construction; getPosition
 * returns the position unchanged.
 */
package com.branetra.news.modules.article.events;

import com.branetra.news.model.Article;

/**
 * Asks the article page at the given pager position to reload its article.
 */
public class OnArticleRefreshEvent {

    private final Article mArticle;
    private final int mPosition;

    public OnArticleRefreshEvent(Article article, int position) {
        mArticle = article;
        mPosition = position;
    }

    public int getPosition() {
        return mPosition;
    }
}
