/*
 * Persists e-paper issues (books) and their pages in SQLite and keeps their downloaded files on
 * external storage. Server lists enter through addAvailableBooks, which merges them by name,
 * publication date and product id. Downloads then go through addBookThumbnail, addPageThumbnail
 * and addBookPDFContent, which write files first and update rows after. The revert methods undo a
 * PDF download. All instances share the static helper and its connection, counted by sOpenCount
 * under the class lock. Each instance must therefore be closed once, and no method may be called
 * after its close, because mDb is then null.
 */
package com.branetra.epaper.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.text.TextUtils;

import com.branetra.epaper.models.Book;
import com.branetra.epaper.models.Page;
import com.branetra.news.R;
import com.branetra.news.utils.log.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The e-paper's store of books and pages: a local SQLite database, plus the files of each book
 * under <external storage>/<external_app_dir>/books/<book id> (thumbnails/ and pdfs/). Open one
 * for a piece of work and close it afterwards. All open repositories share one database
 * connection, which is closed with the last of them.
 */
public class ContentRepository {

	public static final String TAG = "ContentRepository";

	private static final String DATABASE_NAME = "epaper_books.db";
	private static final int DATABASE_VERSION = 1;

	private static final String TABLE_BOOKS = "books";
	private static final String TABLE_PAGES = "pages";

	/**
	 * Both tables key their rows on this column, so books and pages each get their own
	 * autoincrement ids.
	 */
	private static final String COL_ID = "_id";

	private static final String COL_BOOK_NAME = "name";
	private static final String COL_BOOK_VERSION = "version";
	private static final String COL_BOOK_PUB_DATE = "pubDate";
	private static final String COL_BOOK_CR_DATE = "crDate";
	private static final String COL_BOOK_URL_PATH = "urlPath";
	private static final String COL_BOOK_ZIP = "zip";
	private static final String COL_BOOK_CREATED = "created";
	private static final String COL_BOOK_MODIFIED = "modified";
	private static final String COL_BOOK_LOCAL_DIRECTORY = "localDirectory";
	private static final String COL_BOOK_LOCAL_THUMBNAIL = "localThumbnailFileName";
	private static final String COL_BOOK_STATE = "state";
	private static final String COL_BOOK_ORDER = "bookOrder";
	private static final String COL_BOOK_PRODUCT_ID = "productId";
	private static final String COL_BOOK_CODE = "code";
	private static final String COL_BOOK_COMPLETE_PDF_ZIP = "completePDFZip";

	private static final String COL_PAGE_BOOK_ID = "bookId";
	private static final String COL_PAGE_NUMBER = "pageNumber";
	private static final String COL_PAGE_LOCAL_PDF = "localPdfFileName";
	/**
	 * Shares its name with COL_BOOK_LOCAL_THUMBNAIL, as COL_PAGE_STATE does with COL_BOOK_STATE.
	 * Each lives in its own table, so the names don't clash.
	 */
	private static final String COL_PAGE_LOCAL_THUMBNAIL = "localThumbnailFileName";
	private static final String COL_PAGE_STATE = "state";
	private static final String COL_PAGE_EXTERNAL_THUMBNAIL_URL = "externalThumbnailUrl";

	/**
	 * Both are read and written only inside synchronized (ContentRepository.class). sOpenCount is
	 * the number of instances not yet closed.
	 */
	private static DatabaseHelper sHelper = null;
	private static int sOpenCount = 0;

	private final Context mContext;
	/**
	 * Set to null by close(), which marks this instance as closed.
	 */
	private SQLiteDatabase mDb;

	public ContentRepository(Context context) {
		mContext = context;
		synchronized (ContentRepository.class) {
			if (sHelper == null) {
				// The application context keeps the long-lived helper from holding an Activity.
				sHelper = new DatabaseHelper(context.getApplicationContext());
			}
			// getWritableDatabase() creates or upgrades the file on first use. The count is raised
			// only after it returns, so a failure here leaves the count unchanged.
			mDb = sHelper.getWritableDatabase();
			sOpenCount++;
		}
	}

