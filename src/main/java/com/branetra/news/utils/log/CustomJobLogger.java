/*
 * Adapts the job queue's CustomLogger to the app's Log class as one lazily created instance. Debug
 * messages are dropped even though isDebugEnabled reports true, while both error variants write
 * under the tag "Job" with the text followed by the space-joined arguments.
 */
package com.branetra.news.utils.log;

import android.content.Context;

import com.branetra.news.utils.MiscUtils;
import com.path.android.jobqueue.log.CustomLogger;

public class CustomJobLogger extends Log implements CustomLogger {

    private static CustomJobLogger INSTANCE;

    private CustomJobLogger(Context context) {
        super(context);

    }

    public static CustomJobLogger getInstance(Context context) {
        if (INSTANCE == null) {
            synchronized (CustomJobLogger.class) {
                if (INSTANCE == null) {
                    // Keeps the application context instead of the caller's, so a passed Activity
                    // is not held by the static instance.
                    INSTANCE = new CustomJobLogger(context.getApplicationContext());
                }
            }
        }

        return INSTANCE;
    }

    @Override
    public boolean isDebugEnabled() {
        return true;
    }

    @Override
    public void d(String text, Object... args) {
        // nothing
    }

    @Override
    public void e(Throwable t, String text, Object... args) {
        Log.e("Job", text + " " + MiscUtils.joiner(" ", args), t);
    }

    @Override
    public void e(String text, Object... args) {
        Log.e("Job", text + " " + MiscUtils.joiner(" ", args));
    }
}
