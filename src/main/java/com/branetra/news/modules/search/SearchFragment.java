/*
 * Shows a search screen: a text field inside the list header, a loading view, and a list of
 * articles found by a REST search. Confirming a query, or creating the fragment with doSearch
 * true, runs SearchTask. The task fetches a Ressort in the background, stores it in mResults and
 * rebuilds the adapter through setupAdapter. The query and results survive recreation through the
 * saved state bundle. Tapping a result asks Authenticator for access before opening the article
 * pager at the matching index, so mResults is shared between the task that writes it and the click
 * handler that reads it.
 */
package com.branetra.news.modules.search;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.branetra.auth.Authenticator;
import com.branetra.auth.activity.AuthActivity;
import com.branetra.basic.DialogActionBarActivity;
import com.branetra.news.R;
import com.branetra.news.basic.BaseClearableEditText;
import com.branetra.news.basic.ClearableEditText;
import com.branetra.news.model.Article;
import com.branetra.news.model.Ressort;
import com.branetra.news.modules.article.ArticlePagerActivity;
import com.branetra.news.modules.categories.topics.MyTopicsActivity;
import com.branetra.news.modules.tracking.TrackingUtils;
import com.branetra.news.utils.log.Log;
import com.branetra.news.utils.network.NetworkUtils;
import com.branetra.news.utils.network.NewsNC2RESTClient;

public class SearchFragment extends ListFragment {

    private static final String TAG = "SearchFragment";
    
    /**
     * These keys serve both the fragment arguments and the saved instance state bundle.
     */
    private static final String ARG_QUERY = "ARG_QUERY";
    private static final String ARG_RESULTS = "ARG_RESULTS";
    private static final String ARG_DO_SEARCH = "ARG_DO_SEARCH";
    
    private ClearableEditText mSearch;
    private ListView mListView;
    private String mQuery;
    private Ressort mResults;
    private SearchAdapter mAdapter;
    private LinearLayout mLoadingView;
    private TextView mSearchResultMessage;
    /**
     * Read only from the arguments on first creation; after a restore it stays false, so the saved
     * results are shown instead of searching again.
     */
    private boolean mDoSearch;
    
    /**
     * Used by the auth callback to start activities; starting an activity from a non-activity
     * context needs FLAG_ACTIVITY_NEW_TASK, which is why the click handler adds it.
     */
    private Context mApplicationContext;
    

    /**
     * An empty query with no automatic search opens the screen with a blank field.
     */
    public static Fragment newInstance() {
        Fragment fragment = new SearchFragment();
        Bundle arguments = new Bundle();
        arguments.putString(ARG_QUERY, "");
        arguments.putBoolean(ARG_DO_SEARCH, false);
        fragment.setArguments(arguments);
        return fragment;
    }
    
