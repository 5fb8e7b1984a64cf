/*
 * Shows a login screen for a single-sign-on account, filling its fields from the username and
 * password held in WKSSOSettings. A status line reports which of the "news" and "epaper" profiles
 * the settings allow, and it is rebuilt from the settings on every refresh. Logging in wipes the
 * settings, stores the typed credentials and starts WeserKurierAuthenticatorTask with a callback.
 * That callback restores the button, spinner and status line, and closes the screen when access is
 * allowed. Logging out wipes the settings and empties both fields.
 */
package com.branetra.auth.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.branetra.auth.WKSSOSettings;
import com.branetra.auth.WeserKurierAuthenticatorTask;
import com.branetra.news.R;
import com.branetra.news.modules.tracking.TrackingUtils;

public class WKLoginFragment extends Fragment {

    public static final String TAG = "WKLoginFragment";
    /**
     * Status line, hidden while a login is running and shown again once the callback arrives.
     */
    private TextView mLoginMessageTextView;
    /**
     * Disabled from the start of a login until its callback runs, so the button cannot start a
     * second task in the meantime.
     */
    private Button mLoginButton;
    private Button mLogoutButton;

    public static Fragment newInstance() {
        Fragment fragment = new WKLoginFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        View rootView = inflater.inflate(R.layout.fragment_wklogin, container, false);

        // Pre-fills both fields from the stored account, so the credentials entered at the last
        // login appear again.
        String userName = WKSSOSettings.getInstance(getActivity()).getUsername();
        ((TextView) rootView.findViewById(R.id.userName)).setText(userName);

        String password = WKSSOSettings.getInstance(getActivity()).getPassword();
        ((TextView) rootView.findViewById(R.id.password)).setText(password);

        mLoginMessageTextView = (TextView) rootView.findViewById(R.id.loginStateTextView);
        displayLoginMessage(rootView);

        mLoginButton = (Button) rootView.findViewById(R.id.logIn);
        mLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logIn();
            }
        });

        mLogoutButton = (Button) rootView.findViewById(R.id.logOut);
        mLogoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logOut();
				// Shown after logOut has already emptied the fields and refreshed the status line.
				Toast.makeText(getActivity(), R.string.sso_logout, Toast.LENGTH_SHORT).show();
            }
        });

        TrackingUtils.getTracker(getActivity()).trackView(R.string.tracking_event_label_login);
        return rootView;
    }

    private void logOut() {
        WKSSOSettings settings = WKSSOSettings.getInstance(getActivity());
        settings.removeAll();
        WKSSOSettings.getInstance(getActivity()).getUsername();
        ((TextView) getView().findViewById(R.id.userName)).setText(null);
        WKSSOSettings.getInstance(getActivity()).getPassword();
        ((TextView) getView().findViewById(R.id.password)).setText(null);
        displayLoginMessage(getView());
    }

    private void logIn() {
        mLoginMessageTextView.setVisibility(View.GONE);
        getView().findViewById(R.id.loginProgressBar).setVisibility(View.VISIBLE);
        mLoginButton.setEnabled(false);
        WeserKurierAuthenticatorTask.Callback onWKSSOResponse = new WeserKurierAuthenticatorTask.Callback() {
            @Override
            public void onResult(boolean allowed) {
                // The result comes back asynchronously, and the fragment's view may have been
                // destroyed by then; without this check the view lookups below would fail.
                if (getView() == null) {
                    return;
                }
                displayLoginMessage(getView());
                mLoginButton.setEnabled(true);
                mLoginMessageTextView.setVisibility(View.VISIBLE);
                final View loadingSpinner = getView().findViewById(R.id.loginProgressBar);
                loadingSpinner.setVisibility(View.GONE);

                // Only a successful result leaves the screen; otherwise the user stays here with
                // the refreshed status line.
                if (allowed) {
                    getActivity().onBackPressed();
                }
            }
        };
        // Stored state is wiped before the typed credentials are saved and the task is started
        // with the profile id taken from resources.
        WKSSOSettings.getInstance(getActivity()).removeAll();
        String userName = ((EditText) getView().findViewById(R.id.userName)).getText().toString();
        String password = ((EditText) getView().findViewById(R.id.password)).getText().toString();
        WKSSOSettings.getInstance(getActivity()).storeCurrentAccount(userName, password);
        String profileId = getActivity().getResources().getString(R.string.weserkurier_profile_article);
        new WeserKurierAuthenticatorTask(getActivity(), onWKSSOResponse).execute(profileId);
    }

    private void displayLoginMessage(View rootView) {
        boolean isNewsAllowed = WKSSOSettings.getInstance(getActivity()).isProfileAllowed("news");
        boolean isEPaperAllowed = WKSSOSettings.getInstance(getActivity()).isProfileAllowed("epaper");
        String loginMessage;
        // Example: if news is allowed and epaper is not, the text is sso_you_may_use plus "
        // Nachrichten"; if both are allowed, " Nachrichten, E-Paper" is appended.
        if (!isEPaperAllowed && !isNewsAllowed) {
            loginMessage = getString(R.string.missing_login);
        } else {
            loginMessage = getString(R.string.sso_you_may_use);
            if (isNewsAllowed) {
                loginMessage += " Nachrichten";
            }
            if (isEPaperAllowed) {
                loginMessage += ", E-Paper";
            }
        }
        TextView freeArticlesTextView = (TextView) rootView.findViewById(R.id.freeArticleTextView);
        // The free-article hint is hidden on every refresh, whatever the profile state is.
        freeArticlesTextView.setVisibility(View.GONE);
        mLoginMessageTextView.setText(loginMessage);
    }

}
