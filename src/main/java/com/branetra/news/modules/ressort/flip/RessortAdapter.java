/*
 * Shows a ressort's articles as pages, one adapter item per page. Each page view fills up to three
 * table rows with an image, title, subtitle and teaser, and marks an article as updated when it
 * was published after its last recorded reading. A tap shows the row's progress view, stores the
 * article's node id in the application and checks access through Authenticator; when access is
 * allowed, the hosting fragment, which must implement LoaderCallback, loads the article by its
 * flat index. mArticleHasUpdated is shared by all rows: setupArticle sets it, notifyDataSetChanged
 * clears it, and the click handlers pass it on to the fragment.
 */
package com.branetra.news.modules.ressort.flip;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import com.branetra.auth.Authenticator;
import com.branetra.auth.activity.AuthActivity;
import com.branetra.news.CustomApplication;
import com.branetra.news.R;
import com.branetra.news.basic.views.RessortItemView;
import com.branetra.news.model.Article;
import com.branetra.news.model.Ressort;
import com.branetra.news.modules.download.CachePreferences;
import com.branetra.news.utils.MiscUtils;
import com.branetra.news.utils.image.ImageLab;
import com.branetra.news.utils.network.NetworkUtils;

import java.util.List;

import org.joda.time.DateTime;

/**
 * Adapter implementation to display the articles of a ressort
 */
public class RessortAdapter extends ArrayAdapter {

    public static final String TAG = "RessortAdapter";
    /**
     * A second partition made apart from the adapter's items; only its size is used, as the total
     * page count shown on each page.
     */
    private final List<List<Article>> mPages;
    Fragment mFragment;
    /**
     * True once any row bound since the last notifyDataSetChanged was marked updated; it is not
     * kept per article.
     */
    private boolean mArticleHasUpdated;
    private Ressort mRessort;
    /**
     * Flat index of the last tapped article, read by the authentication callback built in
     * openArticle.
     */
    private int selectedArticle;
    String mTitle;

    public RessortAdapter(final Fragment fragment, final Ressort ressort, final String title) {
        // getView treats each item as one page and renders at most three of its articles.
        super(fragment.getActivity(), 0, MiscUtils.partitionList(ressort.getArticles(), 3));
        this.mFragment = fragment;
        this.mTitle = title;
        this.mRessort = ressort;
        mPages = MiscUtils.partitionList(ressort.getArticles(), 3);
    }

    @Override
    public void notifyDataSetChanged() {
        // Cleared before redrawing, so the flag reflects only the rows bound in the new pass.
        mArticleHasUpdated = false;
        super.notifyDataSetChanged();
    }

