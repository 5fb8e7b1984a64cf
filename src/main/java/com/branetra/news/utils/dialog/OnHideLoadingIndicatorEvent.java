package com.branetra.news.utils.dialog;

/**
 * Asks the live dialog activities to hide their loading overlay.
 */
public class OnHideLoadingIndicatorEvent
{
}
