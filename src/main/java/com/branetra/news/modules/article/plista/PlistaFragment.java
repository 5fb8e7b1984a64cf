/*
 * Shows the recommendations for one article as a list with an explicitly computed height and opens
 * whichever item is tapped. The list comes from the arguments or from saved state. If neither has
 * one, PlistaLoader fetches recommendations in the background for mArticleNodeId, reorders them
 * when the full count arrives and calls setupAdapter. setupAdapter hides the whole view when the
 * list is empty; otherwise it sets the adapter and height and notifies the optional Callback.
 * Articles are fetched as JSON and opened in ArticlePagerActivity, and anything else opens its URL
 * through ACTION_VIEW.
 */
package com.branetra.news.modules.article.plista;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TableRow;

import com.branetra.basic.DialogActionBarActivity;
import com.branetra.news.R;
import com.branetra.news.model.Article;
import com.branetra.news.model.PlistaRecommendation;
import com.branetra.news.modules.article.ArticlePagerActivity;
import com.branetra.news.utils.cache.ArticleFetcherTask;
import com.branetra.news.utils.log.Log;

import java.util.ArrayList;
import java.util.List;

import retrofit.RetrofitError;

public class PlistaFragment extends ListFragment {

    /**
     * Receives the computed pixel height and the list each time setupAdapter shows a non-empty
     * list. It must be registered through setCallback before that happens, or the notification is
     * missed.
     */
    public interface Callback {
        void onFinish(int height, List<PlistaRecommendation> plistaRecommendations);
    }

    private static final String ARG_RECOMMENDATIONS = "ARG_RECOMMENDATIONS";
    private static final String ARG_POSITION = "ARG_POSITION";
    /**
     * Used both as the argument key in newInstance and as the saved-state key, so onCreate reads
     * the same key from either bundle.
     */
    private static final String STATE_ARTICLE_NODE_ID = "STATE_ARTICLE_NODE_ID";
    private String mArticleNodeId;
    private PlistaLoader mPlistaLoader;
    private View mFullView;
    private Callback mCallback;
    private int mPosition;
    private PlistaAdapter mAdapter;
    private ArrayList<PlistaRecommendation> mRecommendations;

