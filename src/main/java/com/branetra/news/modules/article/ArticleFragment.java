/*
 * Shows one article inside a pager. The article comes from the fragment arguments or from saved
 * state. When a local JSON path exists and no forced download is requested, the article is
 * rendered straight away; otherwise an ArticleFetcherJob is queued, and its OnArticleFetchedEvent,
 * matched on the pager position, brings back the article. updateContent fills the header views on
 * the UI thread, shows either the first gallery or the leading image, and reloads the web
 * template. The page's JavaScript interface then calls jsonLoaded, which adds the media list and
 * recommendation child fragments and hands the article to the parent fragment. A connectivity
 * receiver, registered in onResume and removed in onPause, refreshes when content is still
 * missing. The static mIsUpdating flag is shared by every instance.
 */
package com.branetra.news.modules.article;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.branetra.basic.DialogActionBarActivity;
import com.branetra.basic.DialogSimpleActivity;
import com.branetra.news.CustomApplication;
import com.branetra.news.GlobalSettings;
import com.branetra.news.R;
import com.branetra.news.basic.CustomWebChromeClient;
import com.branetra.news.basic.WebFragment;
import com.branetra.news.basic.views.CustomWebView;
import com.branetra.news.model.Article;
import com.branetra.news.model.Gallery;
import com.branetra.news.model.GalleryContainer;
import com.branetra.news.model.Image;
import com.branetra.news.model.MediaItem;
import com.branetra.news.model.PlistaRecommendation;
import com.branetra.news.model.Video;
import com.branetra.news.modules.article.events.OnArticleRefreshEvent;
import com.branetra.news.modules.article.events.OnInitGalleryPagerEvent;
import com.branetra.news.modules.article.events.OnToggleTrackingDialogEvent;
import com.branetra.news.modules.article.media.gallery.ImagePagerFragment;
import com.branetra.news.modules.article.media.list.MediaListFragment;
import com.branetra.news.modules.article.media.video.HTML5VideoActivity;
import com.branetra.news.modules.article.media.video.VideoActivity;
import com.branetra.news.modules.article.plista.PlistaFragment;
import com.branetra.news.modules.download.CachePreferences;
import com.branetra.news.modules.gallery.FullscreenGalleryActivity;
import com.branetra.news.modules.tutorial.TutorialSettings;
import com.branetra.news.utils.MiscUtils;
import com.branetra.news.utils.cache.ArticleFetcherJob;
import com.branetra.news.utils.cache.Priority;
import com.branetra.news.utils.image.ImageLab;
import com.branetra.news.utils.log.Log;
import com.branetra.news.utils.network.NetworkBroadcastReceiver;
import com.branetra.news.utils.network.NetworkUtils;
import com.branetra.news.utils.network.NewsCloudRESTClient;
import com.branetra.news.utils.text.Filter;
import com.path.android.jobqueue.JobManager;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Relies on WebFragment for mWebView, mChromeClient, mLocalPathToJSON, mActivityLoaded,
 * mTemplateLoaded, mLoadingFailed and the template-state handling; this class only sets those
 * fields and calls those methods.
 */
public class ArticleFragment extends WebFragment {

    /**
     * The same keys serve both the creation arguments and the saved-instance bundle, so onCreate
     * can read either source with identical calls.
     */
    public static final String ARG_ARTICLE = "ARG_ARTICLE";
    public static final String ARG_POSITION = "ARG_POSITION";
    public static final String ARG_REC = "ARG_REC";
    public static final String ARG_FORCE_DOWNLOAD = "ARG_FORCE_DOWNLOAD";
    /**
     * Static, so it is shared across all article pages. It is true while content from a local path
     * or a refresh is pending, and false after updateContent's UI runnable runs or when
     * newInstance is called. LoadingBroadcastReceiver.condition reads it to avoid starting a
     * second refresh.
     */
    public static AtomicBoolean mIsUpdating = new AtomicBoolean(false);
    /**
     * Static gate around the parent's updateArticleData call: jsonLoaded only calls the parent
     * while it is false, and sets it to true first.
     */
    public static AtomicBoolean mIsArticleDataUpdating = new AtomicBoolean(false);
    public static String ARTICLE_PUBLIC_URL = null;

    private static final String TAG = "ArticleFragment";

    private FrameLayout mLoadingLayout;
    private View mLoadingView;

    private Article mArticle;

    private ScrollView mScrollView;
    private TextView mFirstTitle;
    private TextView mSecondTitle;
    private TextView mAuthor;
    private TextView mTeaserText;
    private TextView mPublicDate;
    private RelativeLayout mDateLine;
    private FrameLayout mGalleryContainer;
    private View mView;

    /**
     * Random id drawn each time a fresh gallery pager fragment is created; the web interface reads
     * it through getGalleryFragmentId.
     */
    private long mGalleryFragmentId;

