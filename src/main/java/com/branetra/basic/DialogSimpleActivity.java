/*
 * Base activity that keeps one field per dialog kind: a replaceable alert, a spinner loading
 * overlay, a tracking-consent dialog and a thank-you dialog. The null checks on these fields stop
 * a second overlay, tracking or thank-you dialog from opening while one is held. Registering on
 * the default EventBus in onCreate and leaving it in onDestroy lets other code post show and hide
 * loading events, which arrive on the main thread. Opening an alert first dismisses any earlier
 * alert and hides the loading overlay. Accepting the advanced tracking dialog calls
 * onTrackingAccepted, which shows the thank-you dialog; its button then calls
 * onAfterTrackingDialog for subclasses.
 */
package com.branetra.basic;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;

import com.branetra.news.CustomApplication;
import com.branetra.news.GlobalSettings;
import com.branetra.news.R;
import com.branetra.news.modules.tracking.TrackingUtils;
import com.branetra.news.utils.dialog.OnHideLoadingIndicatorEvent;
import com.branetra.news.utils.dialog.OnShowLoadingIndicatorEvent;
import com.branetra.news.utils.log.Log;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.joda.time.DateTime;

public class DialogSimpleActivity extends FragmentActivity
{
	private static final String TAG = "DialogActionBarActivity";
	
	protected AlertDialog mAlertDialog = null;
	
	/**
	 * Null means no overlay is held; showLoadingOverlay sets it and hideLoadingOverlay clears it.
	 */
	public ProgressDialog mLoadingDialog = null;
	
	/**
	 * Shared by both tracking dialog variants, so while either is held neither can be created
	 * again.
	 */
	protected AlertDialog mTrackingDialog = null;

    protected AlertDialog mThankYouDialog = null;
	
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		
		Log.initializeWithContext( this );
		
