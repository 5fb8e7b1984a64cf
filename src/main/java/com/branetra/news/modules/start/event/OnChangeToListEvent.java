package com.branetra.news.modules.start.event;

/**
 * Switches the start page to list mode.
 */
public class OnChangeToListEvent {
}
