/*
 * Hosts the fullscreen gallery pager and holds the single text-visibility flag that every page
 * reads and flips through ImageCallback. A launch is built with openGallery(gallery).now(context),
 * which puts the gallery into the intent extra that FullscreenGalleryFragment reads in onCreate.
 */
package com.branetra.news.modules.gallery;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.branetra.basic.SingleFragmentSimpleActivity;
import com.branetra.news.model.Gallery;
import com.branetra.news.utils.image.ImageLab;

import java.util.concurrent.atomic.AtomicBoolean;

public class FullscreenGalleryActivity extends SingleFragmentSimpleActivity
        implements FullscreenGalleryItemFragment.ImageCallback, FullscreenGalleryFragment.ImageViewPagerCallback {

    /**
     * Starts true, so captions show on first open. It lives in the activity so that every page
     * fragment, including ones created later, sees the same state.
     */
    private AtomicBoolean mTextVisible = new AtomicBoolean(true);

    public static IntentBuilder openGallery(Gallery gallery) {
        return new IntentBuilder(gallery);
    }

    @Override
    public Fragment createFragment() {
        return FullscreenGalleryFragment.newInstance();
    }

    @Override
    public boolean isTextVisibleGlobal() {
        return mTextVisible.get();
    }

    @Override
    public void toggleTextVisibleGlobal() {
        // Flips the flag with a separate read and write. FullscreenGalleryItemFragment reads the
        // old value and posts its event before calling this.
        boolean old = mTextVisible.get();
        mTextVisible.set(!old);
    }

    @Override
    public void onConfigurationChanged(int newConfigurationLandscape) {
    }

    public static class IntentBuilder {

        private final Gallery mGallery;

        private IntentBuilder(Gallery gallery) {
            mGallery = gallery;
        }

        public void now(Context context) {
            // With a null gallery nothing is launched.
            if (mGallery != null) {
                Intent intent = new Intent(context, FullscreenGalleryActivity.class);
                intent.putExtra(FullscreenGalleryFragment.ARG_GALLERY, mGallery);
                // FLAG_ACTIVITY_NEW_TASK lets now() be called with a context that is not an
                // Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                ImageLab.getInstance(context).cancelAll();
            }
        }
    }
}
