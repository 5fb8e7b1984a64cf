package com.branetra.news.modules.article.events;

/**
 * Sent when a page asks for the tracking dialog.
 */
public class OnToggleTrackingDialogEvent {
}