    public static Fragment newInstance(String query, boolean doSearch) {
        Fragment fragment = new SearchFragment();
        Bundle arguments = new Bundle();
        arguments.putString(ARG_QUERY, query);
        arguments.putBoolean(ARG_DO_SEARCH, doSearch);
        fragment.setArguments(arguments);
        return fragment;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // First creation takes the query and search flag from the arguments; recreation takes the
        // saved query and the parcelled results.
        if(savedInstanceState == null) {
            mQuery = getArguments().getString(ARG_QUERY);
            mDoSearch = getArguments().getBoolean(ARG_DO_SEARCH);
            setListAdapter(null);
        } else {
            mQuery = savedInstanceState.getString(ARG_QUERY);
            mResults = savedInstanceState.getParcelable(ARG_RESULTS);
        }
        
        // getActivity must be non-null here, so this relies on onCreate running while the fragment
        // is attached.
        mApplicationContext = getActivity().getApplicationContext();
        TrackingUtils.getTracker(getActivity()).trackView(R.string.menuItemSearch);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString(ARG_QUERY, mQuery);
        outState.putParcelable(ARG_RESULTS, mResults);
        super.onSaveInstanceState(outState);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View fragmentView = inflater.inflate(R.layout.fragment_search, container, false);
        
        
        // Inflated with the container only for layout parameters and not attached, then given
        // AbsListView parameters because a ListView header needs them.
        final View header = inflater.inflate(R.layout.fragment_search_header, container, false);
        header.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
        
        mSearch = (ClearableEditText)header.findViewById(R.id.search_bar_text);
        
        mListView = (ListView)fragmentView.findViewById(android.R.id.list);
        // The header occupies list position 0, so every article row is shifted by one; it is added
        // here, before setupAdapter sets the adapter in onViewCreated.
        mListView.addHeaderView(header);
        
        mLoadingView = (LinearLayout) fragmentView.findViewById(R.id.progress);
        
        
        // A prefilled query is shown in the field without focus and with its clear button hidden.
        if(!TextUtils.isEmpty(mQuery)) {
            mSearch.setText(mQuery);
            mSearch.clearFocus();
            mSearch.setClearButtonVisible(false);
        }
        
        
        mSearch.setOnActionListener(new BaseClearableEditText.OnActionListener() {
            
            @Override
            public void done() {
                // An empty field starts no search.
                mQuery = String.valueOf(mSearch.getText());
                if(!TextUtils.isEmpty(mQuery)) {
                    new SearchTask().execute(mQuery);
                }
            }
            
            @Override
            public void canceled(boolean animate) {
                // Only a cancel without animation closes the hosting activity; the null check
                // covers a fragment already detached.
                if(!animate) {
                    if(getActivity() != null) {
                        getActivity().finish();
                    }
                }
            }
        });
        
        final ImageView addTopicIcon = (ImageView)fragmentView.findViewById(R.id.addTopicIcon);
        addTopicIcon.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                final Intent intent = new Intent(getActivity(), MyTopicsActivity.class);
                // Hands the current field text to the topics screen as the topic to add.
                intent.putExtra("EXTRA_ADD_TOPIC", String.valueOf(mSearch.getText()));
                startActivity(intent);
            }
        });
        
        mSearchResultMessage = (TextView)header.findViewById(R.id.resultText);
        
        return fragmentView;
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        
        // Builds the list from restored results, or clears it, before an optional first search
        // runs.
        setupAdapter();
        if(mDoSearch)
            new SearchTask().execute(mQuery);
        
    }
    
    @Override
    public void onListItemClick(ListView l, View v, final int position, long id) {
        super.onListItemClick(l, v, position, id);
        // position 0 is the search header, articles start at 1
        if(position < 1) {
            return;
        }
            
            Authenticator.OnAuthenticationFinished allowDetailScreenCallback = new Authenticator.OnAuthenticationFinished() {
                
                @Override
                public void onAllowed(Context appContext) {
                    final Intent intent = new Intent(mApplicationContext,
                            ArticlePagerActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("EXTRA_RESSORT", mResults);
                    intent.putExtra("EXTRA_POSITION", position - 1);
                    intent.putExtra("EXTRA_ACTIONBAR_TITLE", mQuery);
                    mApplicationContext.startActivity(intent);
                }
                
                @Override
                public void onNotAllowed() {
                    // Passes this same callback to the auth screen so the article can still open
                    // once access is granted.
                    AuthActivity.openUniversalScreen(mApplicationContext, -1, this);
                }
            };
            
            // mResults is non-null here because article rows exist only after setupAdapter built
            // an adapter from non-null results.
            final Article data = mResults.getArticles().get(position - 1);
            Log.d(TAG, "Artikel: "+data.getTitle());
            final Authenticator authenticator = Authenticator.getInstance(getActivity());
            authenticator.checkSection(-1, allowDetailScreenCallback, data.getArticleNodeId());
    }
    
    
    private void setupAdapter() {
        if(getActivity() == null) {
            return;
        }
        // Without results the adapter is removed rather than left showing an earlier search.
        if(mResults == null) {
            setListAdapter(null);
        } else {
            mAdapter = new SearchAdapter(this, mResults.getArticles());
            setListAdapter(mAdapter);
        }
    }
    

    /**
     * onPreExecute shows the progress view and hides the list and message, doInBackground queries
     * the REST client, and onPostExecute restores the views, writes the message, stores the result
     * and rebuilds the adapter.
     */
    private class SearchTask extends AsyncTask<String, Void, Ressort> {
        
        @Override
        protected void onPreExecute() {
            mLoadingView.setVisibility(View.VISIBLE);
            mListView.setVisibility(View.INVISIBLE);
            mSearchResultMessage.setVisibility(View.INVISIBLE);
        }
        
        
        @Override
        protected Ressort doInBackground(String... params) {
            Ressort results = null;
                try {
                    results = NewsNC2RESTClient.getInstance().search(params[0]);
                } catch(Exception e) {
                    Log.w(TAG,"Error while searching for" + params[0]);
                    final NetworkUtils networkUtils = NetworkUtils.getInstance(getActivity());
                    final boolean isOnline = networkUtils.isOnline();
                    if(isOnline) {
                        ((DialogActionBarActivity)getActivity()).openAlertDialog(R.string.info, R.string.message_search, R.string.empty);
                    } else {
                        ((DialogActionBarActivity)getActivity()).openAlertDialog(R.string.info, R.string.device_is_offline_complete);
                    }
                }
            return results;
        }
        
        @Override
        protected void onPostExecute(Ressort result) {
            super.onPostExecute(result);
            mLoadingView.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);
            mSearchResultMessage.setVisibility(View.VISIBLE);
            
            mResults = result;
            // A failed search (null) and an empty result both give the no-hits text; the query is
            // placed between typographic quotes written as HTML entities.
            if(mResults == null || mResults.getArticles().isEmpty()) {
                mSearchResultMessage.setText(Html.fromHtml("Keine Treffer zu &bdquo;" + mQuery + "&ldquo; gefunden"));
            } else { 
                mSearchResultMessage.setText(Html.fromHtml("Treffer zu &bdquo;" + mQuery + "&ldquo;"));
            }
            // mResults is assigned before this call because setupAdapter reads it to choose
            // between clearing the list and building a new adapter.
            setupAdapter();
            // Each completed search is tracked with its query text, whether or not it found
            // articles.
            TrackingUtils.getTracker(getActivity())
                        .trackView(R.string.tracking_view_search, mQuery);
        }
    }
}
