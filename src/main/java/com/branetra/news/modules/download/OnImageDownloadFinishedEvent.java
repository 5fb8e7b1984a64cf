/*
 * Immutable value pairing a type code, TYPE_ARTICLE or TYPE_RESSORT, with a string id; both are
 * set once in the constructor and only read afterwards.
 */
package com.branetra.news.modules.download;

public class OnImageDownloadFinishedEvent {
    public static final int TYPE_ARTICLE = 0;
    public static final int TYPE_RESSORT = 1;

    public OnImageDownloadFinishedEvent(final int type, final String id) {
        mType = type;
        mId = id;
    }

    public int getType() {
        return mType;
    }

    public String getId() {
        return mId;
    }

    private final int mType;
    private final String mId;
}