    public static Fragment newInstance(String articleNodeId, int position, ArrayList<PlistaRecommendation> recommendations) {

        Fragment fragment = new PlistaFragment();
        Bundle args = new Bundle();
        args.putString(STATE_ARTICLE_NODE_ID, articleNodeId);
        args.putInt(ARG_POSITION, position);
        args.putParcelableArrayList(ARG_RECOMMENDATIONS, recommendations);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On first creation the argument list is copied into a new ArrayList; after recreation the
        // saved list is used as it is. In both cases null means nothing is cached and
        // onViewCreated will start a load. The position is always read from the arguments, even
        // though it is also saved.
        if (savedInstanceState == null) {
            mArticleNodeId = getArguments().getString(STATE_ARTICLE_NODE_ID);

            List<PlistaRecommendation> recommendations  = getArguments().getParcelableArrayList(ARG_RECOMMENDATIONS);

            if(recommendations != null) {
                mRecommendations = new ArrayList<>();
                mRecommendations.addAll(recommendations);
            }
        } else {
            mArticleNodeId = savedInstanceState.getString(STATE_ARTICLE_NODE_ID);

            mRecommendations = savedInstanceState.getParcelableArrayList(ARG_RECOMMENDATIONS);
        }
        mPosition = getArguments().getInt(ARG_POSITION);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mFullView = inflater.inflate(R.layout.fragment_plista, container, false);
        return mFullView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setupAdapter();

        // setupAdapter runs first and hides the view when there is nothing to show. Only then does
        // a load start, and its onPostExecute calls setupAdapter again with the fetched list.
        if(mRecommendations == null || mRecommendations.isEmpty()) {
            mPlistaLoader = new PlistaLoader();
            mPlistaLoader.execute(mArticleNodeId);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString(STATE_ARTICLE_NODE_ID, mArticleNodeId);
        outState.putInt(ARG_POSITION, mPosition);
        outState.putParcelableArrayList(ARG_RECOMMENDATIONS, mRecommendations);
        super.onSaveInstanceState(outState);
    }

    public void updateListHeight(int height) {
        // Gives the list a fixed height and the full parent width, as TableRow layout params.
        getListView().setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, height));
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // isArticle() picks the path: articles load inside the app, and everything else goes to
        // ACTION_VIEW on its URL.
        PlistaRecommendation recommendation = (PlistaRecommendation) getListAdapter().getItem(position);
        if(recommendation.isArticle()) {
            openArticle(recommendation);
        } else {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(recommendation.getUrl()));
            startActivity(browserIntent);
        }
    }

    private void openArticle(PlistaRecommendation recommendation) {
        // Fetches "article_<nodeId>.json" through ArticleFetcherTask, and only oneFetched does
        // anything. A null article shows a download-failed dialog; otherwise ArticlePagerActivity
        // opens with the article and its first ressort name as the bar title. The getActivity
        // check skips both if the fragment detached during the fetch.
        ArticleFetcherTask articleFetcherTask = new ArticleFetcherTask(getActivity(), new ArticleFetcherTask.Callback() {
            @Override
            public void allFetched(List<Article> rubrikArticles) {
            }

            @Override
            public void oneFetched(Article article) {
                if (getActivity() != null) {
                    if (article == null) {
                        ((DialogActionBarActivity) getActivity()).openAlertDialog(
                                R.string.title_info,
                                R.string.downloadFailed,
                                R.string.message_article,
                                R.string.empty
                        );
                    } else {
                        Intent intent = new Intent(getActivity(), ArticlePagerActivity.class);
                        intent.putExtra("EXTRA_ARTICLE", article);
                        intent.putExtra("EXTRA_ACTIONBAR_TITLE", article.getFirstRessortName());
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getActivity().startActivity(intent);
                    }
                }
            }
        });
        articleFetcherTask.execute(
                "article_" + recommendation.getNodeId() + ".json"
        );
    }

    private void setupAdapter() {
        if (getActivity() == null) {
            return;
        }

        if (mRecommendations == null || mRecommendations.isEmpty()) {
            setListAdapter(null);
            mFullView.setVisibility(View.GONE);
            return;
        }

        mFullView.setVisibility(View.VISIBLE);
        mAdapter = new PlistaAdapter(this, mRecommendations);
        setListAdapter(mAdapter);
        int count = mRecommendations.size();
        // Height = count × (item height + item padding) + one all-lines height, using pixel
        // dimensions truncated to int. For example, 3 items with height 100 and padding 8 plus a
        // lines height of 2 give 3×108+2 = 326.
        int height = (int) (count * getResources().getDimension(R.dimen.article_list_item_height)
                + count * getResources().getDimension(R.dimen.article_list_item_padding)
                + getResources().getDimension(R.dimen.article_list_all_lines_height));
        updateListHeight(height);
        if(mCallback != null) {
            mCallback.onFinish(height, mRecommendations);
        }
    }

    @Override
    public void onDestroy() {
        if (mPlistaLoader != null) {
            mPlistaLoader.cancel(true);
        }
        super.onDestroy();
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    /**
     * Runs the blocking REST call off the UI thread. A RetrofitError becomes an empty list, which
     * setupAdapter treats as no recommendations and hides the view.
     */
    private class PlistaLoader extends AsyncTask<String, Void, List<PlistaRecommendation>> {

        @Override
        protected List<PlistaRecommendation> doInBackground(String... params) {
            String articleNodeId = params[0];
            List<PlistaRecommendation> recommendations;
            try {
                recommendations = PlistaRestClient.getInstance(getActivity().getApplicationContext())
                        .listRecommendations(articleNodeId);
            } catch (RetrofitError e) {
                recommendations = new ArrayList<>();
            }

            return recommendations;
        }

        @Override
        protected void onPostExecute(List<PlistaRecommendation> plistaRecommendations) {
            // The result is dropped when the fragment is detached, so the views and resources of a
            // fragment that is gone are never touched; onDestroy also cancels the task.
            if (getActivity() == null || isDetached()) {
                return;
            }

            if (plistaRecommendations == null) {
                return;
            }

            mRecommendations = new ArrayList<>();
            try {
                mRecommendations.addAll(plistaRecommendations);
                // The reordering runs only when exactly the configured article count came back,
                // the same resource value sent as count in the request; any other size is shown in
                // server order. A parse failure or any other exception is logged, and setupAdapter
                // is then skipped.
                int correctSize = Integer.parseInt(getResources().getString(R.string.plistaArticleCount));
                if(mRecommendations.size() == correctSize) {
                    mRecommendations = sortRecommendations();
                }

                setupAdapter();
            } catch (Exception e) {
                Log.e("PlistaFragment", e.getMessage());
            }
        }

        // Articles first, then ads inserted at every fourth position starting at index 1
        private ArrayList<PlistaRecommendation> sortRecommendations() {
            // Items that are neither articles nor of type "pet" are dropped. Example with articles
            // A1–A6, ads P1 and P2 and an ad limit of at least 2: P1 goes to min(1,6)=1, giving A1
            // P1 A2…; P2 goes to min(5,7)=5, giving A1 P1 A2 A3 A4 P2 A5 A6, so three articles
            // separate the ads. Math.min appends an ad at the end when there are too few articles.
            ArrayList<PlistaRecommendation> newRecommendations = new ArrayList<>();
            List<PlistaRecommendation> ads = new ArrayList<>();
            for(PlistaRecommendation recommendation: mRecommendations) {
                if(recommendation.isArticle()) {
                    newRecommendations.add(recommendation);
                }
                if("pet".equals(recommendation.getType())) {
                    ads.add(recommendation);
                }
            }

            int size = ads.size();
            int maxAds = Integer.parseInt(getResources().getString(R.string.plistaAdCount));
            int eachXItemIsAdvertise = 4;
            for(int i=0, j=1;i<size && i < maxAds;++i, j+=eachXItemIsAdvertise) {
                newRecommendations.add(Math.min(j, newRecommendations.size()), ads.get(i));
            }

            return newRecommendations;
        }
    }
}
