/*
 * Covers the e-paper's secondary screens against a fresh server in each test. Start must refresh
 * the list and open Preferences and the rack. Entering a username or password in Preferences must
 * store it in the default shared preferences and delete the cached auth file. The rack's imprint,
 * help and support items must each open GenericWebView on an asset URL that exists. Started
 * activities are read one at a time from the shadow application and are built by hand where their
 * content is checked.
 */
package com.branetra.epaper.activities;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.ListView;

import com.branetra.epaper.EpaperProcess;
import com.branetra.epaper.util.AuthUtils;
import com.branetra.news.AppProcess;
import com.branetra.news.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The e-paper's settings, its imprint, help and support pages, and the Start screen. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class EpaperPagesTest {

    private Application app;

    @Before
    public void setUp() {
        app = EpaperProcess.fresh();
    }

    /**
     * Each call takes the next recorded started intent off the queue, so repeated calls go through
     * them in order; when none are left it gives null.
     */
    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void startScreenRefreshesTheListAndLeadsToSettingsAndRack() throws Exception {
        Start start = Robolectric.buildActivity(Start.class).setup().get();
        // Tapping this button starts a refresh of the list, and its progress dialog is checked
        // next.
        start.findViewById(R.id.showPageListButton).performClick();
        final Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        assertTrue(AppProcess.runUntil(() -> !progress.isShowing(), 30000));
        // The key is present only after an update has succeeded.
        assertTrue(app.getSharedPreferences("sync", 0).contains("lastSuccessfulAvailableBooksUpdate"));

        start.findViewById(R.id.configureAccountButton).performClick();
        assertEquals(Preferences.class.getName(), nextStarted().getComponent().getClassName());
        start.findViewById(R.id.showRackButton).performClick();
        assertEquals(BooksOverview.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void enteredAccessDataAreStoredForTheLoginAndDropTheStoredSubscription() throws Exception {
        // The cached auth file sits in the app's directory on external storage, under the name
        // AuthUtils uses.
        File auth = new File(new File(Environment.getExternalStorageDirectory(), app.getString(R.string.external_app_dir)),
                AuthUtils.CACHE_FILE_AUTH_authXml);
        Preferences preferences = Robolectric.buildActivity(Preferences.class).setup().get();
        ListView list = preferences.getListView();
        for (String key : new String[] {"username", "password"}) {
            // The file is created again, empty, before each key, so that its deletion is checked
            // for the username and for the password each on its own.
            auth.getParentFile().mkdirs();
            new FileOutputStream(auth).close();
            // the row tapped, the value typed into its dialog and confirmed
            EditTextPreference preference = (EditTextPreference) preferences.getPreferenceScreen().findPreference(key);
            // Finds the preference's position in the list adapter, since the click below needs
            // that row's position and view.
            int row = 0;
            while (list.getAdapter().getItem(row) != preference) {
                row++;
            }
            // Clicking the row opens the preference's edit dialog, which is what the text entry
            // and the confirm act on.
            list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
            preference.getEditText().setText("neu-" + key);
            ((AlertDialog) preference.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // Changing either access value must remove the cached auth file.
            assertFalse(auth.exists());
            // where AuthUtils and the rack read them
            assertEquals("neu-" + key, PreferenceManager.getDefaultSharedPreferences(app).getString(key, null));
        }
    }

    @Test
    public void imprintHelpAndSupportShowTheirPages() throws Exception {
        BooksOverview rack = Robolectric.buildActivity(BooksOverview.class).setup().get();
        int[] items = {BooksOverview.MENU_OPTION_IMPRINT, BooksOverview.MENU_OPTION_HELP, BooksOverview.MENU_OPTION_SUPPORT};
        // Index-aligned with items: each menu item must open the asset URL at the same index.
        int[] urls = {R.string.imprint_asset_url, R.string.help_asset_url, R.string.support_asset_url};
        for (int i = 0; i < items.length; i++) {
            rack.onOptionsItemSelected(new RoboMenuItem(items[i]));
            Intent page = nextStarted();
            // Intents started before the page, if any, are skipped until the one for
            // GenericWebView.
            while (!GenericWebView.class.getName().equals(page.getComponent().getClassName())) {
                page = nextStarted();
            }
            WebView web = (WebView) Robolectric.buildActivity(GenericWebView.class, page).setup().get().findViewById(R.id.webview);
            String url = app.getString(urls[i]);
            assertEquals(url, shadowOf(web).getLastLoadedUrl());
            app.getAssets().open(url.substring("file:///android_asset/".length())).close();
        }
        rack.onOptionsItemSelected(new RoboMenuItem(BooksOverview.MENU_OPTION_PREFERENCES));
        assertEquals(Preferences.class.getName(), nextStarted().getComponent().getClassName());
    }
}
