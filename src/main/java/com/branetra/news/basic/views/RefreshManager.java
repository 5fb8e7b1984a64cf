/*
 * Shows a spinning action view on a refresh menu item while a refresh runs. The rotation repeats
 * without end, and on each repeat it checks the shared progress flag, so after onRefreshDone the
 * spin stops at the next full cycle and the item's action view is removed.
 */
package com.branetra.news.basic.views;

import android.content.Context;
import android.support.v4.view.MenuItemCompat;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.branetra.news.R;

public class RefreshManager
{
    private final MenuItem mRefreshItem;
    private final Animation mRotationAnimation;

    /**
     * Static, so it is shared by all instances; each constructor resets it to false.
     */
    private static boolean IS_REFRESH_IN_PROGRESS = false;

    public RefreshManager(Context context, MenuItem refreshItem)
    {
        mRefreshItem = refreshItem;

        mRotationAnimation = AnimationUtils.loadAnimation(context, R.anim.rotate);
        mRotationAnimation.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {

            }

            @Override
            public void onAnimationEnd(Animation animation)
            {

            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {
                // Checked only at the end of a cycle, which is why the spin always finishes the
                // turn it is on.
                if (!IS_REFRESH_IN_PROGRESS)
                    stopAnimation();
            }
        });

        IS_REFRESH_IN_PROGRESS = false;
        mRotationAnimation.setRepeatCount(Animation.INFINITE);
    }

    public void onRefreshStarted()
    {
        // Calls made while a refresh is running are ignored, so the animation is not restarted.
        if (!IS_REFRESH_IN_PROGRESS)
        {
            IS_REFRESH_IN_PROGRESS = true;
            // Removes any action view left from an earlier refresh before a fresh one is set.
            stopAnimation();

            MenuItemCompat.setActionView(mRefreshItem, R.layout.refresh_action_view);
            View actionView = mRefreshItem.getActionView();
            if (actionView != null)
            {
                actionView.setVisibility(View.VISIBLE);
                actionView.startAnimation(mRotationAnimation);
            }
        }
    }

    public void onRefreshDone()
    {
        IS_REFRESH_IN_PROGRESS = false;
    }

    public void stopAnimation()
    {
        View actionView = mRefreshItem.getActionView();
        if (actionView != null)
        {
            actionView.clearAnimation();
            actionView.setVisibility(View.GONE);
            // Clearing the action view puts the menu item back to its normal look.
            MenuItemCompat.setActionView(mRefreshItem, null);
        }
    }
}
