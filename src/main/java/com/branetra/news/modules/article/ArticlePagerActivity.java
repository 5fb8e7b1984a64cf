/*
 * Opens the article pager screen and hosts an ArticlePagerFragment inside it. Callers start with
 * openArticle(), set options on the fluent IntentBuilder, and finish with now(context). now()
 * turns those options into intent extras, prepares the application's pager state, and starts the
 * activity. The activity reads the title extra when it builds its menu and finishes when Home is
 * pressed.
 */
package com.branetra.news.modules.article;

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
import com.branetra.news.R;
import com.branetra.news.model.Ressort;
import com.branetra.news.modules.tracking.TrackingUtils;
import com.branetra.news.utils.debug.ViewServer;
import com.branetra.news.utils.log.Log;

public class ArticlePagerActivity extends SingleFragmentActionBarActivity {

    public static IntentBuilder openArticle() {
        IntentBuilder builder = new IntentBuilder();
        return builder;
    }

    /**
     * Holds the launch options until now() builds the intent. Each setter returns the same builder
     * so calls can be chained, and fields that are never set keep their Java defaults (null, 0,
     * false).
     */
    public static class IntentBuilder {

        private static final String TAG = "IntentBuilder";

        public Ressort ressort;
        private String articleNodeId;
        private String articlePath;
        private String title;
        private int index;
        private String ressortPath;
        private boolean forceUpdate;
        private boolean succeedRecommendation;


        private IntentBuilder() {
            // nothing
        }

        public IntentBuilder fromRessort(String ressortPath) {
            this.ressortPath = ressortPath;
            return this;
        }

        public IntentBuilder fromRessort(Ressort ressort) {
            this.ressort = ressort;
            return this;
        }

        public IntentBuilder withNodeId(String nodeId) {
            this.articleNodeId = nodeId;
            return this;
        }

        public IntentBuilder withPath(String articlePath) {
            this.articlePath = articlePath;
            return this;
        }

        public IntentBuilder atPosition(int index) {
            this.index = index;
            return this;
        }

        public IntentBuilder asForceUpdate() {
            this.forceUpdate = true;
            return this;
        }

        public IntentBuilder asForceUpdate(boolean isForceUpdate) {
            this.forceUpdate = isForceUpdate;
            return this;
        }

        public IntentBuilder withActionBarTitle(String title) {
            this.title = title;
            return this;
        }

        public IntentBuilder succeedRecommendation() {
            this.succeedRecommendation = true;
            return this;
        }

        public IntentBuilder succeedRecommendation(boolean isRecommendation) {
            this.succeedRecommendation = isRecommendation;
            return this;
        }

        public void now(Context context) {
            Intent starter = new Intent(context, ArticlePagerActivity.class);
            // FLAG_ACTIVITY_NEW_TASK lets now() be called with a context that is not an Activity,
            // such as the application context.
            starter.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            starter.putExtra("EXTRA_POSITION", index);
            starter.putExtra("EXTRA_FORCE_DOWNLOAD", forceUpdate);

            // The article source is chosen in priority order: articlePath, then the Ressort
            // object, then ressortPath. Only one of them is written to the intent. If all three
            // are empty, now() logs an error and returns without starting anything.
            if (!TextUtils.isEmpty(articlePath)) {
                starter.putExtra("EXTRA_ARTICLE_URL", articlePath);
            } else {
                if (ressort != null) {
                    starter.putExtra("EXTRA_RESSORT", ressort);
                } else {
                    if (!TextUtils.isEmpty(ressortPath)) {
                        starter.putExtra("EXTRA_RESSORT_PATH", ressortPath);
                    } else {
                        Log.e(TAG, "Both ressortPath and ressort cannot be null!");
                        return;
                    }
                }
            }

            // The node id is only sent when a ressort or ressort path was set, even if articlePath
            // took priority above. Example: withPath("x").withNodeId("7") sends EXTRA_ARTICLE_URL
            // and EXTRA_POSITION, but no node id.
            if (!TextUtils.isEmpty(articleNodeId)
                    && (ressort != null || !TextUtils.isEmpty(ressortPath))) {
                starter.putExtra("EXTRA_ARTICLE_NODE_ID", articleNodeId);
            } else {
                starter.putExtra("EXTRA_POSITION", index);
            }

            // A title extra is only added when withActionBarTitle was given a non-empty title.
            // Even then, the ressort's own plain title replaces it when that title is available.
            if (!TextUtils.isEmpty(title)) {
                if (ressort != null && !TextUtils.isEmpty(ressort.getPlainRessortTitle())) {
                    starter.putExtra("EXTRA_ACTIONBAR_TITLE", ressort.getPlainRessortTitle());
                } else {
                    starter.putExtra("EXTRA_ACTIONBAR_TITLE", title);
                }
            }
            // Article opens that come from a recommendation are tracked as a view before the
            // activity starts.
            if (succeedRecommendation) {
                TrackingUtils.getTracker(context).trackView(R.string.tracking_view_plista);
            }

            // The pager state is reinitialised on every launch and seeded with the ressort paths
            // already loaded by the ressort flip screen. This happens before startActivity.
            CustomApplication application = CustomApplication.getInstance();
            application.initStateInArticlePagerFragment();
            application.getStateInArticlePagerFragment()
                    .addAllPathsOfLoadedRessort(application.getStateInRessortFlipFragment().getPathsOfLoadedRessorts());
            context.startActivity(starter);
        }
    }

    @Override
    public Fragment createFragment() {
        return ArticlePagerFragment.newFragment();
    }

    public ArticlePagerActivity() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window registered here is removed again in onDestroy, so the two calls stay paired.
        ViewServer.get(this).addWindow(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        Intent receivedIntent = getIntent();
        // With no title extra, the app name is used. ArticlePagerFragment.setTitle looks for
        // exactly this value and replaces it with the article's first ressort name.
        if (receivedIntent.hasExtra("EXTRA_ACTIONBAR_TITLE")) {
            String title = receivedIntent.getStringExtra("EXTRA_ACTIONBAR_TITLE");
            actionBar.setTitle(title);
        } else {
            actionBar.setTitle(getString(R.string.app_name));
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        ViewServer.get(this).removeWindow(this);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Home closes the screen. The item is still passed to super, so the method returns
            // whatever super returns.
            case android.R.id.home:
                finish();

                break;
        }

        return super.onOptionsItemSelected(item);
    }
}
