/*
 * Hosts HTML5VideoFragment in a single-fragment activity whose action bar is hidden. Callers start
 * it with openVideo(video).now(context), which puts the video into the intent extra that the
 * fragment reads in its own onCreate. Leaving by the back button or by any pause stops playback
 * through the fragment and then finishes the activity, so it never stays alive in the background.
 */
package com.branetra.news.modules.article.media.video;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.Menu;

import com.branetra.basic.SingleFragmentActionBarActivity;
import com.branetra.news.model.Video;

public class HTML5VideoActivity extends SingleFragmentActionBarActivity {
    /**
     * Set only in createFragment. onBackPressed and onPause cast and use it, so they rely on
     * createFragment having already run.
     */
    private Fragment mFragment;

    public static IntentBuilder openVideo(Video video) {
        return new IntentBuilder(video);
    }

    @Override
    public Fragment createFragment() {
        mFragment = HTML5VideoFragment.newFragment();
        return mFragment;
    }

    @Override
    public void onBackPressed() {
        ((HTML5VideoFragment) mFragment).stopVideo();
        finish();
    }

    @Override
    protected void onPause() {
        ((HTML5VideoFragment) mFragment).stopVideo();
        super.onPause();
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportActionBar().hide();
        return super.onCreateOptionsMenu(menu);
    }

    public static class IntentBuilder {
        private final Video mVideo;

        private IntentBuilder(Video video) {
            this.mVideo = video;
        }

        /**
         * A null video starts nothing. The NEW_TASK flag lets this call work from a context that
         * is not an activity, such as the application context.
         */
        public void now(Context context) {
            if (mVideo != null) {
                Intent intent = new Intent(context, HTML5VideoActivity.class);
                intent.putExtra(HTML5VideoFragment.VIDEO, mVideo);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        }
    }
}
