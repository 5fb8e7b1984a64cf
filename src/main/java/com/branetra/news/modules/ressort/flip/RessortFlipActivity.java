/*
 * Opens the flip-style ressort screen and clears ressort state held in CustomApplication when it
 * is left. Callers get an IntentBuilder from openRessort, which puts either a path or a Ressort
 * object and an optional title into the intent. onCreate reads the title back and
 * onCreateOptionsMenu shows it with an up button. The content itself comes from the
 * RessortFlipFragment made by createFragment.
 */
package com.branetra.news.modules.ressort.flip;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import com.branetra.basic.SingleFragmentActionBarActivity;
import com.branetra.news.CustomApplication;
import com.branetra.news.model.Ressort;
import com.branetra.news.utils.log.Log;

public class RessortFlipActivity extends SingleFragmentActionBarActivity {

    /**
     * Intent extra keys written by IntentBuilder.now. Each intent gets either the path key or the
     * ressort key, never both.
     */
    public static final String ARG_ACTIONBAR_TITLE = "ARG_ACTIONBAR_TITLE";
    public static final String ARG_RESSORT = "ARG_RESSORT";
    public static final String ARG_RESSORT_PATH = "ARG_RESSORT_PATH";

    private String mTitle;

    public static IntentBuilder openRessort(final String ressortPath) {
        return new IntentBuilder(ressortPath);
    }

    /**
     * Chooses what the intent carries. A topic always travels as the Ressort object. A non-topic
     * with an empty article list travels only as its path, and a non-topic that already has
     * articles travels as the object. Example: a non-topic with zero articles yields a path-based
     * builder.
     */
    public static IntentBuilder openRessort(final Ressort ressort) {
        IntentBuilder result;

        if (ressort.isTopic()) {
            result = new IntentBuilder(ressort);
        } else {
            if (ressort.getArticles().isEmpty()) {
                result = new IntentBuilder(ressort.getRessortPath());
            } else {
                result = new IntentBuilder(ressort);
            }
        }

        return result;
    }

    @Override
    public Fragment createFragment() {
        return RessortFlipFragment.newInstance();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Stays null when the builder was given no non-empty title.
        mTitle = getIntent().getStringExtra(ARG_ACTIONBAR_TITLE);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final ActionBar actionBar = getSupportActionBar();

        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setTitle(mTitle);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            // Up clears the shared state before finishing, and the super call below still runs
            // because of the break.
            case android.R.id.home:
                reset();
                finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reset states in CustomApplication.
     */
    private void reset() {
        ((CustomApplication) getApplication()).mTmpReadArticleNodeId = null;
        // Together with the line above, this clears the cached read-article node id,
        // re-initialises the flip state and resets the article pager state in CustomApplication.
        CustomApplication.getInstance().initStateInRessortFlipFragment();
        CustomApplication.getInstance().resetStateInArticlePagerFragment();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        /*
         * Reset states in CustomApplication.
         */
        reset();
    }

    public static class IntentBuilder {

        private static final String TAG = "IntentBuilder";

        /**
         * Each private constructor sets only one of path and ressort; title is optional.
         */
        private String path;
        private Ressort ressort;
        private String title;

        private IntentBuilder(final String ressortPath) {
            this.path = ressortPath;
        }

        private IntentBuilder(final Ressort ressort) {
            this.ressort = ressort;
        }

        public IntentBuilder withActionBarTitle(final String title) {
            this.title = title;
            return this;
        }

        public void now(final Context context) {
            final Intent intent = new Intent(context, RessortFlipActivity.class);

            // Allows starting the activity from a context that is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // A non-empty path wins over the ressort object. With neither, the error is logged and
            // nothing is started, and no state is touched.
            if (!TextUtils.isEmpty(path)) {
                intent.putExtra(ARG_RESSORT_PATH, path);
            } else {
                if (ressort == null) {
                    Log.e(TAG, "Both ressortPath and ressort cannot be null!");
                    return;
                }

                intent.putExtra(ARG_RESSORT, ressort);
            }

            if (!TextUtils.isEmpty(title)) {
                intent.putExtra(ARG_ACTIONBAR_TITLE, title);
            }

            context.startActivity(intent);

            // The flip state is re-initialised only after a successful start.
            CustomApplication.getInstance().initStateInRessortFlipFragment();
        }
    }
}
