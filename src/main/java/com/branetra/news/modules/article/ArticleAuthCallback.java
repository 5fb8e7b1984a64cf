/*
 * Handles the result of an authentication check for an article page. If access is refused, it
 * opens the universal auth screen once more with a second callback, and a second refusal presses
 * back on the fragment's activity.
 */
package com.branetra.news.modules.article;

import android.content.Context;
import android.util.Log;

import com.branetra.auth.Authenticator;
import com.branetra.auth.activity.AuthActivity;

class ArticleAuthCallback implements Authenticator.OnAuthenticationFinished {
    private static final String TAG = "ArticlePagerFragment";

    final ArticlePagerFragment fragment;

    ArticleAuthCallback(ArticlePagerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onAllowed(Context context) {
        Log.d(TAG, "Allowed access to article after user entered credentials");
    }

    @Override
    public void onNotAllowed() {
        Log.d(TAG, "Not allowed. Now what?");
        // The second callback does nothing when access is allowed. When access is refused again it
        // calls onBackPressed, which leaves the article.
        Authenticator.OnAuthenticationFinished secondCallback = new Authenticator.OnAuthenticationFinished() {
            @Override
            public void onAllowed(Context context) {

            }

            @Override
            public void onNotAllowed() {
                fragment.getActivity().onBackPressed();
            }
        };

        AuthActivity.openUniversalScreen(fragment.getActivity(), -1, secondCallback);
    }
}
