/*
 * Drives AuthActivity through its WebViewClient. openLoginScreen starts the screen the way the app
 * does and keeps the activity, WebView and client. signIn gets the redirect target from
 * AccessServer. Each test feeds erasmo: URLs to shouldOverrideUrlLoading and reads the resulting
 * dialog, toast, stored settings and the callback's answer.
 */
package com.branetra.auth.activity;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.branetra.auth.AuthTests;
import com.branetra.auth.Authenticator;
import com.branetra.auth.ErasmoSettings;
import com.branetra.auth.erasmo.ERASMoRESTClient;
import com.branetra.news.AppProcess;
import com.branetra.news.NavigationItems;
import com.branetra.news.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import standins.AccessServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The login screen. Robolectric loads no page: the test plays the page's part, posting the
 * sign-in form to the access server's stand-in and handing the app's WebViewClient the erasmo: URL
 * that the page would navigate to.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class AuthActivityTest {

    private Application app;
    /**
     * JUnit builds a new instance per test, so this answer starts out null in each test; null
     * means the callback was never called.
     */
    private final Boolean[] allowed = new Boolean[1];
    private final Authenticator.OnAuthenticationFinished callback = new Authenticator.OnAuthenticationFinished() {
        @Override
        public void onAllowed(Context context) {
            allowed[0] = true;
        }

        @Override
        public void onNotAllowed() {
            allowed[0] = false;
        }
    };
    private ActivityController<AuthActivity> screen;
    private AuthActivity activity;
    private WebView web;
    private WebViewClient client;

    @Before
    public void setUp() throws Exception {
        app = AuthTests.reset();
        // Two accounts, of which only leser is granted the epaper profile, so gast can sign in but
        // gets no access.
        AccessServer.addUser("leser", "geheim");
        AccessServer.addUser("gast", "gast");
        AccessServer.grantProfile("leser", "epaper");
    }

    private void openLoginScreen() throws Exception {
        // Opens the login screen for the e-paper section with the shared callback, then builds
        // AuthActivity from the intent that call started.
        AuthActivity.openUniversalScreen(app, NavigationItems.SECTION_E_PAPER, callback);
        screen = Robolectric.buildActivity(AuthActivity.class, AppProcess.started(AuthActivity.class)).setup();
        activity = screen.get();
        web = (WebView) activity.findViewById(R.id.webview);
        // The client installed by the activity, through which the test delivers the page's
        // navigations.
        client = shadowOf(web).getWebViewClient();
    }

    /** The page's form posted to the server; returns the erasmo: URL the server sends it on to. */
    private static String signIn(String user, String password) throws Exception {
        HttpURLConnection post = (HttpURLConnection) new URL(ERASMoRESTClient.BASE_URL + "gui/login").openConnection();
        // Redirects are not followed, so the 302's Location header, the erasmo: URL, can be read
        // instead of fetched.
        post.setInstanceFollowRedirects(false);
        post.setDoOutput(true);
        try (OutputStream out = post.getOutputStream()) {
            // Form-encoded body; both values are URL-encoded in UTF-8, and area is always epaper.
            out.write(("user=" + URLEncoder.encode(user, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8")
                    + "&area=epaper").getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(302, post.getResponseCode());
        return post.getHeaderField("Location");
    }

    private String latestDialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no alert dialog has been shown yet; otherwise the dialog's message as a
        // string.
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    @Test
    public void loginAfterCancelStoresTokenFetchesProfilesAndAllows() throws Exception {
        openLoginScreen();
        // A canceled login with status 401 only shows the access-denied dialog. The screen stays
        // open, which the sign-in below relies on.
        client.shouldOverrideUrlLoading(web, "erasmo://login/canceled?status=401");
        assertEquals(activity.getString(R.string.access_denied), latestDialogMessage());
        assertFalse(activity.isFinishing());

        String succeeded = signIn("leser", "geheim");
        client.shouldOverrideUrlLoading(web, succeeded);
        // The profile fetch after sign-in is asynchronous, so the test waits for the callback.
        AppProcess.until(() -> allowed[0] != null);

        assertTrue(allowed[0]);
        ErasmoSettings settings = ErasmoSettings.getInstance(app);
        // The stored token is exactly the authtoken parameter of the redirect URL.
        assertEquals(android.net.Uri.parse(succeeded).getQueryParameter("authtoken"), settings.getToken());
        assertTrue(settings.isProfileAllowed("epaper"));
        assertEquals("Ihr Abonnement wurde erfolgreich synchronisert...", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void loginWithoutTheProfileOrFailedIsDenied() throws Exception {
        openLoginScreen();
        client.shouldOverrideUrlLoading(web, signIn("gast", "gast"));
        // gast signs in but lacks the profile, so the denial comes only after the profiles arrive;
        // hence the wait.
        AppProcess.until(() -> activity.getString(R.string.access_denied).equals(latestDialogMessage()));
        assertFalse(ErasmoSettings.getInstance(app).isProfileAllowed("epaper"));

        client.shouldOverrideUrlLoading(web, signIn("leser", "falsch"));
        // A wrong password gives a redirect that is denied with no wait.
        assertEquals(activity.getString(R.string.access_denied), latestDialogMessage());
        client.shouldOverrideUrlLoading(web, "erasmo://login/failed?status=500");
        // A server failure names its reason: access_denied_why is filled with the server-error
        // text.
        assertEquals(activity.getString(R.string.access_denied_why, activity.getString(R.string.error_auth_erasmo_server_error)),
                latestDialogMessage());
        // None of the three denials calls the callback.
        assertNull("the waiting callback hears nothing", allowed[0]);
    }

    @Test
    public void profilesArrivingAfterRotationAreStillStored() throws Exception {
        openLoginScreen();
        String succeeded = signIn("leser", "geheim");
        // the access stand-in answers the profile request only once the screen is recreated
        synchronized (AccessServer.class) {
            client.shouldOverrideUrlLoading(web, succeeded);
            screen.recreate();
        }
        // Passes once the profiles are stored, even though the activity was recreated mid-request.
        AppProcess.until(() -> ErasmoSettings.getInstance(app).isProfileAllowed("epaper"));
    }

    @Test
    public void backKeyAsksThePageOnlineAndLeavesOffline() throws Exception {
        openLoginScreen();
        activity.onBackPressed();
        // Online, back does not close the screen but asks the page to cancel through this script.
        // The page answers with a canceled URL with status 2, which finishes the activity.
        assertEquals("emoGUI.action( 'universal.cancel' );", shadowOf(web).getLastEvaluatedJavascript());
        assertFalse(activity.isFinishing());
        client.shouldOverrideUrlLoading(web, "erasmo://login/canceled?status=2");
        AppProcess.until(() -> activity.isFinishing());

        // No active network makes the device count as offline for the second screen.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        openLoginScreen();
        assertEquals(activity.getString(R.string.device_is_offline_complete), latestDialogMessage());
        // Offline, back finishes at once without asking the page.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
