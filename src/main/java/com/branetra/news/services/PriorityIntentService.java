package com.branetra.news.services;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.branetra.news.utils.log.Log;

import java.util.concurrent.PriorityBlockingQueue;

/**
 * Identical to IntentService, but supports priority queue
 * There are four kind of tasks type - low (background tasks), normal, high and absolute
 */
public abstract class PriorityIntentService extends Service {

    private static final String TAG = "DownloadService";

    public static final int LOW_PRIORITY = 25;
    public static final int NORMAL_PRIORITY = 50;
    public static final int HIGH_PRIORITY = 100;
    public static final int ABSOLUTE_PRIORITY = 500;
    public static final String EXTRA_PRIORITY = "priority";

    private String mName;
    private boolean mRedelivery;

    private volatile ServiceHandler mServiceHandler;
    private volatile Looper mServiceLooper;

    private PriorityBlockingQueue<QueueItem> mQueue;

    /**
     * Every start request posts one message. Each message takes the highest-priority queued
     * intent, not necessarily the one that posted it, so handling follows priority rather than
     * arrival.
     */
    private final class ServiceHandler extends Handler {
        private int mLastHandledStartId;

        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                QueueItem queueItem = mQueue.take();
                onHandleIntent(queueItem.intent);
                mLastHandledStartId = Math.max(mLastHandledStartId, queueItem.startId);
                // stopSelf is called with the highest handled start ID as soon as the queue is
                // empty after a handled intent.
                if (mQueue.isEmpty()) {
                    stopSelf(mLastHandledStartId);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Orders by higher priority first, then by lower startId, so equal priorities are first come,
     * first served. For example, ABSOLUTE (500) goes before HIGH (100), and a HIGH item with
     * startId 7 goes before a HIGH item with startId 9. compareTo never returns 0.
     */
    private final class QueueItem implements Comparable<QueueItem> {
        Intent intent;
        int startId;
        int priority;

        @Override
        public int compareTo(QueueItem other) {
            int result = -1;

            if (priority > other.priority ) {
                result = -1;
            } else if (priority < other.priority) {
                result = 1;
            } else if (startId < other.startId) {
                result = -1;
            } else {
                result = 1;
            }

            return result;
        }
    }

    /**
     * Creates a PriorityIntentService.
     *
     * @param name Used to name the worker thread, important only for debugging.
     */
    public PriorityIntentService(String name) {
        super();
        mName = name;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        HandlerThread thread = new HandlerThread("PriorityIntentService[" + mName + "]");
        thread.start();

        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);

        // The queue is created here because the system always calls onCreate before the first
        // onStartCommand.
        mQueue = new PriorityBlockingQueue<>();
    }

    @Override
    public void onDestroy() {
        // Quitting the looper ends the worker thread, and messages still pending are discarded.
        mServiceLooper.quit();
    }

    /**
     * You should not override this method for your PriorityIntentService. Instead,
     * override {@link #onHandleIntent}, which the system calls when the PriorityIntentService
     * receives a start request.
     * @see android.app.Service#onStartCommand
     */
    public void start(Intent intent, int startId) {
        QueueItem queueItem = new QueueItem();
        queueItem.intent = intent;
        queueItem.startId = startId;
        // Intents without EXTRA_PRIORITY get NORMAL_PRIORITY. Any other int is accepted and
        // ordered by its value, but logged as normal.
        int priority = intent.getIntExtra(EXTRA_PRIORITY, NORMAL_PRIORITY);
        queueItem.priority = priority;
        mQueue.add(queueItem);

        // The empty message only wakes the worker for one take().
        mServiceHandler.sendEmptyMessage(0);

        switch (priority) {
            case LOW_PRIORITY:
                Log.d(TAG, "Download with low priority");
                break;
            case HIGH_PRIORITY:
                Log.d(TAG, "Download with high priority");
                break;
            case ABSOLUTE_PRIORITY:
                Log.d(TAG, "Download with absolute priority (force download)");
                break;
            case NORMAL_PRIORITY:
            default:
                Log.d(TAG, "Download with normal priority");
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        start(intent, startId);
        // mRedelivery stays false unless setIntentRedelivery(true) is called.
        return mRedelivery ? START_REDELIVER_INTENT : START_NOT_STICKY;
    }

    /**
     * Sets intent redelivery preferences.  Usually called from the constructor
     * with your preferred semantics.
     *
     * <p>If enabled is true,
     * {@link #onStartCommand(android.content.Intent, int, int)} will return
     * {@link android.app.Service#START_REDELIVER_INTENT}, so if this process dies before
     * {@link #onHandleIntent(android.content.Intent)} returns, the process will be restarted
     * and the intent redelivered.  If multiple Intents have been sent, only the most
     * recent one is guaranteed to be redelivered.
     *
     * <p>If enabled is false (the default),
     * {@link #onStartCommand(android.content.Intent, int, int)} will return
     * {@link android.app.Service#START_NOT_STICKY}, and if the process dies, the Intent
     * dies along with it.
     */
    public void setIntentRedelivery(boolean enabled) {
        mRedelivery = enabled;
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same PriorityIntentService, but it will not hold up anything else.
     * When all requests have been handled, the PriorityIntentService stops itself,
     * so you should not call {@link #stopSelf}.
     *
     * @param intent The value passed to {@link
     *               android.content.Context#startService(android.content.Intent)}.
     */
    protected abstract void onHandleIntent(Intent intent);
}
