/*
 * Single-fragment activity that turns the VIDEOID extra into a Video and puts it back into its own
 * intent under HTML5VideoFragment.VIDEO before super.onCreate runs. It then supplies a new
 * HTML5VideoFragment as its fragment.
 */
package com.branetra.news.modules.article.media.video;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.branetra.basic.SingleFragmentActionBarActivity;
import com.branetra.news.R;
import com.branetra.news.model.Video;

/**
 * Plays the video of the VIDEOID extra. No native player account is configured, so the video is
 * played by its id in the HTML5 player page of {@link HTML5VideoFragment}.
 */
public class VideoActivity extends SingleFragmentActionBarActivity {

    public static final String VIDEOID = "VIDEOID";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The player fragment reads its video from this activity's intent
        Video video = new Video();
        // Only the id is set; name, image and position keep their defaults.
        video.setVideoId(getIntent().getStringExtra(VIDEOID));
        getIntent().putExtra(HTML5VideoFragment.VIDEO, video);

        super.onCreate(savedInstanceState);
    }

    @Override
    public Fragment createFragment() {
        return HTML5VideoFragment.newFragment();
    }

    /**
     * super.onBackPressed is not called. The cast requires that the fragment in fragmentContainer
     * is an HTML5VideoFragment.
     */
    @Override
    public void onBackPressed() {
        // Stops the player page, which then closes this activity
        ((HTML5VideoFragment) getSupportFragmentManager().findFragmentById(R.id.fragmentContainer)).stopVideo();
    }
}
