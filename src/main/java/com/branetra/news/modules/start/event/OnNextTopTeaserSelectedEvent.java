package com.branetra.news.modules.start.event;

/**
 * Moves the top-teaser carousel to the next teaser.
 */
public class OnNextTopTeaserSelectedEvent {
}
