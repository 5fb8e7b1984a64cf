/*
 * Holds a flag, set once when the class loads, telling whether the device runs API level 8 or
 * higher.
 */
package com.branetra.news.utils.text;

import android.os.Build;
import android.view.Display;
import android.view.View;
import android.widget.TextView;

public class TextFlowHelper {

    /**
     * Stays at its default false below API level 8, because the static block only ever sets it to
     * true.
     */
    private static boolean mNewClassAvailable;

    static {
        if (Build.VERSION.SDK_INT >= 8) {
            mNewClassAvailable = true;
        }
    }

    public static void tryFlowTextLeft(String text, View thumbnailView, TextView messageView, Display display, int addPadding) {
    }
}
