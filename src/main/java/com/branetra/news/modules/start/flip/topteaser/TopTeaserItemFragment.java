/*
 * Shows a single top teaser article as its own fragment page, with subtitle, title, image and a
 * tap that opens the article pager after an Authenticator section check. The article, its position
 * and the full Ressort come from the arguments bundle and are read in onAttach, so they are set
 * before onCreateView builds the view. When the fragment cannot start an activity, loadArticle
 * records the position in CustomApplication.loadArticleWithPosition instead. onSaveInstanceState
 * writes that shared value into the saved state.
 */
package com.branetra.news.modules.start.flip.topteaser;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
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

import com.branetra.auth.Authenticator;
import com.branetra.auth.activity.AuthActivity;
import com.branetra.news.CustomApplication;
import com.branetra.news.R;
import com.branetra.news.basic.fragments.BaseFragment;
import com.branetra.news.model.Article;
import com.branetra.news.model.Ressort;
import com.branetra.news.modules.article.ArticlePagerActivity;
import com.branetra.news.utils.cache.Cache;
import com.branetra.news.utils.image.ImageLab;
import com.branetra.news.utils.text.Filter;

import java.io.File;

public class TopTeaserItemFragment extends BaseFragment {

    private static final String TAG = "TopTeaserItemFragment";
    /**
     * Public key under which onSaveInstanceState stores the application-wide pending article
     * position.
     */
    public final static String OPEN_ARTICLE_POSITION_STATE = "OPEN_ARTICLE_POSITION_STATE";
    private static final String ARG_ARTICLE = "ARG_ARTICLE";
    private static final String ARG_POSITION = "ARG_POSITION";
    private static final String ARG_TOP_TEASERS = "ARG_TOP_TEASERS";
    private Ressort mTopTeasers;
    private TextView mTextViewArticleTitle;
    private ImageView mShadow;
    private Authenticator.OnAuthenticationFinished mAuthCallback;

    /**
     * The article shown by this item
     */
    Article mArticle;

    /**
     * Position of the article within the top teasers
     */
    int mPosition;

    /**
     * Progress view of the item layout
     */
    private View mLoadingView;

    /**
     * ImageView to show the picture of the article
     */
    private ImageView mImageView;

