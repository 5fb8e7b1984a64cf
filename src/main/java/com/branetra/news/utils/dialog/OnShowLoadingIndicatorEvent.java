/*
 * Event whose only constructor fixes title and message to 0, so every instance asks for the
 * default texts.
 */
package com.branetra.news.utils.dialog;

/**
 * Asks the live dialog activities to show their loading overlay. A title or message of 0 stands
 * for the default sync texts.
 */
public class OnShowLoadingIndicatorEvent
{
	private final int title;
	private final int message;

	public OnShowLoadingIndicatorEvent()
	{
		this.title = 0;
		this.message = 0;
	}

	public int getTitle()
	{
		return title;
	}

	public int getMessage()
	{
		return message;
	}
}
