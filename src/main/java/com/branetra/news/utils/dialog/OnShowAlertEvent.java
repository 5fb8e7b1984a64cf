/*
 * Describes an alert dialog by title and message resource ids, with optional positive and negative
 * click listeners and optional format-argument ids. The two shorter constructors leave both
 * listeners null, and the first also leaves formatStrings null, so consumers must handle null from
 * every getter except the ids.
 */
package com.branetra.news.utils.dialog;

import android.content.DialogInterface;

import java.util.Arrays;
import java.util.List;

public class OnShowAlertEvent
{
	int title;
	int message;
	DialogInterface.OnClickListener positiveListener;
	DialogInterface.OnClickListener negativeListener;
	List<Integer> formatStrings;

	public OnShowAlertEvent(int title, int message)
	{
		this.title = title;
		this.message = message;
		this.positiveListener = null;
		this.negativeListener = null;
		this.formatStrings = null;
	}

	/**
	 * Arrays.asList gives a fixed-size list backed by the varargs array, so adding or removing
	 * elements throws.
	 */
	public OnShowAlertEvent(int title, int message, Integer... formatStrings)
	{
		this.title = title;
		this.message = message;
		this.positiveListener = null;
		this.negativeListener = null;
		this.formatStrings = Arrays.asList(formatStrings);
	}

	public OnShowAlertEvent(int title, int message, DialogInterface.OnClickListener positiveListener,
	                        DialogInterface.OnClickListener negativeListener, List<Integer> formatStrings)
	{
		this.title = title;
		this.message = message;
		this.positiveListener = positiveListener;
		this.negativeListener = negativeListener;
		this.negativeListener = negativeListener;
		this.formatStrings = formatStrings;
	}

	public int getTitle()
	{
		return title;
	}

	public int getMessage()
	{
		return message;
	}

	public DialogInterface.OnClickListener getPositiveListener()
	{
		return positiveListener;
	}

	public DialogInterface.OnClickListener getNegativeListener()
	{
		return negativeListener;
	}

	public List<Integer> getFormatStrings()
	{
		return formatStrings;
	}
}
