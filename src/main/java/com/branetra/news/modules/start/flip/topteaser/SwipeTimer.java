/*
 * Advances a LoopViewPager one page at a time on a fixed schedule, wrapping from the last adapter
 * index back to 0. initScheduler first cancels the tasks it is given, then schedules a new
 * TimerTask on the caller's Timer. That task posts the page change through a Handler, so the pager
 * is changed on the thread that created the Handler rather than on the Timer thread. The returned
 * task is what a caller passes back on the next call so that it gets cancelled.
 */
package com.branetra.news.modules.start.flip.topteaser;

import android.os.Handler;

import com.imbryk.viewPager.LoopViewPager;
import com.branetra.news.utils.log.Log;

import java.util.Timer;
import java.util.TimerTask;

public class SwipeTimer {

    private static final String TAG = "SwipeTimer";


    public static TimerTask initAutoSwipeTimer(LoopViewPager pager, Timer timer, TimerTask... runningTask) {
        // The first swipe comes after 9000 ms; the repeat period of 8000 ms is fixed inside
        // initScheduler.
        return initScheduler(pager, 9000, timer, runningTask);
    }

    private static TimerTask initScheduler(LoopViewPager pager, int initialDelay, Timer timer, TimerTask... runningTask) {
        TimerTask scheduleTask = null;
        final LoopViewPager finalPager = pager;
        // The last index is read once, at scheduling time: with 5 articles max is 4, so item 4
        // goes to 0 and any other item n goes to n + 1.
        final int max = pager.getAdapter().getCount() - 1;

        final Runnable update = new Runnable() {
            public void run() {
                try {
                    int position = finalPager.getCurrentItem();
                    int newPosition;
                    if (position == max) {
                        newPosition = 0;
                    } else {
                        newPosition = position + 1;
                    }
                    finalPager.setCurrentItem(newPosition);
                } catch (IllegalStateException e) {
                    Log.e(TAG, "pager content changed!");
                }
            }
        };

        // Handler() binds to the calling thread's Looper, so this must run on a thread that has
        // one, such as the main thread.
        final Handler handler = new Handler();
        try {
            timer.purge();
            for (TimerTask task : runningTask) {
                task.cancel();
            }
            timer.purge();

            scheduleTask = new TimerTask() {
                @Override
                public void run() {
                    handler.post(update);
                }
            };
            long delay = initialDelay;
            long period = 8000;
            // schedule throws IllegalStateException if the Timer was cancelled or the task was
            // already scheduled; the catch below logs it and null is returned.
            timer.schedule(scheduleTask, delay, period);
        } catch (Exception e) {
            Log.d(TAG, "Scheduling failed: ", e);
        }
        return scheduleTask;
    }
}
