/*
 * Deletes cached items that are not favourites and are older than five days, running as an
 * IntentService on its worker thread. setServiceAlarm schedules the service to run once a day
 * through AlarmManager, or cancels that schedule.
 */
package com.branetra.news.services;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.branetra.news.modules.download.CachePreferences;

import org.joda.time.DateTime;

public class DeletionService extends IntentService {

    private static final String TAG = "DeletionService";
    /**
     * 24*60*60*1000 = 86,400,000 ms, which fits in int arithmetic before it is widened to long.
     */
    private static final long TIMER_PERIOD = 24*60*60*1000; // 24 hours


    public DeletionService() {
        super("DeletionService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        CachePreferences settings = CachePreferences.getInstance(this);
        // The cutoff is an epoch-millisecond time five days before now;
        // CachePreferences.deleteAllNoFavourites receives it.
        settings.deleteAllNoFavourites(
                DateTime.now().minusDays(5).getMillis()
        );

    }


    public static void setServiceAlarm(Context context, boolean isOn) {
        Intent intent = new Intent(context, DeletionService.class);
        // Request code 0 and flags 0 give the same PendingIntent on each call, so the cancel
        // branch matches the alarm set earlier.
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, 0);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (isOn) {
            // RTC does not wake the device; the first run is due immediately and then repeats
            // every TIMER_PERIOD.
            alarmManager.setRepeating(AlarmManager.RTC, System.currentTimeMillis(),
                    TIMER_PERIOD, pendingIntent);
        } else {
            // Cancels both the alarm and the PendingIntent itself.
            alarmManager.cancel(pendingIntent);
            pendingIntent.cancel();
        }
    }
}
