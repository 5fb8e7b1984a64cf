/*
 * Stand-in for the exception describer of Google Analytics v3 (com.google.analytics.tracking.android),
 * which no registry serves. Describes a throwable for an exception hit: the simple class name of its
 * root cause, the first stack frame inside the app (its package or one of the given packages, else
 * the first frame) and the thread name, e.g. "NullPointerException (@Foo:bar:12) {main}".
 */
package com.google.analytics.tracking.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class StandardExceptionParser {

    private final List<String> mPackages = new ArrayList<String>();

    public StandardExceptionParser(Context context, Collection<String> additionalPackages) {
        if (context != null) {
            mPackages.add(context.getApplicationContext().getPackageName());
        }
        if (additionalPackages != null) {
            for (String pkg : additionalPackages) {
                if (pkg != null && pkg.length() > 0) {
                    mPackages.add(pkg);
                }
            }
        }
    }

    public String getDescription(String threadName, Throwable t) {
        Throwable cause = t;
        while (cause != null && cause.getCause() != null && cause.getCause() != cause) {
            cause = cause.getCause();
        }
        StringBuilder sb = new StringBuilder();
        sb.append(cause == null ? "Unknown" : cause.getClass().getSimpleName());
        StackTraceElement frame = cause == null ? null : pickFrame(cause.getStackTrace());
        if (frame != null) {
            String className = frame.getClassName();
            sb.append(" (@")
                    .append(className.substring(className.lastIndexOf('.') + 1))
                    .append(':').append(frame.getMethodName())
                    .append(':').append(frame.getLineNumber())
                    .append(')');
        }
        if (threadName != null) {
            sb.append(" {").append(threadName).append('}');
        }
        return sb.toString();
    }

    private StackTraceElement pickFrame(StackTraceElement[] frames) {
        if (frames == null || frames.length == 0) {
            return null;
        }
        for (StackTraceElement frame : frames) {
            for (String pkg : mPackages) {
                if (frame.getClassName().startsWith(pkg)) {
                    return frame;
                }
            }
        }
        return frames[0];
    }
}
