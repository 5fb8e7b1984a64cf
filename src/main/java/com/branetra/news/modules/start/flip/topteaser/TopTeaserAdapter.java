/*
 * Builds one teaser page per article of a Ressort for a LoopViewPager, each with subtitle, title
 * and image. A tap opens the article pager once an Authenticator section check passes.
 * instantiateItem inflates a page, adds it to the container and returns the view itself as the
 * page key. isViewFromObject compares that key by identity, and destroyItem removes the view
 * again. Click handling and loadArticle both use mContext, the Context given to the constructor.
 */
package com.branetra.news.modules.start.flip.topteaser;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.imbryk.viewPager.LoopViewPager;
import com.branetra.auth.Authenticator;
import com.branetra.auth.activity.AuthActivity;
import com.branetra.news.CustomApplication;
import com.branetra.news.R;
import com.branetra.news.model.Article;
import com.branetra.news.model.Ressort;
import com.branetra.news.modules.article.ArticlePagerActivity;
import com.branetra.news.utils.cache.Cache;
import com.branetra.news.utils.image.ImageLab;
import com.branetra.news.utils.log.Log;
import com.branetra.news.utils.text.Filter;

import java.io.File;

/**
 * TopTeaserAdapter supplies the top teaser item views for the LoopViewPager of the TopTeaserFragment
 */
public class TopTeaserAdapter extends PagerAdapter {
    private Ressort mTopTeaser;
    private Context mContext;
    private LayoutInflater mLayoutInflater;
    private String TAG = "TopTeaserAdapter";
    private Authenticator.OnAuthenticationFinished mAuthCallback;

    public TopTeaserAdapter(Context context, final Ressort topteaser) {
        mTopTeaser = topteaser;
        mContext = context;
    }

    @Override
    public void destroyItem(final ViewGroup collection, final int position, final Object view) {
        ((LoopViewPager) collection).removeView((View) view);
    }

    @Override
    public boolean isViewFromObject(final View view, final Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(final ViewGroup container, int pos) {
        if (mTopTeaser == null) {
            return null;
        }
        Object result = null;
        // Pager positions can exceed the article count, so they are reduced modulo the size: with
        // 5 articles, position 12 shows article 2, and that reduced index is what a tap later
        // passes to loadArticle.
        final int position = pos % mTopTeaser.getArticles().size();
        final Article article = mTopTeaser.getArticles().get(position);
        mLayoutInflater = (LayoutInflater) container.getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        final View view = mLayoutInflater.inflate(R.layout.fragment_top_teaser_item, null);
        if (view == null) {
            result = null;
        } else {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The same callback goes to checkSection and, on refusal, to the auth screen,
                    // so onAllowed can still open the article after a successful login.
                    mAuthCallback = new Authenticator.OnAuthenticationFinished() {
                        @Override
                        public void onAllowed(Context appContext) {
                            loadArticle(appContext, position, mTopTeaser);
                        }

                        @Override
                        public void onNotAllowed() {
                            AuthActivity.openUniversalScreen(mContext, -1, this);
                        }
                    };
                    Authenticator.getInstance(mContext).checkSection(-1, mAuthCallback, article.getArticleNodeId());
                }
            });
            mContext.getResources();

            TextView mTextViewSubTitle = (TextView) view.findViewById(R.id.topTeaserSubTitle);
            String subtitle = article.getFormattedSubTitle(true);
            // An empty subtitle hides its view instead of showing a blank line.
            if (!subtitle.isEmpty()) {
                mTextViewSubTitle.setText(subtitle);
            } else {
                mTextViewSubTitle.setVisibility(View.GONE);
            }

            TextView mTextViewArticleTitle = (TextView) view.findViewById(R.id.topTeaserArticleTitle);
            // The freshly inflated title view is checked for existing text. The title is shown
            // only when the formatted title is non-empty, but what is displayed is the raw title
            // passed through Filter.
            if (TextUtils.isEmpty(mTextViewArticleTitle.getText()) && !article.getFormattedTitle().isEmpty()) {
                mTextViewArticleTitle.setText(Filter.filterString(article.getTitle()));
            } else {
                mTextViewArticleTitle.setVisibility(View.GONE);
            }

            ImageView mImageView = (ImageView) view.findViewById(R.id.topTeaserItemImageView);
            mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

            // Without a flip image URL nothing is loaded and the title keeps its layout color.
            if (!TextUtils.isEmpty(article.getFlipImageURL())) {
                ImageLab imageLab = ImageLab.getInstance(mContext);
                Cache cache = Cache.getInstance(mContext);
                // A cached file of the image is preferred over the network URL. Either way the
                // fallback drawable replaces a failed load, and the title turns white to stand out
                // against the picture.
                File file = cache.getFileFromCache(article.getFlipImageURL());
                if (file != null && file.exists()) {
                    imageLab.load(file).error(R.drawable.fallback_picture).into(mImageView);
                    mTextViewArticleTitle.setTextColor(Color.WHITE);
                } else {
                    imageLab.load(article.getFlipImageURL()).error(R.drawable.fallback_picture).into(mImageView);
                    mTextViewArticleTitle.setTextColor(Color.WHITE);
                }
            }
            ((LoopViewPager) container).addView(view);
            result = view;
        }
        return result;
    }

    private void loadArticle(Context context, int pos, Ressort topTeasers) {
        Intent intent;
        // Without a Context, only the position is stored in
        // CustomApplication.loadArticleWithPosition and no activity is started.
        if (mContext == null) {
            CustomApplication.loadArticleWithPosition.set(pos);
            return;
        } else {
            intent = new Intent(context, ArticlePagerActivity.class);
            // The whole Ressort and the position go to ArticlePagerActivity, so it can page
            // through all teasers starting at the tapped one. The action bar title comes from that
            // article's ressort title.
            intent.putExtra("EXTRA_RESSORT", topTeasers);
            intent.putExtra("EXTRA_POSITION", pos);
            intent.putExtra("EXTRA_ACTIONBAR_TITLE", topTeasers.getArticles().get(pos).getPlainRessortTitle());
            // The Context may not be an Activity, and starting an activity from a non-Activity
            // Context needs this flag.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        }
    }

    @Override
    public int getCount() {
        // Zero when no Ressort was given; instantiateItem likewise returns null in that case.
        return mTopTeaser == null ? 0 : mTopTeaser.getArticles().size();
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        Log.d(TAG, "top teasers updated");
    }
}
