/*
 * Gathers unrelated helpers: network checks, launching other apps whose package names come from
 * string resources, and MD5 hex hashing, which FileUtils uses for cache names. It also reads
 * streams, checks arguments, writes view screenshots through Cache, schedules tutorials, joins
 * strings and partitions lists. Static helpers need no instance; the instance methods run on a
 * singleton that holds the application context. All callers share the static IS_TUTORIAL_OPEN flag
 * for tutorial scheduling. App launching reports problems through OnFailedListener rather than by
 * throwing.
 */
package com.branetra.news.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.branetra.news.modules.tutorial.TutorialActivity;
import com.branetra.news.utils.cache.Cache;
import com.branetra.news.utils.log.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MiscUtils {

    private static final String TAG = "MiscUtils";

    /**
     * Set to true as soon as a tutorial is posted, and openTutorialScreen does nothing while it is
     * true. Nothing in this class sets it back to false.
     */
    public static boolean IS_TUTORIAL_OPEN = false;

    /**
     * These are the selectors openTutorialScreen accepts; any other value matches no case and is
     * ignored.
     */
    public static final int TUTORIAL_ARTICLE = 0;
    public static final int TUTORIAL_MENU = 1;
    public static final int TUTORIAL_HOME = 2;

    /**
     * Built on the first getInstance call from that call's application context; contexts passed
     * later are ignored.
     */
    private static MiscUtils instance = null;
    private Context mContext;

    private MiscUtils(Context appContext) {
        this.mContext = appContext;
    }

    public static MiscUtils getInstance(Context context) {
        if (instance == null) {
            instance = new MiscUtils(context.getApplicationContext());
        }
        return instance;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo is null when there is no default network, which counts as
        // unavailable.
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return (activeNetwork != null && activeNetwork.isConnected());
    }

    public static boolean isConnectingToInternet(Context _context) {
        ConnectivityManager connectivity = (ConnectivityManager) _context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null) {
            // Scans every network, not just the active one, and returns true at the first one in
            // CONNECTED state.
            NetworkInfo[] info = connectivity.getAllNetworkInfo();
            if (info != null) {
                for (int i = 0; i < info.length; i++)
                    if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                        Log.d(TAG, "isConnectingToInternet: Connected To Internet");
                        return true;
                    }

            }
        }
        return false;
    }

    /**
     * appPackage is a string resource id that holds the package name, not the name itself.
     */
    public boolean isAppInstalled(int appPackage) {

        PackageManager pm = mContext.getPackageManager();
        boolean app_installed = false;
        try {
            String packageName = mContext.getString(appPackage);
            // Only the throw matters here: looking up an absent package throws
            // NameNotFoundException, which maps to false.
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {

            Log.w(TAG, "App not found", e);
            app_installed = false;
        }
        return app_installed;
    }

    public void startApp(int appPackage, OnFailedListener failedListener) {
        startApp(appPackage, 0, failedListener);
    }

    /**
     * A non-zero appAction names a string resource that is parsed as a URI and opened with
     * ACTION_VIEW; 0 means launch by package. If viewing throws, for example because no activity
     * handles the URI, the method falls back to launching by package.
     */
    public void startApp(int appPackage, int appAction, OnFailedListener failedListener) {

        Intent LaunchIntent = new Intent();
        PackageManager manager = mContext.getPackageManager();

        try {
            if (appAction != 0) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mContext
                        .getString(appAction)));
                mContext.startActivity(intent);
            } else {
                launchWithPackageName(appPackage, manager, failedListener);
            }
        } catch (Exception LaunchIntentException) {
            launchWithPackageName(appPackage, manager, failedListener);
        }
    }

    private void launchWithPackageName(int appPackage, PackageManager manager,
                                       OnFailedListener failedListener) {
        try {
            // getLaunchIntentForPackage returns null when the package has no launcher activity.
            // The resulting exception, like any other failure to start, lands in the catch and is
            // reported through onStartingAppFailed.
            Intent LaunchIntent = manager.getLaunchIntentForPackage(mContext.getString(appPackage));
            LaunchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            mContext.startActivity(LaunchIntent);
        } catch (Exception e) {
            Log.e(TAG, "Error while starting app.", e);
            failedListener.onStartingAppFailed();
        }
    }

    public void startAppIfInstalled(int appPackage, OnFailedListener failedListener) {
        startAppIfInstalled(appPackage, 0, failedListener);
    }

    /**
     * Installation is checked first, so a missing app gets onNotInstalled while later launch
     * problems get onStartingAppFailed.
     */
    public void startAppIfInstalled(int appPackage, int appAction, OnFailedListener failedListener) {
        if (isAppInstalled(appPackage)) {
            startApp(appPackage, appAction, failedListener);
        } else {
            failedListener.onNotInstalled();
        }
    }

    /**
     * Creates an MD5 string representation of the input.
     */
    public static String md5(String s) {

        String res = "";
        try {
            MessageDigest algorithm = MessageDigest.getInstance("MD5");
            algorithm.reset();
            // The string's bytes come from the default charset.
            algorithm.update(s.getBytes());
            byte[] md5 = algorithm.digest();
            for (int i = 0; i < md5.length; i++) {
                // Masking with 0xFF turns the signed byte into 0..255, so byte -1 gives "ff"
                // rather than "ffffffff". A value below 16, such as 10, gives "a" and is padded to
                // "0a". Each of the 16 digest bytes adds two digits, for 32 characters in all.
                String tmp = Integer.toHexString(0xFF & md5[i]);
                if (tmp.length() == 1) {
                    res += "0" + tmp;
                } else {
                    res += tmp;
                }
            }
        } catch (NoSuchAlgorithmException ex) {
        }
        return res;
    }

    public boolean playServicesAvailable() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext);
        return resultCode == ConnectionResult.SUCCESS;
    }

    public String readInputStream(String url, InputStream inputStream) {

        // Stays null if reading fails; the url is used only in log messages.
        String responseString = null;
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                // Line terminators are dropped, so the lines are joined end to end.
                sb.append(line);
            }
            responseString = sb.toString();
        } catch (Exception e) {
            Log.w(TAG, "Error while reading response " + url);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    Log.w(TAG, "Error while closing reader of " + url, e);
                }
            }
        }

        return responseString;
    }

    public static void checkArgument(boolean expression, String errorMessageTemplate,
            Object... errorMessageArgs) {
        if (!expression) {
            // The template uses String.format placeholders. For example, checkArgument(n > 0, "bad
            // size %d", n) with n = 0 throws with the message "bad size 0".
            throw new IllegalArgumentException(String.format(errorMessageTemplate, errorMessageArgs));
        }
    }

    public String takeScreenShot(String screenshotName, View sv) {

        Bitmap screenshotBitmap = loadBitmapFromView(sv);
        if (screenshotBitmap == null) {
            // Returns an empty string when the view yields no bitmap; otherwise the result is
            // whatever Cache.writeToCache returns.
            return "";
        }
        return Cache.getInstance(mContext).writeToCache(screenshotBitmap, screenshotName);

    }

    public static Bitmap loadBitmapFromView(View v) {
        // measure the view first if it has not been measured yet
        if (v.getMeasuredHeight() <= 0) {
            v.measure(WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT);
        }

        Bitmap b = null;
        // A bitmap is made only when the laid-out width and height are both positive; otherwise
        // null is returned and nothing is drawn.
        if (v.getHeight() > 0 && v.getWidth() > 0) {
            b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(b);
            // Re-applies the view's current bounds, then draws it into the canvas backed by the
            // bitmap.
            v.layout(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
            v.draw(c);
        }
        return b;
    }

    public void openTutorialScreen(int whichTutorialToShow, Handler handler) {
        // The default delay is 1000 ms.
        openTutorialScreen(whichTutorialToShow, handler, 1000);
    }

    public void openTutorialScreen(int whichTutorialToShow, Handler handler, int delay) {
        // The flag is set before posting, so a second call made before the first runnable runs is
        // also ignored.
        if (IS_TUTORIAL_OPEN == false) {
            switch (whichTutorialToShow) {
                case MiscUtils.TUTORIAL_ARTICLE:
                    IS_TUTORIAL_OPEN = true;
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            TutorialActivity.startArticleTutorial(mContext, null);
                        }
                    }, delay);
                    break;
                case MiscUtils.TUTORIAL_MENU:
                    IS_TUTORIAL_OPEN = true;
                    // The menu tutorial is posted without delay; the delay argument has no effect
                    // for it.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            TutorialActivity.startMenuTutorial(mContext, null);
                        }
                    });
                    break;
                case MiscUtils.TUTORIAL_HOME:
                    IS_TUTORIAL_OPEN = true;
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // This check runs when the delayed runnable fires, not when it is
                            // posted.
                            if (!navigationIsOpen()) {
                                TutorialActivity.startHomeTutorial(mContext, null);
                            }
                        }
                    }, delay);
                    break;
            }
        }
    }

    private boolean navigationIsOpen() {
        return false;
    }

    /**
     * Callbacks used by startApp and startAppIfInstalled; only startAppIfInstalled calls
     * onNotInstalled.
     */
    public interface OnFailedListener {
        void onStartingAppFailed();

        void onNotInstalled();
    }

    /**
     * Varargs form. A List argument selects the List overload instead of being treated as a single
     * item.
     */
    public static String joiner(String separator, Object... inputList) {
        return joiner(separator, Arrays.asList(inputList));
    }

    public static String joiner(String separator, List<?> inputList) {

        StringBuilder completeString = new StringBuilder();

        int inputListSize = inputList.size();
        for (int i = 0; i < inputListSize; i++) {
            Object object = inputList.get(i);
            completeString.append(object.toString());

            // The separator goes only between items: joiner(", ", "a", "b", "c") gives "a, b, c",
            // and an empty list gives "".
            if (i < inputListSize - 1) {
                completeString.append(separator);
            }
        }

        return completeString.toString();
    }

    public static <T> List<List<T>> partitionList(List<T> a, int size) {
        List<List<T>> articleLists = new ArrayList<List<T>>();

        // Starts a new group every size items: 5 items with size 2 give [[a, b], [c, d], [e]], and
        // an empty list gives an empty result.
        for (int i = 0; i < a.size(); i += size) {
            List<T> groupedArticles = new ArrayList<T>();
            for (int j = 0; j < size; j++) {
                // the last group may be shorter than size
                if (i + j < a.size()) {
                    groupedArticles.add(a.get(i + j));
                }
            }
            articleLists.add(groupedArticles);
        }
        return articleLists;
    }

}
