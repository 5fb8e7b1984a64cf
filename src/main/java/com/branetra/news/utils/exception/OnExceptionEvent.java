/*
 * Wraps a Throwable so it can be passed around as an event object.
 */
package com.branetra.news.utils.exception;

public class OnExceptionEvent
{
	Throwable throwable;

	public OnExceptionEvent(Throwable throwable)
	{
		this.throwable = throwable;
	}

	public Throwable getThrowable()
	{
		return throwable;
	}
}
