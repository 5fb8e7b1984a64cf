package com.branetra.news.modules.start.event;

/**
 * Switches the start page to flip mode.
 */
public class OnChangeToFlipEvent {
}
