package com.branetra.news.modules.ressort;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Holds the state of the loaded ressorts, i.e. the paths of the ressort files
 * that have been loaded and the current article position.
 */
@SuppressWarnings("CanBeFinal")
public class RessortState {
    /**
     * Meta: Shows which ressort meta files have been loaded
     */
    private List<String> mPathsOfLoadedRessorts;
    /**
     * Position of the current article
     */
    private AtomicInteger mRessortArticlePosition;
    /**
     * Flag, which indicates that a new ressort path was added since it was last read
     */
    private AtomicBoolean mRessortPathsChanged;

    public RessortState() {
        mPathsOfLoadedRessorts = new ArrayList<>();
        mRessortArticlePosition = new AtomicInteger(0);
        mRessortPathsChanged = new AtomicBoolean(false);
    }

    /**
     * Leaves the changed flag and the article position untouched.
     */
    public void resetPathsOfLoadedRessorts() {
        mPathsOfLoadedRessorts = new ArrayList<>();
    }

    /**
     * Null or empty paths are ignored, and a path already present is not added twice. This way the
     * changed flag is raised only by a real addition.
     */
    public void addPathOfLoadedRessort(final String path) {
        if (!TextUtils.isEmpty(path)) {
            if (mPathsOfLoadedRessorts == null) {
                resetPathsOfLoadedRessorts();
            }

            if (!mPathsOfLoadedRessorts.contains(path)) {
                mPathsOfLoadedRessorts.add(path);
                mRessortPathsChanged.set(true);
            }
        }
    }

    /**
     * paths must not be null. Each entry goes through the same filtering as a single add.
     */
    public void addAllPathsOfLoadedRessort(final List<String> paths) {
        for (String path : paths) {
            addPathOfLoadedRessort(path);
        }
    }

    /**
     * Returns the live list, so changes made by the caller alter this state.
     */
    public List<String> getPathsOfLoadedRessorts() {
        return mPathsOfLoadedRessorts == null ? new ArrayList<String>() : mPathsOfLoadedRessorts;
    }

    public int getCountOfLoadedRessorts() {
        return mPathsOfLoadedRessorts == null ? 0 : mPathsOfLoadedRessorts.size();
    }

    public boolean isThereLoadedContent() {
        return (mPathsOfLoadedRessorts != null) && (!mPathsOfLoadedRessorts.isEmpty());
    }

    public void setArticlePosition(final int staticArticlePosition) {
        mRessortArticlePosition.set(staticArticlePosition);
    }

    public int getArticlePosition() {
        return mRessortArticlePosition.get();
    }

    /**
     * Reading clears the flag, so a second call returns false until another new path is added.
     */
    public boolean isRessortPathsChanged() {
        return mRessortPathsChanged.getAndSet(false);
    }


}