	/**
	 * Releases this repository. Closing it a second time does nothing.
	 */
	public void close() {
		synchronized (ContentRepository.class) {
			if (mDb == null) {
				return;
			}
			mDb = null;
			sOpenCount--;
			if (sOpenCount == 0) {
				// sHelper is kept, and a later constructor reopens the database through it.
				sHelper.close();
			}
		}
	}

	/**
	 * @return the book with this id (without its pages), or null if there is none
	 */
	public Book findBookById(long id) {
		Cursor c = mDb.query(TABLE_BOOKS, null, COL_ID + " = ?", new String[] { Long.toString(id) }, null, null, null);
		try {
			if (c.moveToFirst()) {
				return bookFromCursor(c);
			}
			return null;
		} finally {
			c.close();
		}
	}

	/**
	 * @return every issue of the paper with this name, the newest first
	 */
	public List<Book> getBooksByName(String name) {
		Cursor c = mDb.query(TABLE_BOOKS, null, COL_BOOK_NAME + " = ?", new String[] { name }, null, null,
				COL_BOOK_PUB_DATE + " DESC, " + COL_ID + " DESC");
		// booksFromCursor owns the cursor and closes it.
		return booksFromCursor(c);
	}

	/**
	 * The rack holds one book per paper, its newest issue, in the order of the server's list.
	 *
	 * @param timeMillis only books stored up to this time are taken, i.e. the state as of a sync
	 * @return the books of the rack
	 */
	public List<Book> getBooksForRack(long timeMillis) {
		// A row whose created time is NULL never satisfies <= in SQL, so it is left out of every
		// rack.
		Cursor c = mDb.query(TABLE_BOOKS, null, COL_BOOK_CREATED + " <= ?", new String[] { Long.toString(timeMillis) }, null, null,
				COL_BOOK_PUB_DATE + " DESC, " + COL_ID + " DESC");
		List<Book> books = booksFromCursor(c);

		// the first book of each name is its newest issue
		Map<String, Book> newestByName = new LinkedHashMap<String, Book>();
		for (Book book : books) {
			// The query orders by pubDate DESC, then _id DESC. So the first book seen for a name
			// is its newest issue, and of two issues with the same date, the one stored later.
			if (!newestByName.containsKey(book.getName())) {
				newestByName.put(book.getName(), book);
			}
		}

		List<Book> rack = new ArrayList<Book>(newestByName.values());
		// Collections.sort is stable, so books with equal order keep their newest-first order.
		// Books without an order go last, e.g. orders 2, null, 1 sort to 1, 2, null.
		Collections.sort(rack, new Comparator<Book>() {
			@Override
			public int compare(Book lhs, Book rhs) {
				Integer l = lhs.getOrder();
				Integer r = rhs.getOrder();
				if (l == null) {
					return r == null ? 0 : 1;
				}
				if (r == null) {
					return -1;
				}
				return l.compareTo(r);
			}
		});
		return rack;
	}

	public List<Page> getOrderedPagesForBook(Book book) {
		return getOrderedPagesForBook(book.get_id(), 0);
	}

	public List<Page> getOrderedPagesForBook(Book book, int limit) {
		return getOrderedPagesForBook(book.get_id(), limit);
	}

	public List<Page> getOrderedPagesForBook(long bookId) {
		return getOrderedPagesForBook(bookId, 0);
	}

	/**
	 * @param limit the number of pages to return from the first one on; 0 for all
	 * @return the pages of the book by page number
	 */
	public List<Page> getOrderedPagesForBook(long bookId, int limit) {
		Cursor c = mDb.query(TABLE_PAGES, null, COL_PAGE_BOOK_ID + " = ?", new String[] { Long.toString(bookId) }, null, null,
				COL_PAGE_NUMBER + " ASC", limit > 0 ? Integer.toString(limit) : null);
		List<Page> pages = new ArrayList<Page>();
		try {
			while (c.moveToNext()) {
				pages.add(pageFromCursor(c));
			}
		} finally {
			c.close();
		}
		return pages;
	}

