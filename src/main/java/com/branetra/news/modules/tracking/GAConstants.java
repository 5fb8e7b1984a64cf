package com.branetra.news.modules.tracking;

/**
 * Constants of the Google Analytics tracking, see {@link GATracker}.
 */
public interface GAConstants {
}
