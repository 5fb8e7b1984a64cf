/*
 * Shows the rack of available issues in a grid and drives refreshes of that list through the
 * AvailableBooksUpdater service. A refresh sends the service an intent and shows a progress dialog
 * that the back key cannot close. The service answers with one of three prefixed broadcasts, which
 * are received only between onResume and onPause. Each answer dismisses the progress dialog, then
 * redraws the grid, offers a retry, or just logs. The dialog fields double as showing flags, which
 * onSaveInstanceState stores and onCreate uses to rebuild the dialogs, and a stored last-sync time
 * of -1 forces a first download or the first-sync dialog.
 */
package com.branetra.epaper.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.branetra.epaper.models.Book;
import com.branetra.epaper.rack.BookAdapter;
import com.branetra.epaper.services.AvailableBooksUpdater;
import com.branetra.news.CustomApplication;
import com.branetra.news.MainActivity;
import com.branetra.news.R;
import com.branetra.news.modules.tracking.TrackingUtils;
import com.branetra.news.utils.log.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * BooksOverview shows all available electronic issues in one nice overview
 */
public class BooksOverview extends Activity {

    public static final String TAG = "BooksOverview";
    public static final String PREFS_NAME = "BookOverview";

    /**
     * Bundle key for the grid position; onSaveInstanceState writes the same text as a literal, so
     * the two must stay equal.
     */
    public static final String LAST_GRID_POSITION = "LAST_GRID_POSITION";

    /**
     * Menu item ids; onCreateOptionsMenu adds only MENU_OPTION_REFRESH, while
     * onOptionsItemSelected also handles the other four.
     */
    public static final int MENU_OPTION_IMPRINT = 0;
    public static final int MENU_OPTION_HELP = 1;
    public static final int MENU_OPTION_SUPPORT = 2;
    public static final int MENU_OPTION_PREFERENCES = 3;
    public static final int MENU_OPTION_REFRESH = 4;

    /**
     * Bundle keys for the dialog flags and the failure text. onSaveInstanceState writes them as
     * literals with identical text, and onCreate reads them back through these constants.
     */
    private static final String EXTRAS_SHOW_AVAILABLE_BOOKS_UPDATE_DIALOG = "EXTRAS_SHOW_AVAILABLE_BOOKS_UPDATE_DIALOG";
    private static final String EXTRAS_SHOW_FIRST_SYNC_REQUIRES_REFRESH_DIALOG = "EXTRAS_SHOW_FIRST_SYNC_REQUIRES_REFRESH_DIALOG";
    private static final String EXTRAS_SHOW_CANNOT_OPEN_ISSUE_OVERVIEW_DIALOG = "EXTRAS_SHOW_CANNOT_OPEN_ISSUE_OVERVIEW_DIALOG";
    private static final String EXTRAS_SHOW_SYNC_FAILURE_DIALOG = "EXTRAS_SHOW_SYNC_FAILURE_DIALOG";
    private static final String EXTRAS_SYNC_FAILURE_MESSAGE = "EXTRAS_SYNC_FAILURE_MESSAGE";

    /**
     * Each dialog field is non-null while its dialog is meant to be on screen. The create methods,
     * onResume and onSaveInstanceState test these fields for null rather than asking the dialog
     * itself.
     */
    protected ProgressDialog mUpdateAvailableBooksProgressDialog = null;
    protected AlertDialog mFirstSyncRequiresRefreshDialog = null;
    protected AlertDialog mAdobeReaderRecommendedDialog = null;
    protected AlertDialog mSyncFailureDialog = null;
    protected AlertDialog mCannotOpenIssueOverviewDialog = null;
    /**
     * Last failure text, kept on its own so createSyncFailureDialog can rebuild the dialog with
     * the same message after recreation.
     */
    protected String mSyncFailureMessage = null;

    /**
     * Lets onPause and onDestroy between them unregister at most once, because unregisterReceiver
     * throws IllegalArgumentException for a receiver that is not registered.
     */
    private Boolean mReceiversRegistered = false;

    /**
     * Grid index of the last opened issue. It defaults to 0, the first item, is reapplied as the
     * grid selection on each refresh, and is saved across recreation.
     */
    private int lastPosition = 0;

