/*
 * Exposes Java methods to the section template's JavaScript (registered as "Ressort") and forwards
 * each request to a Callback implemented by the hosting fragment. The page reports when it is
 * ready for data, opens a sub-section in a new activity, pages in further results through
 * RessortFetcherTask, and opens an article only after an authentication check.
 */
package com.branetra.news.modules.ressort.list;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.JavascriptInterface;

import com.branetra.auth.Authenticator;
import com.branetra.auth.activity.AuthActivity;
import com.branetra.news.model.Article;
import com.branetra.news.model.Ressort;
import com.branetra.news.utils.cache.RessortFetcherTask;
import com.branetra.news.utils.dialog.OnShowLoadingIndicatorEvent;

import de.greenrobot.event.EventBus;

import java.util.List;

public class RessortWebInterface {
	Activity mActivity;
	Callback mCallback;
    Context mAppContext;
	
	private static final String TAG = "RessortWebInterface";
	
	public RessortWebInterface(Activity c, Callback callback) {
        mActivity = c;
        mCallback = callback;
        mAppContext = c.getApplicationContext();
    }
	
	@JavascriptInterface
	public void templateReadyToLoadJSON() {
		// Sets the template flag before asking for the state check, because that check requires
		// the flag.
		mCallback.setTemplateLoaded(true);
		mCallback.handleTemplateState();
    }

    @JavascriptInterface
    public void loadRessort(String path, String title) {
        EventBus.getDefault().post(new OnShowLoadingIndicatorEvent());
        // The path goes in as ARG_PATH, so the new screen's fragment finds no local file and
        // fetches from that path.
        Intent i = new Intent(mActivity, RessortListActivity.class);
        i.putExtra(RessortListFragment.ARG_PATH, path);
        i.putExtra(RessortListFragment.ARG_ACTIONBAR_TITLE, title);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mActivity.startActivity(i);
    }

    @JavascriptInterface
    public void loadNext(String path) {
		new RessortFetcherTask(mActivity, new RessortFetcherTask.Callback() {
            @Override
            public void allFetched(List<Ressort> result) {
            }

            @Override
            public void oneFetched(Ressort result) {
                if(result != null) {
                    // The page is told where the next page's file is, and the model is extended
                    // too, so later loadArticle positions also cover the appended articles.
                    mCallback.loadUrl("javascript:addDownloadedJsonWithPath('" + result.getLocalPath() + "')");
                    mCallback.appendNextLoadedJson(result);
                }
            }
        }, false).execute(path);
	}

    @JavascriptInterface
    public void loadArticle(final int position) {
        Authenticator.OnAuthenticationFinished onAuthenticationFinished = new Authenticator.OnAuthenticationFinished() {
            @Override
            public void onAllowed(Context applicationContext) {
                mCallback.loadArticle(position, mAppContext);
            }

            @Override
            public void onNotAllowed() {
                // Without permission, the authentication screen is opened and given this same
                // listener.
                AuthActivity.openUniversalScreen(mActivity, -1, this);
            }
        };

        // position indexes the current section's article list; it must lie within that list.
        Article article = mCallback.getRessort().getArticles().get(position);
        Authenticator.getInstance(mActivity).checkSection(-1, onAuthenticationFinished, article.getArticleNodeId());
    }
    
    @JavascriptInterface
    public void jsonLoaded() {
    	mCallback.jsonLoaded();
    }
    
    @JavascriptInterface
    public void complete() {
    }

    /**
     * Implemented by the fragment; gives the bridge access to the WebView, the template-ready
     * state and the section model.
     */
    public static interface Callback {
		void loadUrl(String url);
		void setTemplateLoaded(boolean templateLoaded);
		void handleTemplateState();
		void jsonLoaded();
        void appendNextLoadedJson(Ressort ressort);
        String getLocalPathToJSON();
        Ressort getRessort();
        void loadArticle(int position, Context applicationContext);
    }
}
