/*
 * Supplies a grid or list with one tile per Book: a vertical layout holding a 200 dp BookImageView
 * thumbnail above a two-line title. One shared instance loads books from ContentRepository using
 * the sync time stored in the "sync" preferences, refreshes their lock flags through AuthUtils
 * over an HttpClient, and keeps them in the application's currentBooks list. notifyDataSetChanged
 * reloads only while the application's needsToDownloadLatestBooks flag is set, and getView rebinds
 * recycled tiles through a ViewHolder.
 */
package com.branetra.epaper.rack;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.branetra.epaper.models.Book;
import com.branetra.epaper.util.AuthUtils;
import com.branetra.epaper.util.ContentRepository;
import com.branetra.epaper.util.MiscUtils;
import com.branetra.news.CustomApplication;
import com.branetra.news.R;
import com.branetra.news.utils.log.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class BookAdapter extends BaseAdapter {

	public static final String TAG = "BookAdapter";

	public static final int CONNECTION_TIMEOUT_IN_MILLISECONDS = 30 * 1000;
	public static final int SOCKET_TIMEOUT_IN_MILLISECONDS = 50 * 1000;

	/**
	 * Created by the first getInstance call and kept afterwards along with the Context passed
	 * then; later calls ignore their context argument.
	 */
	private static BookAdapter instance = null;

	private Context mContext;
	private List<Book> mBooks;
	private HttpClient httpClient;


	/**
	 * Display density scale used to turn 200 dp into pixels for tile and thumbnail size.
	 */
	float mDensity = 0f;

	/**
	 * The HttpClient is built before updateBookList because the lock lookup there uses it. A
	 * stored time of -1, the default when the key is missing, means the list was never synced, so
	 * the adapter starts empty without querying the repository.
	 */
	private BookAdapter(Context context) {

		mContext = context;
		mDensity = mContext.getResources().getDisplayMetrics().density;

		initHttpClient(mContext);
		long lastSyncTime = context.getSharedPreferences("sync", Activity.MODE_PRIVATE).getLong("lastSuccessfulAvailableBooksUpdate", -1);
		Log.d(TAG, "new BookAdapater instance; lastSyncTime: " + lastSyncTime);

		if (lastSyncTime == -1) {
			mBooks = new ArrayList<Book>();
		} else {
			updateBookList(lastSyncTime);
		}

	}

	public static BookAdapter getInstance(Context context) {
		if (instance == null) {
			instance = new BookAdapter(context);
		}
		return instance;
	}

	/**
	 * updating the list of Books based on the lastSuccessfulAvailableBooksUpdate-timestamp
	 *
	 * @param context
	 */
	public void updateBookList(Context context) {
		long lastSyncTime = context.getSharedPreferences("sync", Activity.MODE_PRIVATE).getLong("lastSuccessfulAvailableBooksUpdate", -1);
		updateBookList(lastSyncTime);
	}

	/**
	 * @param lastSyncTime System-millis of the last successful book update
	 */
	private void updateBookList(long lastSyncTime) {
		Log.d(TAG, "updateBookList() startet");
		CustomApplication application = (CustomApplication) mContext.getApplicationContext();
		// if we're accessing this later on, lets make sure we don't do it twice
		synchronized (application.currentBooks) {

			// With an empty shared list, books are read from the repository for the given sync
			// time and their locks fetched; otherwise the shared list itself becomes mBooks and
			// only its lock flags are refreshed.
			if (application.currentBooks.size() == 0) {
				ContentRepository contentRepo = null;

				try {
					Log.d(TAG, "updateBookList() initializing ...");
					contentRepo = new ContentRepository(mContext);
					mBooks = contentRepo.getBooksForRack(lastSyncTime);
					new AuthUtils().getLockForBooks(mBooks, httpClient, mContext);
					Log.d(TAG, "updateBookList() ...initializing finished");
				} finally {
					if (contentRepo != null) {
						contentRepo.close();
					}
				}

				// removeAll against a copy of itself empties currentBooks while keeping the same
				// list object, which addAll then refills, so mBooks and currentBooks end with the
				// same books in separate lists.
				List<Book> copyOfCurrentBooks = new ArrayList<Book>(application.currentBooks);
				application.currentBooks.removeAll(copyOfCurrentBooks);
				application.currentBooks.addAll(mBooks);

			} else {
				Log.d(TAG, "updateBookList() updating...");
				mBooks = application.currentBooks;
				new AuthUtils().getLockForBooks(mBooks, httpClient, mContext);
				Log.d(TAG, "updateBookList() ...updating finished");
			}

			for (Book book : mBooks) {
				Log.d(TAG, "updateBookList() " + book.getName() + " locked: " + book.isLocked());
			}
		}
	}



	/**
	 * Connection and read timeouts are 30,000 ms and 50,000 ms; the user agent is the user_agent
	 * string resource formatted with the app's version name, which becomes empty if the package
	 * cannot be found.
	 */
	private void initHttpClient(Context context) {
		HttpParams httpParameters = new BasicHttpParams();

// Set the timeout in milliseconds until a connection is established.
// The default value is zero, that means the timeout is not used.
		int timeoutConnection = CONNECTION_TIMEOUT_IN_MILLISECONDS;
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
// Set the default socket timeout (SO_TIMEOUT)
// in milliseconds which is the timeout for waiting for data.
		int timeoutSocket = SOCKET_TIMEOUT_IN_MILLISECONDS;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

		String versionName;
		try {
			versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.w(TAG, "package not found?", e);
			versionName = "";
		}

		HttpProtocolParams.setUserAgent(
				httpParameters,
				String.format(context.getString(R.string.user_agent), versionName)
		);


		httpClient = new DefaultHttpClient(httpParameters);
	}


	@Override
	public void notifyDataSetChanged() {
		CustomApplication application = (CustomApplication) mContext.getApplicationContext();

		// The reload and thumbnail clearing run only while this flag is set, and the flag is read
		// but not cleared here; the base-class notification below runs in every case.
		if (application.needsToDownloadLatestBooks.get()) {
			Log.d(TAG, "notifyDataSetChanged");
			long lastSuccessfulAvailableBooksUpdate = mContext.getSharedPreferences("sync", Activity.MODE_PRIVATE).getLong("lastSuccessfulAvailableBooksUpdate", -1);

			if (lastSuccessfulAvailableBooksUpdate == -1) {// Never synced list of available books
				mBooks = new ArrayList<Book>();
				Log.w(TAG, "Never synced list of available books");
			} else {
				Log.d(TAG, "notifyDataSetChanged, lastSyncTime: " + lastSuccessfulAvailableBooksUpdate);
				updateBookList(lastSuccessfulAvailableBooksUpdate);
			}

			clearCurrentThumbsMap();
		}

		super.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mBooks.size();
	}

	@Override
	public Object getItem(int position) {

		// Returns null for an empty list and clamps positions past the end to the last book: with
		// three books, position 5 returns the book at index 2.
		if (mBooks.isEmpty()) {
			return null;
		}

		if (mBooks.size() <= position) {
			return mBooks.get(mBooks.size() - 1);
		}

		return mBooks.get(position);
	}

	/**
	 * The id is the position itself, so with hasStableIds true an id follows a place in the list
	 * rather than a particular book.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {

		// save the view up until here
		final View v = convertView;

		Book book = (Book) getItem(position);

		// v holds the original convertView argument, so this test still reflects whether the
		// caller passed a reusable view after convertView is reassigned below.
		if (null == v) {
			LinearLayout layout = new LinearLayout(mContext);
			convertView = layout;

			ViewHolder holder = new ViewHolder();

			// Tile size is 200 dp rounded to the nearest pixel: at density 2.0 that gives
			// (int)(400 + 0.5) = 400 pixels on each side.
			final BookImageView bookImageView = new BookImageView(mContext);

			//Resolution and density independent calculation of the width for the bookImageView
			bookImageView.setLayoutParams(new ViewGroup.LayoutParams(
					(int) (200 * mDensity + 0.5f),
					(int) (200 * mDensity + 0.5f)));
			bookImageView.setNew(book.getState() == Book.STATE_IS_AVAILABLE_ON_SERVER);
			bookImageView.setDate(book.getPubDate());
			Bitmap thumbnail = null;

			bookImageView.setName(book.getLocalThumbnailFileName());

			if(isLockEnabled()) {
				bookImageView.setLocked(book.isLocked());
			}

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				bookImageView.invalidate();
			}

			book = (Book) getItem(position);
			if (book != null) {
				// creating the visible thumbnail
				thumbnail = createThumbnail(book);
			}

			bookImageView.setImageBitmap(thumbnail);


			holder.bookImageView = bookImageView;

			TextView bookTitle = setupItemTitle(book);

			holder.bookTitle = bookTitle;

			setupLayout(layout, bookImageView, bookTitle);

			// Storing the holder as the layout's tag lets the reuse branch reach the image and
			// title views directly.
			layout.setTag(holder);

			//Adding padding at the bottom for viewing the last item of the gridview

			final String appName = mContext.getString(R.string.app_name);
			// Adds a 10 dp bottom padding only when the app_name resource equals one fixed value;
			// at density 1.5 that is 15 pixels.
			if (appName.equals("EXAMPLE-NEWS")) {
				int bottomPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, mContext.getResources().getDisplayMetrics());

				layout.setPadding(0, 0, 0, bottomPadding);
			}

		} else {

			// A reused tile has its new flag, date, thumbnail, lock and title rebound; when
			// getItem returns null the old content stays.
			ViewHolder holder = (ViewHolder) v.getTag();

			BookImageView bookImageView = holder.bookImageView;
			if (book != null) {
				bookImageView.setNew(book.getState().equals(Book.STATE_IS_AVAILABLE_ON_SERVER));
				bookImageView.setDate(book.getPubDate());


				Bitmap thumbnail = getBitmapFromCurrentThumbsMap(position);
				bookImageView.setImageBitmap(thumbnail);

				Log.d(TAG, "isLockEnabled: " + isLockEnabled());
				if(isLockEnabled()) {
					bookImageView.setLocked(book.isLocked());
				}

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					bookImageView.invalidate();
				}
				TextView bookTitle = holder.bookTitle;
				bookTitle.setText(book.getName());
			}

		}

		return convertView;
	}

	/**
	 * Decodes the book's thumbnail file for a 200 dp target; any exception, including a null file
	 * name rejected by the File constructor, falls back to the bundled default layout image, and
	 * the two fallback branches differ only in their log message.
	 */
	private Bitmap createThumbnail(Book book) {

		Bitmap thumbnail;
		try {
			thumbnail = MiscUtils.decodeFile(new File(book.getLocalThumbnailFileName()), (int) (200 * mDensity + 0.5f));
		} catch (Exception e) {
			if (book.getLocalThumbnailFileName() != null) {

				Log.e(TAG, "Could not decode thumbnail " + book.getLocalThumbnailFileName());
				BitmapDrawable sdCardBmp = (BitmapDrawable) mContext.getResources().getDrawable(R.drawable.default_epaper_layout);
				thumbnail = sdCardBmp.getBitmap();

			} else {

				Log.e(TAG, "WTF. No local thumbnail found, let's use a standard image");

				BitmapDrawable sdCardBmp = (BitmapDrawable) mContext.getResources().getDrawable(R.drawable.default_epaper_layout);
				thumbnail = sdCardBmp.getBitmap();

			}
		}
		return thumbnail;
	}

	/**
	 * True only when the filterByProductId boolean resource is set and at least one stored
	 * username or password is non-empty; missing keys read as empty strings.
	 */
	private boolean isLockEnabled() {

		boolean isEnabled = mContext.getResources().getBoolean(R.bool.filterByProductId);

		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);

		String username = sharedPrefs.getString("username", "");
		String password = sharedPrefs.getString("password", "");


		return isEnabled && (username.length() > 0 || password.length() > 0);
	}

	private void setupLayout(LinearLayout layout, BookImageView bookImageView, TextView bookTitle) {
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER);
		layout.setBackgroundResource(R.drawable.background);

		layout.addView(bookImageView);
		layout.addView(bookTitle);
	}

	/**
	 * A null book gives an empty title; setHeight takes 40 pixels, while the text size is 16 dp.
	 */
	private TextView setupItemTitle(Book b) {
		TextView bookTitle = new TextView(mContext);
		bookTitle.setTextColor(Color.BLACK);
		bookTitle.setPaintFlags(Paint.ANTI_ALIAS_FLAG);
		bookTitle.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		bookTitle.setGravity(Gravity.CENTER_HORIZONTAL);
		bookTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f);

		String bookName = "";

		if (b != null) {
			bookName = b.getName();
		}
		bookTitle.setText(bookName);

		bookTitle.setHeight(40);
		bookTitle.setLines(2);
		return bookTitle;
	}


	/**
	 * Clears the shared thumbnail map under its own lock, then requests garbage collection, which
	 * the VM may ignore.
	 */
	private void clearCurrentThumbsMap() {
		CustomApplication application = (CustomApplication) mContext.getApplicationContext();
		synchronized (application.currentThumbnailsMap) {
			application.currentThumbnailsMap.clear(); // make sure we don't
			// leak memory here
		}
		System.gc();
	}

	private Bitmap getBitmapFromCurrentThumbsMap(int position) {
		Bitmap thumbnail;
		Book book = (Book) getItem(position);
		String coverKey = book.getLocalThumbnailFileName();
		CustomApplication application = (CustomApplication) mContext.getApplicationContext();

		thumbnail = createThumbnail(book);


		return thumbnail;
	}


	/**
	 * The viewholder pattern
	 */

	static class ViewHolder {
		BookImageView bookImageView;
		TextView bookTitle;

	}


}
