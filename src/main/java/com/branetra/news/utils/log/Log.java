/*
 * Static logging facade with one shared flag. sDebuggable stays null until initializeWithContext
 * reads the application's FLAG_DEBUGGABLE bit. verbose() consults the flag on each v and d call,
 * while i, w and e always pass straight through.
 */
package com.branetra.news.utils.log;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * Thin wrapper over android.util.Log. It logs before initializeWithContext has run (the
 * application, services and jobs log first); once a context is known, verbose and debug lines are
 * dropped unless the app is debuggable.
 */
public class Log {

    /**
     * Null before initialization, then true or false from the application info; a later call with
     * another context overwrites it.
     */
    private static Boolean sDebuggable = null;

    /**
     * Lets subclasses set the flag by construction, with the same effect as calling
     * initializeWithContext.
     */
    protected Log(Context context) {
        initializeWithContext(context);
    }

    public static void initializeWithContext(Context context) {
        // A null context leaves the flag as it was, so logging keeps its previous behaviour.
        if (context != null) {
            sDebuggable = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        }
    }

    private static boolean verbose() {
        // True while uninitialized or debuggable. An app whose flags lack FLAG_DEBUGGABLE gives
        // false once initialized, which drops every v and d line.
        return sDebuggable == null || sDebuggable;
    }

    public static void v(String tag, String msg) {
        if (verbose()) {
            android.util.Log.v(tag, msg);
        }
    }

    public static void v(String tag, String msg, Throwable tr) {
        if (verbose()) {
            android.util.Log.v(tag, msg, tr);
        }
    }

    public static void d(String tag, String msg) {
        if (verbose()) {
            android.util.Log.d(tag, msg);
        }
    }

    public static void d(String tag, String msg, Throwable tr) {
        if (verbose()) {
            android.util.Log.d(tag, msg, tr);
        }
    }

    public static void i(String tag, String msg) {
        android.util.Log.i(tag, msg);
    }

    public static void i(String tag, String msg, Throwable tr) {
        android.util.Log.i(tag, msg, tr);
    }

    public static void w(String tag, String msg) {
        android.util.Log.w(tag, msg);
    }

    public static void w(String tag, String msg, Throwable tr) {
        android.util.Log.w(tag, msg, tr);
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        android.util.Log.e(tag, msg, tr);
    }
}
