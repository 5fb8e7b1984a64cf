/*
 * Bridge object exposed to the start page's JavaScript; each @JavascriptInterface method is called
 * from page script. It reports template readiness back to the fragment through Callback, opens
 * ressort lists by node id or after fetching ressort JSON, and opens articles only after
 * Authenticator allows access. After an article or a fetched ressort is handled, the page is told
 * to clear its selection through resetSelection().
 */
package com.branetra.news.modules.start.list;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.branetra.auth.Authenticator;
import com.branetra.auth.activity.AuthActivity;
import com.branetra.basic.DialogActionBarActivity;
import com.branetra.news.R;
import com.branetra.news.model.Article;
import com.branetra.news.model.Ressort;
import com.branetra.news.modules.article.ArticlePagerActivity;
import com.branetra.news.modules.ressort.list.RessortListActivity;
import com.branetra.news.utils.cache.RessortFetcherTask;

import java.util.List;

public class StartWebInterface {

    private final static String TAG = "StartWebInterface";
    Activity mActivity;
    Callback mCallback;

    /**
     * Replaced on each article request, so only the latest request's handler is held here.
     */
    private Authenticator.OnAuthenticationFinished mAuthCallback;


    public StartWebInterface(Activity c, Callback callback) {
        mActivity = c;
        mCallback = callback;
    }

    /**
     * The flag must be set before handleTemplateState runs, since that method checks it before
     * passing the JSON to the page.
     */
    @JavascriptInterface
    public void templateReadyToLoadJSON() {
        mCallback.setTemplateLoaded(true);
        mCallback.handleTemplateState();
    }

    /**
     * Opens the ressort list directly by node id with NEW_TASK; no data is fetched here.
     */
    @JavascriptInterface
    public void loadRessort(String nodeId, String ressortTitle) {
        ((DialogActionBarActivity) mActivity).showLoadingOverlay();

        Intent intent = new Intent(mActivity, RessortListActivity.class);
        intent.putExtra("ARG_PATH", nodeId);
        intent.putExtra("ARG_ACTIONBAR_TITLE", ressortTitle);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mActivity.startActivity(intent);
    }

    /**
     * The index comes from the page and selects from the top-teaser ressort's article list, so it
     * must be within that list's range.
     */
    @JavascriptInterface
    public void loadTopTeaserArticle(String articleNodeId, final int index) {

        mAuthCallback = new Authenticator.OnAuthenticationFinished() {
            @Override
            public void onAllowed(Context applicationContext) {
                mCallback.loadUrl("javascript:resetSelection();");

                ArticlePagerActivity.openArticle()
                        .fromRessort(mCallback.getTopTeasers())
                        .atPosition(index)
                        .withActionBarTitle(mActivity.getString(R.string.app_name))
                        .now(mActivity);
            }

            @Override
            public void onNotAllowed() {
                mCallback.loadUrl("javascript:resetSelection();");
                // The same handler is passed on to the auth screen.
                AuthActivity.openUniversalScreen(mActivity, -1, this);
            }
        };


        // The article's node id is what the access check is made against.
        final Ressort topTeasers = mCallback.getTopTeasers();
        final Article article = topTeasers.getArticles().get(index);
        Log.d(TAG, "Artikel: " + article.getTitle());
        final String id = article.getArticleNodeId();
        Authenticator.getInstance(mActivity).checkSection(-1, mAuthCallback, id);
    }

    @JavascriptInterface
    public void loadArticle(final String articleNodeId, final String title, final String ressortPath, final int position) {

        mAuthCallback = new Authenticator.OnAuthenticationFinished() {
            @Override
            public void onAllowed(Context applicationContext) {
                mCallback.loadUrl("javascript:resetSelection();");

                ArticlePagerActivity.openArticle()
                        .withNodeId(articleNodeId)
                        .fromRessort(ressortPath)
                        .withActionBarTitle(title)
                        .now(mActivity);
            }

            @Override
            public void onNotAllowed() {
                mCallback.loadUrl("javascript:resetSelection();");
                AuthActivity.openUniversalScreen(mActivity, -1, this);
            }
        };

        Authenticator.getInstance(mActivity).checkSection(-1, mAuthCallback, articleNodeId);
    }

    /**
     * Fetches the ressort JSON in a RessortFetcherTask; only oneFetched acts, showing an alert
     * when the ressort is null and otherwise opening its local copy.
     */
    @JavascriptInterface
    public void loadRessort(String pathToJSON) {

        RessortFetcherTask.Callback callback = new RessortFetcherTask.Callback() {
            @Override
            public void allFetched(List<Ressort> ressorts) {
            }

            @Override
            public void oneFetched(Ressort ressort) {
                mCallback.loadUrl("javascript:resetSelection();");
                ((DialogActionBarActivity) mActivity).hideLoadingOverlay();

                if (ressort == null) {
                    ((DialogActionBarActivity) mActivity)
                            .openAlertDialog(R.string.title_info, R.string.downloadFailed, R.string.message_article, R.string.empty);
                } else {
                    RessortListActivity.openLocalRessort(ressort.getLocalPath())
                            .withActionBarTitle(ressort.getRessortTitle())
                            .now(mActivity);
                    ((DialogActionBarActivity) mActivity).showLoadingOverlay();
                }
            }
        };
        new RessortFetcherTask(mActivity, callback, false).execute(pathToJSON);
    }


    /**
     * Page script may call this; nothing happens on the native side.
     */
    @JavascriptInterface
    public void complete() {
    }

    @JavascriptInterface
    public void jsonLoaded() {
        mCallback.jsonLoaded();
    }

    /**
     * Implemented by StartListFragment's mCallback, which forwards page calls to the fragment and
     * exposes its JSON path and top teasers.
     */
    public interface Callback {

        void loadUrl(String url);

        void setTemplateLoaded(boolean templateLoaded);

        void handleTemplateState();

        String getLocalPathToJSON();

        void jsonLoaded();

        Ressort getTopTeasers();
    }
}
