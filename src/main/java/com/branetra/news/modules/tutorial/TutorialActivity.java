/*
 * Shows one of three full-screen tutorial overlays, chosen by an int extra that the static start
 * helpers put into the launching intent. onCreate matches that extra against the MiscUtils
 * tutorial constants to pick the layout and remember which tutorial is open. Any other value
 * finishes the activity at once. A tap on the overlay's main view records the tutorial as shown in
 * TutorialSettings, clears the shared MiscUtils.IS_TUTORIAL_OPEN flag and closes the screen.
 */
package com.branetra.news.modules.tutorial;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import com.branetra.news.R;
import com.branetra.news.utils.MiscUtils;

public class TutorialActivity extends Activity {
    private static final String ARG_SCREEN_SHOT_PATH = "ARG_SCREEN_SHOT_PATH";
    private static final String ARG_TYPE = "ARG_TYPE";

    /**
     * Which tutorial is on screen, set in onCreate and read by the click listener when saving the
     * shown state.
     */
    private int mCurrentTutorial;

    public static void startArticleTutorial(Context context, String screenShotPath) {
        Intent intent = new Intent(context, TutorialActivity.class);
        intent.putExtra(ARG_SCREEN_SHOT_PATH, screenShotPath);
        intent.putExtra(ARG_TYPE, 0);
        // NEW_TASK lets these helpers start the activity from a context that is not an Activity,
        // such as the application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void startMenuTutorial(Context context, String screenShotPath) {
        Intent intent = new Intent(context, TutorialActivity.class);
        intent.putExtra(ARG_SCREEN_SHOT_PATH, screenShotPath);
        intent.putExtra(ARG_TYPE, 1);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void startHomeTutorial(Context context, String screenShotPath) {
        Intent intent = new Intent(context, TutorialActivity.class);
        intent.putExtra(ARG_SCREEN_SHOT_PATH, screenShotPath);
        intent.putExtra(ARG_TYPE, 2);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window flags are set before setContentView so the overlay covers the status bar from its
        // first frame.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // A missing extra yields -1, which falls through to the default branch.
        switch (getIntent().getIntExtra(ARG_TYPE, -1)) {
            case MiscUtils.TUTORIAL_ARTICLE:
                mCurrentTutorial = MiscUtils.TUTORIAL_ARTICLE;
                setContentView(R.layout.tutorial_article);
                break;
            case MiscUtils.TUTORIAL_MENU:
                mCurrentTutorial = MiscUtils.TUTORIAL_MENU;
                setContentView(R.layout.tutorial_menu);
                break;
            case MiscUtils.TUTORIAL_HOME:
                mCurrentTutorial = MiscUtils.TUTORIAL_HOME;
                setContentView(R.layout.tutorial_home);
                break;
            default:
                finish();
                // no layout was set, so there is no view to bind
                return;
        }
        // The listener is bound to whichever of the three layouts was set, so each must contain
        // this view.
        findViewById(R.id.mainTutorial).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Storing the flag makes TutorialSettings.didShowTutorial return true for this
                // tutorial on later checks.
                TutorialSettings.getInstance(TutorialActivity.this).markTutorialAsShown(mCurrentTutorial);
                MiscUtils.IS_TUTORIAL_OPEN = false;
                finish();
            }
        });
    }
}
