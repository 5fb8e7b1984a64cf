/*
 * Hosts the authentication WebView and connects it to the stored account settings. onCreate reads
 * the profile name from the arguments, and onCreateView configures the WebView and calls
 * loadScreen. loadScreen attaches a CustomWebViewClient bound to mClientCallback and loads the
 * login page with the stored udid, profile and token. The client reports outcomes through
 * mClientCallback, which writes tokens and profiles to ErasmoSettings, shows dialogs, starts
 * billing through the base class, or fetches the profile list and finishes the activity depending
 * on whether the profile is now allowed. Subclasses change the page by overriding loadScreen.
 */
package com.branetra.auth.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import com.branetra.auth.Authenticator;
import com.branetra.auth.ErasmoSettings;
import com.branetra.auth.erasmo.ERASMoRESTClient;
import com.branetra.auth.erasmo.ErasmoResult;
import com.branetra.news.CustomApplication;
import com.branetra.news.R;
import com.branetra.news.basic.views.CustomWebView;
import com.branetra.news.utils.network.NetworkUtils;

import java.net.URLDecoder;
import java.util.Set;

import org.joda.time.DateTime;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class UniversalScreenFragment extends BillingFragment implements AuthActivity.WebInterface {

    private static final String TAG = "UniversalScreenFragment";
    protected CustomWebViewClient mWebClient;
    protected CustomWebView mWebView;
    /**
     * Read from the arguments in onCreate. A null or empty value means there is no profile to
     * check, so a successful profile fetch just closes the activity.
     */
    private String mProfileName;

    /**
     * Each method here runs on behalf of the current CustomWebViewClient. Most reach the host
     * through getActivity, which returns null once the fragment is detached, and cast it to
     * AuthActivity.
     */
    protected CustomWebViewClient.WebCallback mClientCallback = new CustomWebViewClient.WebCallback() {
        @Override
        public void startBilling(String productKey) {
            UniversalScreenFragment.this.startBilling(productKey);
        }

        @Override
        public void fetchProfiles() {
            // Both values are read from settings, so the token of the login just finished must
            // already be stored; manageClientStatus calls storeToken first to ensure this.
            String udid = ErasmoSettings.getInstance(getActivity()).getUdid();
            String token = ErasmoSettings.getInstance(getActivity()).getToken();
            ERASMoRESTClient.getInstance().getProfileIds(udid, token, new Callback<Response>() {
                @Override
                public void success(Response result, Response response) {
                    ErasmoResult erasmoResult = null;
                    try {
                        // The body is parsed as XML into ErasmoResult. Any exception, including
                        // one from a missing body, leaves erasmoResult null and leads to the
                        // serialization-failed dialog.
                        Serializer serializer = new Persister();
                        erasmoResult = serializer.read(ErasmoResult.class, result.getBody().in());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (erasmoResult == null) {
                        // The response can arrive after the fragment is detached; then there is no
                        // activity to show a dialog on, so nothing happens.
                        if (getActivity() == null) {
                            return;
                        }
                        ((AuthActivity)getActivity()).openAlertDialog(R.string.my_abo_title, R.string.access_denied_why,
                                new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        getActivity().finish();
                                    }
                                });
                            }
                        }, R.string.error_auth_erasmo_response_serialization_failed);
                    } else {
                        final Set<String> profiles = erasmoResult.getProfiles();
                        // Uses the application context, so the profile list is replaced even when
                        // the fragment is already detached and the activity check below returns.
                        final ErasmoSettings settings = ErasmoSettings.getInstance(CustomApplication.getInstance());
                        // The stored set is replaced, not merged, so profiles the server no longer
                        // reports are dropped.
                        settings.removeAllProfiles();
                        settings.storeProfiles(profiles);

                        final Activity activity = getActivity();
                        if (activity == null) {
                            return;
                        }

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // There are three outcomes. No profile name closes the screen. An
                                // allowed profile notifies the activity, which must implement
                                // Authenticator.OnAuthenticationFinished, then shows a toast and
                                // closes. Otherwise an access-denied dialog closes the activity on
                                // click.
                                if (TextUtils.isEmpty(mProfileName)) {
                                    activity.finish();
                                } else if (settings.isProfileAllowed(mProfileName)) {
                                    ((Authenticator.OnAuthenticationFinished)activity).onAllowed(activity.getApplicationContext());
                                    Toast.makeText(activity, "Ihr Abonnement wurde erfolgreich synchronisert...", Toast.LENGTH_LONG).show();
                                    activity.finish();
                                } else {
                                    ((AuthActivity)activity).openAlertDialog(R.string.my_abo_title, R.string.access_denied,
                                            new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            activity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    activity.finish();
                                                }
                                            });
                                        }
                                    });
                                }
                            }
                        });
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    if (getActivity() == null) {
                        return;
                    }
                    // A network error shows a dialog without a listener and leaves the screen
                    // open. Any other failure shows the same dialog as a parse failure and closes
                    // the activity on click.
                    if (error.isNetworkError()) {
                        ((AuthActivity)getActivity()).openAlertDialog(R.string.my_abo_title,
                                R.string.device_is_offline);
                    } else {
                        ((AuthActivity)getActivity()).openAlertDialog(R.string.my_abo_title,
                                R.string.access_denied_why,
                                new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        getActivity().finish();
                                    }
                                });
                            }
                        }, R.string.error_auth_erasmo_response_serialization_failed);
                    }
                }
            });
        }

        @Override
        public boolean isOnline() {
            return NetworkUtils.getInstance(getActivity()).isOnline();
        }

        @Override
        public void hideLoadingOverlay() {
            // Called from onPageFinished, which can arrive after the fragment is detached.
            if (getActivity() != null) {
                ((AuthActivity)getActivity()).hideLoadingOverlay();
            }
        }

        @Override
        public void failedMessage(final boolean exit, int titleCode, int messageCode, Integer ... params) {
            ((AuthActivity)getActivity()).openAlertDialog(titleCode, messageCode,
                    new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // exit comes from manageClientStatus. It is true for server and
                    // unexpected-status errors, and false for access denied and offline billing,
                    // which keep the page open for another attempt.
                    if (exit) {
                        getActivity().finish();
                    } else {
                        dialog.dismiss();
                    }
                }
            }, params);
        }

        @Override
        public void exit() {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getActivity().finish();
                }
            });
        }

        @Override
        public void storeToken(String token) {
            ErasmoSettings.getInstance(getActivity()).storeToken(token);
        }

        @Override
        public void storeTmpData(String token, String profileName) {
            // Written on every successful outcome before the client picks its branch; the profile
            // name is the one the client was created with.
            ErasmoSettings erasmoSettings = ErasmoSettings.getInstance(getActivity());
            erasmoSettings.storeTmpToken(token);
            erasmoSettings.storeCurrentProfileName(profileName);
        }

        @Override
        public void resetSettings() {
            ErasmoSettings erasmoSettings = ErasmoSettings.getInstance(getActivity());
            // Clears all stored account data; used when the page reports a logout.
            erasmoSettings.removeAll();
        }
    };

    public static Fragment newInstance(String profileName) {
        Fragment fragment = new UniversalScreenFragment();
        Bundle args = new Bundle();
        // onCreate reads the value back with the same key string, so the two must match.
        args.putString("com.branetra.auth.utils.Consts.EXTRA_PROFILE_NAME", profileName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mProfileName = getArguments().getString("com.branetra.auth.utils.Consts.EXTRA_PROFILE_NAME");
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.webview, container, false);
        assert view != null;
        mWebView = (CustomWebView) view.findViewById(R.id.webview);
        WebSettings webSettings = mWebView.getSettings();
        // JavaScript is on for the loaded pages. Form data saving is off, and before KITKAT
        // password saving is off too, so the WebView does not keep what users type into forms.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSaveFormData(false);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            webSettings.setSavePassword(false);
        }

        mWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        // Runs only after mWebView is assigned, because loadScreen attaches the client to it;
        // subclasses that override loadScreen rely on this order.
        loadScreen();
        return view;
    }

    protected void loadScreen() {
        String token = ErasmoSettings.getInstance(getActivity()).getToken();
        String udid = ErasmoSettings.getInstance(getActivity()).getUdid();
        String url;
        // A new client per load starts with fresh parsed state, including an empty product key.
        mWebClient = new CustomWebViewClient(mProfileName, mClientCallback);
        mWebView.setWebViewClient(mWebClient);
        if (NetworkUtils.getInstance(getActivity()).isOnline()) {
            if (TextUtils.isEmpty(token)) {
                // After decoding, the format placeholders take the udid, then the profile name as
                // area, then the token when one is stored, in that order.
                url = URLDecoder.decode("https://auth.newsportal.example/webapps/news_app/server.php/gui%2Flogin%3Fudid%3D%25s%26area%3D%25s");
                url = String.format(url, udid, mProfileName);
            } else {
                url = URLDecoder.decode("https://auth.newsportal.example/webapps/news_app/server.php/gui%2Flogin%3Fudid%3D%25s%26area%3D%25s%26authtoken%3D%25s");
                url = String.format(url, udid, mProfileName, token);
            }
            mWebView.loadUrl(url);
        } else {
            ((AuthActivity)getActivity()).hideLoadingOverlay();
            ((AuthActivity)getActivity()).openAlertDialog(R.string.my_abo_title,
                    R.string.device_is_offline_complete, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (getActivity() != null) {
                        ((CustomApplication) getActivity().getApplication()).mLastOfflineDialogShown = DateTime.now();
                        getActivity().finish();
                    }
                }
            });
        }
    }

    @Override
    public WebView getWebView(){
        return mWebView;
    }
}