	/**
	 * Merges the server's list of available books. A book already stored (same name, publication
	 * date and product id) keeps its id, state, pages and local files and takes the list's server
	 * data and order; a new one is stored with its pages. Books still only available on the server
	 * that the list no longer names are removed with their files; downloaded ones are kept. An
	 * empty list changes nothing.
	 *
	 * @param books the books as parsed from the server's list, each with its pages
	 */
	public void addAvailableBooks(List<Book> books) {
		// Ids of every listed book, new or already known, used to find the stale rows.
		Set<Long> listedIds = new HashSet<Long>();
		// Directories are only collected here and deleted after the transaction commits, so an
		// exception that rolls the rows back leaves the files alone.
		List<File> dirsToDelete = new ArrayList<File>();

		mDb.beginTransaction();
		try {
			for (Book book : books) {
				// The lookup runs inside the same transaction, so a book listed twice finds the
				// row inserted for its first copy and is updated instead of inserted again.
				Book known = findBookByIdentity(book);
				if (known == null) {
					long bookId = mDb.insert(TABLE_BOOKS, null, bookValues(book));
					// The page rows need the new book id, so the book row is inserted first.
					book.set_id(bookId);
					if (book.getPages() != null) {
						for (Page page : book.getPages()) {
							page.setBookId(bookId);
							page.set_id(mDb.insert(TABLE_PAGES, null, pageValues(page)));
						}
					}
					Log.d(TAG, "added book " + bookId + " " + book.getName() + " " + book.getPubDate());
				} else {
					// The parsed book takes the stored id, so listedIds and the page updates refer
					// to the existing row.
					book.set_id(known.get_id());
					updateServerData(book);
				}
				listedIds.add(book.get_id());
			}

			// Without this check, an empty list would mark every available-only book as stale and
			// delete it.
			if (!books.isEmpty()) {
				Cursor c = mDb.query(TABLE_BOOKS, null, COL_BOOK_STATE + " = ?", new String[] { Integer.toString(Book.STATE_IS_AVAILABLE_ON_SERVER) },
						null, null, null);
				for (Book stale : booksFromCursor(c)) {
					if (!listedIds.contains(stale.get_id())) {
						Log.d(TAG, "removing book no longer on the server " + stale.get_id() + " " + stale.getName() + " " + stale.getPubDate());
						String[] args = new String[] { Long.toString(stale.get_id()) };
						// Pages are deleted by hand before their book, because the pages table has
						// no foreign key that would cascade.
						mDb.delete(TABLE_PAGES, COL_PAGE_BOOK_ID + " = ?", args);
						mDb.delete(TABLE_BOOKS, COL_ID + " = ?", args);
						if (stale.getLocalDirectory() != null) {
							dirsToDelete.add(new File(stale.getLocalDirectory()));
						}
					}
				}
			}
			// Without this call, endTransaction rolls back every insert, update and delete of the
			// merge.
			mDb.setTransactionSuccessful();
		} finally {
			mDb.endTransaction();
		}

		for (File dir : dirsToDelete) {
			FileUtils.deleteDir(dir);
		}
	}

	/**
	 * Writes the book's thumbnail to its localThumbnailFileName and stores that name and the
	 * book's localDirectory.
	 */
	public void addBookThumbnail(Book book, byte[] thumbnail) throws IOException {
		// The file is written before the row is updated, so when writing throws, the stored names
		// stay as they were.
		writeFile(new File(book.getLocalThumbnailFileName()), thumbnail);

		ContentValues values = new ContentValues();
		values.put(COL_BOOK_LOCAL_DIRECTORY, book.getLocalDirectory());
		values.put(COL_BOOK_LOCAL_THUMBNAIL, book.getLocalThumbnailFileName());
		// Only the two path columns change, and the caller must have set both on the book
		// beforehand.
		mDb.update(TABLE_BOOKS, values, COL_ID + " = ?", new String[] { Long.toString(book.get_id()) });
	}

	/**
	 * Writes the page's thumbnail to its localThumbnailFileName and marks the page downloaded.
	 */
	public void addPageThumbnail(Book book, Page page, byte[] thumbnail) throws IOException {
		writeFile(new File(page.getLocalThumbnailFileName()), thumbnail);
		// The in-memory page is marked before the update, so the object and its row agree. The row
		// is found by the page's own _id, so the page must have been read from or stored by this
		// class.
		page.setState(Page.STATE_IS_DOWNLOADED);

		ContentValues values = new ContentValues();
		values.put(COL_PAGE_LOCAL_THUMBNAIL, page.getLocalThumbnailFileName());
		values.put(COL_PAGE_STATE, page.getState());
		mDb.update(TABLE_PAGES, values, COL_ID + " = ?", new String[] { Long.toString(page.get_id()) });
	}