		// Registration lets the onEventMainThread methods receive posted events; the matching
		// unregister in onDestroy keeps the bus from holding on to a destroyed activity.
		EventBus.getDefault().register( this );
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		EventBus.getDefault().unregister( this );
	}


    /**
     * EventBus calls this on the main thread; a title or message of 0 falls back to defaults in
     * showLoadingOverlay.
     */
    public void onEventMainThread( final OnShowLoadingIndicatorEvent event )
    {
        showLoadingOverlay( event.getTitle(), event.getMessage() );
    }

    public void onEventMainThread( final OnHideLoadingIndicatorEvent event )
    {
        hideLoadingOverlay();
    }



    /**
     * Shows the offline message at most once per two minutes, counted from the last time a user
     * tapped OK on it. An offline alert that is replaced before OK is tapped does not update the
     * timestamp, so it can appear again.
     */
    public void openOfflineDialog( final int message )
    {
        final CustomApplication application = ( CustomApplication ) getApplication();

        // Example: last OK at 10:00 and now 10:01 gives a threshold of 9:59, which is not after
        // 10:00, so nothing is shown; at 10:03 the threshold 10:01 is after it and the dialog
        // opens.
        final DateTime lastOfflineDialogShown =
        DateTime.now().minusMinutes( 2 );

        if ( lastOfflineDialogShown.isAfter( application.mLastOfflineDialogShown ) )
        {
            openAlertDialog( R.string.title_info, message, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick( final DialogInterface dialog,
                                     final int which )
                {
                    application.mLastOfflineDialogShown = DateTime.now();
                }
            } );
        }
    }

    /**
     * Passes 0 as the only format id, which the main overload reads as "no formatting".
     */
    public void openAlertDialog( final int title, final int message )
    {
        openAlertDialog( title, message, 0 );
    }

    public void openAlertDialog( final int title, final int message, final Integer... formatStrings )
    {
        // The casts give the null listeners a type so the call resolves to the List overload;
        // calling with no varargs yields an empty list and a plain message.
        openAlertDialog( title, message,( DialogInterface.OnClickListener ) null,
                ( DialogInterface.OnClickListener ) null, Arrays.asList( formatStrings ) );
    }

    public void openAlertDialog( final int title, final int message, final DialogInterface.OnClickListener positiveListener,
                                 final Integer... formatStrings )
    {
        openAlertDialog( title, message, positiveListener, null, Arrays.asList( formatStrings ) );
    }

    public void openAlertDialog( final int title, final int message, final DialogInterface.OnClickListener positiveListener,
                                 final DialogInterface.OnClickListener negativeListener, final Integer... formatStrings )
    {
        openAlertDialog( title, message, positiveListener, negativeListener, Arrays.asList( formatStrings ) );
    }

    /**
     * Every other openAlertDialog overload ends here.
     */
    public void openAlertDialog( final int title, final int message, final DialogInterface.OnClickListener positiveListener,
        final DialogInterface.OnClickListener negativeListener, final List< Integer > formatStrings )
    {
        // Posting to the UI thread lets callers on background threads open alerts, since dialogs
        // must be built and shown on the UI thread.
        runOnUiThread( new Runnable()
        {
            public void run()
            {
                try
                {
                    // Replacing the previous alert keeps only the newest one on screen.
                    if( mAlertDialog != null )
                    {
                        mAlertDialog.dismiss();
                        mAlertDialog = null;
                    }

                    final AlertDialog.Builder builder = new AlertDialog.Builder( DialogSimpleActivity.this );

                    builder.setTitle( title );

                    // Only the first id is checked, so a leading 0 turns formatting off even when
                    // more ids follow. A null element fails on unboxing and ends in the catch
                    // below, so no dialog appears.
                    if( formatStrings == null || formatStrings.isEmpty() ||
                        formatStrings.get( 0 ) == 0 )
                    {
                        builder.setMessage( getString( message ) );
                    }
                    else
                    {
                        // Each id is resolved to its string and passed as a format argument in
                        // order; for ids [a, b] and a message "%1$s / %2$s" the text of a and b
                        // fill the two slots.
                        final List< String > transformed = new ArrayList< String >();

                        for( final int id : formatStrings )
                        {
                            transformed.add( getString( id ) );
                        }

                        builder.setMessage( String.format( getString( message ), transformed
                                .toArray() ) );
                    }

                    // The default OK button clears mAlertDialog; a caller's listener replaces it,
                    // so the field then stays set until the next alert replaces it.
                    if( positiveListener == null )
                    {
                        builder.setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick( DialogInterface dialog, int which )
                            {
                                dialog.dismiss();
                                mAlertDialog = null;
                            }
                        } );
                    }
                    else
                    {
                        builder.setPositiveButton( android.R.string.ok, positiveListener );
                    }

                    // Not cancelable, so the back key cannot close it; a button must be tapped.
                    builder.setCancelable( false );

                    if( negativeListener != null )
                    {
                        builder.setNegativeButton( android.R.string.cancel, negativeListener );
                    }

                    // Hidden so the spinner does not stay over the alert.
                    hideLoadingOverlay();

                    mAlertDialog = builder.create();
                    mAlertDialog.show();
                }
                catch( Exception e )
                {
                    // Any failure, such as an unknown resource id, is only logged and no alert is
                    // shown.
                    Log.e( TAG, "Error while opening alert: ", e );
                }
            }
        } );
    }

    /**
	 * Use this method in your subclass to show some level of feedback about the progress inside
	 * your App. By default we display a ProgressDialog. Overriding this method for a less
	 * intrusive alternative is possible.
	 */
	public void showLoadingOverlay()
	{
		showLoadingOverlay( R.string.info, R.string.sync_data_title );
	}

    public void showLoadingOverlay( final int title, final int message )
    {
        // While an overlay is held, further calls do nothing, even with different text.
        if( mLoadingDialog == null )
        {
            try
            {
                int newTitle = title;
                int newMessage = message;

                // A 0 title or message means use the sync defaults.
                if( newTitle == 0 )
                {
                    newTitle = R.string.sync_data_title;
                }

                if( newMessage == 0 )
                {
                    newMessage = R.string.sync_data_message;
                }

                // The field is set before show(), so if show() throws it stays non-null and later
                // calls are ignored until hideLoadingOverlay runs.
                mLoadingDialog = new ProgressDialog( DialogSimpleActivity.this );
                mLoadingDialog.setTitle( newTitle );
                mLoadingDialog.setMessage( getString( newMessage ) );
                mLoadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                // Back can cancel the dialog, but that does not clear mLoadingDialog, so
                // showLoadingOverlay stays a no-op until hideLoadingOverlay is called.
                mLoadingDialog.setCancelable( true );
                mLoadingDialog.setIndeterminate( true );
                mLoadingDialog.setCanceledOnTouchOutside(false);
                mLoadingDialog.show();
            }
            catch( Exception e )
            {
                Log.e( TAG, "Error: ", e );
            }

            Log.d( TAG, "mLoadingDialog initialized" );
        }
    }

    /**
	 * Use this method to hide the loading overlay
	 */
	public void hideLoadingOverlay()
	{
		// With no overlay held this does nothing.
		if ( mLoadingDialog != null )
		{
            mLoadingDialog.dismiss();
            mLoadingDialog = null;

			Log.d( TAG, "mLoadingDialog hidden" );
		}
	}
	
	/**
	 * Accept and refuse both log a tracking view (code 10 for on, 11 for off), switch tracking to
	 * match and record the dialog as displayed; only accept goes on to onTrackingAccepted.
	 */
	protected void createAdvancedTrackingDialog()
	{
		if ( mTrackingDialog == null )
		{
			final GlobalSettings settings = GlobalSettings.getInstance( DialogSimpleActivity.this );
	
			final AlertDialog.Builder builder = new AlertDialog.Builder( DialogSimpleActivity.this )
			.setPositiveButton( R.string.tracking_dialog_accept, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick( DialogInterface dialogInterface, int i )
				{
					TrackingUtils.getTracker( DialogSimpleActivity.this ).trackView( R.string.tracking_view_tracking, 10, getString( R.string.tracking_view_tracking_on ) );
					TrackingUtils.getTracker( DialogSimpleActivity.this ).toggleTracking( true );
					settings.trackingDialogDisplayed( true );
					
					mTrackingDialog.dismiss();
					mTrackingDialog = null;

                    onTrackingAccepted();
				}
			} ).setNegativeButton( R.string.tracking_dialog_refuse, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick( DialogInterface dialogInterface, int i )
				{
					TrackingUtils.getTracker( DialogSimpleActivity.this ).trackView( R.string.tracking_view_tracking, 11, getString( R.string.tracking_view_tracking_off ) );
					TrackingUtils.getTracker( DialogSimpleActivity.this ).toggleTracking( false );
					settings.trackingDialogDisplayed( true );
					
					mTrackingDialog.dismiss();
					mTrackingDialog = null;
				}
			} )
			.setCancelable( false )
			.setTitle( R.string.info )
			.setView( getLayoutInflater().inflate( R.layout.tracking_dialog_advanced, null ) );
	
			try
			{
				// Searches the activity's own layout, because the dialog does not exist yet; it
				// finds a view only if that layout has this id.
				final WebView webView = ( WebView ) findViewById( R.id.trackingContent );
	
				if ( webView != null )
				{
					webView.loadUrl( getString( R.string.tracking_dialog_advanced_text ) );
				}
			}
			catch ( Exception e )
			{
				Log.w( TAG, "Error: ", e );
			}
	
			// The dialog is shown before the lookup below because its inflated views are reachable
			// through the dialog only once it is shown.
			mTrackingDialog = builder.create();
			mTrackingDialog.show();
	
			try
			{
				final WebView webView = ( WebView ) mTrackingDialog.findViewById( R.id.trackingContent );
	
				if ( webView != null )
				{
					webView.loadUrl( getString( R.string.tracking_dialog_advanced_text ) );
				}
			}
			catch ( Exception e )
			{
				Log.w( TAG, "Error: ", e );
			}
		}
	}
	
	/**
	 * The checkbox starts from the stored setting; OK stores its state, logs code 10 or 11 and
	 * switches tracking. The dialog is cancelable, and closing it with back stores nothing and
	 * leaves mTrackingDialog set.
	 */
	public void createSimpleTrackingDialog()
	{
		if ( mTrackingDialog == null )
		{
			final GlobalSettings settings = GlobalSettings.getInstance( DialogSimpleActivity.this );
			final AlertDialog.Builder builder = new AlertDialog.Builder( DialogSimpleActivity.this );
			final LayoutInflater inflater = getLayoutInflater();
	
			builder
				.setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick( DialogInterface dialogInterface, int i )
					{
						try
						{
							final CheckBox checkTracking = ( CheckBox ) mTrackingDialog.findViewById(
								R.id.checkTrackingActive );
							settings.storeTrackingState( checkTracking.isChecked() );
							// Same codes as the advanced dialog: 10 when checked, 11 when not.
							TrackingUtils.getTracker( DialogSimpleActivity.this ).trackView( R.string.tracking_view_tracking, checkTracking.isChecked()? 10: 11,
								getString( checkTracking.isChecked()? R.string.tracking_view_tracking_on : R.string.tracking_view_tracking_off ) );
							TrackingUtils.getTracker( DialogSimpleActivity.this ).toggleTracking( checkTracking.isChecked() );
							mTrackingDialog.dismiss();
							mTrackingDialog = null;
						}
						catch ( Exception e )
						{
							// Only the exception's text is logged, not its stack trace.
							Log.w( TAG, "Error: " + e );
						}
					}
				} )
				.setCancelable( true )
				.setTitle( R.string.info )
				.setView( inflater.inflate( R.layout.tracking_dialog_simple, null ) );
	
			mTrackingDialog = builder.create();
			mTrackingDialog.show();
	
			try
			{
				final CheckBox checkTracking = ( CheckBox ) mTrackingDialog.findViewById(
					R.id.checkTrackingActive );
				// Done after show() so the views exist; a missing checkbox or web view throws here
				// and is only logged.
				checkTracking.setChecked( settings.isTrackingEnabled() );
				Log.d( TAG, "checked: " + checkTracking.isChecked() );
				final WebView webView = ( WebView ) mTrackingDialog.findViewById( R.id.trackingContent );
				webView.loadUrl( getString( R.string.tracking_dialog_simple_text ) );
			}
			catch ( Exception e )
			{
				Log.w( TAG, "Error: ", e );
			}
		}
	}
	
	/**
	 * Switches tracking on each tap without storing the state; storing happens only through the
	 * simple dialog's OK button.
	 */
	public void onCheckboxClicked( View view )
	{
		final boolean checked = ( ( CheckBox ) view ).isChecked();
		
		TrackingUtils.getTracker( DialogSimpleActivity.this ).toggleTracking( checked );
	}

    /**
     * Hook for subclasses; by default it shows the thank-you dialog.
     */
    protected void onTrackingAccepted()
    {
        createThankYouDialog();
    }

    /**
     * Not cancelable, so the button is the only way out, and that button is what calls
     * onAfterTrackingDialog.
     */
    private void createThankYouDialog()
    {
        if ( mThankYouDialog == null )
        {
            mThankYouDialog = new AlertDialog.Builder( DialogSimpleActivity.this )
                    .setMessage( R.string.tracking_dialog_thankyou_text )
                    .setPositiveButton( R.string.tracking_dialog_thankyou_button,
                            new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick( DialogInterface dialogInterface, int i )
                                {
                                    dialogInterface.dismiss();
                                    mThankYouDialog = null;

                                    onAfterTrackingDialog();
                                }
                            } )
                    .setCancelable( false )
                    .show();
        }
        else
        {
            Log.w( TAG, "Tried to create sync failure dialog despite there already being one" );
        }
    }

    /**
     * Empty hook that runs after the thank-you dialog is dismissed.
     */
    protected void onAfterTrackingDialog()
    {

    }
}