    @Override
    public View getView(int position,
                        View convertView,
                        ViewGroup parent) {
        @SuppressWarnings({"unchecked", "ConstantConditions"}) final List<Article> page = (List<Article>) getItem(position);
        final String count = Integer.toString(mPages.size());
        final CustomApplication app = (CustomApplication) getContext().getApplicationContext();
        final Holder holder;

        // A recycled view is reused only while the device is online; offline, a fresh layout is
        // inflated on every call.
        if ((convertView == null) || (!NetworkUtils.getInstance(getContext()).isOnline())) {
            // Note, we're displaying the articles in a seperate root target view
            // in R.layout.fragment_ressort
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.fragment_ressort, parent, false);

            // Populate the holder with the target view's fields
            holder = new Holder();
            holder.firstRessortItem = (TableRow) convertView.findViewById(R.id.first_ressort_item);
            holder.firstSeparator = (TableRow) convertView.findViewById(R.id.first_separator);
            holder.secondRessortItem = (TableRow) convertView.findViewById(R.id.second_ressort_item);
            holder.secondSeparator = (TableRow) convertView.findViewById(R.id.second_separator);
            holder.thirdRessortItem = (TableRow) convertView.findViewById(R.id.third_ressort_item);
            holder.pageCounter = (TextView) convertView.findViewById(R.id.currentPageCounter);
            holder.pageCount = (TextView) convertView.findViewById(R.id.currentPageCount);

            // The holder kept in the tag lets later calls skip the findViewById lookups.
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        // The counter is 1-based: position 0 of four pages shows 1 and 4.
        holder.pageCounter.setText(String.valueOf(position + 1));
        holder.pageCount.setText(count);

        final int size = page.size();

        // Rows are bound by their index within the page; entries past the third fall through the
        // switch and stay unbound.
        for (int i = 0; i < size; i++) {
            final Article article = page.get(i);
            switch (i) {
                case 0: {
                    setupArticle(holder.firstRessortItem, article);

                    holder.firstRessortItem.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Shows this row's progress view, passes on the adapter-wide updated
                            // flag, and stores the node id so that setupArticle does not mark this
                            // article as updated while it stays the last opened one.
                            View loadingView = holder.firstRessortItem.findViewById(R.id.progress);
                            showLoadingView(loadingView);
                            if (mArticleHasUpdated) {
                                ((LoaderCallback) mFragment).setUpdatedArticleOpened();
                            }
                            app.mTmpReadArticleNodeId = article.getArticleNodeId();
                            openArticle(position, 0);
                        }
                    });
                    break;
                }
                case 1: {
                    // Only the second separator is toggled here; it is hidden again below when the
                    // page holds a single article.
                    holder.secondSeparator.setVisibility(View.VISIBLE);

                    setupArticle(holder.secondRessortItem, article);

                    holder.secondRessortItem.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            View loadingView = holder.secondRessortItem.findViewById(R.id.progress);
                            showLoadingView(loadingView);
                            if (mArticleHasUpdated) {
                                ((LoaderCallback) mFragment).setUpdatedArticleOpened();
                            }
                            app.mTmpReadArticleNodeId = article.getArticleNodeId();
                            openArticle(position, 1);
                        }
                    });
                    break;
                }
                case 2: {
                    setupArticle(holder.thirdRessortItem, article);

                    holder.thirdRessortItem.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            View loadingView = holder.thirdRessortItem.findViewById(R.id.progress);
                            showLoadingView(loadingView);
                            if (mArticleHasUpdated) {
                                ((LoaderCallback) mFragment).setUpdatedArticleOpened();
                            }
                            app.mTmpReadArticleNodeId = article.getArticleNodeId();
                            openArticle(position, 2);
                        }
                    });
                    break;
                }
                // ignore if more
            }

            // A recycled view may still show rows from a fuller page, so rows beyond the page size
            // are hidden; setupArticle makes each bound row visible again.
            if (size == 1) {
                holder.secondRessortItem.setVisibility(View.INVISIBLE);
                holder.thirdRessortItem.setVisibility(View.INVISIBLE);
                holder.secondSeparator.setVisibility(View.INVISIBLE);
            } else if (size == 2) {
                holder.thirdRessortItem.setVisibility(View.INVISIBLE);
            }
        }

        return convertView;
    }

    /**
     * Sets the data of the given article into the given row.
     *
     * @param row     Row in which the data is inserted.
     * @param article Article which provides the data.
     */
    private void setupArticle(final TableRow row, final Article article) {
        row.setVisibility(View.VISIBLE);

        final ImageView imageView = (ImageView) row.findViewById(R.id.articleImage);
        final RessortItemView ressortItemView = (RessortItemView) row.findViewById(R.id.ressortItemView);

        final String imageURL = article.getFlipImageURL();

        if (!TextUtils.isEmpty(imageURL)) {
        } else {
        }

        // The image starts as a 1 by 1 pixel placeholder; onSuccess below enlarges it, so an
        // article without an image URL keeps that size.
        imageView.setVisibility(View.VISIBLE);
        imageView.setImageResource(R.drawable.image_placeholder);

        final ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
        layoutParams.height = 1;
        layoutParams.width = 1;
        imageView.setLayoutParams(layoutParams);

        if (!TextUtils.isEmpty(imageURL)) {
            // Load Image
            ImageLab.getInstance(getContext()).load(imageURL).into(
                imageView,
                new ImageLab.Callback() {
                    @Override
                    public void onSuccess() {
                        final ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
                        final DisplayMetrics metrics = mFragment.getResources().getDisplayMetrics();
                        // 90 by 120 dp is converted to pixels, for example 180 by 240 px at a
                        // density factor of 2.
                        layoutParams.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 90, metrics);
                        layoutParams.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 120, metrics);
                        imageView.setLayoutParams(layoutParams);
                        // Redraws the item view after the image has changed size.
                        ressortItemView.invalidate();
                    }

                    @Override
                    public void onError() {
                        // Free memory after a failed load
                        System.gc();
                    }
                }
            );
        }

        // The title, subtitle and teaser are HTML and are rendered as styled text.
        ressortItemView.setTitle(Html.fromHtml(article.getTitle()));
        ressortItemView.setSubTitle(Html.fromHtml(article.getSubTitle()));
        ressortItemView.setTeaser(Html.fromHtml(article.getTeaserText()));

        // The updated marker is evaluated only when a subtitle exists; otherwise setUpdated is not
        // called for this row.
        if (!TextUtils.isEmpty(article.getSubTitle())) {
            // Compare the publishing date with the time of the last reading
            final DateTime dateTimeArticleUpdated = article.getPublicDateWithPattern();

            long timestampLastReading = CachePreferences.getInstance(getContext()).getTimeStampLastReaded(article.getCompleteURLToJSON());
            DateTime dateTimeLastReading = null;
            // A stored timestamp of 0 or less means no recorded reading, which leaves
            // dateTimeLastReading null and the marker off.
            if (timestampLastReading > 0) {
                dateTimeLastReading = new DateTime(timestampLastReading);
            }

            final String lastOpenedArticle = ((CustomApplication) getContext().getApplicationContext()).mTmpReadArticleNodeId;
            // Marked only when the last reading came before the publishing date and the article is
            // not the one opened last: read at 10:00 and published at 11:00 gives the marker
            // unless its node id equals mTmpReadArticleNodeId.
            if ((dateTimeLastReading != null &&
                dateTimeArticleUpdated != null &&
                dateTimeLastReading.isBefore(dateTimeArticleUpdated))
                && !TextUtils.equals(article.getArticleNodeId(), lastOpenedArticle)) {
                ressortItemView.setUpdated(true);

                // Sets the adapter-wide flag that the click handlers pass to the fragment.
                mArticleHasUpdated = true;
            } else {
                ressortItemView.setUpdated(false);
            }
        }
    }

    /**
     * Checks the access to the article and loads it through the fragment if allowed.
     *
     * @param positionPlain  index of the page
     * @param positionOnPage position of the article on the page
     */
    private void openArticle(int positionPlain, int positionOnPage) {
        // Flat article index: page 2, slot 1 gives 2 * 3 + 1 = 7, which assumes every earlier page
        // holds three articles.
        selectedArticle = positionPlain * 3 + positionOnPage;
        // When access is allowed, the fragment loads the article; otherwise the auth screen is
        // opened and this same callback is passed to it.
        Authenticator.OnAuthenticationFinished callback = new Authenticator.OnAuthenticationFinished() {

            @Override
            public void onAllowed(Context context) {
                ((LoaderCallback) mFragment).loadArticle(selectedArticle, context, mArticleHasUpdated);

            }

            @Override
            public void onNotAllowed() {
                AuthActivity.openUniversalScreen(RessortAdapter.this.getContext(), -1, this);
            }
        };

        // Access is checked per article node id; the cast of mFragment in onAllowed requires the
        // fragment to implement LoaderCallback.
        @SuppressWarnings("unchecked") Article article = (Article) ((List<Article>) getItem(positionPlain)).get(positionOnPage);
        Authenticator.getInstance(getContext()).checkSection(-1, callback, article.getArticleNodeId());
    }

    protected void showLoadingView(final View loadingView) {
        if (loadingView != null) {
            // The view is made visible in both branches; from API 14 on it is also faded to full
            // opacity through ViewPropertyAnimator.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                loadingView.animate().alpha(1.0f).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        loadingView.setVisibility(View.VISIBLE);
                    }
                }).start();
            } else {
                loadingView.setVisibility(View.VISIBLE);
            }

            loadingView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Implemented by the fragment given to the constructor; openArticle and the click handlers
     * cast mFragment to this type.
     */
    public static interface LoaderCallback {
	    public void loadArticle(int currentArticleChosen, Context context, boolean hasUpdateFlag);

        public void setUpdatedArticleOpened();
    }

    public static interface ArticleListener {
        public void setArticleIsUpdated();
    }

    /**
     * Caches the rows and page counters of one page layout; it is stored as the view's tag.
     */
    private class Holder {
        TableRow firstRessortItem;
        TableRow firstSeparator;
        TableRow secondRessortItem;
        TableRow secondSeparator;
        TableRow thirdRessortItem;
        TextView pageCounter;
        TextView pageCount;
    }
}