	/**
	 * Unzips the downloaded content of a book from the cache directory into
	 * books/<id>/pdfs and marks the book downloaded. For a book delivered as one complete PDF, its
	 * first page is pointed at that PDF.
	 *
	 * @param zipFileName name of the zip in <external_app_dir>/cache
	 */
	public void addBookPDFContent(Book book, String zipFileName) throws IOException {
		File appDir = new File(Environment.getExternalStorageDirectory(), mContext.getString(R.string.external_app_dir));
		// E.g. with book id 42, the zip is read from <app dir>/cache/<zipFileName> and extracted
		// into <app dir>/books/42/pdfs.
		File zipFile = new File(new File(appDir, "cache"), zipFileName);
		File bookDir = new File(new File(appDir, "books"), Long.toString(book.get_id()));
		File pdfDir = new File(bookDir, "pdfs");
		if (!pdfDir.exists() && !pdfDir.mkdirs()) {
			throw new IOException("Cannot create directory " + pdfDir.getAbsolutePath());
		}

		List<String> fileNames = unzip(zipFile, pdfDir);
		// An empty archive throws before any row changes, so the book keeps its previous state.
		if (fileNames.isEmpty()) {
			throw new IOException("No files in " + zipFile.getAbsolutePath());
		}
		Log.d(TAG, "unzipped " + fileNames.size() + " files of book " + book.get_id() + " to " + pdfDir.getAbsolutePath());

		if (!TextUtils.isEmpty(book.getCompletePDFZip())) {
			List<Page> firstPages = getOrderedPagesForBook(book, 1);
			// Page PDF names are bare file names relative to pdfs/. If the first page's stored
			// name was not extracted, e.g. page1.pdf while the archive held only issue.pdf, the
			// first page is pointed at issue.pdf.
			if (!firstPages.isEmpty() && !fileNames.contains(firstPages.get(0).getLocalPdfFileName())) {
				Page firstPage = firstPages.get(0);
				firstPage.setLocalPdfFileName(firstPdf(fileNames));
				ContentValues pageValues = new ContentValues();
				pageValues.put(COL_PAGE_LOCAL_PDF, firstPage.getLocalPdfFileName());
				mDb.update(TABLE_PAGES, pageValues, COL_ID + " = ?", new String[] { Long.toString(firstPage.get_id()) });
			}
		}

		// The book row is updated last, so any earlier exception leaves the book not marked as
		// downloaded.
		book.setLocalDirectory(bookDir.getAbsolutePath());
		book.setState(Book.STATE_IS_DOWNLOADED);
		book.setModified(new Date());

		ContentValues values = new ContentValues();
		values.put(COL_BOOK_LOCAL_DIRECTORY, book.getLocalDirectory());
		values.put(COL_BOOK_STATE, book.getState());
		values.put(COL_BOOK_MODIFIED, book.getModified().getTime());
		mDb.update(TABLE_BOOKS, values, COL_ID + " = ?", new String[] { Long.toString(book.get_id()) });
	}

	/**
	 * Deletes the book's PDFs and sets it back to available on the server. Its thumbnails stay.
	 */
	public void revertBookToAvailableOnServer(Book book) throws IOException {
		if (book.getLocalDirectory() != null) {
			File pdfDir = new File(book.getLocalDirectory(), "pdfs");
			// A failed deletion throws before the state changes, so the row still shows the book
			// as downloaded.
			if (!FileUtils.deleteDir(pdfDir)) {
				throw new IOException("Could not delete " + pdfDir.getAbsolutePath());
			}
		}

		// Back in this state, the book is again a candidate for removal by addAvailableBooks once
		// the server stops listing it.
		book.setState(Book.STATE_IS_AVAILABLE_ON_SERVER);
		book.setModified(new Date());

		ContentValues values = new ContentValues();
		values.put(COL_BOOK_STATE, book.getState());
		values.put(COL_BOOK_MODIFIED, book.getModified().getTime());
		mDb.update(TABLE_BOOKS, values, COL_ID + " = ?", new String[] { Long.toString(book.get_id()) });
		Log.d(TAG, "reverted book " + book.get_id() + " to available on server");
	}

