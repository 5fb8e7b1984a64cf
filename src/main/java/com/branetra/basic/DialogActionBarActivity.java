/*
 * Gives subclasses one shared place for modal dialogs: a single alert, a single loading spinner,
 * and tracking-consent dialogs followed by a thank-you. Each dialog is held in a field that is
 * null while none is shown, and the create methods check that field first so repeated calls don't
 * stack dialogs. The activity stays registered with the default EventBus for its lifetime, so
 * posted events can show or hide the spinner on the main thread. Accepting tracking leads through
 * onTrackingAccepted and the thank-you dialog to onAfterTrackingDialog, both hooks a subclass may
 * override.
 */
package com.branetra.basic;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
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

public class DialogActionBarActivity extends ActionBarActivity {
	private static final String TAG = "DialogActionBarActivity";
	protected AlertDialog mAlertDialog = null;
	public ProgressDialog mLoadingDialog = null;
	protected AlertDialog mTrackingDialog = null;
	protected AlertDialog mThankYouDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.initializeWithContext(this);
		// Paired with unregister in onDestroy. EventBus finds the onEventMainThread methods by
		// name and calls them on the main thread.
		EventBus.getDefault().register(this);
	}

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }
	/***** Loading Indicator *****/

    public void onEventMainThread(OnShowLoadingIndicatorEvent event) {
        showLoadingOverlay(event.getTitle(), event.getMessage());
    }

    public void onEventMainThread(OnHideLoadingIndicatorEvent event) {
        hideLoadingOverlay();
    }

	/**
	 * Unless force is set, the dialog opens only when the last confirmed one is more than two
	 * minutes old. Example: confirmed at 10:00, a call at 10:01 compares 09:59 with 10:00, isAfter
	 * is false and nothing opens; at 10:03 it opens. The timestamp on the application changes only
	 * when OK is pressed.
	 */
	public void openOfflineDialog(int message, boolean force) {
		final CustomApplication application = (CustomApplication) getApplication();

		boolean forceOpen = force;
		if (!force) {
			DateTime lastOffline = DateTime.now().minusMinutes(2);

			forceOpen = lastOffline.isAfter(application.mLastOfflineDialogShown);
		}
		
		if (forceOpen) {
			openAlertDialog(R.string.title_info, message, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					application.mLastOfflineDialogShown = DateTime.now();
				}
			});
		}
	}

	public void openAlertDialog(int title, int message) {
		// Passes a single 0 as the format id, which the full overload treats as no format
		// arguments.
		openAlertDialog(title, message, 0);
	}

	public void openAlertDialog(int title, int message, Integer... formatStrings) {
		openAlertDialog(title, message, null, null, Arrays.asList(formatStrings));
	}

	public void openAlertDialog(int title, int message, DialogInterface.OnClickListener onPositiveButtonClicked, Integer... formatStrings) {
		openAlertDialog(title, message, onPositiveButtonClicked, null, Arrays.asList(formatStrings));
	}

	public void openAlertDialog(int title, int message, DialogInterface.OnClickListener onPositiveButtonClicked, DialogInterface.OnClickListener onNegativeButtonClicked, Integer... formatStrings) {
		openAlertDialog(title, message, onPositiveButtonClicked, onNegativeButtonClicked, Arrays.asList(formatStrings));
	}

	/**
	 * All overloads end here. The work is posted to the UI thread, so callers on other threads may
	 * use this method; any exception while building or showing the dialog is logged, not thrown.
	 */
	public void openAlertDialog(final int title, final int message, final DialogInterface.OnClickListener onPositiveButtonClicked, final DialogInterface.OnClickListener onNegativeButtonClicked, final List<Integer> formatStrings) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					// Only one alert is kept: a previous one is dismissed before the new one takes
					// its place in mAlertDialog.
					if (mAlertDialog != null) {
						mAlertDialog.dismiss();
						mAlertDialog = null;
					}

					AlertDialog.Builder builder = new AlertDialog.Builder(DialogActionBarActivity.this);

					builder.setTitle(title);

					// Each id in formatStrings is a string resource, resolved and passed as a
					// format argument. Example: a message "%s offline" with one id whose text is
					// "Server" becomes "Server offline". An empty list or a first id of 0 shows
					// the message unchanged.
					if (formatStrings == null || formatStrings.isEmpty() || formatStrings.get(0) == 0) {
						builder.setMessage(getString(message));
					} else {
						List<String> transformed = new ArrayList<>();

						for (int id : formatStrings) {
							transformed.add(getString(id));
						}

						com.branetra.news.utils.log.Log.d(TAG, "trans: " + transformed);

						builder.setMessage(String.format(getString(message), transformed.toArray()));
					}

					// Without a caller's listener, OK dismisses the dialog and clears
					// mAlertDialog. A caller's listener is used as given and leaves the field set
					// until the next alert replaces it.
					if (onPositiveButtonClicked == null) {
						builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								dialogInterface.dismiss();
								mAlertDialog = null;
							}
						});
					} else {
						builder.setPositiveButton(android.R.string.ok, onPositiveButtonClicked);
					}

					// Not cancelable, so the back key can't close it; the user must press one of
					// the buttons.
					builder.setCancelable(false);

					if (onNegativeButtonClicked != null) {
						builder.setNegativeButton(android.R.string.cancel, onNegativeButtonClicked);
					}

					// The spinner is removed first so it doesn't stay over the alert.
					hideLoadingOverlay();

					mAlertDialog = builder.create();
					mAlertDialog.show();
				} catch (Exception e) {
					com.branetra.news.utils.log.Log.e(TAG, "Error while opening alert: ", e);
				}
			}
		});
	}

	/**
	 * Shows a loading dialog. The title is <code>info</code>
	 * and the body is <code>sync_data_title</code>
	 */
	public void showLoadingOverlay() {
		showLoadingOverlay(R.string.info, R.string.sync_data_title);
	}

	public void showLoadingOverlay(final int title, final int text) {
		showLoadingOverlay(title, text, true);
	}

	/**
	 * Does nothing while a spinner is already shown, so a second call's title and text are ignored
	 * until hideLoadingOverlay clears the field. A title or text of 0 falls back to
	 * sync_data_title or sync_data_message. Unlike openAlertDialog, this runs on the caller's
	 * thread.
	 */
	public void showLoadingOverlay(final int title, final int text, final boolean isCancelable) {
		if (mLoadingDialog == null) {
			try {
				int fTitle = title ;
				int fText = text;

				if (title == 0) {
					fTitle = R.string.sync_data_title;
				}

				if (text == 0) {
					fText = R.string.sync_data_message;
				}

				mLoadingDialog = new ProgressDialog(this);

				mLoadingDialog.setTitle(fTitle);
				mLoadingDialog.setMessage(getString(fText));
				mLoadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				// isCancelable decides whether back closes the spinner; touches outside it never
				// do.
				mLoadingDialog.setCancelable(isCancelable);
				mLoadingDialog.setIndeterminate(true);
				mLoadingDialog.setCanceledOnTouchOutside(false);
				mLoadingDialog.show();
			} catch (Exception e) {
				com.branetra.news.utils.log.Log.e(TAG, "Error: ", e);
			}

			com.branetra.news.utils.log.Log.d(TAG, "mLoadingDialog initialized");
		}
	}

	public void hideLoadingOverlay() {
		// Has no effect when no spinner is shown. Clearing the field lets the next
		// showLoadingOverlay create a fresh one.
		if (mLoadingDialog != null) {
			mLoadingDialog.dismiss();

			mLoadingDialog = null;

			com.branetra.news.utils.log.Log.d(TAG, "mLoadingDialog hidden");
		}
	}

	/**
	 * Both buttons log a view with code 10 for accept or 11 for refuse, switch tracking on or off,
	 * and record in settings that the dialog was displayed. Only accept goes on to
	 * onTrackingAccepted.
	 */
	protected void createAdvancedTrackingDialog() {
		if (mTrackingDialog == null) {
			final GlobalSettings settings = GlobalSettings.getInstance(this);
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setPositiveButton(R.string.tracking_dialog_accept, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int i) {
                			TrackingUtils.getTracker(DialogActionBarActivity.this).trackView(R.string.tracking_view_tracking, 10, getString(R.string.tracking_view_tracking_on));
							TrackingUtils.getTracker(DialogActionBarActivity.this).toggleTracking(true);
							settings.trackingDialogDisplayed(true);

							dialog.dismiss();
							mTrackingDialog = null;

							onTrackingAccepted();
						}
					}
			).setNegativeButton(R.string.tracking_dialog_refuse, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int i) {
                			TrackingUtils.getTracker(DialogActionBarActivity.this).trackView(R.string.tracking_view_tracking, 11, getString(R.string.tracking_view_tracking_off));
							TrackingUtils.getTracker(DialogActionBarActivity.this).toggleTracking(false);
							settings.trackingDialogDisplayed(true);

							dialog.dismiss();
							mTrackingDialog = null;
						}
					}
			).setCancelable(false).setTitle(R.string.info).setView(getLayoutInflater().inflate(R.layout.tracking_dialog_advanced, null));

			try {
				WebView webView = (WebView)findViewById(R.id.trackingContent);

				if (webView != null) {
					webView.loadUrl(getString(R.string.tracking_dialog_advanced_text));
				}
			} catch (Exception ex) {
				Log.w(TAG, "Error: ", ex);
			}

			mTrackingDialog = builder.create();
			mTrackingDialog.show();

			// The dialog's content is installed when show() runs, so the WebView in the custom
			// layout can be found through the dialog only after that call.
			try {
				WebView webView = (WebView)mTrackingDialog.findViewById(R.id.trackingContent);

				if (webView != null) {
					webView.loadUrl(getString(R.string.tracking_dialog_advanced_text));
				}
			} catch (Exception ex) {
				Log.w(TAG, "Error: ", ex);
			}
		}
	}

	/**
	 * The checkbox starts from the stored tracking state. OK stores the checkbox value, logs view
	 * code 10 or 11 to match, and toggles tracking; errors in either step are logged and dropped.
	 */
	public void createSimpleTrackingDialog() {
		if (mTrackingDialog == null) {
			final GlobalSettings settings = GlobalSettings.getInstance(this);
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			LayoutInflater mLayoutInflater = getLayoutInflater();

			DialogInterface.OnClickListener onOkClicked = new DialogInterface.OnClickListener() {				
				@Override
				public void onClick(DialogInterface dialog, int i) {
					try {
						CheckBox checkbox = (CheckBox)mTrackingDialog.findViewById(R.id.checkTrackingActive);

						settings.storeTrackingState(checkbox.isChecked());

                        TrackingUtils.getTracker(DialogActionBarActivity.this).trackView(R.string.tracking_view_tracking, checkbox.isChecked() ? 10 : 11, getString(checkbox.isChecked() ? R.string.tracking_view_tracking_on : R.string.tracking_view_tracking_off));
                        TrackingUtils.getTracker(DialogActionBarActivity.this).toggleTracking(checkbox.isChecked());

                        mTrackingDialog.dismiss();
						mTrackingDialog = null;
					} catch (Exception ex) {
						Log.w(TAG, "Error: " + ex);
					}
				}
			};

			builder.setPositiveButton(android.R.string.ok, onOkClicked).setCancelable(true).setTitle(R.string.info).setView(mLayoutInflater.inflate(R.layout.tracking_dialog_simple, null));
			mTrackingDialog = builder.create();
			mTrackingDialog.show();

			try {
				CheckBox checkbox = (CheckBox)mTrackingDialog.findViewById(R.id.checkTrackingActive);

				checkbox.setChecked(settings.isTrackingEnabled());

				Log.d(TAG, "checked: " + checkbox.isChecked());

				WebView webView = (WebView)mTrackingDialog.findViewById(R.id.trackingContent);

				webView.loadUrl(getString(R.string.tracking_dialog_simple_text));
			} catch (Exception ex) {
				Log.w(TAG, "Error: ", ex);
			}
		}
	}

	/**
	 * Toggles tracking at once from the clicked checkbox without storing the state in settings.
	 * The view must be a CheckBox, or the cast fails.
	 */
	public void onCheckboxClicked(View view) {
		boolean checked = ((CheckBox) view).isChecked();

		TrackingUtils.getTracker(this).toggleTracking(checked);
	}

	protected void onTrackingAccepted() {
		createThankYouDialog();
	}

	/**
	 * mThankYouDialog prevents a second copy. Pressing its button clears the field and calls
	 * onAfterTrackingDialog.
	 */
	private void createThankYouDialog() {
		if (mThankYouDialog == null) {
			mThankYouDialog = new AlertDialog.Builder(this).setMessage(R.string.tracking_dialog_thankyou_text).setPositiveButton(R.string.tracking_dialog_thankyou_button, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					dialogInterface.dismiss();
					mThankYouDialog = null;

					onAfterTrackingDialog();
				}
			}).setCancelable(false).show();
		} else {
			Log.w(TAG, "Tried to create sync failure dialog despite there already being one");
		}
	}

	/**
	 * Empty hook, run after the thank-you dialog closes.
	 */
	protected void onAfterTrackingDialog() {
	}
}
