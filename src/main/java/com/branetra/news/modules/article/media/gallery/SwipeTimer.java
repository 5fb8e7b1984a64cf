/*
 * Automatically advances a ViewPager, cancelling the given earlier tasks first. A Timer task fires
 * every 8 seconds after a 9 second delay and posts one step to the Handler's thread. Callers keep
 * the returned task and pass it back later.
 */
package com.branetra.news.modules.article.media.gallery;

import android.os.Handler;
import android.support.v4.view.ViewPager;

import com.branetra.news.utils.log.Log;

import java.util.Timer;
import java.util.TimerTask;

public class SwipeTimer {

    private static final String TAG = "SwipeTimer";

    public static TimerTask initAutoSwipeTimer(ViewPager pager,Timer timer, TimerTask...tasks) {
        return initScheduler(pager, 9000, timer, tasks);
    }

    private static TimerTask initScheduler(final ViewPager pager,int delay, Timer timer, TimerTask...tasks) {
        TimerTask returntask = null;
        // max is fixed at scheduling time; with 5 pages it is 4, so the pages go 3, 4, 0, 1.
        final int max = pager.getAdapter().getCount() - 1;
        final Runnable update = new Runnable() {

            public void run() {
                try {
                    int i = pager.getCurrentItem();
                    i = (i == max) ? 0 : i + 1;
                    pager.setCurrentItem(i);
                } catch (IllegalStateException e) {
                    Log.e(TAG, "pager content changed!");
                    return;
                }
            }
        };
        // new Handler() binds to the calling thread's Looper, so this must be called on a thread
        // that has one, normally the UI thread, where setCurrentItem may run.
        final Handler handler = new Handler();

        try{
            timer.purge();
            for(TimerTask t : tasks) {
                t.cancel();
            }
            timer.purge();
            returntask = new TimerTask() {
                @Override
                public void run() {
                    handler.post(update);
                }
            };
            timer.schedule(returntask, delay, 8000);
        } catch(Exception e){
            Log.d(TAG, "Scheduling failed: ", e);
        }
        return returntask;
    }
}