	/**
	 * Reverts every downloaded issue of the paper with this name.
	 */
	public void revertBooksToAvailableOnServerByName(String name) throws IOException {
		for (Book book : getBooksByName(name)) {
			// Any state other than available-on-server, null included, is reverted. The first
			// IOException stops the loop and leaves the later issues as they were.
			if (!Book.STATE_IS_AVAILABLE_ON_SERVER.equals(book.getState())) {
				revertBookToAvailableOnServer(book);
			}
		}
	}

	private Book findBookByIdentity(Book book) {
		// The publication date is bound as its millisecond count in text. The INTEGER affinity of
		// pubDate makes SQLite compare it as a number.
		Cursor c = mDb.query(TABLE_BOOKS, null,
				COL_BOOK_NAME + " = ? AND " + COL_BOOK_PUB_DATE + " = ? AND " + COL_BOOK_PRODUCT_ID + " = ?",
				new String[] { book.getName(), String.valueOf(millis(book.getPubDate())), book.getProductId() }, null, null, COL_ID + " ASC");
		try {
			if (c.moveToFirst()) {
				return bookFromCursor(c);
			}
			return null;
		} finally {
			c.close();
		}
	}

	/**
	 * Stores the server's data of a book already known, leaving its state and local files alone.
	 * Its pages take the list's thumbnail urls.
	 */
	private void updateServerData(Book book) {
		// Name, publication date and product id form the identity and stay as stored. Created,
		// localDirectory, thumbnail and state are local values and are left alone, so the rack
		// cut-off and the download state survive a merge.
		ContentValues values = new ContentValues();
		values.put(COL_BOOK_VERSION, book.getVersion());
		values.put(COL_BOOK_CR_DATE, millis(book.getCrDate()));
		values.put(COL_BOOK_URL_PATH, book.getUrlPath());
		values.put(COL_BOOK_ZIP, book.getZip());
		values.put(COL_BOOK_MODIFIED, millis(book.getModified()));
		values.put(COL_BOOK_ORDER, book.getOrder());
		values.put(COL_BOOK_CODE, book.getCode());
		values.put(COL_BOOK_COMPLETE_PDF_ZIP, book.getCompletePDFZip());
		String[] bookArgs = new String[] { Long.toString(book.get_id()) };
		mDb.update(TABLE_BOOKS, values, COL_ID + " = ?", bookArgs);

		if (book.getPages() != null) {
			for (Page page : book.getPages()) {
				page.setBookId(book.get_id());
				ContentValues pageValues = new ContentValues();
				pageValues.put(COL_PAGE_EXTERNAL_THUMBNAIL_URL, page.getExternalThumbnailUrl());
				// Pages are matched by book id and page number. A listed page with no stored row
				// is not added, and a stored page missing from the list stays.
				mDb.update(TABLE_PAGES, pageValues, COL_PAGE_BOOK_ID + " = ? AND " + COL_PAGE_NUMBER + " = ?",
						new String[] { Long.toString(book.get_id()), String.valueOf(page.getPageNumber()) });
			}
		}
	}

	/**
	 * Every column but _id; used only when a book is first inserted.
	 */
	private static ContentValues bookValues(Book book) {
		ContentValues values = new ContentValues();
		values.put(COL_BOOK_NAME, book.getName());
		values.put(COL_BOOK_VERSION, book.getVersion());
		values.put(COL_BOOK_PUB_DATE, millis(book.getPubDate()));
		values.put(COL_BOOK_CR_DATE, millis(book.getCrDate()));
		values.put(COL_BOOK_URL_PATH, book.getUrlPath());
		values.put(COL_BOOK_ZIP, book.getZip());
		values.put(COL_BOOK_CREATED, millis(book.getCreated()));
		values.put(COL_BOOK_MODIFIED, millis(book.getModified()));
		values.put(COL_BOOK_LOCAL_DIRECTORY, book.getLocalDirectory());
		values.put(COL_BOOK_LOCAL_THUMBNAIL, book.getLocalThumbnailFileName());
		values.put(COL_BOOK_STATE, book.getState());
		values.put(COL_BOOK_ORDER, book.getOrder());
		values.put(COL_BOOK_PRODUCT_ID, book.getProductId());
		values.put(COL_BOOK_CODE, book.getCode());
		values.put(COL_BOOK_COMPLETE_PDF_ZIP, book.getCompletePDFZip());
		return values;
	}

