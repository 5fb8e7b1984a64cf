package com.branetra.news.modules.gallery;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.branetra.news.R;
import com.branetra.news.model.Image;
import com.branetra.news.utils.image.ImageLab;

import de.greenrobot.event.EventBus;

public class FullscreenGalleryItemFragment extends Fragment {

    private final static String ARG_IMAGE = "ARG_IMAGE";
    private final static String ARG_POSITION = "ARG_POSITION";
    private final static String ARG_COUNT = "ARG_COUNT";

    /**
     * The 1-based page number and the total, as passed by the pager adapter.
     */
    private int mPosition;
    private int mCount;
    private View mTextTop;
    private View mTextBottom;
    private Image mImage;
    private ImageCallback mImageCallback;
    private ImageView mImageView;

    public static Fragment newInstance(Image image, int position, int count) {
        Fragment fragment = new FullscreenGalleryItemFragment();

        Bundle args = new Bundle();
        args.putParcelable(ARG_IMAGE, image);
        args.putInt(ARG_POSITION, position);
        args.putInt(ARG_COUNT, count);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The hosting activity must implement ImageCallback, or this cast throws.
        mImageCallback = (ImageCallback) activity;
    }

    @Override
    public void onDetach() {
        mImageCallback = null;
        super.onDetach();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments are read on first creation and the saved bundle after recreation; both use the
        // same keys.
        if (savedInstanceState == null) {
            mImage = getArguments().getParcelable(ARG_IMAGE);
            mPosition = getArguments().getInt(ARG_POSITION);
            mCount = getArguments().getInt(ARG_COUNT);
        } else {
            mImage = savedInstanceState.getParcelable(ARG_IMAGE);
            mPosition = savedInstanceState.getInt(ARG_POSITION);
            mCount = savedInstanceState.getInt(ARG_COUNT);
        }

        EventBus.getDefault().register(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelable(ARG_IMAGE, mImage);
        outState.putInt(ARG_POSITION, mPosition);
        outState.putInt(ARG_COUNT, mCount);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_image_view_pager_item, container, false);

        mTextTop = view.findViewById(R.id.textTop);
        mTextBottom = view.findViewById(R.id.textBottom);

        TextView position = (TextView) view.findViewById(R.id.imagePosition);
        TextView count = (TextView) view.findViewById(R.id.imageCount);
        TextView caption = (TextView) view.findViewById(R.id.caption);
        TextView copyright = (TextView) view.findViewById(R.id.copyright);
        mImageView = (ImageView) view.findViewById(R.id.galleryImage);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Posting the inverse before toggling keeps event and flag in agreement: with the
                // flag true, pages receive false and the flag then becomes false.
                boolean visible = mImageCallback.isTextVisibleGlobal();
                EventBus.getDefault().post(new OnTextVisibilityChangedEvent(!visible));
                mImageCallback.toggleTextVisibleGlobal();
            }
        });

        position.setText(Integer.toString(mPosition));
        count.setText(Integer.toString(mCount));
        // The caption is parsed as HTML markup.
        caption.setText(Html.fromHtml(mImage.getCaption()));
        copyright.setText("Quelle: " + mImage.getCopyright());

        // Uses the large image URL, and falls back to the alias source when that URL is null or
        // empty.
        String image = TextUtils.isEmpty(mImage.getLargeImageUrl()) ? mImage.getAliasSource() : mImage.getLargeImageUrl();
        ImageLab.getInstance(getActivity()).load(image).into(mImageView);

        // INVISIBLE keeps the panels' space in the layout, so showing them again does not shift
        // the image.
        if (!mImageCallback.isTextVisibleGlobal()) {
            mTextTop.setVisibility(View.INVISIBLE);
            mTextBottom.setVisibility(View.INVISIBLE);
        }

        if (TextUtils.isEmpty(mImage.getCopyright())) {
            copyright.setVisibility(View.INVISIBLE);
        }

        return view;
    }


    /**
     * EventBus calls this for each OnTextVisibilityChangedEvent post, including on offscreen pages
     * that are still registered.
     */
    public void onEvent(OnTextVisibilityChangedEvent event) {

        // Skips pages that are no longer attached to an activity.
        if (getActivity() == null) {
            return;
        }

        if (!isDetached()) {
            if (event.isVisible()) {
                mTextBottom.setVisibility(View.VISIBLE);
                mTextTop.setVisibility(View.VISIBLE);
            } else {
                mTextBottom.setVisibility(View.INVISIBLE);
                mTextTop.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    public interface ImageCallback {
        public boolean isTextVisibleGlobal();
        public void toggleTextVisibleGlobal();
    }
}
