/*
 * Lists an article's galleries and videos in one list ordered by MediaItemComparator, and reports
 * a tapped item to a registered callback. On first creation it merges the two argument lists and
 * sorts them. After recreation it restores the already sorted list from ARG_ITEMS instead, so the
 * sort does not run again. The list height comes from the arguments or saved state, is applied in
 * onViewCreated and can be changed later with updateListHeight.
 */
package com.branetra.news.modules.article.media.list;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TableRow;

import com.branetra.news.R;
import com.branetra.news.model.Gallery;
import com.branetra.news.model.MediaItem;
import com.branetra.news.model.MediaItemComparator;
import com.branetra.news.model.Video;

import java.util.ArrayList;
import java.util.Collections;

public class MediaListFragment extends ListFragment {

    public static final String ARG_ITEMS = "ARG_ITEMS";
    public static final String ARG_GALLERIES = "ARG_GALLERIES";
    public static final String ARG_VIDEOS = "ARG_VIDEOS";
    public static final String ARG_HEIGHT = "ARG_HEIGHT";

    private ArrayList<MediaItem> mSortedMediaItems;
    /**
     * Not saved across recreation, so the host must call setCallback again; clicks are ignored
     * while it is null.
     */
    private MediaItemCallback mCallback;
    private int mHeight;


    /**
     * Both lists must be non-null because onCreate calls addAll on each of them; height is passed
     * straight to the ListView's layout params.
     */
    public static  Fragment newInstance(ArrayList<Gallery> galleries, ArrayList<Video> videos, int height) {
        Fragment fragment = new MediaListFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList(ARG_GALLERIES, galleries);
        args.putParcelableArrayList(ARG_VIDEOS, videos);
        args.putInt(ARG_HEIGHT, height);

        fragment.setArguments(args);
        return fragment;
    }

    public void setCallback(MediaItemCallback cb) {
        mCallback = cb;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            ArrayList<Gallery> galleries = getArguments().getParcelableArrayList(ARG_GALLERIES);
            ArrayList<Video> videos = getArguments().getParcelableArrayList(ARG_VIDEOS);

            mSortedMediaItems = new ArrayList<MediaItem>();
            mSortedMediaItems.addAll(galleries);
            mSortedMediaItems.addAll(videos);
            Collections.sort(mSortedMediaItems,new MediaItemComparator());
            mHeight = getArguments().getInt(ARG_HEIGHT);
        } else {
            mSortedMediaItems = savedInstanceState.getParcelableArrayList(ARG_ITEMS);
            mHeight = savedInstanceState.getInt(ARG_HEIGHT);
        }

        // The adapter wraps mSortedMediaItems directly, so rows appear in sorted order and a click
        // position indexes that list.
        MediaItemAdapter mMediaItemAdapter = new MediaItemAdapter(mSortedMediaItems, getActivity());
        setListAdapter(mMediaItemAdapter);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        outState.putParcelableArrayList(ARG_ITEMS, mSortedMediaItems);
        outState.putInt(ARG_HEIGHT, mHeight);

        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // ListFragment's getListView needs a ListView with android's list id in this layout.
        View view = inflater.inflate(R.layout.fragment_video, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        updateListHeight(mHeight);
    }

    /**
     * Sets full width and the given height on the ListView; it must only be called once the view
     * exists, since getListView needs the content view.
     */
    public void updateListHeight(int height) {
        getListView().setLayoutParams(new TableRow.LayoutParams(
                TableRow.LayoutParams.MATCH_PARENT, height));

    }


    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        if(mCallback != null) {
            // The position indexes the adapter, so this is the item at that place in the sorted
            // list.
            MediaItem item = (MediaItem) getListAdapter().getItem(position);
            mCallback.onSelected(item);
        }
    }

    /**
     * Implemented by the host to receive the media item the user tapped.
     */
    public interface MediaItemCallback{
        public void onSelected(MediaItem item);
    }
}
