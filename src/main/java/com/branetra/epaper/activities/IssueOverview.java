/*
 * Lists the issues that ContentRepository returns for one book name: the first as a pinned header,
 * the rest in two groups, available on the server and archived. Taps, the context menu and the
 * options menu open confirmation dialogs, and their confirm buttons send action intents to
 * BookService. The service answers with broadcasts that mIntentReceiver dispatches to the
 * actionAfter... methods. Those post to mHandler, reload mBooks and hand the list to the adapter,
 * which splits it again. Open dialogs are tracked by non-null fields, saved in onSaveInstanceState
 * and recreated in onCreate, while the book list survives rotation through
 * onRetainNonConfigurationInstance.
 */
package com.branetra.epaper.activities;

import android.app.AlertDialog;
import android.app.ExpandableListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.branetra.epaper.models.Book;
import com.branetra.epaper.models.Page;
import com.branetra.epaper.services.BookService;
import com.branetra.epaper.util.ContentRepository;
import com.branetra.epaper.util.MiscUtils;
import com.branetra.epaper.util.ViewerUtils;
import com.branetra.news.CustomApplication;
import com.branetra.news.R;
import com.branetra.news.modules.tracking.TrackingUtils;
import com.branetra.news.utils.log.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class IssueOverview extends ExpandableListActivity {

	public static final String TAG = "IssueOverview";

	/**
	 * Process-wide label written by downloadBook just before a download starts. It holds the book
	 * name, a fixed suffix, a slash and the publication date as dd.MM.yyyy. Being static, it keeps
	 * its last value after this activity is gone.
	 */
	public static String BOOK_ISSUE = "";

	/**
	 * Every key below is used with R.string.broadcast_prefix in front of it, both in intents and
	 * in the saved-state bundle, so reading and writing must add the same prefix.
	 */
	private static final String INTENT_EXTRAS_KEY_BOOK_NAME = "BookName";
	private static final String INTENT_EXTRAS_DELETE_BOOK_ID = "INTENT_EXTRAS_DELETE_BOOK_ID";
	private static final String INTENT_EXTRAS_DOWNLOAD_BOOK_ID = "INTENT_EXTRAS_DOWNLOAD_BOOK_ID";
	private static final String INTENT_EXTRAS_SHOW_DELETE_BOOK_DIALOG = "INTENT_EXTRAS_SHOW_DELETE_BOOK_DIALOG";
	private static final String INTENT_EXTRAS_SHOW_BOOK_DOWNLOAD_DIALOG = "INTENT_EXTRAS_SHOW_BOOK_DOWNLOAD_DIALOG";
	private static final String INTENT_EXTRAS_SHOW_PROGRESS_DIALOG = "INTENT_EXTRAS_SHOW_PROGRESS_DIALOG";
	private static final String INTENT_EXTRAS_KEY_PAYLOAD_DATE = "INTENT_EXTRAS_KEY_PAYLOAD_DATE";
	private static final String INTENT_EXTRAS_SHOW_DELETE_ALL_ISSUES = "INTENT_EXTRAS_SHOW_DELETE_ALL_ISSUES";
	private static final String INTENT_EXTRAS_SHOW_INVALID_CREDENTIALS_DIALOG = "INTENT_EXTRAS_SHOW_INVALID_CREDENTIALS_DIALOG";

	/**
	 * Shared adapter: the broadcast callbacks assign fresh lists to its mBooks field and then call
	 * notifyDataSetChanged to rebuild its groups.
	 */
	public BookExpandableListAdapter mAdapter;

	/**
	 * Created at the start of onCreate. The receiver is registered with it as its scheduler, and
	 * every UI update after a broadcast is posted to it.
	 */
	private Handler mHandler = null;

	private String mBookName = null;

	/**
	 * Current book list, null until onCreate fills it. After each refresh the adapter holds the
	 * same list object.
	 */
	private List<Book> mBooks = null;

	/**
	 * Ids for the long-press context menu; onCreateContextMenu adds MENU_READ and MENU_DELETE.
	 */
	private static final int MENU_READ = Menu.FIRST;
	private static final int MENU_DELETE = Menu.FIRST + 1;
	private static final int MENU_DELETE_ALL_ISSUES = Menu.FIRST + 2;

	/**
	 * Non-null exactly while a download is in progress. doDefaultActionOnBook ignores taps while
	 * it is set, and onSaveInstanceState saves that state as a flag.
	 */
	private ProgressDialog mDownloadBookProgressDialog = null;
	/**
	 * Failure cause taken from the last download-failure broadcast and kept across recreation. An
	 * empty or null value selects a toast instead of the error dialog.
	 */
	private String errorCause = "";

	/**
	 * Each dialog field is non-null only while its dialog is shown. Its create method refuses to
	 * open a second one, and its buttons reset the field to null.
	 */
	AlertDialog mBookDownloadDialog = null;
	/**
	 * Book id for the open download dialog, or -1. It is saved only while mBookDownloadDialog is
	 * non-null.
	 */
	long mDownloadBookId = -1;
	long mDeleteBookId = -1;
	AlertDialog mDeleteBookAlert = null;
	AlertDialog mDeleteAllIssuesAlert = null;

	AlertDialog mInvalidCredentialsAlert = null;

	/**
	 * Pairs registerReceiver in onResume with unregisterReceiver in onPause/onDestroy.
	 * Unregistering a receiver that isn't registered throws IllegalArgumentException, so the flag
	 * prevents a second call.
	 */
	private Boolean mReceiversRegistered = false;

	/**
	 * The adapter's first book, shown in the header and used for tracking in onResume. It is
	 * refreshed after each download or deletion.
	 */
	protected Book mLatestBook = null;

	/**
	 * Path-keyed bitmap cache used only by assignThumbnail; the adapter keeps a separate map of
	 * its own.
	 */
	HashMap<String, Bitmap> mThumbnails = new HashMap<String, Bitmap>();
	/**
	 * Publication date string from a failure broadcast whose user flag was false. It is saved and
	 * restored with the invalid-credentials dialog.
	 */
	String mPayloadDate = null;

	/**
	 * Creates an instance of IssueOverview in a context
	 * 
	 * @param context
	 *            the context to create the activity in
	 * @param bookName
	 *            , the name of the book
	 */
	public static void showBook(Context context, String bookName) {
		// The extra key is the broadcast prefix plus "BookName". onCreate reads it back with the
		// same prefix and throws if it is absent.
		Intent intent = new Intent(context, IssueOverview.class);
		intent.putExtra(
				context.getString(R.string.broadcast_prefix)
						+ INTENT_EXTRAS_KEY_BOOK_NAME, bookName);
		context.startActivity(intent);
	}

	/**
	 * Compares each action with broadcast_prefix plus a suffix and dispatches to one handler. The
	 * sticky intent is removed before or while it is handled, so registering again in the next
	 * onResume doesn't replay an old result.
	 */
	private final BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.d(TAG, "broadcast received for action " + action);
			if (action.equals(getString(R.string.broadcast_prefix)
					+ "ACTION_BOOK_DOWNLOADED")) {
				// Bundle.getLong yields 0 when the extra is missing, so the handlers then receive
				// id 0.
				Long downloadedBookId = intent.getExtras().getLong(
						getString(R.string.broadcast_prefix)
								+ "INTENT_EXTRAS_BOOK_ID");

				removeStickyBroadcast(intent);

				actionAfterSuccessfulDownload(downloadedBookId);
			} else if (action.equals(getString(R.string.broadcast_prefix)
					+ "ACTION_BOOK_DOWNLOAD_FAILURE")) {
				try {
					// the user counts as valid unless the broadcast says
					// otherwise
					boolean isValidUser = intent.getBooleanExtra(
							getString(R.string.broadcast_prefix)
									+ "INTENT_EXTRAS_VALID_USER",
							true);

					Long downloadedBookId = intent.getExtras().getLong(
							getString(R.string.broadcast_prefix)
									+ "INTENT_EXTRAS_BOOK_ID");
					// May be null if the broadcast has no cause. TextUtils.isEmpty treats null as
					// empty, so actionAfterFailedDownload then shows the toast.
					errorCause = intent.getExtras().getString(
							getString(R.string.broadcast_prefix)
									+ "ACTION_ERROR_CAUSE");
					Log.d(TAG, "onReceive() errorCause: " + errorCause);
	
					// get publishing date of the issue that could not be
					// downloaded
					if (!isValidUser) {
						mPayloadDate = intent
								.getExtras()
								.getString(
										getString(R.string.broadcast_prefix)
												+ "INTENT_EXTRAS_BOOK_PUBDATE");
						Log.d(TAG, "Found publishing date for buying: "
								+ mPayloadDate);
					}
	
					removeStickyBroadcast(intent);
	
					// Any exception while reading the extras lands in the catch below; it is only
					// logged, and no toast or dialog appears.
					actionAfterFailedDownload(isValidUser, downloadedBookId);
				} catch (Exception e) {
					Log.d(TAG, "Error: ", e);
				}
			} else if (action.equals(getString(R.string.broadcast_prefix)
					+ "ACTION_BOOK_DELETED")) {
				removeStickyBroadcast(intent);

				Long deletedBookId = intent.getExtras().getLong(
						getString(R.string.broadcast_prefix)
								+ "INTENT_EXTRAS_BOOK_ID");
				actionAfterSuccessfulDeletion(deletedBookId);

			} else if (action.equals(getString(R.string.broadcast_prefix)
					+ "ACTION_BOOK_FAILED_TO_DELETE")) {
				removeStickyBroadcast(intent);

				Long deletedBookId = intent.getExtras().getLong(
						getString(R.string.broadcast_prefix)
								+ "INTENT_EXTRAS_BOOK_ID");
				actionAfterFailedDeletion(deletedBookId);
			} else if (action.equals(getString(R.string.broadcast_prefix)
					+ "INTENT_DOWNLOAD_PROGRESS")) {
				// onReceive already runs on mHandler's thread because of the scheduler passed to
				// registerReceiver. Posting just queues the bar update behind other pending UI
				// work.
				mHandler.post(new Runnable() {
					public void run() {
						if (mDownloadBookProgressDialog != null) {
							// update ProgressDialog
							long bytesDownloaded = intent.getExtras().getLong(
									"BYTES_DOWNLOADED");
							long totalLengthOfDownload = intent.getExtras()
									.getLong("CONTENT_LENGTH");
							int currentProgress = mDownloadBookProgressDialog
									.getProgress();
							// Integer percent from the byte counts: 512 of 2048 bytes gives
							// 51200/2048 = 25. Long division truncates before rounding, so 999 of
							// 2000 gives 99900/2000 = 49, not 50.
							int newProgress = Math.round((100 * bytesDownloaded)
									/ totalLengthOfDownload);
							// The bar only moves forward, so a late or repeated progress broadcast
							// never lowers it.
							if (newProgress > currentProgress) {
								mDownloadBookProgressDialog
										.setProgress(newProgress);
							}
						}

					}
				});
			} else if (action.equals(getString(R.string.broadcast_prefix)
					+ "ACTION_BOOKS_DELETED_BY_NAME")) {
				removeStickyBroadcast(intent);
				actionAfterSuccessfulAllIssuesDeletion();
			} else if (action.equals(getString(R.string.broadcast_prefix)
					+ "ACTION_BOOK_FAILED_TO_DELETE_BY_NAME")) {
				removeStickyBroadcast(intent);
				actionAfterFailedAllIssuesDeletion();
			} else if (action.equals(getString(R.string.broadcast_prefix)
					+ "ACTION_BOOK_DOWNLOADED_OLD_THUMBNAILS")) {
				removeStickyBroadcast(intent);
				// A completed thumbnail download reloads the list so newly stored thumbnail files
				// are shown.
				refreshView();
			} else if (action.equals(getString(R.string.broadcast_prefix)
					+ "ACTION_FAILED_TO_DOWNLOAD_OLD_THUMBNAILS")) {
				removeStickyBroadcast(intent);
				Log.d(TAG, "Could not download old book thumbnails");
			}
		}
	};

	/**
	 * Returns the first book in the adapter's list whose publication date, formatted as yyyy-MM-dd
	 * in the default time zone, equals the first ten characters of payload, or null if none
	 * matches. payload must be at least ten characters, otherwise substring throws
	 * StringIndexOutOfBoundsException.
	 */
	private Book findBookByPayload(String payload) {
		
		Book foundBook = null;
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		synchronized (this) {
			Log.d(TAG, "mAdapter mBooks: " + mBooks.size());
			for (Book b : mAdapter.mBooks) {
				Log.d(TAG, b.getPubDate().toGMTString());
				String pubDate = payload.substring(0, 10);
				if (pubDate.equals(df
						.format(b.getPubDate()))) {
					foundBook = b;
					break;
				}
			}
		}
		return foundBook;
	}

	private void refreshView() {
		// Posted so that the repository query and adapter refresh happen in mHandler's queue,
		// after the sticky broadcast has been removed.
		mHandler.post(new Runnable() {
			public void run() {
				Log.d(TAG, "downloaded old thumbnails, now refreshing view");
				synchronized (this) {
					ContentRepository repo = new ContentRepository(
							IssueOverview.this);
					// The list is reread from the repository rather than patched, so thumbnail
					// paths stored by the service are picked up; the adapter then repartitions the
					// new list.
					mBooks = repo.getBooksByName(mBookName);
					repo.close();
					mAdapter.mBooks = mBooks;
					mAdapter.notifyDataSetChanged();
				}
			}
		});

	}

	/**
	 * Runs on mHandler: it closes the progress dialog, then picks one of three outcomes. A valid
	 * user with no cause gets a toast, a valid user with a cause gets a modal error dialog, and an
	 * invalid user gets the credentials dialog.
	 */
	private void actionAfterFailedDownload(final Boolean isValidUser,
			final long bookId) {
		mHandler.post(new Runnable() {
			public void run() {
				if (mDownloadBookProgressDialog != null) {
					mDownloadBookProgressDialog.dismiss();
					mDownloadBookProgressDialog = null;
				}
				if (isValidUser) {
					if (TextUtils.isEmpty(errorCause)) {	
						Toast.makeText(IssueOverview.this,
								R.string.cannot_download_book_message,
								Toast.LENGTH_LONG).show();
					} else {
						
						// The dialog text comes from fixed resources; errorCause only decides that
						// this dialog is shown instead of the toast.
						AlertDialog.Builder builder = new AlertDialog.Builder(
								IssueOverview.this);
						builder.setTitle(R.string.download_error_dialog_title);
						builder.setMessage(R.string.download_error_dialog_message);
						builder.setPositiveButton(R.string.ok, null);
						AlertDialog dialog = builder.show();
						((TextView)dialog.findViewById(android.R.id.message)).setGravity(Gravity.CENTER);
					}
				} else {
					// bookId is passed along; the dialog offers a jump to Preferences.
					createInvalidCredentialsDialog(bookId);
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Nine actions are registered, matching the branches of mIntentReceiver. Registering here
		// and unregistering in onPause limits handling to the foreground; sticky results sent
		// meanwhile are delivered on the next registration.
		IntentFilter intentToReceiveFilter = new IntentFilter();
		intentToReceiveFilter.addAction(getString(R.string.broadcast_prefix)
				+ "ACTION_BOOK_DOWNLOADED");
		intentToReceiveFilter.addAction(getString(R.string.broadcast_prefix)
				+ "ACTION_BOOK_DOWNLOAD_FAILURE");
		intentToReceiveFilter.addAction(getString(R.string.broadcast_prefix)
				+ "ACTION_BOOK_DELETED");
		intentToReceiveFilter.addAction(getString(R.string.broadcast_prefix)
				+ "ACTION_BOOK_FAILED_TO_DELETE");
		intentToReceiveFilter.addAction(getString(R.string.broadcast_prefix)
				+ "ACTION_BOOKS_DELETED_BY_NAME");
		intentToReceiveFilter.addAction(getString(R.string.broadcast_prefix)
				+ "ACTION_BOOK_FAILED_TO_DELETE_BY_NAME");
		intentToReceiveFilter.addAction(getString(R.string.broadcast_prefix)
				+ "ACTION_BOOK_DOWNLOADED_OLD_THUMBNAILS");
		intentToReceiveFilter.addAction(getString(R.string.broadcast_prefix)
				+ "ACTION_FAILED_TO_DOWNLOAD_OLD_THUMBNAILS");
		intentToReceiveFilter.addAction(getString(R.string.broadcast_prefix)
				+ "INTENT_DOWNLOAD_PROGRESS");

		registerReceiver(mIntentReceiver, intentToReceiveFilter, null, mHandler);
		mReceiversRegistered = true;

		// Depends on mLatestBook, which onCreate sets from the adapter before the first onResume.
		TrackingUtils.getTracker(this).trackView(R.string.tracking_view_epaper_issueoverview, mLatestBook.getName());
	}

	/**
	 * Runs on mHandler: it closes a tracked delete dialog, toasts, reloads the list and refreshes
	 * the adapter and the header book. The first query result, books, is used only for the
	 * emptiness check that closes the activity.
	 */
	private void actionAfterSuccessfulDeletion(final long bookId) {
		mHandler.post(new Runnable() {
			public void run() {
				if (mDeleteBookAlert != null) {
					mDeleteBookAlert.dismiss();
					mDeleteBookAlert = null;
				}
				Toast.makeText(IssueOverview.this,
						R.string.successfully_deleted_book, Toast.LENGTH_LONG)
						.show();

				ContentRepository repository = new ContentRepository(
						IssueOverview.this);

				List<Book> books = repository.getBooksByName(mBookName);
				repository.close();
				ContentRepository repo = new ContentRepository(
						IssueOverview.this);
				Log.d(TAG, "mBookName = " + mBookName);
				mBooks = repo.getBooksByName(mBookName);
				repo.close();
				mAdapter.mBooks = mBooks;
				// Repartitions the reloaded list into the two groups. With an empty list the
				// adapter itself calls finish and returns without updating mLatest.
				mAdapter.notifyDataSetChanged();
				mLatestBook = mAdapter.getLatest();

				// When no issue with this name remains, the activity closes.
				if (books.size() == 0) {
					finish();
				}
			}
		});

	}

	/**
	 * Leaves the list as it is. It only closes a delete dialog that is still tracked and reports
	 * the failure.
	 */
	private void actionAfterFailedDeletion(final long bookId) {
		mHandler.post(new Runnable() {
			public void run() {
				if (mDeleteBookAlert != null) {
					mDeleteBookAlert.dismiss();
					mDeleteBookAlert = null;
				}
				Toast.makeText(IssueOverview.this,
						R.string.failed_to_delete_book, Toast.LENGTH_LONG)
						.show();
			}
		});
	}

	/**
	 * Same refresh as after a single deletion, but for the delete-all action. An empty list closes
	 * the activity.
	 */
	private void actionAfterSuccessfulAllIssuesDeletion() {
		mHandler.post(new Runnable() {
			public void run() {
				if (mDeleteAllIssuesAlert != null) {
					mDeleteAllIssuesAlert.dismiss();
					mDeleteAllIssuesAlert = null;
				}
				Toast.makeText(IssueOverview.this,
						R.string.successfully_deleted_all_issues,
						Toast.LENGTH_LONG).show();

				ContentRepository repository = new ContentRepository(
						IssueOverview.this);

				mBooks = repository.getBooksByName(mBookName);
				repository.close();
				mAdapter.mBooks = mBooks;
				mAdapter.notifyDataSetChanged();
				mLatestBook = mAdapter.getLatest();

				if (mBooks.size() == 0) {
					finish();
				}
			}
		});
	}

	private void actionAfterFailedAllIssuesDeletion() {
		mHandler.post(new Runnable() {
			public void run() {
				if (mDeleteAllIssuesAlert != null) {
					mDeleteAllIssuesAlert.dismiss();
					mDeleteAllIssuesAlert = null;
				}
				Toast.makeText(IssueOverview.this,
						R.string.failed_to_delete_all_issues, Toast.LENGTH_LONG)
						.show();
			}
		});
	}

	/**
	 * Runs on mHandler: it closes the progress dialog, reloads and repartitions the list, and then
	 * opens the downloaded issue. If the repository returns null for the id, only the list is
	 * refreshed.
	 */
	private void actionAfterSuccessfulDownload(final Long downloadedBookId) {
		mHandler.post(new Runnable() {
			public void run() {
				if (mDownloadBookProgressDialog != null) {
					mDownloadBookProgressDialog.dismiss();
					mDownloadBookProgressDialog = null;
				}

				// The repository stays open across the list query and the findBookById lookup, and
				// is closed only after both.
				ContentRepository repo = new ContentRepository(
						IssueOverview.this);
				mBooks = repo.getBooksByName(mBookName);
				mAdapter.mBooks = mBooks;
				mAdapter.notifyDataSetChanged();
				mLatestBook = mAdapter.getLatest();
				Book downloadedBook = repo.findBookById(downloadedBookId);
				repo.close();
				if (downloadedBook != null) {
					handleIssueView(downloadedBook);
				}
			}
		});
	}

	/**
	 * Pausing stops broadcast handling; sticky results are picked up again after the next
	 * onResume.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (mReceiversRegistered) {
			unregisterReceiver(mIntentReceiver);
			mReceiversRegistered = false;

		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG,"onCreate");
		

		mHandler = new Handler();

		// The flags are checked in a fixed order: progress, download, delete, delete-all, then
		// invalid credentials. Only the first one that is true is recreated, even though
		// onSaveInstanceState writes all of them.
		if (savedInstanceState != null) {
			mBookName = savedInstanceState
					.getString(getString(R.string.broadcast_prefix)
							+ INTENT_EXTRAS_KEY_BOOK_NAME);
			
			errorCause = savedInstanceState
					.getString(getString(R.string.broadcast_prefix)
							+ "ACTION_ERROR_CAUSE");

			if (savedInstanceState
					.getBoolean(getString(R.string.broadcast_prefix)
							+ INTENT_EXTRAS_SHOW_PROGRESS_DIALOG)) {
				Log.d(TAG, "recreate progress dialog");
				createBookDownloadProgressDialog();
			} else if (savedInstanceState
					.getBoolean(getString(R.string.broadcast_prefix)
							+ INTENT_EXTRAS_SHOW_BOOK_DOWNLOAD_DIALOG)) {
				// The download confirmation is rebuilt from the saved id by looking the book up
				// again in the repository.
				mDownloadBookId = savedInstanceState
						.getLong(getString(R.string.broadcast_prefix)
								+ INTENT_EXTRAS_DOWNLOAD_BOOK_ID);
				Log.d(TAG, "create book download dialog for " + mDownloadBookId);
				ContentRepository repository = new ContentRepository(this);
				Book book = repository.findBookById(mDownloadBookId);
				repository.close();
				createBookDownloadDialog(book);
			} else if (savedInstanceState
					.getBoolean(getString(R.string.broadcast_prefix)
							+ INTENT_EXTRAS_SHOW_DELETE_BOOK_DIALOG)) {
				mDeleteBookId = savedInstanceState
						.getLong(getString(R.string.broadcast_prefix)
								+ INTENT_EXTRAS_DELETE_BOOK_ID);
				Log.d(TAG, "create delete book dialog for " + mDeleteBookId);
				ContentRepository repository = new ContentRepository(this);
				Book book = repository.findBookById(mDeleteBookId);
				repository.close();
				createDeleteBookDialog(book);
			} else if (savedInstanceState
					.getBoolean(getString(R.string.broadcast_prefix)
							+ INTENT_EXTRAS_SHOW_DELETE_ALL_ISSUES)) {
				Log.d(TAG, "recreate delete all issues alert");
				createDeleteAllIssuesDialog();
			} else if (savedInstanceState
					.getBoolean(getString(R.string.broadcast_prefix)
							+ INTENT_EXTRAS_SHOW_INVALID_CREDENTIALS_DIALOG)) {
				Log.d(TAG, "recreate invalid credentials dialogue");
				mPayloadDate = savedInstanceState
						.getString(getString(R.string.broadcast_prefix)
								+ INTENT_EXTRAS_KEY_PAYLOAD_DATE);
				// The restored credentials dialog gets -1 as book id; mPayloadDate is restored
				// just above.
				createInvalidCredentialsDialog(-1);
			}
		}

		// A name in the launching intent wins over the saved one.
		final Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			String intentBookName = bundle
					.getString(getString(R.string.broadcast_prefix)
							+ INTENT_EXTRAS_KEY_BOOK_NAME);
			if (intentBookName != null) {
				mBookName = intentBookName;
			}
		}

		// Without a name there is nothing to query, so creation stops with an exception.
		if (this.mBookName == null) {
			throw new IllegalStateException("Missing book name in intent");
		}
		// mBooks starts null on every new instance. After a configuration change, the list
		// retained by onRetainNonConfigurationInstance saves a repository query.
		if (mBooks == null) {
			mBooks = (List<Book>) getLastNonConfigurationInstance();
			if (mBooks == null) {

				ContentRepository repo = new ContentRepository(this);
				Log.d(TAG, "Getting new book list from repo");
				mBooks = repo.getBooksByName(mBookName);
				repo.close();
			} else {
				Log
						.d(TAG,
								"Getting existing book list from getLastNonConfigurationInstance()");
			}
		}

		// The adapter constructor takes books.get(0), so the list must be non-empty here or
		// IndexOutOfBoundsException is thrown.
		mAdapter = new BookExpandableListAdapter(IssueOverview.this,
				mBookName, mBooks);

		// Get header
		ExpandableListView elv = getExpandableListView();
		// A fresh group view from the adapter serves as the header frame. Its title is replaced,
		// and the latest-issue row is appended below the title and divider line.
		LinearLayout groupHeader = (LinearLayout) mAdapter
				.getGroupView(0, false, null, null);
		// Relies on the title TextView being the first child of the group layout, as getGroupView
		// also assumes.
		TextView title = (TextView) groupHeader.getChildAt(0);
		title.setText(getString(R.string.topical_issues_title));
		mLatestBook = mAdapter.getLatest();
		LayoutInflater vi = LayoutInflater.from(IssueOverview.this);
		View headerItem = vi.inflate(R.layout.issueitem, null);
		ImageView iv = (ImageView) headerItem.findViewById(R.id.issueImageView1);
		// decodeFile returns null for a missing or undecodable file, which leaves the header image
		// empty. This bitmap is not put in either cache.
		Bitmap thumbnail = BitmapFactory.decodeFile(mLatestBook.getLocalThumbnailFileName());
		iv.setImageBitmap(thumbnail);
		TextView tv = (TextView) headerItem.findViewById(R.id.issueTextView1);
		tv.setText(mLatestBook.getName());
		TextView dateView = (TextView) headerItem
				.findViewById(R.id.issueTextView2);
		// The label is a fixed prefix followed by the publication date as dd.MM.yyyy, the same
		// format the child rows use.
		dateView.setText("Ausgabe vom "
				+ new SimpleDateFormat("dd.MM.yyyy").format(mLatestBook
						.getPubDate()));
		// Tapping the header acts like tapping that issue's row: open it if downloaded, offer a
		// download if it is on the server.
		headerItem.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				doDefaultActionOnBook(mLatestBook);
			}
		});
		groupHeader.addView(headerItem);
		// The header is added before setListAdapter, which older platform versions require for
		// ListView headers.
		elv.addHeaderView(groupHeader);

		elv.setBackgroundColor(Color.WHITE);

		elv.setDividerHeight(0);
		setListAdapter(mAdapter);

		// Long presses on the list open the context menu built in onCreateContextMenu.
		registerForContextMenu(elv);

		Log.d(TAG, "IssueOverview init complete");
	}

	@Override
	protected void onDestroy() {
		Log.d(TAG,"onDestroy");
		// Logs native heap size and Java heap total for memory diagnostics.
		Log.d(TAG,"Memory: native "+Debug.getNativeHeapSize()+" heap "+Runtime.getRuntime().totalMemory()+"");
		super.onDestroy();
		if (mReceiversRegistered) {
			unregisterReceiver(mIntentReceiver);
			mReceiversRegistered = false;
		}
		// Recycles the bitmaps the adapter cached, which frees their native memory; the views must
		// not draw them afterwards.
		if (mAdapter != null && mAdapter.mThumbnails != null) {
			for (Bitmap b: mAdapter.mThumbnails.values()) {
				if (b != null) {
					b.recycle();
				}
			}
		}
		// Drops the adapter's context reference before releasing the adapter.
		mAdapter.context = null;
		mAdapter = null;
		// Any dialog still showing is dismissed so its window is not leaked when the activity goes
		// away.
		if (mDownloadBookProgressDialog != null) {
			mDownloadBookProgressDialog.dismiss();
		}
		if (mBookDownloadDialog != null) {
			mBookDownloadDialog.dismiss();
		}
		if (mDeleteBookAlert != null) {
			mDeleteBookAlert.dismiss();
		}
		if (mDeleteAllIssuesAlert != null) {
			mDeleteAllIssuesAlert.dismiss();
		}
		if (mInvalidCredentialsAlert != null) {
			mInvalidCredentialsAlert.dismiss();
		}
		System.gc();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Only dialog state and the identifiers needed to rebuild it are saved; onCreate checks
		// the flags in a fixed order and recreates only the first one that is set.
		savedInstanceState.putString(getString(R.string.broadcast_prefix)
				+ INTENT_EXTRAS_KEY_BOOK_NAME, mBookName);
		savedInstanceState.putString(getString(R.string.broadcast_prefix)
				+ INTENT_EXTRAS_KEY_PAYLOAD_DATE,
				mPayloadDate);

		savedInstanceState.putBoolean(getString(R.string.broadcast_prefix)
				+ INTENT_EXTRAS_SHOW_PROGRESS_DIALOG,
				(mDownloadBookProgressDialog != null));
		savedInstanceState.putBoolean(getString(R.string.broadcast_prefix)
				+ INTENT_EXTRAS_SHOW_DELETE_ALL_ISSUES,
				(mDeleteAllIssuesAlert != null));
		savedInstanceState.putBoolean(getString(R.string.broadcast_prefix)
				+ INTENT_EXTRAS_SHOW_INVALID_CREDENTIALS_DIALOG,
				(mInvalidCredentialsAlert != null));
		savedInstanceState
				.putString(getString(R.string.broadcast_prefix)
						+ "ACTION_ERROR_CAUSE", errorCause);

		// The book id is saved only while its dialog is open, so onCreate reads an id only when
		// the matching flag is true.
		if (mBookDownloadDialog != null) {
			savedInstanceState.putLong(getString(R.string.broadcast_prefix)
					+ INTENT_EXTRAS_DOWNLOAD_BOOK_ID, mDownloadBookId);
			savedInstanceState.putBoolean(getString(R.string.broadcast_prefix)
					+ INTENT_EXTRAS_SHOW_BOOK_DOWNLOAD_DIALOG, true);
		} else {
			savedInstanceState.putBoolean(getString(R.string.broadcast_prefix)
					+ INTENT_EXTRAS_SHOW_BOOK_DOWNLOAD_DIALOG, false);
		}
		if (mDeleteBookAlert != null) {
			savedInstanceState.putLong(getString(R.string.broadcast_prefix)
					+ INTENT_EXTRAS_DELETE_BOOK_ID, mDeleteBookId);
			savedInstanceState.putBoolean(getString(R.string.broadcast_prefix)
					+ INTENT_EXTRAS_SHOW_DELETE_BOOK_DIALOG, true);
		} else {
			savedInstanceState.putBoolean(getString(R.string.broadcast_prefix)
					+ INTENT_EXTRAS_SHOW_DELETE_BOOK_DIALOG, false);
		}
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Handed back through getLastNonConfigurationInstance in onCreate.
		return mBooks;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// Built for any long-pressed row, but onContextItemSelected acts only on child rows.
		menu.setHeaderTitle(getString(R.string.issue_detail_action_menu_title));
		menu.add(0, MENU_READ, 0, getString(R.string.issue_detail_action_menu_read));
		menu.add(0, MENU_DELETE, 0, getString(R.string.issue_detail_action_menu_delete));
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (item.getMenuInfo() instanceof ExpandableListView.ExpandableListContextMenuInfo) {
			ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) item
					.getMenuInfo();

			// Group and header rows have other packed types and fall through to return false.
			int type = ExpandableListView.getPackedPositionType(info.packedPosition);

			if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
				int groupPos = ExpandableListView
						.getPackedPositionGroup(info.packedPosition);
				int childPos = ExpandableListView
						.getPackedPositionChild(info.packedPosition);
				// The adapter is cast from getExpandableListAdapter, so it is the
				// BookExpandableListAdapter set in onCreate.
				BookExpandableListAdapter adapter = (BookExpandableListAdapter) getExpandableListAdapter();
				Book book = adapter.getChild(groupPos, childPos);

				if (item.getItemId() == MENU_READ) {
					Log.d(TAG, "Selected for read, book: " + book.get_id());
					doDefaultActionOnBook(book);
				} else if (item.getItemId() == MENU_DELETE) {
					Log.d(TAG, "Selected for delete, book: " + book.get_id());
					// Only allow deletes if item is in the archived list
					if (groupPos == BookExpandableListAdapter.ARCHIVED_ISSUES_GROUP_POS) {
						createDeleteBookDialog(book);
					} else {
						Toast.makeText(IssueOverview.this,
								R.string.cannot_delete_books_on_server,
								Toast.LENGTH_LONG).show();
					}
				}
				// Consumes the selection for any child row, even if the item id matches neither
				// entry.
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Adds one item with id 0, which onOptionsItemSelected maps to the delete-all dialog.
		menu.add(0, 0, 0,
				R.string.issue_detail_action_menu_delete_all_issues).setIcon(
				R.drawable.icon_del);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		Intent myIntent;
		// Ids 1 to 4 open help, support, preferences and imprint; any other id goes to the
		// superclass. The menu built above adds only id 0.
		switch (item.getItemId()) {
		case 0: // delete all issues
			Log.d(TAG, "Delete all issues selected");
			createDeleteAllIssuesDialog();
			break;
		case 1: // help
			GenericWebView.show(this, getString(R.string.help_asset_url));
			break;
		case 2: // support
			GenericWebView.show(this, getString(R.string.support_asset_url));
			break;
		case 3: // preferences
			myIntent = new Intent(this, Preferences.class);
			startActivity(myIntent);
			break;
		case 4: // imprint
			GenericWebView.show(this, getString(R.string.imprint_asset_url));
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		// A tap on a child row does the same as the header tap: open, or offer a download.
		BookExpandableListAdapter adapter = (BookExpandableListAdapter) getExpandableListAdapter();
		Book b = adapter.getChild(groupPosition, childPosition);
		doDefaultActionOnBook(b);
		return true;
	}

	@Override
	public void onGroupExpand(int groupPosition) {
		Log.d(TAG, "onGroupExpand with groupPosition = " + groupPosition);
		// Every expansion of the available group asks the service for older thumbnails; a success
		// broadcast then triggers refreshView.
		if (groupPosition == BookExpandableListAdapter.AVAILABLE_ISSUES_GROUP_POS) {
			downloadOldThumbnails();
		} 
		super.onGroupExpand(groupPosition);
	}

	private void downloadOldThumbnails() {
		// Action name and book name both go to BookService as prefixed extras, and the service's
		// reply arrives as a sticky broadcast.
		Intent downloadIntent = new Intent(IssueOverview.this,
				BookService.class);
		downloadIntent
				.putExtra(
						getString(R.string.broadcast_prefix)
								+ "INTENT_EXTRAS_ACTION_NAME",
						getString(R.string.broadcast_prefix)
								+ "INTENT_EXTRAS_ACTION_DOWNLOAD_OLD_THUMBNAILS");
		downloadIntent.putExtra(getString(R.string.broadcast_prefix)
				+ "INTENT_EXTRAS_BOOK_NAME", mBookName);
		startService(downloadIntent);
	}

	private void doDefaultActionOnBook(Book b) {

		// While a download runs, every book action is ignored. States other than downloaded and
		// available-on-server also fall through without effect.
		if (mDownloadBookProgressDialog != null) {
			Log.w(TAG, "Action on book " + b.get_id()
					+ " ignored, download in progress");
		} else if (b.getState() == Book.STATE_IS_DOWNLOADED) {
			handleIssueView(b);
		} else if (b.getState() == Book.STATE_IS_AVAILABLE_ON_SERVER) {
			// Downloads are offered only when MiscUtils reports the device online; otherwise a
			// toast explains why nothing happens.
			if (!new MiscUtils().isOnline(this)) {
				Toast.makeText(this, R.string.device_is_offline,
						Toast.LENGTH_LONG).show();
			} else {
				createBookDownloadDialog(b);
			}
		}
	}

	/**
	 * Books with a complete PDF zip open their first ordered page in an external viewer; other
	 * books open in IssueDetails by id.
	 */
	private void handleIssueView(Book book) {
		String completePDFZip = book.getCompletePDFZip();

		if (completePDFZip == null || TextUtils.isEmpty(completePDFZip)) {
			// fall back to the built-in viewer if the complete PDF zip is
			// not available
			IssueDetails.show(this, book.get_id());
		} else {
			ContentRepository repo = new ContentRepository(this);
			// Takes the first element of the page list, so the book must have at least one stored
			// page or get(0) throws.
			Page page = (Page) repo.getOrderedPagesForBook(book, 1).get(0);
			ViewerUtils.showPageInExternalViewer(this, book, page);
			repo.close();
		}
	}

	/**
	 * Only one download confirmation can be open. The book id is recorded first so
	 * onSaveInstanceState can restore the dialog.
	 */
	private void createBookDownloadDialog(final Book b) {
		if (mBookDownloadDialog != null) {
			Log.w(TAG,
					"Tried to open already opened book download dialog for book "
							+ b.get_id());
		} else {
			mDownloadBookId = b.get_id();
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// "%s" in the resource text is replaced literally with the publication date as
			// dd.MM.yyyy.
			String message = getString(R.string.want_to_download_question)
					.replace(
							"%s",
							new SimpleDateFormat("dd.MM.yyyy").format(b
									.getPubDate()));
			builder.setMessage(message)
					.setCancelable(false)
					.setPositiveButton(android.R.string.yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									// The field is cleared before downloadBook, so the saved state
									// shows the progress dialog rather than this confirmation.
									mBookDownloadDialog.dismiss();
									mBookDownloadDialog = null;
									downloadBook(b);
								}
							})
					.setNegativeButton(android.R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									mBookDownloadDialog.dismiss();
									mBookDownloadDialog = null;
								}
							});
			mBookDownloadDialog = builder.create();
			mBookDownloadDialog.show();
		}
	}

	private void downloadBook(Book b) {
		// The progress dialog is created first, which makes doDefaultActionOnBook ignore further
		// taps while the service works.
		createBookDownloadProgressDialog();

		// label of the issue being downloaded
		DateTime dateTime = new DateTime(b.getPubDate());
		DateTimeFormatter formatter = DateTimeFormat.forPattern("dd.MM.yyyy");
		IssueOverview.BOOK_ISSUE = b.getName() + " (Ausgabenauswahl)" + "/"
				+ dateTime.toString(formatter);

		// mDownloadBookId was set to this book's id when the confirmation opened.
		Log.d(TAG, "Now starting book downloader for " + mDownloadBookId);
		Intent downloadIntent = new Intent(IssueOverview.this,
				BookService.class);
		// BookService reads the action name and book id and later reports success, failure or
		// progress by broadcast.
		downloadIntent
				.putExtra(
						getString(R.string.broadcast_prefix)
								+ "INTENT_EXTRAS_ACTION_NAME",
						getString(R.string.broadcast_prefix)
								+ "INTENT_EXTRAS_ACTION_DOWNLOAD_BOOK");
		downloadIntent.putExtra(getString(R.string.broadcast_prefix)
				+ "INTENT_EXTRAS_BOOK_ID", b.get_id());

		startService(downloadIntent);
	}

	private void createInvalidCredentialsDialog(final long bookId) {
		// A second failure while the dialog is showing only logs a warning.
		if (mInvalidCredentialsAlert != null) {
			Log.w(TAG, "Invalid credentials dialog already opened");
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			String message = getString(R.string.invalid_credentials_message);
			builder.setMessage(message)
					.setCancelable(false)
					.setPositiveButton(R.string.switch_to_preferences,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									// Clears the field before leaving for Preferences, so the
									// dialog isn't recreated from saved state on return.
									mInvalidCredentialsAlert.dismiss();
									mInvalidCredentialsAlert = null;

									// goto Settings Activity
									Intent intent = new Intent(
											IssueOverview.this,
											Preferences.class);
									startActivity(intent);
									
								}

							})
					.setNegativeButton(android.R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									mInvalidCredentialsAlert.dismiss();
									mInvalidCredentialsAlert = null;
								}
							});
			mInvalidCredentialsAlert = builder.create();
			mInvalidCredentialsAlert.show();
		}
	}

	/**
	 * Only one delete confirmation at a time. Its book id is recorded so onSaveInstanceState can
	 * restore it.
	 */
	private void createDeleteBookDialog(final Book b) {
		if (mDeleteBookAlert != null) {
			Log.w(TAG, "delete book dialog is already open");
			return;
		} else {
			mDeleteBookId = b.get_id();
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			String message = getString(R.string.want_to_delete_question)
					.replace(
							"%s",
							new SimpleDateFormat("dd.MM.yyyy").format(b
									.getPubDate()));
			builder.setMessage(message)
					.setCancelable(false)
					.setPositiveButton(android.R.string.yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									Log.d(TAG, "Now starting delete book "
											+ mDeleteBookId);
									// Confirming sends a delete-book action with the id to
									// BookService. Success or failure comes back as
									// ACTION_BOOK_DELETED or ACTION_BOOK_FAILED_TO_DELETE.
									Intent deleteIntent = new Intent(
											IssueOverview.this,
											BookService.class);
									deleteIntent
											.putExtra(
													getString(R.string.broadcast_prefix)
															+ "INTENT_EXTRAS_ACTION_NAME",
													getString(R.string.broadcast_prefix)
															+ "INTENT_EXTRAS_ACTION_DELETE_BOOK");
									deleteIntent
											.putExtra(
													getString(R.string.broadcast_prefix)
															+ "INTENT_EXTRAS_BOOK_ID",
													b.get_id());
									startService(deleteIntent);
									// The dialog closes and its field and id are reset at once,
									// without waiting for the service's result.
									dialog.dismiss();
									mDeleteBookAlert = null;
									mDeleteBookId = -1;
								}
							})
					.setNegativeButton(android.R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									mDeleteBookId = -1;
									dialog.dismiss();
									mDeleteBookAlert = null;
								}
							});
			mDeleteBookAlert = builder.create();
			mDeleteBookAlert.show();
		}
	}

	/**
	 * One confirmation dialog at a time. Confirming asks BookService to delete every issue stored
	 * under mBookName.
	 */
	private void createDeleteAllIssuesDialog() {
		if (mDeleteAllIssuesAlert != null) {
			Log.w(TAG, "delete all issues dialog already open");
			return;
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(
					getString(R.string.want_to_delete_all_issues_question))
					.setCancelable(false)
					.setPositiveButton(android.R.string.yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									Log.d(TAG,
											"Now starting delete book by name "
													+ mBookName);
									// The result comes back as ACTION_BOOKS_DELETED_BY_NAME or
									// ACTION_BOOK_FAILED_TO_DELETE_BY_NAME.
									Intent deleteIntent = new Intent(
											IssueOverview.this,
											BookService.class);
									deleteIntent
											.putExtra(
													getString(R.string.broadcast_prefix)
															+ "INTENT_EXTRAS_ACTION_NAME",
													getString(R.string.broadcast_prefix)
															+ "INTENT_EXTRAS_ACTION_DELETE_BOOKS_BY_NAME");
									deleteIntent
											.putExtra(
													getString(R.string.broadcast_prefix)
															+ "INTENT_EXTRAS_BOOK_NAME",
													mBookName);
									startService(deleteIntent);
									dialog.dismiss();
									mDeleteAllIssuesAlert = null;
								}
							})
					.setNegativeButton(android.R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.dismiss();
									mDeleteAllIssuesAlert = null;
								}
							});
			mDeleteAllIssuesAlert = builder.create();
			mDeleteAllIssuesAlert.show();
		}
	}

	/**
	 * Max 100 matches the percent computed in the progress branch of the receiver. It is not
	 * cancelable, so only the download result handlers or onDestroy close it.
	 */
	private void createBookDownloadProgressDialog() {
		Log.d(TAG, "createBookDownloadProgressDialog");
		if (mDownloadBookProgressDialog != null) {
			Log.w(TAG, "mDownloadBookProgressDialog already exists");
		} else {
			mDownloadBookProgressDialog = new ProgressDialog(this);
			mDownloadBookProgressDialog
					.setTitle(getString(R.string.download_book_dialog_title));
			mDownloadBookProgressDialog
					.setMessage(getString(R.string.download_book_dialog_message));
			mDownloadBookProgressDialog
					.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mDownloadBookProgressDialog.setMax(100);
			mDownloadBookProgressDialog.setCancelable(false);
			mDownloadBookProgressDialog.show();
		}
	}

	private Bitmap assignThumbnail(String thumbnailFileName) {
		Bitmap thumbnail;
		// Null or empty paths and files that fail to decode get the default thumbnail. Only
		// bitmaps that decoded are cached, so a failed file is retried on the next call.
		if (thumbnailFileName != null && !TextUtils.isEmpty(thumbnailFileName)) {
			if (mThumbnails.containsKey(thumbnailFileName)) {
				thumbnail = mThumbnails.get(thumbnailFileName);
			} else {
				thumbnail = BitmapFactory.decodeFile(thumbnailFileName);
				if (thumbnail == null) {
					thumbnail = ViewerUtils.useDefaultThumb(this);
				} else {
					// cache only thumbnails that could be decoded
					mThumbnails.put(thumbnailFileName, thumbnail);
				}
			}
		} else {
			thumbnail = ViewerUtils.useDefaultThumb(this);
		}
		return thumbnail;
	}

	/**
	 * Splits the list into exactly two groups. Books in the available-on-server state go to the
	 * first group; every other state goes to the archived group. The first list element is also
	 * kept as the latest book.
	 */
	protected class BookExpandableListAdapter extends BaseExpandableListAdapter {

		/**
		 * Group positions match the order of the groups array built in the constructor.
		 */
		public static final int AVAILABLE_ISSUES_GROUP_POS = 0;
		public static final int ARCHIVED_ISSUES_GROUP_POS = 1;

		public static final String TAG = "BookExpandableListAdapter";

		private Context context;

		private String[] groups;

		private List<Book> mBooks;

		/**
		 * Bitmaps cached by getChildView, keyed by file path; onDestroy recycles them.
		 */
		HashMap<String, Bitmap> mThumbnails = new HashMap<String, Bitmap>();

		private List<Book> mAvailableBooks;

		private List<Book> mArchivedBooks;

		private Book mLatest;

		private String mBookName;

		BookExpandableListAdapter(Context context, String bookName,
				List<Book> books) {
			this.context = context;
			groups = new String[] {
					context.getString(R.string.available_issues_title),
					context.getString(R.string.archived_issues_title) };
			Log.d(TAG, "mBookName = " + bookName);
			mBooks = books;

			// Throws IndexOutOfBoundsException on an empty list; notifyDataSetChanged checks for
			// empty before doing the same.
			mLatest = books.get(0);
			mBookName = bookName;
			mAvailableBooks = new ArrayList<Book>();
			mArchivedBooks = new ArrayList<Book>();
			Iterator<Book> iter = books.iterator();

			while (iter.hasNext()) {
				Book b = iter.next();
				// Each book lands in exactly one group, and their relative order from the source
				// list is kept.
				if (b.getState() == Book.STATE_IS_AVAILABLE_ON_SERVER) {
					mAvailableBooks.add(b);
				} else {
					mArchivedBooks.add(b);
				}
			}
		}

		public Book getLatest() {
			return mLatest;
		}

		public Book getChild(int groupPosition, int childPosition) {

			Book book = null;

			// Only positions 0 and 1 exist; any other group position is a programming error and
			// raises AssertionError.
			switch (groupPosition) {
			case AVAILABLE_ISSUES_GROUP_POS:
				book = mAvailableBooks.get(childPosition);
				break;
			case ARCHIVED_ISSUES_GROUP_POS:
				book = mArchivedBooks.get(childPosition);
				break;
			default:
				throw new AssertionError(
						"Trying to retrieve child from unknown group");
			}
			return book;
		}

		public long getChildId(int groupPosition, int childPosition) {
			// Child ids are positions within a group, so two children in different groups share an
			// id.
			return childPosition;
		}

		public int getChildrenCount(int groupPosition) {
			int size = 0;
			switch (groupPosition) {
			case AVAILABLE_ISSUES_GROUP_POS:
				size = mAvailableBooks.size();
				break;
			case ARCHIVED_ISSUES_GROUP_POS:
				size = mArchivedBooks.size();
				break;
			default:
				throw new AssertionError(
						"Trying to retrieve size from unknown group");
			}
			return size;
		}

		@Override
		public void notifyDataSetChanged() {
			Log.d(TAG, "Update dataset for " + IssueOverview.this.mBookName);
			List<Book> books = mBooks;
			if (books.size() == 0) {
				IssueOverview.this.finish();
				return;
			}

			mLatest = books.get(0);
			mAvailableBooks = new ArrayList<Book>();
			mArchivedBooks = new ArrayList<Book>();
			Iterator<Book> iter = books.iterator();

			while (iter.hasNext()) {
				Book b = iter.next();
				if (b.getState() == Book.STATE_IS_AVAILABLE_ON_SERVER) {
					mAvailableBooks.add(b);
				} else {
					mArchivedBooks.add(b);
				}
			}
			// getApplication here belongs to the enclosing activity.
			CustomApplication app = (CustomApplication) getApplication();
			app.needsToDownloadLatestBooks.set(true);
			super.notifyDataSetChanged();
		}

		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			Book b = getChild(groupPosition, childPosition);

			String thumbnailFile = b.getLocalThumbnailFileName();

			// A new row is inflated only when no recycled view is offered. Its three views are
			// stored in a ViewHolder tag so later binds skip findViewById.
			if (convertView == null) {
				LayoutInflater vi = LayoutInflater.from(context);

				convertView = vi.inflate(R.layout.issueitem, null);

				ViewHolder vh = new ViewHolder();
				vh.iv = (ImageView) convertView
						.findViewById(R.id.issueImageView1);
				vh.tv1 = (TextView) convertView
						.findViewById(R.id.issueTextView1);
				vh.tv2 = (TextView) convertView
						.findViewById(R.id.issueTextView2);
				convertView.setTag(vh);

			}
			ViewHolder vh = (ViewHolder) convertView.getTag();

			vh.tv1.setText(b.getName());
			// The same fixed prefix and dd.MM.yyyy date as the header row.
			vh.tv2.setText("Ausgabe vom "
					+ new SimpleDateFormat("dd.MM.yyyy").format(b.getPubDate()));

			if ((thumbnailFile != null) && !(thumbnailFile.equals(""))) {
				Bitmap thumbnail = null;
				// Each path is decoded at most once per adapter. The result, null when decoding
				// fails, is cached and reused on every later bind.
				if (mThumbnails.containsKey(thumbnailFile)) {
					thumbnail = mThumbnails.get(thumbnailFile);
				} else {
					thumbnail = BitmapFactory.decodeFile(thumbnailFile);
					mThumbnails.put(thumbnailFile, thumbnail);
				}
				vh.iv.setImageBitmap(thumbnail);
			} else {
				// Books without a thumbnail path show the default layout drawable.
				vh.iv.setImageResource(R.drawable.default_epaper_layout);
			}
			Log.d(TAG,"Memory: native "+Debug.getNativeHeapSize()+" heap "+Runtime.getRuntime().totalMemory()+"");
			return convertView;
		}

		public Object getGroup(int groupPosition) {
			return groups[groupPosition];
		}

		public int getGroupCount() {
			return groups.length;
		}

		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			// The group view is built once with a title and a header-line image. On reuse only the
			// title text is updated.
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(context);
				View view = inflater.inflate(R.layout.issue_overview, null);
				TextView tv = (TextView) view.findViewById(R.id.issues_title);
				tv.setText((String) getGroup(groupPosition));

				// The divider line is appended after the title, keeping the title at child index
				// 0, which the update below and onCreate rely on.
				ImageView iv = new ImageView(context);
				iv.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT,
						AbsListView.LayoutParams.WRAP_CONTENT));
				iv.setImageResource(R.drawable.blue_header_line);
				iv.setScaleType(ImageView.ScaleType.CENTER_CROP);

				LinearLayout la = (LinearLayout) view;
				la.addView(iv);

				convertView = la;
			}

			LinearLayout la = (LinearLayout) convertView;
			TextView tv = (TextView) la.getChildAt(0);

			tv.setText((String) getGroup(groupPosition));
			return convertView;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

	}

	/**
	 * Holds a row's image and two text views so getChildView can rebind a recycled row without
	 * searching its layout.
	 */
	protected static class ViewHolder {
		public ImageView iv;
		public TextView tv1;
		public TextView tv2;
	}

}
