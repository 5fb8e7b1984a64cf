package com.branetra.news.modules.article.media.gallery;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.branetra.news.R;
import com.branetra.news.basic.fragments.BaseFragment;
import com.branetra.news.model.Gallery;
import com.branetra.news.model.Image;
import com.branetra.news.modules.article.ArticleFragment;
import com.branetra.news.modules.gallery.FullscreenGalleryActivity;
import com.branetra.news.utils.image.ImageLab;

public class GalleryItemFragment extends BaseFragment {
    // Views
    private ImageView mImageView;
    private View mView;

    // Data
    private static final String ARG_GALLERY = "ARG_GALLERY";
    private static final String ARG_POSITION = "ARG_POSITION";
    public static final String ARG_ID = "ARG_ID";
    private static final String TAG = "GalleryItemFragment";
    /**
     * Image at mPosition in mGallery, set in onCreateView and read again in onResume to build the
     * image URL.
     */
    private Image mImage;
    Gallery mGallery;
    int mPosition;
    private int mId;

    // Util
    private static int screenWidth;
    /**
     * The arguments bundle is kept by the framework across recreation, so the page can rebuild
     * itself from it; position is later used directly as the index into the gallery's image list.
     */
    public static Fragment newInstance(int position, Gallery gallery, int articleId) {
        GalleryItemFragment fragment = new GalleryItemFragment();

        Bundle args = new Bundle();
        args.putParcelable(ARG_GALLERY, gallery);
        args.putInt(ARG_POSITION, position);
        args.putInt(ARG_ID, articleId);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A fresh start reads the factory arguments; after recreation the gallery and position
        // come from the bundle written by onSaveInstanceState, while the id is still read from the
        // arguments.
        if (savedInstanceState == null) {
            mGallery = getArguments().getParcelable(ARG_GALLERY);
            mPosition = getArguments().getInt(ARG_POSITION);
            mId = getArguments().getInt(ARG_ID);
        } else {
            mGallery = savedInstanceState.getParcelable(ARG_GALLERY);
            mPosition = savedInstanceState.getInt(ARG_POSITION);
            mId = getArguments().getInt(ARG_ID);
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelable(ARG_GALLERY, mGallery);
        outState.putInt(ARG_POSITION, mPosition);
        outState.putInt(ARG_ID,mId);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // onAttach runs before onCreate, so onCreate assigns these fields again right after; both
        // read the same argument keys.
        mGallery = getArguments().getParcelable(ARG_GALLERY);
        mPosition = getArguments().getInt(ARG_POSITION);
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // mPosition must be a valid index into the gallery's images, because this page shows
        // exactly that one image.
        mImage = (Image) mGallery.getImages().get(mPosition);

        mView = inflater.inflate(R.layout.fragment_gallery_image, container, false);

        mImageView = (ImageView) mView.findViewById(R.id.image);
        TextView imageCaption = (TextView) mView.findViewById(R.id.imageCaption);
        TextView imageSource = (TextView) mView.findViewById(R.id.source);
        imageCaption.setText(ArticleFragment.generateCaptionText("",mImage.getCaption()));
        imageSource.setText("Quelle: "+mImage.getCopyright());
        imageSource.setTextColor(Color.parseColor("#666666")); // hack ? remove from entity holder??
        
        // Tapping anywhere on the page passes the same gallery and position to
        // FullscreenGalleryActivity, reusing this class's argument keys as extra names, so the
        // fullscreen view can open on the same image.
        mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), FullscreenGalleryActivity.class);
                intent.putExtra(ARG_POSITION, mPosition);
                intent.putExtra(ARG_GALLERY, mGallery);
                startActivity(intent);
            }
        });
        return mView;
    }
    
    @Override
    public void onResume() {
        super.onResume();

        // Uses the large image URL and falls back to the alias source when it is null or empty,
        // since TextUtils.isEmpty covers both cases; loading here restarts the request each time
        // the page resumes.
        String url = TextUtils.isEmpty(mImage.getLargeImageUrl()) ? mImage.getAliasSource() : mImage.getLargeImageUrl();
        ImageLab.getInstance(getActivity()).load(url).into(mImageView);
    }
    
    @Override
    protected String getName() {
        return TAG;
    }

    /**
     * Makes emptyView visible and does nothing when it is null; on API 14 and newer it also starts
     * a fade of the view's alpha to 0 and sets it visible again when that animation ends.
     */
    protected void showLoadingView(final View emptyView){
        if(emptyView != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                emptyView.animate().alpha(0).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }).start();
            } else {
                emptyView.setVisibility(View.VISIBLE);
            }
            emptyView.setVisibility(View.VISIBLE);
        }
    }
}
