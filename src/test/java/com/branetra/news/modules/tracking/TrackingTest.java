/*
 * Robolectric tests that run MainActivity and FontActivity on a paused main looper and read back
 * the hits the GoogleAnalytics instance keeps, each turned by hits() into a short string such as
 * "appview App-Start". setUp clears the kept hits and marks the start tutorial as shown, so every
 * test must first answer the opt-in dialog before any tracking decision is set. optInDialog waits
 * for that dialog, shown() finds a showing dialog by the text of its positive button, and click()
 * taps a button and then runs the main looper so the dialog's listener has acted before the test
 * checks the settings.
 */
package com.branetra.news.modules.tracking;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.CheckBox;

import com.branetra.news.AppProcess;
import com.branetra.news.GlobalSettings;
import com.branetra.news.MainActivity;
import com.branetra.news.R;
import com.branetra.news.model.ProductInfo;
import com.branetra.news.model.TransactionInfo;
import com.branetra.news.modules.font.FontActivity;
import com.branetra.news.modules.tutorial.TutorialSettings;
import com.google.analytics.tracking.android.GoogleAnalytics;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import standins.StandIns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Tracking through Google Analytics (its stand-in keeps the hits): views, events and e-commerce
 * while tracking is on, none while it is off; the opt-in dialog at start and the simple dialog
 * switch it.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class TrackingTest {

    /**
     * The application the settings, trackers and analytics instance are fetched for.
     */
    private Application mApp;
    /**
     * The analytics instance whose kept hits hits() reads and clearHits() empties.
     */
    private GoogleAnalytics mAnalytics;

    @Before
    public void setUp() {
        AppProcess.fresh();
        StandIns.start();
        mApp = RuntimeEnvironment.getApplication();
        mAnalytics = GoogleAnalytics.getInstance(mApp);
        // Emptied so the lists compared below hold only what the current test sends, whatever was
        // kept before.
        mAnalytics.clearHits();
        // the start tutorial has been seen: the next resume asks for tracking
        TutorialSettings.getInstance(mApp).markTutorialAsShown(2);
    }

    @Test
    public void acceptedOptInSendsViewsEventsAndPurchases() throws Exception {
        // setup() drives the activity through create, start and resume, and that resume is what
        // asks for tracking; optInDialog then waits until the dialog actually shows.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // The tracker is the analytics one, so tracked views, events and purchases end up among
        // the hits read by hits().
        assertTrue(TrackingUtils.getTracker(main.get()) instanceof GATracker);
        click(optInDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(GlobalSettings.getInstance(mApp).isTrackingEnabled());
        // Accepting sends exactly one hit: a view named "Tracking" that carries custom dimension
        // 10; hits() writes the type, the screen name from "&cd", then each dimension present.
        assertEquals(Collections.singletonList("appview Tracking cd10=Tracking an"), hits());

        // a screen view, at the next resume
        main.pause().resume();
        // contains rather than equals, since the resume may send other hits beside the start view.
        assertTrue(hits().contains("appview App-Start"));

        // an event, from the font screen
        ActivityController<FontActivity> font = Robolectric.buildActivity(FontActivity.class).setup();
        // A tap on the large size's "active" view sends one event; hits() writes it as
        // category/action/label/value.
        font.get().findViewById(R.id.largeContainer).findViewById(R.id.active).performClick();
        assertTrue(hits().contains("event Artikel/Menü/Schrift größer/22"));

        // a purchase: the transaction and its item; an incomplete one (no tax) is not sent
        mAnalytics.clearHits();
        // With a tax of 0.0 no hit at all is sent, not even the transaction.
        TrackingUtils.getTracker(mApp).trackEcommerceEvent(purchase(0.0));
        assertEquals(Collections.emptyList(), hits());
        // With a tax of 0.27 the numbers agree: item price 3.72 plus tax 0.27 makes the order
        // total 3.99.
        TrackingUtils.getTracker(mApp).trackEcommerceEvent(purchase(0.27));
        // The transaction comes before its item; EUR is not set in purchase(), so the tracker adds
        // the currency, and the item hit shows the product's name "Tagespass", not its lower-case
        // first argument.
        assertEquals(Arrays.asList("transaction GPA.1234/Abo-Shop/3.99/EUR", "item GPA.1234/Tagespass/3.72"), hits());
        // an exception the app caught
        TrackingUtils.getTracker(mApp).trackException(new IllegalStateException("kaputt"));
        // Index 2 because the two purchase hits come first; hits() writes only the type for an
        // exception hit.
        assertEquals("exception", hits().get(2));
        // Both activities are destroyed so none stays alive into the next test.
        font.pause().stop().destroy();
        main.pause().stop().destroy();
    }

    @Test
    public void refusedOptInSendsNothingButTheRefusal() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Refusing still sends one hit, the view with dimension 11, before tracking goes off.
        click(optInDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(GlobalSettings.getInstance(mApp).isTrackingEnabled());
        assertEquals(Collections.singletonList("appview Tracking cd11=Tracking aus"), hits());

        // Cleared so that from here on any hit at all fails the test.
        mAnalytics.clearHits();
        // The same view, event, purchase and exception as in the accepted test, now with tracking
        // off.
        main.pause().resume();
        ActivityController<FontActivity> font = Robolectric.buildActivity(FontActivity.class).setup();
        font.get().findViewById(R.id.largeContainer).findViewById(R.id.active).performClick();
        TrackingUtils.getTracker(mApp).trackEcommerceEvent(purchase(0.27));
        TrackingUtils.getTracker(mApp).trackException(new IllegalStateException("kaputt"));
        // once the app's background work is done, no hit has come of it either
        assertTrue(AppProcess.runUntil(AppProcess::idle, 30000));
        assertEquals(Collections.emptyList(), hits());
        font.pause().stop().destroy();
        main.pause().stop().destroy();
    }

    @Test
    public void simpleDialogSwitchesTrackingOffAndOn() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Accepting first turns tracking on, so the simple dialog starts with its box checked.
        click(optInDialog(), DialogInterface.BUTTON_POSITIVE);
        mAnalytics.clearHits();

        // The dialog opens with the box checked; unchecked and confirmed, tracking is off.
        main.get().createSimpleTrackingDialog();
        // The dialog is found by its OK button; shown() skips dialogs that no longer show, such as
        // the answered opt-in dialog.
        AlertDialog dialog = shown(main.get().getString(android.R.string.ok));
        CheckBox box = (CheckBox) dialog.findViewById(R.id.checkTrackingActive);
        assertTrue(box.isChecked());
        // Unchecking alone changes nothing; only the positive button applies the box's state.
        box.performClick();
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertFalse(GlobalSettings.getInstance(mApp).isTrackingEnabled());
        TrackingUtils.getTracker(mApp).trackView(R.string.tracking_view_start);
        // The only hit is the "Tracking aus" view sent on switching off; the start view tracked
        // just before was dropped.
        assertEquals(Collections.singletonList("appview Tracking cd11=Tracking aus"), hits());

        // checked again: on
        main.get().createSimpleTrackingDialog();
        dialog = shown(main.get().getString(android.R.string.ok));
        // The box opens unchecked now that tracking is off, so one click checks it again.
        dialog.findViewById(R.id.checkTrackingActive).performClick();
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(GlobalSettings.getInstance(mApp).isTrackingEnabled());
        TrackingUtils.getTracker(mApp).trackView(R.string.tracking_view_start);
        // Switching on sends the "Tracking an" view, and the start view tracked afterwards now
        // goes through.
        assertTrue(hits().containsAll(Arrays.asList("appview Tracking cd10=Tracking an", "appview App-Start")));
        main.pause().stop().destroy();
    }

    /** The opt-in dialog that MainActivity shows once the start tutorial has been seen. */
    private static AlertDialog optInDialog() throws InterruptedException {
        // An array so the lambda can store the dialog it found while the local stays effectively
        // final.
        AlertDialog[] found = new AlertDialog[1];
        // Polls until the dialog shows; the result of runUntil is not used, the assertion below
        // reports a dialog that never came.
        AppProcess.runUntil(() -> (found[0] = shown("Zustimmen")) != null, 30000);
        assertTrue(found[0] != null);
        return found[0];
    }

    /** Taps the dialog's button; the dialog hands the tap on through the main looper. */
    private static void click(AlertDialog dialog, int button) {
        // In paused looper mode the tap only posts the button's message to the main looper.
        dialog.getButton(button).performClick();
        // Running the looper delivers that message, so the dialog's listener has changed the
        // settings before the caller checks them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The showing dialog whose positive button says so. */
    private static AlertDialog shown(String positive) {
        // Robolectric's list also keeps dialogs shown earlier and since dismissed, hence the
        // isShowing check.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // The null check guards alert dialogs built without a positive button before their
            // text is read.
            if (dialog instanceof AlertDialog && dialog.isShowing() && ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE) != null
                    && positive.equals(((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).getText().toString())) {
                return (AlertDialog) dialog;
            }
        }
        // No match yields null, which keeps optInDialog polling.
        return null;
    }

    /**
     * A fixed purchase of one product; only the tax varies, so one call can be incomplete and the
     * other complete.
     */
    private static TransactionInfo purchase(double tax) {
        TransactionInfo purchase = new TransactionInfo();
        purchase.setTransId("GPA.1234");
        purchase.setAffiliation("Abo-Shop");
        purchase.setOrderTotal(3.99);
        purchase.setTaxTotal(tax);
        // Of the product's arguments, the name "Tagespass" and the price 3.72 are the ones that
        // show in the item hit.
        purchase.setProducts(Collections.singletonList(new ProductInfo("tagespass", "Tagespass", "Abo", 3.72)));
        return purchase;
    }

    /** The kept hits, each in short: type and the fields that tell it. */
    private List<String> hits() {
        // Turns each kept hit, a map of parameter names to values, into one string headed by its
        // type from "&t".
        List<String> hits = new ArrayList<>();
        for (Map<String, String> hit : mAnalytics.getHits()) {
            String type = hit.get("&t");
            StringBuilder text = new StringBuilder(type);
            // A view: the screen name, then dimensions 1 to 11 in order, e.g. "appview Tracking
            // cd10=Tracking an"; a dimension above 11 would not be shown.
            if (type.equals("appview")) {
                text.append(' ').append(hit.get("&cd"));
                for (int i = 1; i <= 11; i++) {
                    if (hit.containsKey("&cd" + i)) {
                        text.append(" cd").append(i).append('=').append(hit.get("&cd" + i));
                    }
                }
            } else if (type.equals("event")) {
                text.append(' ').append(hit.get("&ec")).append('/').append(hit.get("&ea")).append('/')
                        .append(hit.get("&el")).append('/').append(hit.get("&ev"));
            } else if (type.equals("transaction")) {
                text.append(' ').append(hit.get("&ti")).append('/').append(hit.get("&ta")).append('/')
                        .append(hit.get("&tr")).append('/').append(hit.get("&cu"));
            } else if (type.equals("item")) {
                text.append(' ').append(hit.get("&ti")).append('/').append(hit.get("&in")).append('/').append(hit.get("&ip"));
            }
            // Any other type, such as an exception, is written as its type alone.
            hits.add(text.toString());
        }
        return hits;
    }
}
