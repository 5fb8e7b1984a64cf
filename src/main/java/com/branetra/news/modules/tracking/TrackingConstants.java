package com.branetra.news.modules.tracking;

/**
 * Constants of the tracking, see {@link TrackingUtils}.
 */
public interface TrackingConstants {
}
