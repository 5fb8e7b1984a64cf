package com.branetra.news.modules.start.event;

/**
 * Moves the top-teaser carousel to the previous teaser.
 */
public class OnPreviousTopTeaserSelectedEvent {
}