    /**
     * Pager position of this page. It is compared with OnArticleRefreshEvent positions and with
     * the ids of fetched-article events, and is passed into every fetch job.
     */
    private int mPosition;

    /**
     * Reset to false in updateContent and set to true only when the leading image loads;
     * jsonLoaded tries the leading image again while it is still false.
     */
    private boolean mImageLoaded;
    private TableRow mLeadingImageRow;
    private TableRow mGallerySeparator;
    private TableRow mMoreContentRow;
    private TableRow mRecommendationsRow;
    private View mImageSeparator;

    private JobManager mJobManager;
    private LoadingBroadcastReceiver mNetworkBroadcastReceiver;

    private AtomicBoolean mArticleLoaded = new AtomicBoolean(false);
    /**
     * True from onSaveInstanceState until the next onResume; addRecommendations skips its plain
     * commit during that window.
     */
    private AtomicBoolean mSavedState = new AtomicBoolean(false);
    private AtomicBoolean mTracked = new AtomicBoolean(false);
    private ProgressBar mWebViewSpinner;
    private ProgressBar mPlistaSpinner;
    private boolean mForceDownload;
    /**
     * Part of the media-list fragment tag. It stays 0 until the first refresh(Article).
     */
    private long lastUpdateTimeStamp;
    private LinearLayout mContentVideoContainer;
    /**
     * Recommendations from the last PlistaFragment callback. They are kept in saved state and
     * passed to the next PlistaFragment.
     */
    private ArrayList<PlistaRecommendation> mRecommendations;
    private Callback mCallback;

