/*
 * Stand-in for the outside switch widget backport (org.jraf.android.backport.switchwidget.Switch),
 * which no registry serves. The platform's android.widget.Switch does this work; this subclass
 * only keeps the name the app's code and layouts use, with the constructors a layout inflater needs.
 */
package org.jraf.android.backport.switchwidget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * As a platform Switch it needs the API level that brought android.widget.Switch, unlike the
 * backport, which serves older Android versions.
 */
public class Switch extends android.widget.Switch {

    public Switch(Context context) {
        super(context);
    }

    public Switch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Switch(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
