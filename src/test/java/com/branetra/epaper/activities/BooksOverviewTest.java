/*
 * Tests the e-paper rack, BooksOverview, against a freshly started e-paper server in each test. A
 * first start must fill the grid with two papers and their thumbnails. A menu refresh must advance
 * "lastSuccessfulAvailableBooksUpdate" in the "sync" preferences. A cancelled first sync must
 * leave that key unset and offer a retry or quit, and a refused list login must show a failure
 * dialog that can retry. Because the looper is paused and the update runs apart from the test's
 * calls, results are polled with AppProcess.runUntil, and its result is asserted.
 */
package com.branetra.epaper.activities;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.GridView;

import com.branetra.epaper.EpaperProcess;
import com.branetra.epaper.models.Book;
import com.branetra.news.AppProcess;
import com.branetra.news.CustomApplication;
import com.branetra.news.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import standins.EpaperServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class BooksOverviewTest {

    /**
     * Replaced by a fresh process before every test, so no dialog, preference or list carries over
     * between tests.
     */
    private Application app;

    @Before
    public void setUp() {
        app = EpaperProcess.fresh();
    }

    @Test
    public void firstStartFillsTheRackFromTheServer() throws Exception {
        BooksOverview rack = Robolectric.buildActivity(BooksOverview.class).setup().get();
        Dialog progress = ShadowDialog.getLatestDialog();
        // The progress dialog must already be showing right after setup, before any list has
        // arrived.
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());

        final GridView grid = (GridView) rack.findViewById(R.id.gridView1);
        // Both parts are needed: two papers in the grid and the progress dialog closed, which is
        // checked for up to 30000 ms.
        assertTrue(AppProcess.runUntil(() -> grid.getAdapter().getCount() == 2 && !progress.isShowing(), 30000));
        Book first = (Book) grid.getAdapter().getItem(0);
        Book second = (Book) grid.getAdapter().getItem(1);
        assertEquals("Hauptausgabe", first.getName());
        assertEquals("Wochenend-Magazin", second.getName());
        // File.length returns 0 for a missing file, so this shows that the thumbnail was written
        // and is not empty.
        assertTrue(new File(first.getLocalThumbnailFileName()).length() > 0);
        assertTrue(new File(second.getLocalThumbnailFileName()).length() > 0);
    }

    @Test
    public void refreshFromTheMenuFetchesTheListAgain() throws Exception {
        BooksOverview rack = Robolectric.buildActivity(BooksOverview.class).setup().get();
        final GridView grid = (GridView) rack.findViewById(R.id.gridView1);
        final Dialog first = ShadowDialog.getLatestDialog();
        assertTrue(AppProcess.runUntil(() -> grid.getAdapter().getCount() == 2 && !first.isShowing(), 30000));
        final SharedPreferences sync = app.getSharedPreferences("sync", 0);
        // Records the time stored by the first fetch; -1 only stands in when the key is absent.
        final long synced = sync.getLong("lastSuccessfulAvailableBooksUpdate", -1);

        MenuItem refresh = shadowOf(rack).getOptionsMenu().findItem(BooksOverview.MENU_OPTION_REFRESH);
        assertTrue(rack.onOptionsItemSelected(refresh));
        final Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        // Requiring both a closed dialog and a later sync time keeps a dialog that closes without
        // a successful fetch from passing.
        assertTrue(AppProcess.runUntil(() -> !progress.isShowing()
                && sync.getLong("lastSuccessfulAvailableBooksUpdate", -1) > synced, 30000));
        assertEquals(2, grid.getAdapter().getCount());
    }

    /**
     * Presses a button on the newest dialog and then drains the main looper, so that the work the
     * click posts has run before the test goes on.
     */
    private static void click(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * With a null receiver, registerReceiver registers nothing and returns the current sticky
     * broadcast for the prefixed action, or null when there is none.
     */
    private Intent sticky(String action) {
        return app.registerReceiver(null, new IntentFilter(app.getString(R.string.broadcast_prefix) + action));
    }

    @Test
    public void cancelledFirstSyncAsksAgainOrQuits() throws Exception {
        // holds the update's worker at its start, until the cancel is in
        ((CustomApplication) app).downloadOldThumbsIsRunning.set(true);
        BooksOverview rack = Robolectric.buildActivity(BooksOverview.class).setup().get();
        // Positive button of the dialog shown at start. The notice that follows and the cancel
        // flag that is later set show that this requests the cancel.
        click(DialogInterface.BUTTON_POSITIVE);
        AlertDialog firstSync = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(firstSync.isShowing());
        assertEquals(app.getString(R.string.first_start_requires_sync),
                ((TextView) firstSync.findViewById(android.R.id.message)).getText().toString());

        // The worker is released only after the cancel flag is seen, so the cancel is in place
        // before the update can go on.
        assertTrue(AppProcess.runUntil(() -> ((CustomApplication) app).isUpdateAvailableBooksJobBeingCancelled.get(), 30000));
        ((CustomApplication) app).downloadOldThumbsIsRunning.set(false);
        // the rack takes the cancel's notice; the update ends cancelled, with no list taken as synced
        assertTrue(AppProcess.runUntil(() -> sticky("ACTION_AVAILABLE_BOOKS_UPDATE_REALLY_CANCELED") != null
                && sticky("ACTION_AVAILABLE_BOOKS_UPDATE_CANCELED") == null, 30000));
        // A cancelled update must store no sync time.
        assertFalse(app.getSharedPreferences("sync", 0).contains("lastSuccessfulAvailableBooksUpdate"));
        // The first-sync notice stays up after the cancel completes, waiting for the user's
        // choice.
        assertTrue(firstSync.isShowing());

        click(DialogInterface.BUTTON_NEGATIVE);
        // Choosing the negative button quits the rack.
        assertTrue(rack.isFinishing());
    }

    @Test
    public void refusedListLoginOffersARetry() throws Exception {
        // A password the list does not accept, so the list login is refused.
        EpaperServer.listLogin("epaper-app", "ein-anderes-passwort");
        BooksOverview rack = Robolectric.buildActivity(BooksOverview.class).setup().get();
        final GridView grid = (GridView) rack.findViewById(R.id.gridView1);
        // ProgressDialog extends AlertDialog, so the second check is needed to skip the progress
        // dialog and wait for the failure dialog.
        assertTrue(AppProcess.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog), 30000));
        AlertDialog failure = (AlertDialog) ShadowDialog.getLatestDialog();
        // Uses startsWith because the message may have more text after the fixed part.
        assertTrue(((TextView) failure.findViewById(android.R.id.message)).getText().toString()
                .startsWith(app.getString(R.string.cannot_update_available_books_message)));
        assertEquals(0, grid.getAdapter().getCount());
        assertFalse(app.getSharedPreferences("sync", 0).contains("lastSuccessfulAvailableBooksUpdate"));

        // The accepted login is set back before the retry, so the retried fetch can succeed and
        // fill the grid.
        EpaperServer.listLogin("epaper-app", "epaper-list");
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(AppProcess.runUntil(() -> grid.getAdapter().getCount() == 2, 30000));
    }

    @Test
    public void failureDialogCancelledWithBackComesAgainOnTheNextFailure() throws Exception {
        EpaperServer.listLogin("epaper-app", "ein-anderes-passwort");
        BooksOverview rack = Robolectric.buildActivity(BooksOverview.class).setup().get();
        AppProcess.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        final Dialog first = ShadowDialog.getLatestDialog();
        // cancel acts as Back does, and the idle runs the dismissal before the refresh.
        first.cancel();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(rack.onOptionsItemSelected(shadowOf(rack).getOptionsMenu().findItem(BooksOverview.MENU_OPTION_REFRESH)));
        // Comparing against the first dialog makes sure that a new failure dialog is shown, not
        // the cancelled one seen again.
        AppProcess.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) && ShadowDialog.getLatestDialog() != first);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