    /**
     * Creates a new Instance of the Fragment
     *
     * @param article    the article object to show in this ItemFragment
     * @param position   the position of the article within the top teasers
     * @param topTeasers ressort object
     * @return Fragment
     */
    public static Fragment newInstance(Article article, int position, Ressort topTeasers) {
        Fragment fragment = new TopTeaserItemFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_ARTICLE, article);
        args.putInt(ARG_POSITION, position);
        args.putParcelable(ARG_TOP_TEASERS, topTeasers);
        fragment.setArguments(args);
        return fragment;
    }

    public TopTeaserItemFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Reading the arguments in onAttach makes mArticle, mPosition and mTopTeasers available to
        // onCreateView and to tap handling.
        mArticle = getArguments().getParcelable(ARG_ARTICLE);
        mPosition = getArguments().getInt(ARG_POSITION);
        mTopTeasers = getArguments().getParcelable(ARG_TOP_TEASERS);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result;
        final View view = inflater.inflate(R.layout.fragment_top_teaser_item, container, false);
        if (view == null) {
            result = null;
        } else {
            //Get the progress bar
            mLoadingView = view.findViewById(R.id.progress);
            // Each tap builds a new auth callback and asks Authenticator whether this article's
            // node may be opened.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mAuthCallback = new Authenticator.OnAuthenticationFinished() {
                        @Override
                        public void onAllowed(Context appContext) {
                            loadArticle(appContext);
                        }

                        @Override
                        public void onNotAllowed() {
                            // On refusal, the auth screen gets this same callback, so onAllowed
                            // can still open the article after login.
                            AuthActivity.openUniversalScreen(getActivity(), -1, this);
                        }
                    };
                    Authenticator.getInstance(getActivity()).checkSection(-1, mAuthCallback, mArticle.getArticleNodeId());
                }
            });
            getActivity().getResources();

            TextView textViewSubTitle = (TextView) view.findViewById(R.id.topTeaserSubTitle);
            String subtitle = mArticle.getFormattedSubTitle(true);
            // An empty subtitle hides its view instead of leaving a blank line.
            if (!subtitle.isEmpty()) {
                textViewSubTitle.setText(subtitle);
            } else {
                textViewSubTitle.setVisibility(View.GONE);
            }

            mTextViewArticleTitle = (TextView) view.findViewById(R.id.topTeaserArticleTitle);
            // The freshly inflated title view is checked for existing text. The title is shown
            // only when the formatted title is non-empty, but what is displayed is the raw title
            // passed through Filter.
            if (TextUtils.isEmpty(mTextViewArticleTitle.getText()) &&
                    !mArticle.getFormattedTitle().isEmpty()) {
                mTextViewArticleTitle.setText(Filter.filterString(mArticle.getTitle()));
            } else {
                mTextViewArticleTitle.setVisibility(View.GONE);
            }

            mImageView = (ImageView) view.findViewById(R.id.topTeaserItemImageView);
            mShadow = (ImageView) view.findViewById(R.id.shadow);
            // A cached file is preferred over the URL. The image is fitted to the view and
            // center-cropped, with the fallback drawable on error. The shadow is shown and the
            // title turned white for contrast only when an image URL exists.
            if (!TextUtils.isEmpty(mArticle.getFlipImageURL())) {
                ImageLab imageLab = ImageLab.getInstance(getActivity());
                Cache cache = Cache.getInstance(getActivity());
                File file = cache.getFileFromCache(mArticle.getFlipImageURL());
                if (file != null && file.exists()) {
                    imageLab.load(file).error(R.drawable.fallback_picture).fit().centerCrop().into(mImageView);
                    mShadow.setVisibility(View.VISIBLE);
                    mTextViewArticleTitle.setTextColor(Color.WHITE);
                } else {
                    imageLab.load(mArticle.getFlipImageURL()).error(R.drawable.fallback_picture).fit().centerCrop().into(mImageView);
                    mShadow.setVisibility(View.VISIBLE);
                    mTextViewArticleTitle.setTextColor(Color.WHITE);
                }
            }
            result = view;
        }
        return result;
    }

    private void loadLocalImage(File file) {
        ImageLab.getInstance(getActivity()).load("file://" + file.getAbsolutePath()).fit().centerCrop().into(mImageView);
    }

    private void loadWithPicasso(String url) {
        // Shadow and white title are applied in the success callback and again right after the
        // load is started, so they are set whatever the outcome of the load.
        ImageLab.getInstance(getActivity()).load(url).error(R.drawable.fallback_picture).fit().centerCrop().into(mImageView, new ImageLab.Callback() {
            @Override
            public void onSuccess() {
                mShadow.setVisibility(View.VISIBLE);
                mTextViewArticleTitle.setTextColor(Color.WHITE);
            }

            @Override
            public void onError() {
            }
        });
        mShadow.setVisibility(View.VISIBLE);
        mTextViewArticleTitle.setTextColor(Color.WHITE);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        CustomApplication application = (CustomApplication) getActivity().getApplication();

        // Saves the application-wide pending position, not this item's own mPosition.
        outState.putInt(OPEN_ARTICLE_POSITION_STATE, CustomApplication.loadArticleWithPosition.get());

        super.onSaveInstanceState(outState);
    }

    private void loadArticle(Context context) {
        Intent intent;
        // Starting the activity needs an attached host Activity; otherwise only the position is
        // recorded in CustomApplication.loadArticleWithPosition.
        if (getActivity() != null && !isDetached()) {
            intent = new Intent(context, ArticlePagerActivity.class);
            intent.putExtra("EXTRA_RESSORT", mTopTeasers);
            intent.putExtra("EXTRA_POSITION", mPosition);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else {
            CustomApplication.loadArticleWithPosition.set(mPosition);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    protected String getName() {
        return TAG;
    }

    /**
     * Show the Progress bar
     *
     * @param view the view to show
     */
    protected void showLoadingView(final View view) {
        if (view != null) {
            int version = Build.VERSION.SDK_INT;
            // From API 14 the view fades toward alpha 0 and is set VISIBLE when the fade ends; the
            // call after this branch makes it VISIBLE at once in every case.
            if (version >= 14) {
                view.animate().alpha(0f). setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        view.setVisibility(View.VISIBLE);
                    }
                }).start();
            } else {
                view.setVisibility(View.VISIBLE);
            }
            view.setVisibility(View.VISIBLE);
        }
    }
}