	private static ContentValues pageValues(Page page) {
		ContentValues values = new ContentValues();
		values.put(COL_PAGE_BOOK_ID, page.getBookId());
		values.put(COL_PAGE_NUMBER, page.getPageNumber());
		values.put(COL_PAGE_LOCAL_PDF, page.getLocalPdfFileName());
		values.put(COL_PAGE_LOCAL_THUMBNAIL, page.getLocalThumbnailFileName());
		values.put(COL_PAGE_STATE, page.getState());
		values.put(COL_PAGE_EXTERNAL_THUMBNAIL_URL, page.getExternalThumbnailUrl());
		return values;
	}

	/**
	 * Takes ownership of the cursor and closes it even when reading a row throws.
	 */
	private static List<Book> booksFromCursor(Cursor c) {
		List<Book> books = new ArrayList<Book>();
		try {
			while (c.moveToNext()) {
				books.add(bookFromCursor(c));
			}
		} finally {
			c.close();
		}
		return books;
	}

	private static Book bookFromCursor(Cursor c) {
		// Columns are looked up by name, so the cursor must come from a query returning all
		// columns, as the null projections in this class do.
		Book book = new Book(
				c.getLong(c.getColumnIndexOrThrow(COL_ID)),
				getString(c, COL_BOOK_NAME),
				getString(c, COL_BOOK_VERSION),
				getDate(c, COL_BOOK_PUB_DATE),
				getDate(c, COL_BOOK_CR_DATE),
				getString(c, COL_BOOK_URL_PATH),
				getString(c, COL_BOOK_ZIP),
				getDate(c, COL_BOOK_CREATED),
				getDate(c, COL_BOOK_MODIFIED),
				getString(c, COL_BOOK_LOCAL_DIRECTORY),
				getString(c, COL_BOOK_LOCAL_THUMBNAIL),
				getInteger(c, COL_BOOK_STATE),
				getInteger(c, COL_BOOK_ORDER));
		book.setProductId(getString(c, COL_BOOK_PRODUCT_ID));
		book.setCode(getString(c, COL_BOOK_CODE));
		book.setCompletePDFZip(getString(c, COL_BOOK_COMPLETE_PDF_ZIP));
		return book;
	}

	private static Page pageFromCursor(Cursor c) {
		Page page = new Page(
				c.getLong(c.getColumnIndexOrThrow(COL_PAGE_BOOK_ID)),
				getInteger(c, COL_PAGE_NUMBER),
				getString(c, COL_PAGE_LOCAL_PDF),
				getString(c, COL_PAGE_LOCAL_THUMBNAIL),
				getString(c, COL_PAGE_EXTERNAL_THUMBNAIL_URL),
				getInteger(c, COL_PAGE_STATE));
		// The Page constructor takes no row id, so it is set afterwards.
		page.set_id(c.getLong(c.getColumnIndexOrThrow(COL_ID)));
		return page;
	}

	private static String getString(Cursor c, String column) {
		int index = c.getColumnIndexOrThrow(column);
		// Checking isNull first keeps a NULL column null instead of turning it into a value.
		return c.isNull(index) ? null : c.getString(index);
	}

	/**
	 * Boxed through Integer.valueOf, so small values are the same objects as the STATE_
	 * constants that callers compare with ==.
	 */
	private static Integer getInteger(Cursor c, String column) {
		int index = c.getColumnIndexOrThrow(column);
		return c.isNull(index) ? null : Integer.valueOf(c.getInt(index));
	}

	private static Date getDate(Cursor c, String column) {
		int index = c.getColumnIndexOrThrow(column);
		// Without the isNull check, a NULL date would come back as a Date built from whatever
		// getLong returns, instead of null.
		return c.isNull(index) ? null : new Date(c.getLong(index));
	}

