/*
 * An immutable event value with one flag. Receivers show the texts when isVisible is true and hide
 * them when it is false.
 */
package com.branetra.news.modules.gallery;

/**
 * Shows or hides the texts of every fullscreen gallery image.
 */
public class OnTextVisibilityChangedEvent {

    private final boolean mVisible;

    public OnTextVisibilityChangedEvent(boolean visible) {
        mVisible = visible;
    }

    public boolean isVisible() {
        return mVisible;
    }
}
