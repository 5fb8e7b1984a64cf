/*
 * Start screen with three buttons: one opens Preferences, one opens BooksOverview, and one starts
 * the AvailableBooksUpdater service to refresh the available books while a progress dialog is
 * shown. The service's outcome arrives as broadcasts whose action names are built from the
 * broadcast_prefix string resource. A receiver registered only between onResume and onPause
 * dismisses the dialog on either outcome and shows an alert on failure. The dialog field is shared
 * between the click handler that creates it and the receiver that closes it.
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
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;

import com.branetra.epaper.services.AvailableBooksUpdater;
import com.branetra.epaper.util.ContentRepository;
import com.branetra.news.R;
import com.branetra.news.utils.log.Log;

public class Start extends Activity {

    public static final String TAG = "Start";
    ContentRepository mRepo;

    /**
     * Tracks registration so onPause unregisters only after a matching registration in onResume.
     */
    private Boolean mReceiversRegistered = false;
    private final BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            Log.d(TAG, "broadcast received for action " + action);

            // Actions are compared as prefix plus name, so they match only broadcasts sent with
            // the same broadcast_prefix resource value.
            if (action.equals(getString(R.string.broadcast_prefix) + "ACTION_AVAILABLE_BOOKS_UPDATED")) {
                updateAvailableBooksProgressDialog.dismiss();
            } else if (action.equals(getString(R.string.broadcast_prefix) + "ACTION_AVAILABLE_BOOKS_UPDATE_FAILURE")) {
                updateAvailableBooksProgressDialog.dismiss();
                AlertDialog.Builder builder = new AlertDialog.Builder(Start.this);
                builder.setMessage(getString(R.string.cannot_update_available_books_message)).show();
            }
        }
    };

    /**
     * True when the active network is connected or connecting; false when there is no active
     * network or the connectivity lookup throws.
     */
    public boolean isOnline() {
        boolean result = false;
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni = cm.getActiveNetworkInfo();
            if (ni != null) {
                result = ni.isConnectedOrConnecting();
            }
        } catch (Exception e) {
            Log.d(TAG, "Could not use Connectivity Manager", e);
        }
        return result;
    }

    /**
     * Created while the activity is constructed on the main thread, so it is bound to the main
     * looper.
     */
    private final Handler mHandler = new Handler();

    @Override
    protected void onResume() {
        super.onResume();
        // Listen for available books update broadcasts
        IntentFilter intentToReceiveFilter = new IntentFilter();
        intentToReceiveFilter.addAction(getString(R.string.broadcast_prefix) + "ACTION_AVAILABLE_BOOKS_UPDATED");
        intentToReceiveFilter.addAction(getString(R.string.broadcast_prefix) + "ACTION_AVAILABLE_BOOKS_UPDATE_FAILURE");
        // Passing mHandler makes onReceive run on the main thread, where dismissing and showing
        // dialogs is allowed; the null permission accepts senders without any permission check.
        this.registerReceiver(mIntentReceiver, intentToReceiveFilter, null, mHandler);

        mReceiversRegistered = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mReceiversRegistered) {
            unregisterReceiver(mIntentReceiver);
            mReceiversRegistered = false;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        Button editAccountConfiguration = (Button) findViewById(R.id.configureAccountButton);
        editAccountConfiguration.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent myIntent = new Intent(v.getContext(), Preferences.class);
                Start.this.startActivityForResult(myIntent, 0);
            }
        });
        Button showPageListButton = (Button) findViewById(R.id.showPageListButton);
        showPageListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is created before the service starts, so the field is set before a
                // result broadcast can arrive.
                createCancelProgressDialog();

                Intent intent = new Intent(Start.this, AvailableBooksUpdater.class);
                // The request is named by the extra_action string, unprefixed, unlike the
                // broadcast actions that come back.
                intent.putExtra("extra_action", "ACTION_UPDATE_AVAILABLE_BOOKS");
                startService(intent);
            }
        });
        Button showRackButton = (Button) findViewById(R.id.showRackButton);
        showRackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent myIntent = new Intent(v.getContext(), BooksOverview.class);
                Start.this.startActivityForResult(myIntent, 0);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Closed only when set.
        if (mRepo != null) {
            mRepo.close();
        }
        super.onDestroy();
    }

    ProgressDialog updateAvailableBooksProgressDialog;

    /**
     * Each call replaces the field with a new dialog; its cancel button only dismisses the dialog
     * and sends nothing to the service.
     */
    private void createCancelProgressDialog() {
        updateAvailableBooksProgressDialog = new ProgressDialog(this);
        updateAvailableBooksProgressDialog.setTitle(getString(R.string.update_available_books_dialog_title));
        updateAvailableBooksProgressDialog.setMessage(getString(R.string.update_available_books_dialog_message));
        updateAvailableBooksProgressDialog.setButton(getString(android.R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.d(TAG, "Canceled progress dialog");
                        updateAvailableBooksProgressDialog.dismiss();
                    }
                });
        updateAvailableBooksProgressDialog.show();
    }
}
