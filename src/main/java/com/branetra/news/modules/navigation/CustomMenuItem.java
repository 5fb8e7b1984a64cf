/*
 * A LinearLayout menu row that keeps its creating context and a numeric position. Each call that
 * sets the position first registers the view with the default EventBus and then stores the value.
 */
package com.branetra.news.modules.navigation;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import de.greenrobot.event.EventBus;

public class CustomMenuItem extends LinearLayout {
    private Context mContext;
    private long mPosition;

    public CustomMenuItem(Context context, android.util.AttributeSet attrs) {
        super(context, attrs);

        mContext = context;
    }

    public void setPosition(long p) {
        // Ensure that EventBus is ready to receive
        EventBus.getDefault().register(this);

        mPosition = p;
    }
}
