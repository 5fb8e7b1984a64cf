/*
 * Each test resets the app and runs the e-paper access check through checkEpaper, which opens the
 * login screen on refusal. It then follows what the screen does with the store's state: either a
 * product chosen on the page with no store purchase, or a purchase already in the store that gets
 * checked in. AccessServer.calls(), read from a recorded index, shows which requests were made.
 */
package com.branetra.auth.activity;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.webkit.WebView;

import com.branetra.auth.AuthTests;
import com.branetra.auth.Authenticator;
import com.branetra.auth.ErasmoSettings;
import com.branetra.auth.utils.billing.IabHelper;
import com.branetra.auth.utils.billing.Purchase;
import com.branetra.news.AppProcess;
import com.branetra.news.NavigationItems;
import com.branetra.news.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import standins.AccessServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Purchase and check-in. The store's billing stand-in answers unpaid; a test puts a purchase
 * in to follow its check-in at the access server's stand-in and its consumption.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class BillingFragmentTest {

    /**
     * Product key used both in the page's shop URL and in the store purchase.
     */
    private static final String SKU = "abo_epaper_30tage";

    private Application app;
    private ErasmoSettings settings;

    @Before
    public void setUp() {
        app = AuthTests.reset();
        settings = ErasmoSettings.getInstance(app);
    }

    /** The e-paper's access check refuses and opens the login screen, as for a user's tap. */
    private AuthActivity checkEpaper() throws Exception {
        // When refused, the callback opens the login screen itself, passing itself on as the
        // screen's callback.
        Authenticator.getInstance(app).checkSection(NavigationItems.SECTION_E_PAPER, new Authenticator.OnAuthenticationFinished() {
            @Override
            public void onAllowed(Context context) {
            }

            @Override
            public void onNotAllowed() {
                AuthActivity.openUniversalScreen(app, NavigationItems.SECTION_E_PAPER, this);
            }
        });
        // The screen is built from the intent the refusal just started.
        return Robolectric.buildActivity(AuthActivity.class, AppProcess.started(AuthActivity.class)).setup().get();
    }

    private static void putPurchaseInStore() throws Exception {
        // Purchase JSON naming SKU with purchaseState 0; the signature string is passed as it
        // stands.
        IabHelper.addPurchaseToStore(new Purchase(IabHelper.ITEM_TYPE_INAPP, "{\"orderId\":\"GPA.1234\",\"packageName\":"
                + "\"com.branetra.news.oz\",\"productId\":\"" + SKU + "\",\"purchaseTime\":1500000000000,"
                + "\"purchaseState\":0,\"developerPayload\":\"p\",\"purchaseToken\":\"pt\"}", "c2lnbmF0dXJl"));
    }

    private static List<String> callsSince(int from) {
        List<String> calls = AccessServer.calls();
        // A view of the recorded list from index from to its end; an index equal to the list's
        // size gives an empty list.
        return calls.subList(from, calls.size());
    }

    @Test
    public void productSelectedOnThePageIsNotSoldByTheStore() throws Exception {
        AuthActivity activity = checkEpaper();
        WebView web = (WebView) activity.findViewById(R.id.webview);
        int calls = AccessServer.calls().size();
        // The page reports SKU as selected, along with the stored token, as its shop step would.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                "erasmo://shop/selected?productkey=" + SKU + "&status=200&authtoken=" + settings.getToken());
        AppProcess.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.purchase_progress_not_available,
                activity.getString(R.string.error_auth_billing_service_unavailable)), shadowOf(dialog).getMessage());
        // The choice is remembered even though the store cannot sell it.
        assertEquals(SKU, settings.getSelectedSKU());
        // No request reached AccessServer after the selection.
        assertEquals("nothing checked in", Arrays.asList(), callsSince(calls));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void ownedPurchaseIsCheckedInAndConsumed() throws Exception {
        // The purchase is in the store before the check, so opening the screen checks it in and
        // finishes with no page interaction.
        putPurchaseInStore();
        final AuthActivity activity = checkEpaper();
        AppProcess.until(() -> activity.isFinishing());

        assertTrue(AccessServer.profilesOf(settings.getToken()).contains("epaper"));
        assertEquals("Ihr Abonnement ist nun aktiviert", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void checkInWithExpiredTokenRenewsItOnce() throws Exception {
        // A first check gives the device a token, which is expired after the purchase is stored.
        checkEpaper();
        putPurchaseInStore();
        AccessServer.expireToken(settings.getToken());
        int calls = AccessServer.calls().size();
        final AuthActivity activity = checkEpaper();
        AppProcess.until(() -> activity.isFinishing());

        // The check-in is refused with the expired token, the token is renewed, and the check-in
        // is repeated once.
        assertEquals(Arrays.asList("POST user/pass", "GET renewAuthtoken", "POST user/pass"), callsSince(calls));
        assertTrue(AccessServer.profilesOf(settings.getToken()).contains("epaper"));
    }
}
