/*
 * Checks the subscription path from the drawer to the web page and back under a paused main
 * looper. A stored token and a drawer selection on MainActivity lead to AuthActivity, whose
 * WebView must load the myabo page with the token and the device's udid as query parameters. The
 * test then hands the page's two callback URLs to the WebView's client in order. The logout
 * callback must empty the stored token and leave the screen open, and only the exit callback
 * finishes the activity.
 */
package com.branetra.auth.activity;

import android.app.Application;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.branetra.auth.AuthTests;
import com.branetra.auth.ErasmoSettings;
import com.branetra.auth.erasmo.ERASMoRESTClient;
import com.branetra.news.AppProcess;
import com.branetra.news.MainActivity;
import com.branetra.news.NavigationItems;
import com.branetra.news.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * The subscription screen, from the drawer's "Mein Abo" row. The test plays the page's part.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class MyAboFragmentTest {

    @Test
    public void drawerRowOpensMyAboPageWhichSignsOutAndCloses() throws Exception {
        // The settings below are taken from the application that AuthTests.reset returns, so the
        // token is stored in the same app that MainActivity and AuthActivity run in.
        Application app = AuthTests.reset();
        ErasmoSettings settings = ErasmoSettings.getInstance(app);
        settings.storeToken("4a1d2e");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().onNavigationDrawerItemSelected(NavigationItems.SECTION_ABO);

        // The drawer call returns no activity, so the auth screen is built from the intent
        // AppProcess.started gives for AuthActivity.
        AuthActivity activity = Robolectric.buildActivity(AuthActivity.class, AppProcess.started(AuthActivity.class)).setup().get();
        WebView web = (WebView) activity.findViewById(R.id.webview);
        Uri page = Uri.parse(shadowOf(web).getLastLoadedUrl());
        // Only the paths are compared, so the query string the page carries does not matter here;
        // the next two lines check its parameters one by one.
        assertEquals(Uri.parse(ERASMoRESTClient.BASE_URL + "gui/myabo").getPath(), page.getPath());
        assertEquals("4a1d2e", page.getQueryParameter("authtoken"));
        assertEquals(String.valueOf(settings.getUdid()), page.getQueryParameter("udid"));
        assertEquals(activity.getString(R.string.my_abo_title), activity.getSupportActionBar().getTitle());

        WebViewClient client = shadowOf(web).getWebViewClient();
        // Calling the client directly acts as the page navigating to its callback URL, with
        // nothing loaded.
        client.shouldOverrideUrlLoading(web, "erasmo://myabo/logout/succeeded?status=200");
        assertEquals("", settings.getToken());
        assertFalse(activity.isFinishing());
        client.shouldOverrideUrlLoading(web, "erasmo://myabo/exit?status=200");
        // The test waits on the condition instead of asserting it at once, because with a paused
        // looper the finish may come from posted work.
        AppProcess.until(() -> activity.isFinishing());
        // ended, so that it takes no later test's events
        main.pause().stop().destroy();
    }
}
