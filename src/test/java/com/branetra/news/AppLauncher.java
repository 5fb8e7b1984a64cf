/*
 * Runs the app inside Robolectric as a device would and reports one screen. start picks the
 * activity and fills its intent from system properties, then sets it up. Next it runs idle and, if
 * a key is named, presses it and runs idle again. Afterwards print walks the view tree to standard
 * output and write renders the decor view to a PNG. idle and startServices form the work loop:
 * each step advances the main looper's clock, hands on service starts through AppProcess and draws
 * a frame.
 */
package com.branetra.news;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import standins.StandIns;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: hosts the app in Robolectric the way a device would. Not a test; run it with
 * {@code mvn test -Dtest=AppLauncher [-Dactivity=<class>] [-Dextras=key=value,...] [-Dseconds=N]
 * [-Dkey=<KeyEvent name, e.g. KEYCODE_MENU>]}.
 * It starts the server stand-ins (stubs/standins), boots the application from the manifest, starts the launcher activity (or the one named),
 * runs the main looper and the app's background work (its threads and the services it starts) until
 * they are idle, presses the key if one is named, then prints what the screen shows and writes a PNG
 * of it to the build folder's screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        StandIns.start();
        Intent intent;
        String name = System.getProperty("activity", "");
        if (name.isEmpty()) {
            // With no activity named, the package manager's launch intent picks the launcher
            // activity from the manifest.
            intent = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        } else {
            intent = new Intent(RuntimeEnvironment.getApplication(), Class.forName(name));
        }
        // Extras are put as strings, and each comma-separated pair splits at its first '=', so
        // "q=a=b" puts key q with value a=b. A pair with no '=', or one that starts with it, is
        // skipped; this includes the empty string that an unset property gives.
        for (String pair : System.getProperty("extras", "").split(",")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                intent.putExtra(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        // The activity class is read from the intent's component, which serves both the launch
        // intent and one built from a class name.
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        Activity activity = controller.get();
        idle(activity, Long.parseLong(System.getProperty("seconds", "10")) * 1000);
        String key = System.getProperty("key", "");
        if (!key.isEmpty()) {
            int code = KeyEvent.keyCodeFromString(key);
            activity.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
            idle(activity, 2000);
        }
        // The activity on screen may have started another one.
        Intent next = shadowOf(activity).peekNextStartedActivity();
        if (next != null) {
            System.out.println("started next: " + next);
        }
        print(activity);
        write(activity.getWindow().getDecorView(), new File(System.getProperty("screen", "target/screen.png")));
    }

    /**
     * Runs the main looper, its clock going on in 100 ms steps, with time for background threads,
     * until nothing has been left to run for a second or time is up. Each step draws a frame, as a
     * device does, so that scrolling and sliding views move on.
     */
    private static void idle(Activity activity, long millis) throws InterruptedException {
        View decor = activity.getWindow().getDecorView();
        // The canvas is at least one pixel each way, because the decor view may not be laid out
        // yet and a bitmap with a width or height of 0 cannot be created.
        Canvas frame = new Canvas(Bitmap.createBitmap(Math.max(1, decor.getWidth()),
                Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888));
        long end = System.currentTimeMillis() + millis;
        int quiet = 0;
        // The loop stops at the deadline or after ten quiet steps in a row, which at 100 ms of
        // sleep each is about a second with nothing to do.
        while (System.currentTimeMillis() < end && quiet < 10) {
            // busy is read before idleFor so that tasks already queued at the start of the step
            // count as work.
            boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The compound assignment, unlike ||, always calls startServices, so service intents
            // are handed on even in steps already known to be busy.
            busy |= startServices();
            decor.draw(frame);
            quiet = busy ? 0 : quiet + 1;
            Thread.sleep(100);
        }
    }

    /**
     * Starts the services the app asked for, as {@link AppProcess#startServices()} does. A service
     * that fails is reported, and the run goes on.
     */
    private static boolean startServices() {
        try {
            return AppProcess.startServices();
        } catch (Throwable e) {
            System.out.println("a service failed: " + e);
            // A failure counts as busy, so the quiet count starts again and the loop does not end
            // on that step.
            return true;
        }
    }

    private static void print(Activity activity) {
        System.out.println("== screen of " + activity.getClass().getName());
        CharSequence title = activity.getTitle();
        // The title comes from the support action bar if there is one, else from the framework
        // action bar, else from the activity's own title.
        if (activity instanceof android.support.v7.app.AppCompatActivity
                && ((android.support.v7.app.AppCompatActivity) activity).getSupportActionBar() != null) {
            title = ((android.support.v7.app.AppCompatActivity) activity).getSupportActionBar().getTitle();
        } else if (activity.getActionBar() != null) {
            title = activity.getActionBar().getTitle();
        }
        System.out.println("action bar: " + title);
        print(activity.getWindow().getDecorView(), "  ");
    }

    private static void print(View view, String indent) {
        // A view that is not visible is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof WebView) {
            System.out.println(indent + "web: " + shadowOf((WebView) view).getLastLoadedUrl());
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + "text: " + ((TextView) view).getText());
        }
        // List views are printed from their adapter's items, each by its string form, so rows off
        // screen appear too and the list's child views are not walked.
        if (view instanceof AbsListView) {
            Adapter adapter = ((AbsListView) view).getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                System.out.println(indent + "row " + i + ": " + adapter.getItem(i));
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }

    private static void write(View view, File file) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
                Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen written to " + file.getAbsolutePath());
    }
}
