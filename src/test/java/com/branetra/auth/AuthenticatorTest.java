/*
 * Robolectric tests of Authenticator's access check, run in paused looper mode, with answers
 * awaited through AppProcess.until. Each test starts from AuthTests.reset and grants profiles at
 * AccessServer. It then either goes through MainActivity's drawer and pushed-article paths, or
 * calls check directly and reads AccessServer.calls() to see which requests were made.
 */
package com.branetra.auth;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.branetra.auth.activity.AuthActivity;
import com.branetra.auth.erasmo.ERASMoRESTClient;
import com.branetra.auth.utils.MeteredPaywall;
import com.branetra.epaper.activities.BooksOverview;
import com.branetra.news.AppProcess;
import com.branetra.news.Constants;
import com.branetra.news.MainActivity;
import com.branetra.news.NavigationItems;
import com.branetra.news.R;
import com.branetra.news.modules.article.ArticlePagerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;

import java.util.Arrays;

import standins.AccessServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class AuthenticatorTest {

    private Application app;
    private ErasmoSettings settings;
    /**
     * Held so that tearDown can shut it down; it stays null in tests that never build
     * MainActivity.
     */
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() {
        app = AuthTests.reset();
        settings = ErasmoSettings.getInstance(app);
    }

    /** Ends the test's MainActivity, so that it takes no later test's events. */
    @After
    public void tearDown() {
        if (main != null) {
            main.pause().stop().destroy();
        }
    }

    @Test
    public void sectionAndArticleWithProfileEndOnLoginScreen() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().onNavigationDrawerItemSelected(NavigationItems.SECTION_E_PAPER);

        // With no profile granted, the e-paper section leads to AuthActivity. started gives the
        // intent it was launched with, which is reused to build the screen.
        Intent login = AppProcess.started(AuthActivity.class);
        String token = settings.getToken();
        // The device already holds a token at this point, and AccessServer knows it.
        assertNotNull("the stand-in issued the device a token", AccessServer.profilesOf(token));
        WebView web = (WebView) Robolectric.buildActivity(AuthActivity.class, login).setup().get().findViewById(R.id.webview);
        // Only the URL path is compared with BASE_URL. The query parameters must match the
        // device's udid, the e-paper area and the stored token.
        Uri page = Uri.parse(shadowOf(web).getLastLoadedUrl());
        assertEquals(Uri.parse(ERASMoRESTClient.BASE_URL + "gui/login").getPath(), page.getPath());
        assertEquals(String.valueOf(settings.getUdid()), page.getQueryParameter("udid"));
        assertEquals("epaper", page.getQueryParameter("area"));
        assertEquals(token, page.getQueryParameter("authtoken"));

        // The pushed article arrives as a new intent with EXTRA_ARTICLE_URL; its check also ends
        // on the login screen, with the article profile's area.
        main.newIntent(new Intent(app, MainActivity.class).putExtra("EXTRA_ARTICLE_URL", "article_1.json"));
        main.get().openPushedArticle();
        login = AppProcess.started(AuthActivity.class);
        web = (WebView) Robolectric.buildActivity(AuthActivity.class, login).setup().get().findViewById(R.id.webview);
        assertEquals(app.getString(R.string.erasmo_profile_article),
                Uri.parse(shadowOf(web).getLastLoadedUrl()).getQueryParameter("area"));
    }

    @Test
    public void grantedProfilesOpenSectionAndArticle() throws Exception {
        // Both profiles are granted under the udid before MainActivity starts, so neither path
        // shows the login screen.
        AccessServer.grantProfile(settings.getUdid(), "epaper");
        AccessServer.grantProfile(settings.getUdid(), app.getString(R.string.erasmo_profile_article));
        main = Robolectric.buildActivity(MainActivity.class).setup();

        main.get().onNavigationDrawerItemSelected(NavigationItems.SECTION_E_PAPER);
        // The intent itself is not needed; the section opened the e-paper overview instead of the
        // login screen.
        AppProcess.started(BooksOverview.class);
        main.newIntent(new Intent(app, MainActivity.class).putExtra("EXTRA_ARTICLE_URL", "article_1.json"));
        main.get().openPushedArticle();
        assertEquals("article_1.json", AppProcess.started(ArticlePagerActivity.class).getStringExtra("EXTRA_ARTICLE_URL"));
    }

    /** Runs the access check for a drawer section (or -1, an article) and waits for its answer. */
    private boolean check(int section, String nodeId) throws Exception {
        // One-element array so the anonymous callback can set the answer. Null means no answer
        // yet; true or false tells which callback ran.
        final Boolean[] allowed = new Boolean[1];
        Authenticator.OnAuthenticationFinished callback = new Authenticator.OnAuthenticationFinished() {
            @Override
            public void onAllowed(Context context) {
                allowed[0] = true;
            }

            @Override
            public void onNotAllowed() {
                allowed[0] = false;
            }
        };
        Authenticator.getInstance(app).checkSection(section, callback, nodeId);
        // Waits until either callback has run; the unboxing below relies on that.
        AppProcess.until(() -> allowed[0] != null);
        return allowed[0];
    }

    @Test
    public void profilesAreCachedFor22Hours() throws Exception {
        // A fresh device has no profile, so the first check refuses, and that answer is cached.
        assertFalse(check(NavigationItems.SECTION_E_PAPER, null));
        long validFor = AuthTests.erasmoPrefs().getLong("valid", 0) - System.currentTimeMillis();
        // The expiry must lie 22 hours ahead: 22 × 3,600,000 = 79,200,000 ms, with up to 60,000 ms
        // allowed to have passed since it was written.
        assertTrue(validFor > 22 * 3600000L - 60000 && validFor <= 22 * 3600000L);

        AccessServer.grantProfile(settings.getToken(), "epaper");
        int calls = AccessServer.calls().size();
        assertFalse("the cached answer stands", check(NavigationItems.SECTION_E_PAPER, null));
        assertEquals(calls, AccessServer.calls().size());

        // Moving the expiry 1 ms into the past makes the cache stale without waiting.
        AuthTests.erasmoPrefs().edit().putLong("valid", System.currentTimeMillis() - 1).commit();
        assertTrue("asked again once the cache ran out", check(NavigationItems.SECTION_E_PAPER, null));
        // The first request after the recorded count is the profile fetch that brought the new
        // answer.
        assertEquals("GET getProfileIds", AccessServer.calls().get(calls));
    }

    @Test
    public void refusedTokenIsRenewedOrReplaced() throws Exception {
        assertFalse(check(NavigationItems.SECTION_E_PAPER, null));
        String expired = settings.getToken();
        // The profile is granted to the old token before it expires. Removing the cached profiles
        // makes the next check ask the server.
        AccessServer.grantProfile(expired, "epaper");
        AccessServer.expireToken(expired);
        settings.removeAllProfiles();
        int calls = AccessServer.calls().size();
        assertTrue(check(NavigationItems.SECTION_E_PAPER, null));
        // The fetch with the expired token is refused, the token is renewed, and the fetch is
        // repeated once.
        assertEquals(Arrays.asList("GET getProfileIds", "GET renewAuthtoken", "GET getProfileIds"),
                AccessServer.calls().subList(calls, AccessServer.calls().size()));
        assertNotNull("the renewed token is stored", AccessServer.profilesOf(settings.getToken()));

        // A token the server never issued: renewal is refused, an anonymous token takes its place.
        settings.storeToken("0123456789abcdef");
        settings.removeAllProfiles();
        assertTrue(check(NavigationItems.SECTION_E_PAPER, null));
        assertNotNull(AccessServer.profilesOf(settings.getToken()));
    }

    @Test
    public void offlineTheLastProfilesDecide() throws Exception {
        AccessServer.grantProfile(String.valueOf(settings.getUdid()), "epaper");
        assertTrue(check(NavigationItems.SECTION_E_PAPER, null));
        AuthTests.erasmoPrefs().edit().putLong("valid", System.currentTimeMillis() - 1).commit();
        // With the cache expired and AccessServer unreachable, the answer comes from the profiles
        // stored by the first check.
        AccessServer.setReachable(false);
        assertTrue(check(NavigationItems.SECTION_E_PAPER, null));

        // Without a token from before, nothing is allowed offline.
        settings.removeAll();
        assertFalse(check(NavigationItems.SECTION_E_PAPER, null));
    }

    @Test
    public void meteredPaywallIsOffAndLetsNoArticlePast() throws Exception {
        // The checks below assume the paywall constant is off, and the test fails here first if it
        // is switched on.
        assertFalse(Constants.METERED_PAYWALL_ACTIVE);
        assertFalse(check(NavigationItems.SECTION_ARTICLE, "4711"));
        assertEquals(0, MeteredPaywall.getInstance(app).size());
        assertTrue("rows without a profile need none", check(NavigationItems.SECTION_FAVOURITES, null));
    }
}
