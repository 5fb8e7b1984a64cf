package com.branetra.news.modules.tracking;

/**
 * Constants of the Piwik tracking, see {@link PiwikTracker}.
 */
public interface PiwikConstants {
}