    /**
     * Registered in onResume with mHandler, so onReceive runs on the thread that created the
     * activity and may touch dialogs and views directly.
     */
    private final BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, "broadcast received for action " + action);

            // Each action name is the broadcast_prefix string resource plus a fixed suffix, the
            // same names the filter in onResume is built from.
            if (action.equals(BooksOverview.this.getString(R.string.broadcast_prefix)
                    + "ACTION_AVAILABLE_BOOKS_UPDATED")) {
                // Every branch removes the broadcast as sticky, so a later registerReceiver in
                // onResume does not deliver the same result again.
                removeStickyBroadcast(intent);

                if (mUpdateAvailableBooksProgressDialog != null) {
                    mUpdateAvailableBooksProgressDialog.dismiss();
                    mUpdateAvailableBooksProgressDialog = null;
                }

                // Clears the pending-download flag so that the next onResume does not start
                // another download for an update that has already finished.
                CustomApplication app = (CustomApplication) getApplication();
                synchronized (app) {
                    app.needsToDownloadLatestBooks.set(false);
                }
                refreshDisplayWithLatestBooks();
            } else if (action.equals(BooksOverview.this.getString(R.string.broadcast_prefix)
                    + "ACTION_AVAILABLE_BOOKS_UPDATE_FAILURE")) {
                // Optional detail from the service. When it is present it is appended after one
                // space, so message "A" with cause "B" becomes "A B".
                String cause = intent.getStringExtra("extra_cause");

                removeStickyBroadcast(intent);
                if (mUpdateAvailableBooksProgressDialog != null) {
                    mUpdateAvailableBooksProgressDialog.dismiss();
                    mUpdateAvailableBooksProgressDialog = null;
                }

                CustomApplication application = ((CustomApplication) BooksOverview.this.getApplication());
                String msg = BooksOverview.this.getString(R.string.cannot_update_available_books_message);
                if (cause != null) {
                    msg += " " + cause;
                }
                // Stored before the dialog is built, because createSyncFailureDialog reads this
                // field and onSaveInstanceState saves it.
                mSyncFailureMessage = msg;
                createSyncFailureDialog();
            } else if (action.equals(BooksOverview.this.getString(R.string.broadcast_prefix)
                    + "ACTION_AVAILABLE_BOOKS_UPDATE_CANCELED")) {
                removeStickyBroadcast(intent);
                if (mUpdateAvailableBooksProgressDialog != null) {
                    mUpdateAvailableBooksProgressDialog.dismiss();
                    mUpdateAvailableBooksProgressDialog = null;
                }
                // No dialog follows here; cancelAvailableBooksUpdate has already run the
                // first-sync check on the cancel path.
                Log.d(TAG, "Update cancelled.");
            } else {
                removeStickyBroadcast(intent);
                Log.d(TAG, "Broadcast ignored.");
            }
        }
    };

    private final Handler mHandler = new Handler();

    /**
     * Refresh retries the download. Cancel runs actionForUnsuccessfulFirstSync, so the user sees
     * the first-sync dialog only if no update has ever succeeded.
     */
    private void createSyncFailureDialog() {
        // At most one sync failure dialog exists. Both buttons and a cancel clear the field so a
        // later failure can show a new one.
        if (mSyncFailureDialog == null) {
            mSyncFailureDialog = new AlertDialog.Builder(this).setMessage(mSyncFailureMessage)
                    .setPositiveButton(R.string.refresh, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            mSyncFailureDialog = null;
                            downloadLatestBooks();
                        }
                    }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            mSyncFailureDialog = null;
                            actionForUnsuccessfulFirstSync();
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialogInterface) {
                            // Back key or outside touch: only the field is cleared, with no retry
                            // and no first-sync check.
                            mSyncFailureDialog = null;
                        }
                    }).show();
        } else {
            Log.w(TAG, "Tried to create sync failure dialog despite there already being one");
        }
    }

    /**
     * Reads the same "sync" preference as onResume. The default -1 means no successful update was
     * ever recorded, and then the user must refresh or quit.
     */
    private void actionForUnsuccessfulFirstSync() {
        SharedPreferences settings = getSharedPreferences("sync", 0);
        long lastSyncTime = settings.getLong("lastSuccessfulAvailableBooksUpdate", -1);
        if (lastSyncTime == -1L) {
            createFirstSyncRequiresRefreshDialog();
        }
    }

    /**
     * If there weren't any downloads or refreshes, we can't reasonably proceed.
     * 
     */
    private void createFirstSyncRequiresRefreshDialog() {
        // Logs and returns if the dialog is already up, so a rebuild in onCreate or a second
        // trigger cannot stack two copies.
        if (mFirstSyncRequiresRefreshDialog == null) {
            mFirstSyncRequiresRefreshDialog = new AlertDialog.Builder(this)
                    .setMessage(getString(R.string.first_start_requires_sync))
                    .setPositiveButton(R.string.refresh, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            mFirstSyncRequiresRefreshDialog = null;
                            downloadLatestBooks();
                        }
                    }).setNegativeButton(R.string.quit_app, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            mFirstSyncRequiresRefreshDialog = null;
                            // Quit finishes only this activity; other activities in the task stay.
                            finish();
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialogInterface) {
                            // Cancelling leaves the rack without data and with no dialog; the next
                            // onResume sees -1 again and starts a download.
                            mFirstSyncRequiresRefreshDialog = null;
                        }
                    }).create();

            mFirstSyncRequiresRefreshDialog.show();
        } else {
            Log.w(TAG, "Tried to create a first sync requires refresh dialog despite there already being one.");
        }
    }

    /**
     * Refresh the display of books on the shelf.
     */
    private void refreshDisplayWithLatestBooks() {
        Log.d(TAG, "refreshDisplayWithLatestBooks() ...");
        refreshCurrentEditionDate();
        Log.d(TAG, "refreshDisplayWithLatestBooks() new date");
        GridView gv = (GridView) findViewById(R.id.gridView1);
        // The adapter comes from BookAdapter.getInstance, and updateBookList reloads its list
        // before it is attached and notified.
        final BookAdapter ba = BookAdapter.getInstance(this);
        ba.updateBookList(this);
        gv.setAdapter(ba);

        Log.d(TAG, "refreshDisplayWithLatestBooks() notifying dataset changed..");

        ba.notifyDataSetChanged();
        // Restores the last opened issue; at 0 this selects the first item.
        gv.setSelection(lastPosition);

        Log.d(TAG, "refreshDisplayWithLatestBooks() selection set");

        // This listener replaces the one set in onCreate. onStart always follows onCreate, so this
        // variant, which drops clicks while a refresh runs, is the one in effect.
        gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                CustomApplication app = (CustomApplication) getApplication();
                // tell the user to wait while the rack refresh runs
                if (app.isRefreshingRack.get()) {
                    try {
                        Toast.makeText(BooksOverview.this, R.string.wait_open_issue_overview,
                                Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        Log.e(TAG, "refreshDisplayWithLatestBooks() ", e);
                    }
                }

                // The flag is read again. While a refresh is running, the click is dropped.
                if (!app.isRefreshingRack.get()) {
                    if (mCannotOpenIssueOverviewDialog != null) {
                        mCannotOpenIssueOverviewDialog.dismiss();
                        mCannotOpenIssueOverviewDialog = null;
                    }
                    BookAdapter ba = (BookAdapter) parent.getAdapter();

                    Book book = (Book) ba.getItem(position);
                    IssueOverview.showBook(BooksOverview.this, book.getName());
                    lastPosition = position;
                }
            }
        });

        // Forces the grid cells to redraw with the reloaded list.
        gv.invalidateViews();
        gv.invalidate();

    }

    /**
     * If the rack is being refreshed, and another activity wishes to open the
     * issue overview.
     */
    private void createCannotOpenIssueOverviewDialog() {
        // Does nothing when the dialog already exists; unlike the other create methods, it also
        // logs nothing.
        if (mCannotOpenIssueOverviewDialog == null) {
            mCannotOpenIssueOverviewDialog = new AlertDialog.Builder(this)
                    .setMessage(getString(R.string.wait_open_issue_overview))
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            mCannotOpenIssueOverviewDialog = null;
                        }
                    }).create();

            mCannotOpenIssueOverviewDialog.show();
        }
    }

    /**
     * Create a cancel progress dialog
     */
    private void createCancelProgressDialog() {
        // Logs and returns if a progress dialog already exists, so a second refresh request does
        // not stack dialogs.
        if (mUpdateAvailableBooksProgressDialog == null) {
            mUpdateAvailableBooksProgressDialog = new ProgressDialog(this);
            mUpdateAvailableBooksProgressDialog.setTitle(getString(R.string.update_available_books_dialog_title));
            mUpdateAvailableBooksProgressDialog.setMessage(getString(R.string.update_available_books_dialog_message));
            // The cancel button is the only way out besides a result broadcast, because
            // setCancelable(false) below stops the back key from closing the dialog without
            // telling the service.
            mUpdateAvailableBooksProgressDialog.setButton(getString(android.R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            Log.d(TAG, "onClick from cancel called");
                            cancelAvailableBooksUpdate();
                        }
                    });
            mUpdateAvailableBooksProgressDialog.setCancelable(false);
            mUpdateAvailableBooksProgressDialog.show();
        } else {
            Log.w(TAG, "Tried to create a cancel progress dialog despite there already being one.");
        }
    }

    /**
     * Cancel an available books update.
     */
    private void cancelAvailableBooksUpdate() {
        Log.d(TAG, "Canceled progress dialog");
        // Cancelling uses the same service as downloadLatestBooks, with a different extra_action
        // value.
        Intent intent = new Intent(this, AvailableBooksUpdater.class);
        intent.putExtra("extra_action", "ACTION_CANCEL_AVAILABLE_BOOKS_UPDATE");
        startService(intent);
        if (mUpdateAvailableBooksProgressDialog != null) {
            mUpdateAvailableBooksProgressDialog.dismiss();
            mUpdateAvailableBooksProgressDialog = null;
        }
        // After a cancel, the first-sync dialog appears if no update has ever succeeded.
        actionForUnsuccessfulFirstSync();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs each time the activity becomes visible, for example on return from IssueOverview,
        // so the grid and date are rebuilt and the refresh-aware click listener is installed.
        refreshDisplayWithLatestBooks();
    }

    @Override
    protected void onResume() {
        super.onResume();

        IntentFilter intentToReceiveFilter = new IntentFilter();
        intentToReceiveFilter.addAction(this.getString(R.string.broadcast_prefix)
                + "ACTION_AVAILABLE_BOOKS_UPDATED");
        intentToReceiveFilter.addAction(this.getString(R.string.broadcast_prefix)
                + "ACTION_AVAILABLE_BOOKS_UPDATE_FAILURE");
        intentToReceiveFilter.addAction(this.getString(R.string.broadcast_prefix)
                + "ACTION_AVAILABLE_BOOKS_UPDATE_CANCELED");

        // Passing mHandler makes onReceive run on the thread that created the activity.
        registerReceiver(mIntentReceiver, intentToReceiveFilter, null, mHandler);

        mReceiversRegistered = true;

        SharedPreferences settings = getSharedPreferences("sync", 0);
        long lastSyncTime = settings.getLong("lastSuccessfulAvailableBooksUpdate", -1);
        Log.d(TAG, "Last sync: " + lastSyncTime);
        CustomApplication app = (CustomApplication) getApplication();
        // With no recorded sync, a download is forced no matter what the application flag said.
        if (lastSyncTime == -1L) {
            app.needsToDownloadLatestBooks.set(true);
        }
        // A download starts only when none of the three dialogs is up. For example, after
        // recreation that restored the progress dialog, no second download is started.
        if (app.needsToDownloadLatestBooks.get() && mUpdateAvailableBooksProgressDialog == null
                && mFirstSyncRequiresRefreshDialog == null && mSyncFailureDialog == null) {
            Log.d(TAG, "onResume() start update available books");
            downloadLatestBooks();
            app.needsToDownloadLatestBooks.set(false);
        } else if (lastSyncTime == -1L && mUpdateAvailableBooksProgressDialog == null
                && mFirstSyncRequiresRefreshDialog == null && mSyncFailureDialog == null) {
            actionForUnsuccessfulFirstSync();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering here means results broadcast while the activity is paused go undelivered.
        if (mReceiversRegistered) {
            unregisterReceiver(mIntentReceiver);
            mReceiversRegistered = false;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Literal keys; they must match the EXTRAS_ constants that onCreate reads.
        savedInstanceState.putBoolean("EXTRAS_SHOW_AVAILABLE_BOOKS_UPDATE_DIALOG",
                mUpdateAvailableBooksProgressDialog != null);
        savedInstanceState.putBoolean("EXTRAS_SHOW_FIRST_SYNC_REQUIRES_REFRESH_DIALOG",
                mFirstSyncRequiresRefreshDialog != null);
        savedInstanceState.putBoolean("EXTRAS_SHOW_CANNOT_OPEN_ISSUE_OVERVIEW_DIALOG",
                mCannotOpenIssueOverviewDialog != null);
        savedInstanceState.putBoolean("EXTRAS_SHOW_SYNC_FAILURE_DIALOG", mSyncFailureDialog != null);
        savedInstanceState.putString("EXTRAS_SYNC_FAILURE_MESSAGE", mSyncFailureMessage);
        savedInstanceState.putInt("LAST_GRID_POSITION", lastPosition);
        // The framework state is saved after the custom values.
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Dialogs are rebuilt in a fixed order: progress, first-sync, cannot-open, then sync
        // failure. The failure text is restored just before createSyncFailureDialog, which reads
        // it.
        if (savedInstanceState != null) {
            if (savedInstanceState.getBoolean(EXTRAS_SHOW_AVAILABLE_BOOKS_UPDATE_DIALOG) == true) {
                Log.d(TAG, "Update available books progress dialog was open, will be recreated");
                createCancelProgressDialog();
            }
            if (savedInstanceState.getBoolean(EXTRAS_SHOW_FIRST_SYNC_REQUIRES_REFRESH_DIALOG) == true) {
                Log.d(TAG, "First sync requires refresh dialog was open, will be recreated");
                createFirstSyncRequiresRefreshDialog();
            }
            if (savedInstanceState.getBoolean(EXTRAS_SHOW_CANNOT_OPEN_ISSUE_OVERVIEW_DIALOG) == true) {
                Log.d(TAG, "Recreating Cannot Open Issue Overview dialog");
                createCannotOpenIssueOverviewDialog();
            }
            // getInt returns 0 when the key is absent, which selects the first item.
            lastPosition = savedInstanceState.getInt(LAST_GRID_POSITION);
            mSyncFailureMessage = savedInstanceState.getString(EXTRAS_SYNC_FAILURE_MESSAGE);
            if (savedInstanceState.getBoolean(EXTRAS_SHOW_SYNC_FAILURE_DIALOG) == true) {
                Log.d(TAG, "Recreating Sync Failure Dialog");
                createSyncFailureDialog();
            }
        }

        Log.d(TAG, "onCreate");

        setContentView(R.layout.rack);
        // The date text view exists only after setContentView, so this must come after it.
        refreshCurrentEditionDate();

        GridView gv = (GridView) findViewById(R.id.gridView1);
        BookAdapter ba = BookAdapter.getInstance(this);

        gv.setAdapter(ba);

        Log.d(TAG, "grid position: " + lastPosition);

        // Skips the call for 0, the grid's starting position.
        if (lastPosition > 0) {
            gv.setSelection(lastPosition);
        }

        // Opens the clicked book by name and records its position, without checking whether the
        // rack is refreshing.
        gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                lastPosition = position;

                BookAdapter ba = (BookAdapter) parent.getAdapter();
                Book book = (Book) ba.getItem(position);
                IssueOverview.showBook(BooksOverview.this, book.getName());
            }
        });

        // Stored on the application object so other code can read the display size.
        writeScreenMetrics();
        Log.d(TAG, "IssueOverview init complete");
        super.onCreate(savedInstanceState);
    }

    /**
     * Stores the default display size as width "x" height; 1080 by 1920 pixels gives "1080x1920".
     */
    private void writeScreenMetrics() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        CustomApplication app = ((CustomApplication) getApplication());
        app.screenMetrics = new String(Integer.toString(metrics.widthPixels) + "x"
                + Integer.toString(metrics.heightPixels));
    }

    @Override
    protected void onDestroy() {
        if (mReceiversRegistered) {
            unregisterReceiver(mIntentReceiver);
            mReceiversRegistered = false;
        }
        if (mUpdateAvailableBooksProgressDialog != null) {
            mUpdateAvailableBooksProgressDialog.dismiss();
            mUpdateAvailableBooksProgressDialog = null;
        }

        if (mFirstSyncRequiresRefreshDialog != null) {
            mFirstSyncRequiresRefreshDialog.dismiss();
            mFirstSyncRequiresRefreshDialog = null;
        }

        if (mCannotOpenIssueOverviewDialog != null) {
            mCannotOpenIssueOverviewDialog.dismiss();
            mCannotOpenIssueOverviewDialog = null;
        }

        if (mSyncFailureDialog != null) {
            mSyncFailureDialog.dismiss();
            mSyncFailureDialog = null;
        }

        System.gc();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // On API 11 and above, the refresh item can be shown as an action-bar button; older
        // versions only list it in the options menu.
        if (isAndroidVersion3()) {
            menu.add(Menu.NONE, MENU_OPTION_REFRESH, Menu.NONE, R.string.refresh).setIcon(R.drawable.icon_refresh)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        } else {
            menu.add(Menu.NONE, MENU_OPTION_REFRESH, Menu.NONE, R.string.refresh).setIcon(R.drawable.icon_refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    private boolean isAndroidVersion3() {
        // SDK_INT above 10 means API level 11 or later.
        return (Build.VERSION.SDK_INT > 10);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts true and is replaced only by the superclass result for ids not handled here.
        boolean result = true;
        switch (item.getItemId()) {
        case MENU_OPTION_IMPRINT:
            TrackingUtils.getTracker(this).trackView(R.string.imprint);
            GenericWebView.show(this, getString(R.string.imprint_asset_url));
            break;
        case MENU_OPTION_HELP:
            TrackingUtils.getTracker(this).trackView(R.string.help);
            GenericWebView.show(this, getString(R.string.help_asset_url));
            break;
        case MENU_OPTION_SUPPORT:
            TrackingUtils.getTracker(this).trackView(R.string.support);
            GenericWebView.show(this, getString(R.string.support_asset_url));
            break;

        case MENU_OPTION_PREFERENCES:
            TrackingUtils.getTracker(this).trackView(R.string.preferences);
            Intent myIntent = new Intent(this, Preferences.class);
            startActivity(myIntent);
            break;
        case MENU_OPTION_REFRESH:
            // Same path as the retry buttons: start the service, then show the progress dialog.
            downloadLatestBooks();
            break;
        default:
            result = super.onOptionsItemSelected(item);
        }

        return result;

    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private void refreshCurrentEditionDate() {
        // Header text is "Android-Edition - " followed by today's date as a two-digit day, a full
        // month name and a four-digit year, in the default locale.
        TextView tv = (TextView) findViewById(R.id.textView1);
        // setPaintFlags replaces all paint flags with anti-aliasing alone.
        tv.setPaintFlags(Paint.ANTI_ALIAS_FLAG);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12F);
        tv.setText(new StringBuilder().append("Android-Edition - ")
                .append(new SimpleDateFormat("dd. MMMM yyyy").format(new Date())));
    }

    private void downloadLatestBooks() {
        // The result arrives later as one of the broadcasts that mIntentReceiver handles. The
        // dialog is created after startService, and createCancelProgressDialog keeps it to one
        // copy on repeated calls.
        Intent intent = new Intent(this, AvailableBooksUpdater.class);
        intent.putExtra("extra_action", "ACTION_UPDATE_AVAILABLE_BOOKS");
        startService(intent);
        createCancelProgressDialog();
    }
}
