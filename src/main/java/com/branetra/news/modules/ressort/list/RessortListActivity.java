/*
 * Hosts RessortListFragment and shows a title with an up button in the action bar. The nested
 * IntentBuilder, obtained from openRessort or openLocalRessort, stores a path under ARG_PATH or
 * ARG_LOCAL_PATH, adds an optional title and starts the activity. The title is read from the
 * intent on first creation and from saved state after recreation. onSaveInstanceState keeps it
 * across recreation.
 */
package com.branetra.news.modules.ressort.list;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import com.branetra.basic.SingleFragmentActionBarActivity;

public class RessortListActivity extends SingleFragmentActionBarActivity {

    public static IntentBuilder openRessort(final String ressortPath) {
        return new IntentBuilder(ressortPath);
    }

    public static IntentBuilder openLocalRessort(final String localPath) {
        return new IntentBuilder(localPath, true);
    }

    public static class IntentBuilder {

        private String path;
        private String title;
        /**
         * Chooses which extra key now writes the path under; only openLocalRessort sets it.
         */
        private boolean isLocalPath;

        private IntentBuilder(final String path) {
            this.path = path;
        }

        private IntentBuilder(final String localPath, boolean isLocal) {
            this.path = localPath;
            this.isLocalPath = isLocal;
        }

        public IntentBuilder withActionBarTitle(final String title) {
            this.title = title;
            return this;
        }

        public void now(final Context context) {
            final Intent intent = new Intent(context, RessortListActivity.class);

            // Allows starting the activity from a context that is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            if (isLocalPath) {
                intent.putExtra("ARG_LOCAL_PATH", path);
            } else {
                // The path is written as given, with no null or empty check.
                intent.putExtra("ARG_PATH", path);
            }

            // A null or empty title adds no extra, so onCreate leaves mTitle null.
            if (!TextUtils.isEmpty(title)) {
                intent.putExtra("ARG_ACTIONBAR_TITLE", title);
            }

            context.startActivity(intent);
        }
    }

    @Override
    public Fragment createFragment() {
        return RessortListFragment.newInstance(0);
    }

    private String mTitle;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // First creation reads the intent. A recreated activity takes the title stored by
        // onSaveInstanceState instead.
        if (savedInstanceState == null) {
            final Intent intent = getIntent();
            if (intent.hasExtra("ARG_ACTIONBAR_TITLE")) {
                mTitle = intent.getStringExtra("ARG_ACTIONBAR_TITLE");
            }
        } else {
            mTitle = savedInstanceState.getString("ARG_ACTIONBAR_TITLE");
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        outState.putString("ARG_ACTIONBAR_TITLE", mTitle);
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final ActionBar actionBarInstance = getSupportActionBar();

        actionBarInstance.setTitle(mTitle);
        actionBarInstance.setHomeButtonEnabled(true);
        actionBarInstance.setDisplayHomeAsUpEnabled(true);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up only finishes the activity; no application state is reset here.
                finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