	private static Long millis(Date date) {
		// A null date becomes a null Long, which ContentValues stores as SQL NULL.
		return date == null ? null : date.getTime();
	}

	private static void writeFile(File file, byte[] bytes) throws IOException {
		File dir = file.getParentFile();
		// Missing parent directories are created, and an existing file is overwritten.
		if (dir != null && !dir.exists() && !dir.mkdirs()) {
			throw new IOException("Cannot create directory " + dir.getAbsolutePath());
		}
		OutputStream out = new BufferedOutputStream(new FileOutputStream(file));
		try {
			out.write(bytes);
		} finally {
			out.close();
		}
	}

	/**
	 * Extracts every file of the zip into dir, under its own name without the folders of the
	 * archive.
	 *
	 * @return the names of the extracted files, in the order of the archive
	 */
	private static List<String> unzip(File zipFile, File dir) throws IOException {
		List<String> fileNames = new ArrayList<String>();
		ZipInputStream zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)));
		try {
			ZipEntry entry;
			byte[] buffer = new byte[8192];
			while ((entry = zis.getNextEntry()) != null) {
				if (entry.isDirectory()) {
					continue;
				}
				// Only the base name is kept. Entries with the same name in different archive
				// folders end up in one file, the later one winning, and the name appears twice in
				// the list.
				String name = new File(entry.getName()).getName();
				OutputStream out = new BufferedOutputStream(new FileOutputStream(new File(dir, name)));
				try {
					// copy reads until the ZipInputStream reports the end of the current entry.
					// The buffer is reused for every entry.
					copy(zis, out, buffer);
				} finally {
					out.close();
				}
				fileNames.add(name);
			}
		} finally {
			zis.close();
		}
		return fileNames;
	}

	private static void copy(InputStream in, OutputStream out, byte[] buffer) throws IOException {
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
	}

	private static String firstPdf(List<String> fileNames) {
		for (String name : fileNames) {
			// The match is case-insensitive, e.g. ISSUE.PDF counts. With no PDF the first name is
			// taken, which needs a non-empty list, as addBookPDFContent guarantees.
			if (name.toLowerCase().endsWith(".pdf")) {
				return name;
			}
		}
		return fileNames.get(0);
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			// Raising DATABASE_VERSION makes the helper call onUpgrade on the next open.
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			Log.d(TAG, "creating database " + DATABASE_NAME);
			db.execSQL("CREATE TABLE " + TABLE_BOOKS + " ("
					+ COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ COL_BOOK_NAME + " TEXT, "
					+ COL_BOOK_VERSION + " TEXT, "
					+ COL_BOOK_PUB_DATE + " INTEGER, "
					+ COL_BOOK_CR_DATE + " INTEGER, "
					+ COL_BOOK_URL_PATH + " TEXT, "
					+ COL_BOOK_ZIP + " TEXT, "
					+ COL_BOOK_CREATED + " INTEGER, "
					+ COL_BOOK_MODIFIED + " INTEGER, "
					+ COL_BOOK_LOCAL_DIRECTORY + " TEXT, "
					+ COL_BOOK_LOCAL_THUMBNAIL + " TEXT, "
					+ COL_BOOK_STATE + " INTEGER, "
					+ COL_BOOK_ORDER + " INTEGER, "
					+ COL_BOOK_PRODUCT_ID + " TEXT, "
					+ COL_BOOK_CODE + " TEXT, "
					+ COL_BOOK_COMPLETE_PDF_ZIP + " TEXT);");
			db.execSQL("CREATE TABLE " + TABLE_PAGES + " ("
					+ COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ COL_PAGE_BOOK_ID + " INTEGER, "
					+ COL_PAGE_NUMBER + " INTEGER, "
					+ COL_PAGE_LOCAL_PDF + " TEXT, "
					+ COL_PAGE_LOCAL_THUMBNAIL + " TEXT, "
					+ COL_PAGE_STATE + " INTEGER, "
					+ COL_PAGE_EXTERNAL_THUMBNAIL_URL + " TEXT);");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Every stored book and page is dropped and the tables are recreated empty. Files
			// under books/ are not touched here.
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_BOOKS);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_PAGES);
			onCreate(db);
		}
	}
}
