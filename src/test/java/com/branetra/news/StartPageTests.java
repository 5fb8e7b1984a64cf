package com.branetra.news;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.branetra.auth.ErasmoSettings;
import com.branetra.news.utils.DisplayUtils;
import com.branetra.news.utils.MiscUtils;
import com.branetra.news.utils.cache.StartDataFetcherJob;
import com.path.android.jobqueue.JobManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import de.greenrobot.event.EventBus;
import se.emilsjolander.flipview.FlipView;

import standins.AccessServer;
import standins.NewsCloudFlip;
import standins.StandIns;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the start page and ressort tests share, not a test: a clean start (stand-ins up, no grants,
 * a fresh app process as {@link AppProcess#fresh()} makes it, the start page's own state forgotten),
 * starting and ending its activities, and reading the screen.
 */
public final class StartPageTests {

    private StartPageTests() {
    }

    /**
     * Each activity launch started, in order, so finish can take all of them down; cleared by
     * reset and finish.
     */
    private static final List<ActivityController<?>> STARTED = new ArrayList<ActivityController<?>>();

    /** Forgets what an earlier test left in the process, as a new process of the app would. */
    public static void reset() {
        STARTED.clear();
        // A static flag that outlives a test would otherwise leave the tutorial counted as open.
        MiscUtils.IS_TUTORIAL_OPEN = false;
        // Cleared before the process is made fresh, so the row count is worked out again from this
        // test's first screen.
        forgetRowCount();
        StandIns.start();
        AccessServer.reset();
        NewsCloudFlip.reset();
        AppProcess.fresh();
        // The static count is zeroed before the new subscriber is registered, so fetches of an
        // earlier test do not count.
        Fetches.count = 0;
        EventBus.getDefault().register(new Fetches());
    }

    /** Counts the start data the app's fetches delivered on the main thread. */
    public static final class Fetches {
        /**
         * volatile, so a read from another thread sees the latest value.
         */
        static volatile int count;

        /**
         * EventBus finds this method by its name and delivers the event on the main thread.
         */
        public void onEventMainThread(StartDataFetcherJob.OnStartDataFetchedEvent event) {
            count++;
        }
    }

    /** True once both fetches of a first start have come and the flip view shows a page. */
    public static boolean startPageShown(FlipView flip) {
        // Fewer than two fetches means false even with pages shown: after one fetch, count is 1
        // and nothing further is checked.
        if (Fetches.count < 2 || flip.getPageCount() == 0) {
            return false;
        }
        for (int i = 0; i < flip.getChildCount(); i++) {
            // A page is the shown one when its R.id.currentFlipView tag is Boolean.TRUE; equals on
            // TRUE also covers a child with no tag.
            if (Boolean.TRUE.equals(flip.getChildAt(i).getTag(R.id.currentFlipView))) {
                return true;
            }
        }
        return false;
    }

    /** Runs until the condition holds; fails the test after thirty seconds. */
    public static void until(BooleanSupplier done) throws InterruptedException {
        // runUntil gives false once the 30000 ms are up without the condition holding.
        if (!AppProcess.runUntil(done, 30000)) {
            fail("timed out waiting");
        }
    }

    /** Checks that may throw, see {@link #eventually}. */
    public interface Checks {
        void run() throws Exception;
    }

    /**
     * Runs the app until the checks pass, for at most thirty seconds, then runs them once more, so
     * that a failure tells what is wrong.
     */
    public static void eventually(Checks checks) throws Exception {
        AppProcess.runUntil(() -> {
            try {
                checks.run();
                return true;
            } catch (Exception | AssertionError e) {
                return false;
            }
        }, 30000);
        // This last run throws the real failure if the checks never passed.
        checks.run();
    }

    /**
     * Moves the app's clock on by the given time, in steps, letting the background threads and
     * the services run in between: for checks that something does not happen by then.
     */
    public static void runFor(long millis) throws InterruptedException {
        // The time goes in 50 ms steps and rounds up: 120 ms runs steps at 0, 50 and 100, so 150
        // ms in all.
        for (long done = 0; done < millis; done += 50) {
            // idleFor moves the main looper's clock on and runs the tasks that fall due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            AppProcess.startServices();
            // A real pause, since the background threads run on wall-clock time, not the looper's
            // clock.
            Thread.sleep(10);
        }
    }

    /** Taps the drawer's row at the position, as a finger would. */
    public static void tapRow(Activity activity, int position) {
        ListView drawer = (ListView) activity.findViewById(R.id.navigation_drawer);
        // The row's view is built from the adapter with no view to reuse, and the position is
        // passed as the item id too.
        drawer.performItemClick(drawer.getAdapter().getView(position, null, drawer), position, position);
    }

    /**
     * Starts the activity on screen as the system would. The app's background jobs wait until it
     * is resumed: on a device the answers of the servers take longer than an activity's start.
     */
    public static <T extends Activity> ActivityController<T> launch(Class<T> type, Intent intent) {
        JobManager jobs = CustomApplication.getInstance().getJobManager();
        // Stopped during setup so jobs queued in onCreate run only once the activity is resumed,
        // then started again.
        jobs.stop();
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        jobs.start();
        STARTED.add(controller);
        return controller;
    }

    /**
     * Ends the activities started, once their images have come, so that they no longer take the
     * app's events, and leaves the stand-ins as found.
     */
    public static void finish() throws InterruptedException {
        // 300 ms more of running first, so the images under way arrive before the activities end.
        AppProcess.run(300);
        for (ActivityController<?> controller : STARTED) {
            try {
                // An activity the test already paused or destroyed throws here; that is ignored so
                // the rest are still ended.
                controller.pause().stop().destroy();
            } catch (RuntimeException e) {
                // already paused or ended by the test
            }
        }
        STARTED.clear();
        AccessServer.reset();
        NewsCloudFlip.reset();
        forgetRowCount();
    }

    /** The number of tile rows is kept per process, worked out from the first screen size seen. */
    private static void forgetRowCount() {
        // -1 is the value the field is reset to, so the next use works the row count out anew.
        ReflectionHelpers.setStaticField(DisplayUtils.class, "flipRowCount", -1);
    }

    /**
     * As {@link AppProcess#until}, drawing the activity's window at each step as a device does, so
     * views slide on.
     */
    public static void drawnUntil(Activity activity, BooleanSupplier condition) throws InterruptedException {
        final View decor = activity.getWindow().getDecorView();
        // The decor view must already have a size: a zero width or height makes createBitmap throw
        // IllegalArgumentException.
        final Canvas frame = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        until(() -> {
            // Drawing before each test lets running animations advance, as a frame on a device
            // would.
            decor.draw(frame);
            return condition.getAsBoolean();
        });
    }

    /** The class names of the activities the app has started since the last look. */
    public static List<String> startedNames() {
        List<String> names = new ArrayList<String>();
        // Drains every recorded start request, so the next call lists only later ones.
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            // A request without an explicit component is listed by its string form instead of a
            // class name.
            names.add(next.getComponent() == null ? String.valueOf(next) : next.getComponent().getClassName());
        }
        return names;
    }

    /** The shown views below the root with the given id, in layout order. */
    public static List<View> views(View root, int id) {
        List<View> found = new ArrayList<View>();
        collect(root, id, found);
        return found;
    }

    private static void collect(View view, int id, List<View> found) {
        // A view that is not VISIBLE is skipped along with its whole subtree, even if a child
        // matches.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view.getId() == id) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), id, found);
            }
        }
    }

    /** The texts of the shown text views with the given id. */
    public static List<String> texts(View root, int id) {
        List<String> texts = new ArrayList<String>();
        for (View view : views(root, id)) {
            texts.add(((TextView) view).getText().toString());
        }
        return texts;
    }

    /** The shown view with the given id whose own text view with the text id reads the text. */
    public static View withText(View root, int id, int textId, String text) {
        for (View view : views(root, id)) {
            for (View label : views(view, textId)) {
                // The label must lie inside the candidate view, so a matching text elsewhere does
                // not count.
                if (text.equals(((TextView) label).getText().toString())) {
                    return view;
                }
            }
        }
        fail("no view shows " + text);
        // fail always throws; the return is only there for the compiler.
        return null;
    }

    public static View content(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    /** Grants the reader of this device the articles' profile at the access server. */
    public static void grantArticles() {
        Context app = RuntimeEnvironment.getApplication();
        // The grant goes to this device's udid under the profile name from the app's resources.
        AccessServer.grantProfile(ErasmoSettings.getInstance(app).getUdid(), app.getString(R.string.erasmo_profile_article));
    }
}