    /**
     * Creates a new Fragment object with the given parameters and returns it. Sets mIsUpdating to false.
     * @see ArticleFragment#mIsUpdating
     *
     * @param article Article to hand over to the Fragment.
     * @param position Position of the Article.
     * @param forceDownload Tells whether the Activity may use the CachePreferences or the downloaded data.
     *
     * @return New Object of the ArticleFragment.
     */
    public static Fragment newInstance(Article article, int position, boolean forceDownload) {
        Fragment fragment = new ArticleFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_ARTICLE, article);
        args.putInt(ARG_POSITION, position);
        args.putBoolean(ARG_FORCE_DOWNLOAD, forceDownload);
        fragment.setArguments(args);
        // Clears the static flag for every page, not just the new one, so a pending receiver
        // refresh can run again.
        mIsUpdating.set(false);
        return fragment;
    }

    /**
     * Takes two strings and returns a CharSequence maybe with HTML defined styles.
     *
     * @param copyright Usually the image copyright information which will be marked with the given TextColor.
     * @param captionText The caption of the image which will be displayed above.
     *
     * @return The caption text, with the copyright part coloured grey if a copyright is given.
     */
    public static CharSequence generateCaptionText(String copyright, String captionText) {

        SpannableString spannableString;
        CharSequence completeCaption;

        if (TextUtils.isEmpty(copyright)) {
            if (TextUtils.isEmpty(captionText)) {
                completeCaption = "";
            } else {
                completeCaption = Html.fromHtml(captionText);
            }
        } else {
            // The <br /> renders as a line break, so the source line sits under the caption.
            String completeCaptionAsString = "<br />" + "Quelle: " + copyright;
            if (TextUtils.isEmpty(captionText)) {
                Spanned s = Html.fromHtml(completeCaptionAsString);
                // With only a source line, the whole text is coloured grey.
                CharSequence spannedToCharSeq = (CharSequence) s.subSequence(0, s.length());
                spannableString = new SpannableString(spannedToCharSeq);
                completeCaption = spannableString;
                spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#666666")),
                        0,
                        spannableString.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                // Both the caption alone and caption-plus-source are rendered, so the caption's
                // rendered length capLen marks where the source part begins in the combined text.
                completeCaptionAsString = captionText + completeCaptionAsString;
                Spanned sCaption = Html.fromHtml(captionText);
                Spanned sComplete = Html.fromHtml(completeCaptionAsString);

                SpannedString ssCaption = new SpannedString(sCaption);
                SpannedString ssComplete = new SpannedString(sComplete);

                int capLen = ssCaption.length();
                CharSequence spannedToCharSeq;
                try {
                    // When the character two places before the caption's end is a newline, those
                    // two characters are replaced by one space, joining caption and source.
                    // Example: capLen 5 keeps characters 0 to 2, adds a space, then appends
                    // everything from index 5 on. This branch builds plain Strings, so HTML
                    // styling spans are dropped.
                    if (capLen > 2 && ssComplete.charAt(capLen - 2) == '\n') {
                        spannedToCharSeq = ssComplete.subSequence(0, capLen - 2).toString() + " " + ssComplete.subSequence(capLen, ssComplete.length()).toString();
                    } else {
                        spannedToCharSeq = sComplete.subSequence(0, sComplete.length());
                    }
                } catch (Exception e) {
                    spannedToCharSeq = sComplete.subSequence(0, sComplete.length());
                }

                spannableString = new SpannableString(spannedToCharSeq);
                completeCaption = spannableString;

                // The grey span starts at capLen - 1. In the joined case above (capLen 5), the
                // caption occupies indices 0 to 2, the space is index 3, and grey begins at index
                // 4, the first character of the source part.
                spannableString.setSpan(new ForegroundColorSpan(
                                            Color.parseColor("#666666")),
                                            sCaption.length() - 1,
                                            spannableString.length(),
                                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return completeCaption;
    }

    private void addMediaContent(FragmentManager fragmentManager) {
        // The tag combines the refresh timestamp and the node id, so after refresh(Article) the
        // lookup misses and a new list is built.
        Fragment fragment = fragmentManager.findFragmentByTag("media" + lastUpdateTimeStamp + mArticle.getArticleNodeId());

        ArrayList<Gallery> galleries = new ArrayList<>();
        int listHeight = 0;
        if (mArticle.hasGalleries()) {
            final ArrayList<Gallery> galleriesToBeSorted = mArticle.getGalleries();
            // The first gallery is left out because loadFirstGallery already shows it in the image
            // pager above.
            galleries = new ArrayList<>(galleriesToBeSorted.subList(1, galleriesToBeSorted.size()));
        }
        final ArrayList<Video> videos = mArticle.getVideos();

        double elementCount = galleries.size() + videos.size();
        // Example: 2 extra galleries and 1 video give a count of 3, so the height is 3 × item
        // height + 3 × item padding + the all-lines height.
        listHeight = (int) (getResources().getDimension(R.dimen.article_list_item_height) * elementCount
                        + getResources().getDimension(R.dimen.article_list_item_padding) * elementCount
                        + getResources().getDimension(R.dimen.article_list_all_lines_height));

        // Create new fragment and transaction
        if (fragment == null) {
            fragment = MediaListFragment.newInstance(galleries, videos, listHeight);
        }
        ((MediaListFragment) fragment).setCallback(mMediaItemCallback);

        // A failed replace is only logged; the row sizing below still runs.
        try {
            fragmentManager.beginTransaction()
                    .replace(R.id.galleries, fragment, "media" + lastUpdateTimeStamp + mArticle.getArticleNodeId())
                    .commit();
        } catch (Exception e) {
            Log.w(TAG, "Adding more galleries failed", e);
        }
        int media = galleries.size() + videos.size();
        // The row is shown and resized only when there is at least one extra gallery or video;
        // otherwise its layout is left unchanged.
        if (media > 0) {
            mMoreContentRow.setVisibility(View.VISIBLE);
            TableLayout.LayoutParams layout = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, listHeight);
            mMoreContentRow.setLayoutParams(layout);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The job manager is needed before the fetch decision below.
        mJobManager = CustomApplication.getInstance().getJobManager();

        // A first creation reads the arguments; a re-creation reads the saved bundle, which also
        // carries the recommendations.
        if (savedInstanceState == null) {
            mArticle = getArguments().getParcelable(ARG_ARTICLE);
            mPosition = getArguments().getInt(ARG_POSITION);
            mForceDownload = getArguments().getBoolean(ARG_FORCE_DOWNLOAD);
        } else {
            mArticle = savedInstanceState.getParcelable(ARG_ARTICLE);
            mPosition = savedInstanceState.getInt(ARG_POSITION);
            mForceDownload = savedInstanceState.getBoolean(ARG_FORCE_DOWNLOAD);
            mRecommendations = savedInstanceState.getParcelableArrayList(ARG_REC);
        }

        mLocalPathToJSON = mArticle.getLocalPath();

        // With no local JSON path, or when a download is forced, the article is fetched at MID
        // priority, and the template is marked as not yet backed by data. The result arrives
        // through onEventMainThread(OnArticleFetchedEvent) with this position as its id.
        if (TextUtils.isEmpty(mLocalPathToJSON) || mForceDownload) {
            mJobManager.addJobInBackground(new ArticleFetcherJob(mArticle.getArticleJsonURL(),
                    Priority.MID, mPosition, getActivity()));
            mActivityLoaded = false;
        } else {
            // Local data exists, so the page can render at once; the shared update flag stays set
            // until updateContent finishes.
            mActivityLoaded = true;

            mIsUpdating.set(true);
            mArticleLoaded.set(true);
        }

        mLoadingFailed = false;

        // An article without images counts as image-complete immediately.
        if (mArticle.hasNoImage()) {
            onImagesLoaded();
        }

        handleTemplateState();

        // Registration is undone in onDestroy; the onEventMainThread methods receive events only
        // while registered.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Marks that fragment transactions must not be committed normally until onResume clears
        // this flag.
        mSavedState.set(true);

        outState.putInt(ARG_POSITION, mPosition);
        outState.putParcelable(ARG_ARTICLE, mArticle);
        outState.putParcelableArrayList(ARG_REC, mRecommendations);
        outState.putBoolean(ARG_FORCE_DOWNLOAD, mForceDownload);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        mView = inflater.inflate(R.layout.fragment_article, container, false);

        mScrollView = (ScrollView) mView.findViewById(R.id.scrollView);

        mWebView = (CustomWebView) mView.findViewById(R.id.webview);

        mRecommendationsRow = (TableRow) mView.findViewById(R.id.recommendationsRow);
        mRecommendationsRow.setVisibility(View.VISIBLE);

        // Start putting layouts together
        mLoadingLayout = (FrameLayout) mView.findViewById(R.id.loadingContainer);
        // A white progress overlay covers the article until hideLoadingView removes it.
        mLoadingView = inflater.inflate(R.layout.progress_container, container, false);
        mLoadingView.setBackgroundColor(getResources().getColor(android.R.color.white));
        mLoadingLayout.addView(mLoadingView);

        // Create WebView
        initWebView();

        // Load correct layout template for the activeFragment
        mWebView.loadUrl(getString(R.string.article_template));

        // Save references to the Elements that should later be manipulated
        mFirstTitle = (TextView) mView.findViewById(R.id.title);
        mSecondTitle = (TextView) mView.findViewById(R.id.subTitle);
        mPublicDate = (TextView) mView.findViewById(R.id.publicDate);
        mTeaserText = (TextView) mView.findViewById(R.id.teaserText);
        mGalleryContainer = (FrameLayout) mView.findViewById(R.id.galleryContainer);
        mDateLine = (RelativeLayout) mView.findViewById(R.id.date);
        mAuthor = (TextView) mView.findViewById(R.id.author);
        mLeadingImageRow = (TableRow) mView.findViewById(R.id.leadingImage);
        mGallerySeparator = (TableRow) mView.findViewById(R.id.pictureSeparator);
        mImageSeparator = mView.findViewById(R.id.image_separator);
        mMoreContentRow = (TableRow) mView.findViewById(R.id.moreContent);
        mContentVideoContainer = (LinearLayout)mView.findViewById(R.id.contentVideoContainer);

        mWebViewSpinner = (ProgressBar) mView.findViewById(R.id.webViewSpinner);
        mPlistaSpinner = (ProgressBar) mView.findViewById(R.id.plistaSpinner);

        boolean isOnline = NetworkUtils.getInstance(getActivity()).isOnline();
        // Content is rendered now only when online or when local JSON exists; otherwise the page
        // waits for a fetched event or a connectivity refresh.
        if (isOnline || mArticle != null && !TextUtils.isEmpty(mArticle.getLocalPath())) {
            updateContent();
        }


        return mView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    /**
     * All view work runs inside a UI-thread runnable. Nothing is posted when the fragment has no
     * activity, and the runnable does nothing while mLocalPathToJSON is empty.
     */
    private void updateContent() {
        mArticleLoaded.set(true);

        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!TextUtils.isEmpty(mLocalPathToJSON)) {
                        hideLoadingView();
                        mFirstTitle.setText(Filter.filterString(mArticle.getFirstHeadline()));
                        mFirstTitle.setVisibility(View.VISIBLE);

                        mSecondTitle.setText(Filter.filterString(mArticle.getSecondHeadline()));
                        mSecondTitle.setVisibility(View.VISIBLE);

                        if (!TextUtils.isEmpty(mArticle.getAuthor())) {
                            // The author line gets the "Von " prefix, and only when an author is
                            // set; otherwise its visibility is left unchanged.
                            mAuthor.setText("Von " + Filter.filterString(mArticle.getAuthor()));
                            mAuthor.setVisibility(View.VISIBLE);
                        }

                        // Pattern: hours:minutes, a literal bar, then day.month.year. An empty
                        // result hides the whole date line.
                        String dateString = mArticle.getPublicDateWithPattern("HH:mm '|' dd.MM.yyyy");
                        if (TextUtils.isEmpty(dateString)) {
                            mDateLine.setVisibility(View.GONE);
                        } else {
                            mPublicDate.setText(dateString);
                            mDateLine.setVisibility(View.VISIBLE);
                        }

                        String teaserText = mArticle.getTeaserText();
                        if (TextUtils.isEmpty(teaserText)) {
                            mTeaserText.setVisibility(View.GONE);
                        } else {
                            mTeaserText.setVisibility(View.VISIBLE);
                            Spanned s = Html.fromHtml(teaserText);
                            SpannedString ss  = new SpannedString(s);

                            int len = ss.length();
                            // Drops the two trailing characters when the second-to-last one is a
                            // newline and the text is longer than 4 characters. Example: length 10
                            // with a newline at index 8 keeps indices 0 to 7.
                            if (len > 4 && ss.charAt(len - 2) == '\n') {
                                mTeaserText.setText(ss.subSequence(0,ss.length() - 2));
                            } else {
                                mTeaserText.setText(ss);
                            }

                            // The zoom setting is a number string read as dp and converted to
                            // pixels for the teaser. Example: "18" at a density of 2 gives 36 px.
                            String zoomTmp = GlobalSettings.getInstance(getActivity()).getCurrentZoom();
                            Integer desiredTeaserTextSize = Integer.parseInt(zoomTmp);
                            DisplayMetrics metrics = getResources().getDisplayMetrics();
                            mTeaserText.setTextSize(TypedValue.COMPLEX_UNIT_PX, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, desiredTeaserTextSize, metrics));
                        }

                        // Cleared before choosing an image, so jsonLoaded can tell whether the
                        // leading image still has to be loaded.
                        mImageLoaded = false;
                        // Galleries take precedence: the leading image is folded into the first
                        // gallery and its own row is hidden. A leading image is shown alone only
                        // when no gallery exists.
                        if (mArticle.hasGalleries()) {
                            loadFirstGallery();
                            removeLeadingImage();
                        } else if (mArticle.hasLeadingImage()) {
                            loadLeadingImage();
                        }
                        if (!mArticle.hasGalleries()) {
                            removeFirstGallery();
                        }
                        if (!mArticle.hasLeadingImage()) {
                            removeLeadingImage();
                        }

                        // Reloading makes the template read the article data again through the
                        // JavaScript interface, which leads to jsonLoaded.
                        mWebView.reload();
                        handleTemplateState();

                        // Lets the connectivity receiver trigger refreshes again.
                        mIsUpdating.set(false);
                    }
                }
            });
        }
    }

    /**
     * This method removes the first gallery from the set visibility to GONE.
     */
    private void removeFirstGallery() {
        mGalleryContainer.setVisibility(View.GONE);
        mGallerySeparator.setVisibility(View.GONE);
    }

    private void loadFirstGallery() {
        mGalleryContainer.setVisibility(View.VISIBLE);
        mGallerySeparator.setVisibility(View.VISIBLE);

        // Only the first gallery goes into the pager; addMediaContent lists the rest.
        final Gallery gallery = mArticle.getGalleries().get(0);
        final ArrayList<Image> images = gallery.getImages();
        // The article is shared with the pager's list, so a rebuilt page finds the leading image
        // in the gallery already.
        if (mArticle.hasLeadingImage() && (images.isEmpty() || !TextUtils.equals(images.get(0).getImageUrl(getActivity()),
                mArticle.getLeadingImage().getImageUrl(getActivity())))) {
            // Prepending only when the gallery does not already start with the leading image's URL
            // keeps repeated rebuilds from adding it twice.
            gallery.addImage(0, mArticle.getLeadingImage());
        }
        final FragmentManager fragmentManager = getChildFragmentManager();
        Fragment imagePagerFragment = fragmentManager
                .findFragmentByTag("gallery_" + mArticle.getArticleNodeId());

        // A new id is drawn only when no pager exists. An existing pager is removed and replaced
        // with a new instance under the same tag, keeping the old id.
        if (imagePagerFragment == null) {
            mGalleryFragmentId = new Random().nextLong();
            // Allowing state loss lets this run from a UI runnable even after the instance state
            // has been saved.
            fragmentManager
                    .beginTransaction()
                    .replace(R.id.galleryContainer,
                            ImagePagerFragment.newInstance(gallery, mPosition),
                            "gallery_" + mArticle.getArticleNodeId())
                    .commitAllowingStateLoss();
        } else {
            fragmentManager
                    .beginTransaction()
                    .remove(imagePagerFragment)
                    .replace(R.id.galleryContainer,
                            ImagePagerFragment.newInstance(gallery, mPosition),
                            "gallery_" + mArticle.getArticleNodeId())
                    .commitAllowingStateLoss();
        }

        // The tutorial may be opened here as well as after the leading image loads;
        // TutorialSettings decides whether it was already shown.
        showArticleTutorialIfNeeded();
    }

    private void removeLeadingImage() {
        mLeadingImageRow.setVisibility(View.GONE);
    }

    private void loadLeadingImage() {
        mLeadingImageRow.setVisibility(View.VISIBLE);

        final ImageView imageView = (ImageView) mLeadingImageRow.findViewById(R.id.image);
        final TextView caption = (TextView) mLeadingImageRow.findViewById(R.id.imageCaption);

        final Image leadingImage = mArticle.getLeadingImage();
        final String url = leadingImage.getImageUrl(getActivity());
        // The caption is filled in only after the image loads; a load error hides the whole
        // leading-image row.
        if (!TextUtils.isEmpty(url)) {
            ImageLab.getInstance(getActivity())
                    .load(url)
                    .into(imageView, new ImageLab.Callback() {
                        @Override
                        public void onSuccess() {
                            onImageLoaded(leadingImage, caption, imageView);
                            mImageLoaded = true;
                        }

                        @Override
                        public void onError() {
                            mLeadingImageRow.setVisibility(View.GONE);
                            showArticleTutorialIfNeeded();
                        }
                    });
        } else {
            // With no URL, the separator is pulled up by a negative top margin of 50 and given a
            // bottom margin of 10; setMargins takes pixels.
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)mImageSeparator.getLayoutParams();
            layoutParams.setMargins(0, -50, 0, 10);
            mImageSeparator.setLayoutParams(layoutParams);
        }
        // Posted whether or not an image URL existed, tagged with this page's position.
        EventBus.getDefault().post(new OnInitGalleryPagerEvent(mPosition));
    }

    private void onImageLoaded(Image leadingImage, TextView caption, ImageView imageView) {
        String copyright = leadingImage.getCopyright();
        String captionText = leadingImage.getCaption();
        caption.setText(generateCaptionText(copyright, captionText));

        Log.e(TAG, "Height Of Caption: " + caption.getHeight());

        showArticleTutorialIfNeeded();
    }

    private void showArticleTutorialIfNeeded(){
        if(getActivity() != null) {
            if (!TutorialSettings.getInstance(getActivity()).didShowTutorial(MiscUtils.TUTORIAL_ARTICLE)) {
                // Opens the article tutorial after a 1500 ms delay, but only while
                // TutorialSettings says it has not been shown yet.
                MiscUtils.getInstance(getActivity()).openTutorialScreen(MiscUtils.TUTORIAL_ARTICLE, new Handler(), 1500);
            }
        }
    }

    /**
     * Package-private refresh entry point. It marks the template and activity as loaded so that
     * handleTemplateState can proceed once data arrives. It sets the shared update flag so the
     * connectivity receiver does not start another fetch, and queues a HIGH-priority fetch whose
     * event matches this page's position.
     */
    void refresh(Article article) {

        mArticle = article;

        mTemplateLoaded = true;

        mActivityLoaded = true;

        mIsUpdating.set(true);
        mArticleLoaded.set(false);

        //Generate a new timestamp for the update state of the fragment
        //This is used to create a new Tag for the MediaFragment so to prevent that a existing fragment for media
        //will be used. This new timestamp only occurs when the refresh is in progress (or needed to).
        lastUpdateTimeStamp = new Date().getTime();

        // load from server
        mJobManager.addJobInBackground(new ArticleFetcherJob(mArticle.getArticleJsonURL(),
                Priority.HIGH, mPosition, getActivity()));
    }

    private void refresh() {
        refresh(mArticle);
    }

    @Override
    public void onResume() {
        super.onResume();
        mWebView.onResume();
        mSavedState.set(false);

        // A new receiver is registered on every resume and must be unregistered in onPause, which
        // uses the same field.
        mNetworkBroadcastReceiver = new LoadingBroadcastReceiver();
        getActivity().registerReceiver(mNetworkBroadcastReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onDetach() {
        mTracked.set(false);
        super.onDetach();
    }

    @Override
    public void onPause() {
        // Must stay paired with the registration in onResume.
        getActivity().unregisterReceiver(mNetworkBroadcastReceiver);
        mNetworkBroadcastReceiver = null;

        super.onPause();
        mWebView.onPause();
    }

    @Override
    public void onDestroy() {
        // Paired with the registration in onCreate.
        EventBus.getDefault().unregister(this);
        ImageLab.getInstance(getActivity()).cancelAll();
        super.onDestroy();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void initWebView() {
        super.initWebView();

        // The page script reaches this fragment through the object named "Article", which forwards
        // to articleCallback.
        mWebView.addJavascriptInterface(new ArticleWebInterface(getActivity(), articleCallback), "Article");

        // The chrome client's callbacks read mScrollView when they run, hiding the article scroll
        // view while content is shown elsewhere and restoring it afterwards.
        mChromeClient = new CustomWebChromeClient(getActivity(), mContentVideoContainer, new CustomWebChromeClient.Callback() {
            @Override
            public void showContentView() {
                mScrollView.setVisibility(View.VISIBLE);
            }
            @Override
            public void hideContentView() {
                mScrollView.setVisibility(View.GONE);
            }
        });
    }

    private void addRecommendations(FragmentManager fragmentManager) {
        // Recommendations are skipped for detached pages, info articles, or when there is no
        // connection.
        if(getActivity() !=null && !isDetached() && !mArticle.isInfoArticle() && MiscUtils.isConnectingToInternet(getActivity())) {
            mRecommendationsRow.setVisibility(View.VISIBLE);
            mPlistaSpinner.setVisibility(View.VISIBLE);
            // Passing the saved recommendations lets a re-created PlistaFragment start with the
            // earlier results.
            Fragment fragment = PlistaFragment.newInstance(mArticle.getArticleNodeId(), mPosition, mRecommendations);
            ((PlistaFragment)fragment).setCallback(new PlistaFragment.Callback() {
                @Override
                public void onFinish(int height, List<PlistaRecommendation> recommendations) {
                    // Copies the list so that onSaveInstanceState can store it.
                    mPlistaSpinner.setVisibility(View.GONE);
                    mRecommendations = new ArrayList<PlistaRecommendation>();
                    mRecommendations.addAll(recommendations);
                }
            });
            // Rechecks attachment and skips the commit after onSaveInstanceState, because a plain
            // commit then would throw.
            if (getActivity() != null && !isDetached() &&!mSavedState.get()) {
                fragmentManager.beginTransaction()
                        .replace(R.id.recommendations, fragment, "plista" + mArticle.getArticleNodeId())
                        .commit();
            }
        }
    }

    /**
     * Routes taps in the media list: galleries open fullscreen, and videos open one of two
     * players.
     */
    private MediaListFragment.MediaItemCallback mMediaItemCallback = new MediaListFragment.MediaItemCallback() {
        @Override
        public void onSelected(final MediaItem item) {
            if (item != null) {
                // type 0 marks a gallery
                if (item.isTypeOf(0)) {
                    FullscreenGalleryActivity.openGallery((Gallery) item).now(getActivity());
                } else {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                        // A "NONE" Brightcove token selects the HTML5 player; any other value
                        // starts VideoActivity with the video id under "VIDEOID".
                        if ("NONE".equals(getString(R.string.brightcoveToken))) {
                            HTML5VideoActivity.openVideo((Video) item).now(getActivity());
                        } else {
                            Video tmpVideo = (Video)item;
                            Intent intent = new Intent(getActivity(), VideoActivity.class);
                            intent.putExtra("VIDEOID", tmpVideo.getVideoId());
                            ArticleFragment.this.startActivity(intent);
                        }
                        }
                    });
                }
            }
        }
    };

    /**
     * Bridges the JavaScript interface to this fragment; most methods just delegate to the
     * fragment's own implementations.
     */
    private ArticleWebInterface.Callback articleCallback = new ArticleWebInterface.Callback() {
        @Override
        public void loadUrl(String html) {
            ArticleFragment.this.loadUrl(html);
        }

        @Override
        public void setTemplateLoaded(boolean templateLoaded) {
            ArticleFragment.this.setTemplateLoaded(templateLoaded);
        }

        @Override
        public void handleTemplateState() {
            ArticleFragment.this.handleTemplateState();
        }

        @Override
        public String getFileName() { return ArticleFragment.this.getFileName(); }

        @Override
        public Article getArticleObject() { return ArticleFragment.this.getArticleObject(); }

        // Called by the page once its data is loaded. The work is moved to the UI thread because
        // interface calls do not run there.
        @Override
        public void jsonLoaded() {
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Continues only with local data or a connection, so an offline page
                        // without a cache adds no child fragments.
                        if (getActivity() != null && (!TextUtils.isEmpty(mArticle.getLocalPath()) || NetworkUtils.getInstance(getActivity()).isOnline())) {

                            // Fallback for pages whose leading image was not loaded in
                            // updateContent; gallery articles are skipped because the pager
                            // already shows the image.
                            if (!mImageLoaded && !mArticle.hasGalleries()) {
                                if (mArticle.hasLeadingImage()) {
                                    loadLeadingImage();
                                } else if (!mArticle.hasLeadingImage()) {
                                    removeLeadingImage();
                                }
                            }

                            mWebViewSpinner.setVisibility(View.GONE);

                            final FragmentManager fragmentManager = getChildFragmentManager();
                            // A resource flag enables the media list, and an empty Plista key
                            // disables recommendations.
                            if (getResources().getBoolean(R.bool.showMediaContent)) {
                                addMediaContent(fragmentManager);
                            }

                            if (!getString(R.string.plistaApiKey).isEmpty()) {
                                addRecommendations(fragmentManager);
                            }

                            // Info articles are not passed on. The parent fragment must implement
                            // TrackingCallback, or the cast throws.
                            if (!mArticle.isInfoArticle()) {
                                if (!mIsArticleDataUpdating.get()) {
                                    mIsArticleDataUpdating.set(true);
                                    ((TrackingCallback)getParentFragment()).updateArticleData(mArticle);
                                }
                            }
                        }
                    }
                });
            }
        }

        @Override
        public void openGalleryWithNodeId(String nodeId) {
            // The gallery is fetched asynchronously. Both result paths first check that the
            // fragment still has an activity before opening the gallery or showing an alert.
            NewsCloudRESTClient.getInstance().getGalleryAsync(nodeId, new retrofit.Callback<GalleryContainer>() {
                @Override
                public void success(GalleryContainer galleryContainer, Response response) {
                    if (getActivity() == null) {
                        return;
                    }
                    Gallery returnedGallery = galleryContainer.getGallery();
                    FullscreenGalleryActivity
                            .openGallery(returnedGallery)
                            .now(getActivity());
                }

                @Override
                public void failure(RetrofitError error) {
                    if (getActivity() == null) {
                        return;
                    }
                    ((DialogActionBarActivity) getActivity()).openAlertDialog(R.string.error_title,
                            R.string.downloadFailed,
                            R.string.message_gallery,
                            R.string.empty);
                }
            });
        }

        @Override
        public void openVideoWithNodeId(final String videoId) {
            Log.d(TAG, "open video " + videoId);
            // With a "NONE" token this request only logs the id and opens nothing.
            if (!"NONE".equals(getString(R.string.brightcoveToken))) {
                Intent intent = new Intent(getActivity(), VideoActivity.class);
                intent.putExtra("VIDEOID", videoId);
                ArticleFragment.this.startActivity(intent);
            }
        }

        @Override
        public long getGalleryFragmentId() { return mGalleryFragmentId; }
    };

    /**
     * Returns the article shown by this fragment.
     *
     * @return The current article.
     */
    public Article getArticleObject(){
        return mArticle;
    }

    public String getFileName() { return mArticle.getArticleURL(); }

    /**
     * Work is posted to the UI thread, so callers on other threads may use it. Nothing happens
     * without a loading view or an activity.
     */
    protected void hideLoadingView() {
        if (mLoadingView != null && getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // From API 14 on, the overlay view fades to alpha 0 and is hidden when the
                    // animation ends; the container and scroll view switch right away.
                    if (Build.VERSION.SDK_INT >= 14) {
                        mLoadingView.animate().alpha(0).setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                mLoadingView.setVisibility(View.GONE);
                            }
                        }).start();
                    } else {
                        mLoadingView.setVisibility(View.GONE);
                    }
                    mLoadingLayout.setVisibility(View.GONE);

                    mScrollView.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    public void setCallback(Callback callback) { mCallback = callback; }


    /**
     * Refreshes on connectivity changes for pages that still lack content.
     */
    private class LoadingBroadcastReceiver extends NetworkBroadcastReceiver {
        @Override
        protected boolean condition() {
            // True only when there is no article or no local JSON path, and no refresh is already
            // pending.
            return (mArticle == null || TextUtils.isEmpty(mLocalPathToJSON))
                    && !mIsUpdating.get();
        }

        @Override
        protected void loadContent() {
            refresh();
        }
    }

    /* Event bus callbacks */
    public void onEventMainThread(OnToggleTrackingDialogEvent event) {
        // The hosting activity must be a DialogActionBarActivity for the cast to work.
        if (getActivity() != null) {
            ((DialogActionBarActivity) getActivity()).createSimpleTrackingDialog();
        }
    }

    public void onEventMainThread(OnArticleRefreshEvent event) {
        // Refresh events name a pager position; only the page at that position refreshes.
        if (mPosition == event.getPosition()) {
            refresh();
        }
    }

    public void onEventMainThread(ArticleFetcherJob.OnArticleFetchedEvent event) {
        // Fetched events go to every fragment, of every pager open, so only the one whose position
        // matches the job id and whose article was fetched reacts.
        if (mPosition == event.getId() && (event.getArticle() == null || mArticle == null
                || TextUtils.equals(mArticle.getArticleJsonURL(), event.getArticle().getArticleJsonURL()))) {

            // The callback is notified for every matching event, including failed fetches.
            if (mCallback != null) {
                mCallback.articleLoaded();
            }

            // With neither a fetched nor an existing article, an error dialog is shown only when
            // online.
            if (event.getArticle() == null && mArticle == null) {
                if (NetworkUtils.getInstance(getActivity()).isOnline()) {
                    ((DialogActionBarActivity) getActivity()).openAlertDialog(R.string.info,
                            R.string.downloadFailed,
                            R.string.message_article, R.string.empty);
                }
            } else if (event.getArticle() != null) {
                // remove loading container
                hideLoadingView();

                // Cleared so that a re-created fragment restored from saved state does not fetch
                // again.
                mForceDownload = false;

                mArticle = event.getArticle();
                // The favourite flag is looked up in CachePreferences by the article's complete
                // JSON URL, since the fetched object does not carry it.
                mArticle.setIsFavourite(CachePreferences.getInstance(getActivity()).isFavourite(mArticle.getCompleteURLToJSON()));

                // Setting the local path is what lets updateContent render instead of returning
                // early.
                mLocalPathToJSON = mArticle.getLocalPath();

                mActivityLoaded = true;
                handleTemplateState();
                updateContent();
            }
        }
    }

    /**
     * Must be implemented by the parent fragment; jsonLoaded casts getParentFragment() to it.
     */
    public interface TrackingCallback {
        void updateArticleData(Article article);
    }

    /**
     * Set through setCallback and notified on every fetched-article event that matches this page.
     */
    public interface Callback {
        void articleLoaded();
    }
}
