/*
 * Variant of the authentication screen that opens the subscription management page instead of the
 * login page. It reuses the base fragment's WebView setup and callback, overrides only loadScreen,
 * and carries no profile name. As a result, a successful profile fetch stores the profiles and
 * then closes the activity without a permission check.
 */
package com.branetra.auth.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.branetra.auth.ErasmoSettings;
import com.branetra.basic.DialogActionBarActivity;
import com.branetra.news.R;
import com.branetra.news.utils.network.NetworkUtils;

import java.net.URLDecoder;

public class MyAboFragment extends UniversalScreenFragment {


    public static Fragment newInstance() {
        Fragment fragment = new MyAboFragment();
        // An empty Bundle still makes getArguments non-null, so the base onCreate reads a null
        // profile name instead of failing.
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void loadScreen() {
        ((DialogActionBarActivity)getActivity()).showLoadingOverlay(R.string.sync_settings_title, R.string.sync_settings_message);
        mWebClient = new CustomWebViewClient("", mClientCallback);
        mWebView.setWebViewClient(mWebClient);
        ErasmoSettings settings = ErasmoSettings.getInstance(getActivity());
        String udid = settings.getUdid();
        String token = settings.getToken();
        String url;
        if (NetworkUtils.getInstance(getActivity()).isOnline()) {
            if (TextUtils.isEmpty(token)) {
                // URLDecoder turns the escapes into path and query separators and %25 into %,
                // which leaves %s placeholders for String.format. In the token variant the token
                // placeholder comes first and the udid second, matching the format arguments.
                url = URLDecoder.decode("https://auth.newsportal.example/webapps/news_app/server.php/gui%2Fmyabo%3Fudid%3D%25s");
                url = String.format(url, udid);
            } else {
                url = URLDecoder.decode("https://auth.newsportal.example/webapps/news_app/server.php/gui%2Fmyabo%3Fauthtoken%3D%25s%26udid%3D%25s");
                url = String.format(url, token, udid);
            }
            mWebView.loadUrl(url);
        } else {
            ((DialogActionBarActivity)getActivity()).hideLoadingOverlay();
            ((DialogActionBarActivity)getActivity()).openAlertDialog(R.string.my_abo_title,
                    R.string.device_is_offline, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            getActivity().finish();
                        }
                    });
                }
            });
        }
    }

}
