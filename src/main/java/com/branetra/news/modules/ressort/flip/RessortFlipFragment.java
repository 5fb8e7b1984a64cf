/*
 * Shows a ressort's articles as flippable pages and keeps the current position in the flip state
 * held by CustomApplication. onCreateView wires the FlipView and uses the progress indicator as
 * its empty view. onResume either shows a no-results message or takes over the application-held
 * ressort, rebuilds the RessortAdapter and flips to the saved page. Reaching the last page fetches
 * the next result URL. When onRessortUpdated is called, the adapter is rebuilt on the UI thread
 * and the page is restored. Through LoaderCallback, loadArticle opens articles in
 * ArticlePagerActivity.
 */
package com.branetra.news.modules.ressort.flip;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.branetra.basic.DialogActionBarActivity;
import com.branetra.news.CustomApplication;
import com.branetra.news.R;
import com.branetra.news.modules.article.ArticlePagerActivity;
import com.branetra.news.utils.image.ImageLab;
import com.branetra.news.utils.log.Log;
import com.branetra.news.utils.network.NetworkUtils;

import java.util.concurrent.atomic.AtomicBoolean;

import se.emilsjolander.flipview.FlipView;
import se.emilsjolander.flipview.OverFlipMode;

public class RessortFlipFragment extends BaseRessortFragment
        implements FlipView.OnFlipListener, FlipView.OnOverFlipListener, RessortAdapter.LoaderCallback {

    private static final String TAG = "RessortFlipFragment";

    private View mProgressIndicator;
    private View mNoResultsView;
    private TextView mResultText;
    private FlipView mFlipView;
    /**
     * Set to true through the setUpdatedArticleOpened callback.
     */
    private AtomicBoolean mUpdatedArticleWasOpened;

    public static Fragment newInstance() {
        return new RessortFlipFragment();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mUpdatedArticleWasOpened = new AtomicBoolean(false);

        // Needed so onCreateOptionsMenu below is called and the refresh item is added.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_start_flip, container, false);

        mProgressIndicator = rootView.findViewById(R.id.progressIndicator);
        mNoResultsView = rootView.findViewById(R.id.noResultsText);
        mResultText = (TextView) mNoResultsView.findViewById(R.id.resultText);

        initFlipView(rootView);

        return rootView;
    }

    private void initFlipView(final View rootView) {
        mFlipView = (FlipView) rootView.findViewById(R.id.flip_view);
        mFlipView.setOnFlipListener(this);
        mFlipView.peakNext(false);
        mFlipView.setOverFlipMode(OverFlipMode.GLOW);
        mFlipView.setOnOverFlipListener(this);
        // While the adapter is null, the FlipView shows the progress indicator in place of pages.
        mFlipView.setEmptyView(mProgressIndicator);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Without a ressort there is nothing to show, and the views keep their inflated state.
        if (getRessort() == null) {
            return;
        }

        // An empty article list ends here. Offline users also get an alert, and the no-results
        // text is shown in either case.
        if (getRessort().getArticles().isEmpty()) {

            if (!NetworkUtils.getInstance(getActivity()).isOnline()) {

                final DialogActionBarActivity dialogActivity = (DialogActionBarActivity) getActivity();

                dialogActivity.openAlertDialog(R.string.info, R.string.downloadFailed,
                        R.string.message_ressort, R.string.device_is_offline);
            }

            showNoResultsMessage();

            return;
        }

        /*
         * Remove hit dialog and text.
         */
        hideNoResultsMessage();

        final CustomApplication app = CustomApplication.getInstance();

        // Sync the local one with the global one.
        app.syncWithArticleState();

        // The ressort cached in the application is taken over and then cleared there.
        updateRessort(app.getRessort());
        app.setRessort(null);

        setupPagesAdapter();

        /*
         * Set the current flip-view position.
         */
        int position = CustomApplication.getInstance().getStateInRessortFlipFragment().getArticlePosition();
        // Stored positions are page times three (see onFlippedToPage), so dividing by three gives
        // the page back. For example, a stored 12 gives page 4. Zero and negative values pass
        // through unchanged.
        int page = position;
        if (position > 0) {
            page = position / 3;
        }

        mFlipView.flipTo(page);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        ImageLab.getInstance(getActivity()).cancelAll();
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        inflater.inflate(R.menu.ressort_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_item_refresh:
                if (!NetworkUtils.getInstance(getActivity()).isOnline()) {
                    final DialogActionBarActivity dialogActivity = (DialogActionBarActivity) getActivity();
                    dialogActivity.openAlertDialog(R.string.title_info, R.string.device_is_offline);
                    break;
                }

                // Refresh runs only when no refresh is in progress, a ressort is present, the flip
                // state reports loaded content and the ressort is not a topic. Otherwise the item
                // does nothing.
                if (!mIsRefreshing.get() && getRessort() != null &&
                        CustomApplication.getInstance().getStateInRessortFlipFragment().isThereLoadedContent()
                        && !getRessort().isTopic()) {

                    final DialogActionBarActivity activity = (DialogActionBarActivity) getActivity();
                    activity.showLoadingOverlay();

                    /*
                     * Reset the read-status.
                     */
                    ((CustomApplication) getActivity().getApplication()).mTmpReadArticleNodeId = null;

                    refresh(true);
                }
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void loadArticle(final int position, final Context appContext, final boolean forceUpdate) {
        // Returns without opening anything when the fragment is no longer attached to an activity.
        if (getActivity() == null) {
            return;
        }

        if (!isDetached()) {
            ArticlePagerActivity.openArticle().fromRessort(getRessort()).atPosition(position)
                    .withActionBarTitle(getTitle()).asForceUpdate(forceUpdate).now(getActivity());
        }
    }

    @Override
    public void setUpdatedArticleOpened() {
        mUpdatedArticleWasOpened.set(true);
    }

    @Override
    public void onFlippedToPage(final FlipView v, final int position, final long id) {
        /*
         * Remember where we are at the moment... with articles because of updating the ressort.
         */
        CustomApplication.getInstance().getStateInRessortFlipFragment().setArticlePosition(position*3);

        /*
         * When the last page is reached, load new ressort items from server.
         */
        final int lastPage = mFlipView.getPageCount() - 1;
        // The last page index is the page count minus one, and flipping onto it asks for the next
        // batch.
        if (position == lastPage) {
            autoLoadNextAvailableRessort();
        }
    }

    /**
     * Over-flipping only shows the glow set in initFlipView, with no further action.
     */
    @Override
        public void onOverFlip(final FlipView v, final OverFlipMode mode, final boolean overFlippingPrevious,
            final float overFlipDistance, final float flipDistancePerPage) {
    }

    /**
     * Only if the ressort has a next result URL.
     */
    private void autoLoadNextAvailableRessort() {

        // Nothing is fetched when there is no ressort or the next result URL is null or empty.
        if (getRessort() != null) {
            String nextResultURL = getRessort().getNextResultURL();

            if (!TextUtils.isEmpty(nextResultURL)) {
                fetchRessort(nextResultURL);
            }
        }
    }

    @Override
    protected void onRessortUpdated() {
        // Cleared before setupPagesAdapter runs, because that method builds no adapter while the
        // flag is set.
        mIsRefreshing.set(false);

        // Posted to the UI thread because the adapter, the overlay and the FlipView are changed
        // here.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setupPagesAdapter();

                ((DialogActionBarActivity) getActivity()).hideLoadingOverlay();

                int page = CustomApplication.getInstance().getStateInRessortFlipFragment().getArticlePosition() / 3;

                Log.w(TAG, "loading page " + page + "...");
                // Clamps the restored page. With 5 pages (last index 4) a saved page of 7 flips to
                // 4, and with no pages (last index -1) no flip happens.
                int lastFlipPosition = mFlipView.getPageCount() - 1;
                if (page > lastFlipPosition) {
                    if (lastFlipPosition >= 0) {
                        mFlipView.flipTo(lastFlipPosition);
                    }
                } else {
                    mFlipView.flipTo(page);
                }
            }
        });
    }

    private void showNoResultsMessage() {
        /*
         * The updating has finished. Hide loadingOverlay.
         */
        ((DialogActionBarActivity) getActivity()).hideLoadingOverlay();

        mProgressIndicator.setVisibility(View.GONE);

        mNoResultsView.setVisibility(View.VISIBLE);
        mResultText.setVisibility(View.VISIBLE);

        // Adds the ressort title in typographic quotes, or the search item when the title is
        // empty. Html.fromHtml turns the named entities into quote characters.
        final StringBuilder builder = new StringBuilder().append("Keine Treffer ").append(getRessort() == null ? "" :
                "zu &bdquo;" + (
                        TextUtils.isEmpty(getRessort().getRessortTitle()) ?
                                getRessort().getSearchItem() : getRessort().getRessortTitle()) + "&ldquo; ")
                .append("gefunden.");

        mResultText.setText(Html.fromHtml(builder.toString()));
    }

    private void hideNoResultsMessage() {
        // The spinner stays visible while there is no ressort or no article, and is hidden
        // otherwise.
        mProgressIndicator
                .setVisibility(getRessort() == null || getRessort().getArticles().isEmpty() ? View.VISIBLE : View.GONE);

        mNoResultsView.setVisibility(View.GONE);
        mResultText.setVisibility(View.GONE);
    }

    /**
     * Set up the pages adapter for the current ressort.
     */
    private void setupPagesAdapter() {
        // Skipped while the fragment has no activity or onCreateView has not yet set up the
        // FlipView.
        if (getActivity() == null || mFlipView == null) {
            return;
        }

        // With no articles the adapter is cleared, so the empty view takes over.
        if (getRessort() == null || getRessort().getArticles().isEmpty()) {
            mFlipView.setAdapter(null);

            return;
        }

        // While a refresh is flagged, the current adapter is left in place. onRessortUpdated
        // clears the flag and calls this again.
        if (!mIsRefreshing.get()) {
            trackRessort();
            mFlipView.setAdapter(new RessortAdapter(this, getRessort(), getTitle()));
        }
    }
}
