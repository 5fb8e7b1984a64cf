/*
 * Stand-in for the crash reporter of Google Analytics v3 (com.google.analytics.tracking.android),
 * which no registry serves. As the default uncaught exception handler it sends a fatal exception
 * hit through the tracker (the stand-in keeps it, see GoogleAnalytics), asks the dispatcher to
 * dispatch, and then hands the exception on to the handler it replaced.
 */
package com.google.analytics.tracking.android;

import android.content.Context;

public class ExceptionReporter implements Thread.UncaughtExceptionHandler {

    private final Tracker mTracker;
    private final GAServiceManager mServiceManager;
    private final Thread.UncaughtExceptionHandler mOriginalHandler;
    private final StandardExceptionParser mParser;

    public ExceptionReporter(Tracker tracker, GAServiceManager serviceManager,
                             Thread.UncaughtExceptionHandler originalHandler, Context context) {
        if (tracker == null) {
            throw new NullPointerException("tracker cannot be null");
        }
        if (serviceManager == null) {
            throw new NullPointerException("serviceManager cannot be null");
        }
        mTracker = tracker;
        mServiceManager = serviceManager;
        mOriginalHandler = originalHandler;
        mParser = new StandardExceptionParser(context, null);
    }

    public Thread.UncaughtExceptionHandler getDefaultHandler() {
        return mOriginalHandler;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        try {
            String description = mParser.getDescription(thread == null ? null : thread.getName(), throwable);
            mTracker.send(MapBuilder.createException(description, true).build());
            mServiceManager.dispatchLocalHits();
        } catch (RuntimeException ignored) {
            // reporting must never hide the crash itself
        }
        if (mOriginalHandler != null) {
            mOriginalHandler.uncaughtException(thread, throwable);
        }
    }
}
