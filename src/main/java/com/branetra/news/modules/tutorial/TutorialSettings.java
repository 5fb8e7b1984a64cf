/*
 * Keeps, in a private preferences file, whether each numbered tutorial has already been shown. A
 * single lazily created instance is shared and bound to the application context. A boolean
 * resource can turn tutorials off; when it does, every tutorial reads as already shown.
 */
package com.branetra.news.modules.tutorial;

import android.content.Context;
import android.content.SharedPreferences;

import com.branetra.news.R;

public class TutorialSettings {
    private static final String TAG = "TutorialSettings";
    private static final String PREFS = "tutorial_prefs";

    private static TutorialSettings instance;

    private SharedPreferences prefs;
    private static final String KEY_TUTORIAL_SHOWN = "KEY_TUTORIAL_SHOWN_";

    private boolean mShowTutorials = true;

    private TutorialSettings(Context appContext) {
        prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // When this resource is false, didShowTutorial returns true without reading prefs.
        mShowTutorials = appContext.getResources().getBoolean(R.bool.showTutorials);
    }

    /**
     * Returns null if the first call passes a null context; after that, the context argument is
     * ignored.
     */
    public static TutorialSettings getInstance(Context context) {
        if (instance == null && context != null) {
            instance = new TutorialSettings(context.getApplicationContext());
        }
        return instance;
    }

    public void markTutorialAsShown(int tutorialNumber) {
        markTutorialAsShown(tutorialNumber, true);
    }

    public void markTutorialAsShown(int tutorialNumber, boolean shown) {
        // Each tutorial gets its own key; for example, tutorial 2 becomes "KEY_TUTORIAL_SHOWN_2".
        // commit writes to disk synchronously before returning.
        prefs.edit().putBoolean(KEY_TUTORIAL_SHOWN + tutorialNumber, shown).commit();
    }

    public boolean didShowTutorial(int tutorialNumber) {
        if (!mShowTutorials) {
            return true;
        }
        return prefs.getBoolean(KEY_TUTORIAL_SHOWN + tutorialNumber, false);
    }

}
