/*
 * Process-wide registry that maps each activity's decor view to a display name. get lazily creates
 * the single instance, addWindow registers a window, and removeWindow drops it by the same decor
 * view key. All access to the map is synchronized on the map itself.
 */
package com.branetra.news.utils.debug;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.branetra.news.utils.log.Log;

import java.util.HashMap;

/**
 * Keeps the windows of the running activities for the hierarchy viewer: each activity's decor view
 * with its title. This build serves them to no debugging client.
 */
public class ViewServer {

    private static final String TAG = "ViewServer";

    private static ViewServer sServer;

    private final HashMap<View, String> mWindows = new HashMap<View, String>();

    private ViewServer() {
    }

    public static ViewServer get(Context context) {
        if (sServer == null) {
            sServer = new ViewServer();
        }
        return sServer;
    }

    public void addWindow(Activity activity) {
        String name = activity.getTitle().toString();
        // An empty title falls back to the class name plus the identity hash. Otherwise the class
        // name is appended to the title in parentheses.
        if (name.length() == 0) {
            name = activity.getClass().getCanonicalName() + "/0x" + System.identityHashCode(activity);
        } else {
            name += "(" + activity.getClass().getCanonicalName() + ")";
        }
        synchronized (mWindows) {
            mWindows.put(activity.getWindow().getDecorView(), name);
        }
        Log.d(TAG, "window added: " + name);
    }

    public void removeWindow(Activity activity) {
        synchronized (mWindows) {
            mWindows.remove(activity.getWindow().getDecorView());
        }
    }
}
