package com.branetra.epaper.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.text.TextUtils;
import android.util.Xml;

import com.branetra.epaper.models.Book;
import com.branetra.epaper.models.Page;
import com.branetra.news.CustomApplication;
import com.branetra.news.R;
import com.branetra.news.utils.log.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.xml.sax.Attributes;

/**
 * Static helpers that refresh the server's book list, download a book's zip and thumbnails to
 * external storage, and broadcast progress as Intents.
 */
public class BookUtils {
	public static final String TAG = "BookUtils";
	/**
	 * id of the book whose download progress was notified in the broadcast
	 */
	public static final String BOOK_ID = "BOOK_ID";
	/**
	 * total amount of bytes to be downloaded for that particular book
	 */
	public static final String CONTENT_LENGTH = "CONTENT_LENGTH";
	/**
	 * amount of bytes downloaded for that particular book at the time this
	 * broadcast was submitted
	 */
	public static final String BYTES_DOWNLOADED = "BYTES_DOWNLOADED";
	/**
	 * message to display
	 */
	public static final String MESSAGE = "MESSAGE";
	/**
	 * intent that was broadcast to signal the download progress
	 */
	public static final String INTENT_DOWNLOAD_PROGRESS = "INTENT_DOWNLOAD_PROGRESS";
	/**
	 * preferences group containing sync info
	 */
	public static final String PREFS_GROUP_SYNC = "sync";
	/**
	 * last successful update of available books on server
	 */
	public static final String PREFS_KEY_LAST_SUCCESSFUL_AVAILABLE_BOOKS_UPDATE = "lastSuccessfulAvailableBooksUpdate";
	/**
	 * local name of the cache file for the XML retrieved from the server
	 * containing available books.
	 */
	public static final String AVAILABLE_BOOKS_CACHE_FILE_NAME = "object-master.xml";

	/**
	 * 30 * 1000 = 30000 ms. Like the socket timeout below, it is applied only to the first-page
	 * thumbnail GET in downloadBookThumbnail. All other requests use the client's own settings.
	 */
	public static final int CONNECTION_TIMEOUT_IN_MILLISECONDS = 30 * 1000;

	public static final int SOCKET_TIMEOUT_IN_MILLISECONDS = 50 * 1000;

	/**
	 * average size of a thumbnail in bytes; used for computing the progressbar
	 */
	private static final long AVERAGE_THUMBNAIL_SIZE_IN_BYTES = 150 * 1024;

	/**
	 * url path joined with the zip file name of the book record
	 */
	private static final int ZIP_URL_MODE_MADSACK = 0;

	/**
	 * use the complete_pdf_zip (or url_path) field of the book record plus hashed credentials
	 */
	private static final int ZIP_URL_MODE_WESER_KURIER = 1;

	/**
	 * use the complete_pdf_zip field of the book record
	 */
	private static final int ZIP_URL_MODE_NEWSCOPE_NEW = 2;

	private static final String XML_KEY_XML = "xml";
	private static final String XML_KEY_DS = "ds";
	private static final String XML_KEY_CONTENT = "content";
	private static final String XML_KEY_NAME = "name";
	private static final String XML_KEY_PRODUCT_ID = "product_id";
	private static final String XML_KEY_PUBDATE = "pubdate";
	private static final String XML_KEY_CRDATE = "crdate";
	private static final String XML_KEY_URL_PATH = "url_path";
	private static final String XML_KEY_COMPLETE_PDF_ZIP = "complete_pdf_zip";
	private static final String XML_KEY_ZIP = "zip";
	private static final String XML_KEY_CODE = "code";
	private static final String XML_KEY_VERSION = "version";
	private static final String XML_KEY_FILES = "files";
	private static final String XML_KEY_FILE = "file";
	private static final String XML_KEY_PDF = "pdf";
	private static final String XML_KEY_THUMB = "thumb";
	private static final String XML_KEY_PAGES = "pages";
	private static final String XML_KEY_PAGE = "page";
	private static final String XML_KEY_PAGE_FILE = "page_file";
	private static final String XML_KEY_PAGE_THUMB = "page_thumb";

	/**
	 * Posts the credentials as form fields, parses the returned XML and stores the books. It then
	 * fetches missing first-page thumbnails, records the sync time, caches the XML and rebuilds
	 * currentBooks. Every failure surfaces as CannotRefreshPapersException, and the repository is
	 * closed in finally in all cases.
	 */
	public static void updateAvailableBooks(Context context, HttpClient httpClient) throws CannotRefreshPapersException {
		Log.d(TAG, "updateAvailableBooks");
		HttpResponse httpResponse;

		HttpPost httpPost = new HttpPost(context.getString(R.string.available_books_url));
		HttpEntity httpEntity;
		String responseXML;

		ContentRepository contentRepository = null;
		try {
			contentRepository = new ContentRepository(context);
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			nvps.add(new BasicNameValuePair("USR", context.getString(R.string.available_books_username)));
			nvps.add(new BasicNameValuePair("PWD", context.getString(R.string.available_books_password)));
			try {
				httpPost.setEntity(new UrlEncodedFormEntity(nvps));
			} catch (UnsupportedEncodingException e) {
				throw new CannotRefreshPapersException("updateAvailableBooks() UnsupportedEncodingException", e);
			}
			try {
				httpResponse = httpClient.execute(httpPost);
			} catch (Exception e) {
				Log.e(TAG, "Cannot fetch new books", e);
				throw new CannotRefreshPapersException("updateAvailableBooks() " + e.getLocalizedMessage(), e);
			}
			Log.d(TAG, "HTTP Response Status: " + httpResponse.getStatusLine().toString());
			Log.d(TAG, "HTTP Response Content-Type: " + httpResponse.getHeaders("Content-Type")[0]);
			if (httpResponse != null) {
				try {
					httpEntity = httpResponse.getEntity();
					if (httpEntity == null) {
						Log.e(TAG, "Entity is empty");
						throw new CannotRefreshPapersException("updateAvailableBooks() EntityNullException ", new EntityNullException());
					}

					// UTF-8 is used only when the response declares no charset of its own.
					responseXML = EntityUtils.toString(httpEntity, "UTF-8");
					httpEntity.consumeContent();
					if (responseXML != null) {
						Log.d(TAG, "HTTP Response Body: " + responseXML);
						List<Book> newlyAvailableBooks = parseAvailableBooks(context, responseXML);
						contentRepository.addAvailableBooks(newlyAvailableBooks);
						// update thumbnail pictures in the background
						// (only for books which are marked STATE_IS_AVAILABLE_ON_SERVER)
						List<Book> availableBooksOnServer = contentRepository.getBooksForRack(new Date().getTime());
						for (Book b : availableBooksOnServer) {
							// The flag is polled once before each book, so a cancel takes effect
							// between thumbnail downloads. Books already added to the repository
							// stay stored.
							if (((CustomApplication) context.getApplicationContext()).isUpdateAvailableBooksJobBeingCancelled.get()) {
								Log.d(TAG, "Cancelled updateAvailableBooks in thumbnail download loop");
								// cancelled: leave without recording a successful update
								return;
							}
							if (b.getState() == Book.STATE_IS_AVAILABLE_ON_SERVER) {
								if (b.getLocalThumbnailFileName() == null || b.getLocalThumbnailFileName().equals("")) {
									// book with no local thumbnail
									downloadBookThumbnail(context, httpClient, contentRepository, b);
								}
							}
						}
						// The timestamp is committed before the XML is cached. An IOException from
						// the cache write therefore still leaves the new timestamp in place.
						SharedPreferences settings = context.getSharedPreferences(PREFS_GROUP_SYNC, Context.MODE_PRIVATE);
						SharedPreferences.Editor settingsEditor = settings.edit();
						Date updateTime = new Date();
						// downloadCompleteBook reads this value back to rebuild currentBooks for
						// the same rack time.
						settingsEditor.putLong(PREFS_KEY_LAST_SUCCESSFUL_AVAILABLE_BOOKS_UPDATE, (Long) updateTime.getTime());
						settingsEditor.commit();
						saveAvailableBooksXMLtoCache(context, responseXML);
						// An XML without books still updates the timestamp and cache but leaves
						// the UI list as it was.
						if (!newlyAvailableBooks.isEmpty()) {
							Log.d(TAG, "Last successful update of available books at " + updateTime);
							// update book order in UI, only if something changed, i.e. at least a single book was read from the XML file
							CustomApplication customApplication = (CustomApplication) context.getApplicationContext();
							synchronized (customApplication.currentBooks) {
								// first remove all current items...
								List<Book> currentBooksCopy = new ArrayList<Book>(customApplication.currentBooks);
								// Emptying in place keeps the same list object that other code
								// holds and synchronizes on.
								customApplication.currentBooks.removeAll(currentBooksCopy);
								// ...then add the new list.
								customApplication.currentBooks.addAll(contentRepository.getBooksForRack((Long) updateTime.getTime()));
							}

						}
					}

				} catch (Exception e) {
					Log.e(TAG, "Cannot refresh available book list", e);
					throw new CannotRefreshPapersException("updateAvailableBooks() " + e.getLocalizedMessage(), e);
				}
			}
		} finally {
			if (contentRepository != null)
				contentRepository.close();
		}

	}

	/**
	 * download thumbnail for available book and store it locally Messages and Error reports are posted to the log
	 * 
	 * Uses the first page as the thumbnail picture
	 * 
	 * @param context
	 * @param httpClient
	 * @param contentRepository
	 * @param book
	 * @throws CannotRefreshPapersException
	 */
	private static void downloadBookThumbnail(Context context, HttpClient httpClient, ContentRepository contentRepository, Book book) throws CannotRefreshPapersException,
			IOException {
		List<Page> pages = contentRepository.getOrderedPagesForBook(book, 1); // only fetch first page for thumbnail
		if (pages.size() == 0) {
			Log.w(TAG, "Found book with no pages, bookId = " + book.get_id());
		} else {
			Page firstPage = pages.get(0);

			String thumbNailUrl = firstPage.getExternalThumbnailUrl();
			if (thumbNailUrl == null || thumbNailUrl.equals("")) {
				// book with no thumbnail url
				Log.w(TAG, "Found book with no thumbnail url for first page, bookId = " + book.get_id());
			} else {
				HttpResponse thumbnailResponse;
				HttpGet thumbnailHttpGet = new HttpGet(firstPage.getExternalThumbnailUrl());

				HttpParams httpParameters = new BasicHttpParams();
				// Set the timeout in milliseconds until a connection is
				// established.
				HttpConnectionParams.setConnectionTimeout(httpParameters, CONNECTION_TIMEOUT_IN_MILLISECONDS);
				// Set the default socket timeout (SO_TIMEOUT)
				// in milliseconds which is the timeout for waiting for
				// data.
				HttpConnectionParams.setSoTimeout(httpParameters, SOCKET_TIMEOUT_IN_MILLISECONDS);
				thumbnailHttpGet.setParams(httpParameters);

				Log.d(TAG, "Now try to retrieve thumbnail " + thumbNailUrl);

				// On failure the caller's repository is closed here before throwing, and the
				// callers also close it in their finally blocks.
				try {
					thumbnailResponse = httpClient.execute(thumbnailHttpGet);
				} catch (IOException e) {
					Log.e(TAG, "Cannot fetch thumbnail", e);
					if (contentRepository != null) {
						contentRepository.close();
					}
					throw new CannotRefreshPapersException("Cannot fetch thumbnail", e);
				}

				if (thumbnailResponse != null) {
					Log.d(TAG, "HTTP Response Status: " + thumbnailResponse.getStatusLine().toString());
					Log.d(TAG, "HTTP Response Content-Type: " + thumbnailResponse.getHeaders("Content-Type")[0]);
					if (thumbnailResponse.getStatusLine().getStatusCode() != 200) {
						Log.d(TAG, "Skipped thumbnail download due to non-OK HTTP status code for " + book.getName());
					} else {
						HttpEntity thumbnailEntity = thumbnailResponse.getEntity();
						if (thumbnailEntity == null) {
							Log.w(TAG, "Entity is empty for first page thumbnail at " + thumbNailUrl);
						} else {
							// The whole body is read into memory; an empty body counts as no
							// thumbnail.
							byte[] thumbnailBlob = EntityUtils.toByteArray(thumbnailEntity);
							if (thumbnailBlob.length == 0) {
								Log.w(TAG, "Thumbnail blob is empty for first page thumbnail at " + thumbNailUrl);
							} else {
								// OK, everything is there. Persist thumbnail locally and inform database
								File externalStorageDir = Environment.getExternalStorageDirectory();
								File appDir = new File(externalStorageDir, context.getString(R.string.external_app_dir));
								if (!appDir.exists()) {
									appDir.mkdir();
								}
								File booksDir = new File(appDir, "books");
								if (!booksDir.exists()) {
									booksDir.mkdir();
								}
								// One folder per book id, e.g. id 42 gives
								// <external_app_dir>/books/42. A failed mkdir is not checked.
								File bookDir = new File(booksDir, Long.toString(book.get_id()));
								if (!bookDir.exists()) {
									if (bookDir.mkdir()) {
										Log.d(TAG, "created book directory for " + bookDir.getAbsolutePath());
									}
								}

								// directory was or has been created
								book.setLocalDirectory(bookDir.getAbsolutePath());
								// A random UUID name means a repeated download never reuses an
								// existing name. Only the path is set here, and the bytes go to
								// addBookThumbnail with the book.
								String localThumbnailName = UUID.randomUUID().toString();
								book.setLocalThumbnailFileName(bookDir.getAbsolutePath() + File.separator + "thumbnails" + File.separator + localThumbnailName);

								contentRepository.addBookThumbnail(book, thumbnailBlob);
							}
						}
					}
				} else {
					Log.d(TAG, "thumbnailResponse is empty");
				}
			}
		}
	}

	/**
	 * Saves XML gotten from the server containing all available books into a local file.
	 * 
	 * @param context
	 * @param availableBooksXML
	 *            the XML string to save locally
	 * @throws java.io.IOException
	 *             doing local file operations
	 */
	private static void saveAvailableBooksXMLtoCache(Context context, String availableBooksXML) throws IOException {
		FileOutputStream fos = context.openFileOutput(AVAILABLE_BOOKS_CACHE_FILE_NAME, Context.MODE_PRIVATE);
		// getBytes uses the platform default charset, which is UTF-8 on Android and matches the
		// decoding in getAvailableBooksXMLfromCache.
		fos.write(availableBooksXML.getBytes());
		fos.close();
	}

	/**
	 * reads the cached XML string containing all available books and returns it as a string
	 * 
	 * @param context
	 * @return the XML as a string
	 * @throws IOException
	 */
	private static String getAvailableBooksXMLfromCache(Context context) throws IOException {

		// Must resolve to the same file that openFileOutput wrote in the app's files directory. A
		// missing file throws FileNotFoundException.
		final String cacheFileNameWithPath = context.getFilesDir() + File.separator + AVAILABLE_BOOKS_CACHE_FILE_NAME;

		RandomAccessFile f = new RandomAccessFile(cacheFileNameWithPath, "r");
		// The byte array length is an int, so larger files are rejected instead of being truncated
		// by the cast.
		if (f.length() > Integer.MAX_VALUE) {
			Log.e(TAG, "Holy cow. The XML file for the available books is incredible large.");
			throw new IllegalStateException("Way too large XML file for available books");
		}
		byte[] b = new byte[(int) f.length()];
		f.readFully(b);
		f.close();

		return new String(b, "utf8");
	}

	/**
	 * Downloads the ZIP file that contains all the PDF files and the page thumbnails
	 * 
	 * @param context
	 * @param httpclient
	 * @param bookId
	 *            ID of the book to download
	 * @throws Exception
	 */
	public static void downloadCompleteBook(Context context, HttpClient httpclient, long bookId) throws Exception {
		File cacheDir = null;
		File externalStorageDir = null;
		File appDir = null;

		ContentRepository contentRepository = null;
		try {
			externalStorageDir = Environment.getExternalStorageDirectory();
			appDir = new File(externalStorageDir, context.getString(R.string.external_app_dir));
			if (!appDir.exists()) {
				appDir.mkdir();
			}
			File bookDir = new File(appDir, "books");
			if (!bookDir.exists()) {
				bookDir.mkdir();
			}
			cacheDir = new File(appDir, "cache");
			if (!cacheDir.exists()) {
				cacheDir.mkdir();
			}
			File bookInstanceDir = new File(bookDir, Long.toString(bookId));
			if (!bookInstanceDir.exists()) {
				if (bookInstanceDir.mkdir()) {
					Log.d(TAG, "created book directory for " + cacheDir.getAbsolutePath());
				}
			}

			contentRepository = new ContentRepository(context);
			Book book = contentRepository.findBookById(bookId);

			String zipURLstring = "";

			/* Erstelle die akute zipURL */
			if (context.getString(R.string.app_name).equals("WESER-KURIER")) {
				zipURLstring = BookUtils.createZipURL(book, ZIP_URL_MODE_WESER_KURIER);
			} else {
				zipURLstring = BookUtils.createZipURL(book, ZIP_URL_MODE_NEWSCOPE_NEW);
			}

			Map<String, Long> result = downloadBookZip(context, httpclient, cacheDir, zipURLstring, book);

			// Must equal the file name built in downloadBookZip.
			String pdfZipFileName = "book_" + bookId + ".zip";
			contentRepository.addBookPDFContent(book, pdfZipFileName);

			// Both keys are always present because manageProgressDialog either fills both or
			// throws.
			long total = result.get("total");
			long contentLength = result.get("contentLength");

			// Thumbnail progress continues from the zip's byte count against the same estimated
			// total.
			downloadThumbnails(context, httpclient, book, bookInstanceDir, total, contentLength);

			// update UI
			CustomApplication customApplication = (CustomApplication) context.getApplicationContext();
			synchronized (customApplication.currentBooks) {
				// update current list of downloaded papers.
				for (Book b : customApplication.currentBooks) {
					if (b.get_id() == book.get_id()) {
						b.setState(Book.STATE_IS_DOWNLOADED);
						Log.d(TAG, "Updating cache: book is download with id " + book.get_id());
					}
				}
			}

		} catch (Exception e) {
			// "not200" marks the 403 case from downloadBookZip; keeping it unwrapped lets callers
			// recognize it by message.
			if ("not200".equals(e.getMessage())) {
				throw e;
			}
			Log.e(TAG, "Could not download book " + bookId, e);
			throw new CannotDownloadBookException("downloadBook() " + e.getLocalizedMessage(), e);
		} finally {
			Log.d(TAG, "finally..");
			// delete cache dir in any case
			try {
				// The zip saved by manageProgressDialog lies in this folder and is removed with
				// it.
				FileUtils.deleteDir(new File(appDir,"cache"));
			} catch (Exception e2) {
				Log.e(TAG, "Could not remove cache dir after download (hopefully successful) of book " + bookId, e2);
			}

			// update UI
			SharedPreferences settings = context.getSharedPreferences(PREFS_GROUP_SYNC, Context.MODE_PRIVATE);
			// -1 is used when no successful sync has been recorded yet.
			long lastSuccessfulAvailableBooksUpdate = settings.getLong(BookUtils.PREFS_KEY_LAST_SUCCESSFUL_AVAILABLE_BOOKS_UPDATE, -1);
			CustomApplication customApplication = (CustomApplication) context.getApplicationContext();
			synchronized (customApplication.currentBooks) {
				// first remove all current items...
				List<Book> currentBooksCopy = new ArrayList<Book>(customApplication.currentBooks);
				customApplication.currentBooks.removeAll(currentBooksCopy);
				// ...then add the new list.
				customApplication.currentBooks.addAll(contentRepository.getBooksForRack(lastSuccessfulAvailableBooksUpdate));

			}

			if (contentRepository != null)
				contentRepository.close();
		}
	}

	public static Map<String, Long> downloadBookZip(Context context, HttpClient httpclient, File cacheDir, String zipURL, Book book) throws Exception {
		HttpResponse httpResponse;
		HttpEntity httpEntity;

		Map<String, Long> resultMap = null;

		Log.d(TAG, "Now try to retrieve zip " + zipURL);

		httpResponse = executeHttpRequestGet(httpclient, zipURL);

		int resp = httpResponse.getStatusLine().getStatusCode();
		// Only a 403, and only for the app_name checked here, aborts with the "not200" marker. Any
		// other status continues, and the body is saved as the zip.
		if (resp != 200 && context.getString(R.string.app_name).equals("HAZ E-Paper")) {
			Log.d(TAG, "response was not 200! got " + resp);
			if (resp == 403) {
				throw new CannotDownloadBookException("not200", new HttpResponseException(resp, httpResponse.getStatusLine().toString()));
			}
		}

		httpEntity = httpResponse.getEntity();

		if (httpEntity == null) {
			Log.w(TAG, "Entity is empty for zip url at " + zipURL);
			// downloadCompleteBook wraps this in CannotDownloadBookException.
			throw new CannotRefreshPapersException("downloadBook() EntityNullException", new EntityNullException());
		}
		Log.d(TAG, "length of zip archive: " + httpEntity.getContentLength());
		Log.d(TAG, "content-type of reply: " + httpEntity.getContentType());

		String pdfZipFileName = "book_" + book.get_id() + ".zip";
		File cachedPdfZipFileSD = new File(cacheDir, pdfZipFileName);

		resultMap = manageProgressDialog(context, cacheDir, book, httpEntity, cachedPdfZipFileSD);
		return resultMap;

	}

	/**
	 * Downloads the PDF zip file into the cache directory and broadcasts the progress.
	 * 
	 * @param context
	 *            The context.
	 * @param cacheDir
	 *            Where to save the files.
	 * @param book
	 *            The book whose zip file is downloaded.
	 * @param httpEntity
	 * @param cachedPdfZipFileSD
	 * @return the downloaded bytes ("total") and the expected download size ("contentLength")
	 * 
	 * @throws CannotDownloadBookException
	 */
	private static Map<String, Long> manageProgressDialog(Context context, File cacheDir, Book book, HttpEntity httpEntity, File cachedPdfZipFileSD) throws CannotDownloadBookException {
		long total = 0;
		long contentLength = 0;
		try {
			byte buf[] = new byte[8024];
			int numBytesRead;
			ContentRepository contentRespository = new ContentRepository(context);
			String completePDFZip = book.getCompletePDFZip();

			List<Page> pages = null;

			/* Wenn wir Thumbnails nutzen, müssen wir diese nicht mit einberechnen */
			if (completePDFZip != null && !TextUtils.isEmpty(completePDFZip)) {
				pages = contentRespository.getOrderedPagesForBook(book.get_id(), 1);
			} else {
				pages = contentRespository.getOrderedPagesForBook(book.get_id());
			}

			// The repository is closed before the transfer starts, so it is not held open during
			// the download.
			contentRespository.close();

			contentLength = calculateContentLength(pages, httpEntity);

			InputStream httpEntityInputStream = httpEntity.getContent();

			BufferedOutputStream cachedPdfZipFileSDOS = new BufferedOutputStream(new FileOutputStream(cachedPdfZipFileSD));
			// One broadcast is sent per read, that is per chunk of up to 8024 bytes. The loop ends
			// once read returns 0 or -1.
			do {
				numBytesRead = httpEntityInputStream.read(buf);
				total += numBytesRead;
				sendDownloadProgressNotification(context, book.get_id(), contentLength, total, context.getString(R.string.downloading_zip_archive));
				// Skips the write on the final read, whose count is not a byte length.
				if (numBytesRead > 0)
					cachedPdfZipFileSDOS.write(buf, 0, numBytesRead);
			} while (numBytesRead > 0);

			cachedPdfZipFileSDOS.flush();
			cachedPdfZipFileSDOS.close();
			httpEntityInputStream.close();

			Log.d(TAG, "Saved zip archive to " + cacheDir.getAbsoluteFile() + File.separator + cachedPdfZipFileSD.getName());

		} catch (Exception e) {
			Log.e(TAG, "Could not download zip archive " + e);
			throw new CannotDownloadBookException("downloadBook() " + e.getLocalizedMessage(), e);
		}

		// END: Download single zip

		Log.d(TAG, "Size of ZIP archive: " + total);
		// downloadCompleteBook reads these two keys back.
		Map<String, Long> resultMap = new HashMap<String, Long>();
		resultMap.put("total", total);
		resultMap.put("contentLength", contentLength);

		return resultMap;
	}

	/**
	 * Download all thumbnails.
	 * 
	 * @param context
	 * @param httpclient
	 * @param book
	 * @param bookDir
	 *            The book directory
	 * @param total
	 *            The amount of total progress.
	 * @param contentLength
	 *            The amount of the whole download.
	 * @throws CannotRefreshPapersException
	 * @throws IOException
	 */
	private static void downloadThumbnails(Context context, HttpClient httpclient, Book book, File bookDir, long total, long contentLength) throws CannotRefreshPapersException,
			IOException {
		// Every exception is logged and swallowed, so missing thumbnails never fail the book
		// download. Pages already in STATE_IS_DOWNLOADED are skipped.
		List<Page> pages = new ArrayList<Page>();

		// Book-Process: get all pages from this download
		try {
			String completePDFZip = book.getCompletePDFZip();

			/* only the first page thumbnail if we use ZIP-Files */
			if (completePDFZip != null && !TextUtils.isEmpty(completePDFZip)) {
				ContentRepository contentRepository = new ContentRepository(context);
				pages = contentRepository.getOrderedPagesForBook(book, 1);
				contentRepository.close();

				// An empty page list throws here, and the catch below absorbs it.
				Page page = pages.get(0);
				if (page.getState() != Page.STATE_IS_DOWNLOADED) {
					String thumbNailUrl = page.getExternalThumbnailUrl();

					if (thumbNailUrl == null || thumbNailUrl.equals("")) {
						Log.w(TAG, "Found book with no thumbnail url for page, bookId = " + book.get_id());
					} else {
						downloadThumbnailForOnePage(context, httpclient, page, book, total, contentLength, bookDir);
					}
				}
			} else {
				ContentRepository contentRepository = new ContentRepository(context);
				pages = contentRepository.getOrderedPagesForBook(book);
				contentRepository.close();

				for (Page page : pages) {
					// Compared by value because getState returns an Integer object.
					if (page.getState().intValue() != Page.STATE_IS_DOWNLOADED.intValue()) {
						String thumbNailUrl = page.getExternalThumbnailUrl();

						if (thumbNailUrl == null || thumbNailUrl.equals("")) {
							Log.w(TAG, "Found book with no thumbnail url for page, bookId = " + book.get_id());
						} else {
							downloadThumbnailForOnePage(context, httpclient, page, book, total, contentLength, bookDir);
						}

					}
				}
			}

		} catch (Exception e) {
			Log.e(TAG, "Could not download book thumbnails:" + book.get_id(), e);
		}
	}

	/**
	 * Download a thumbnail for an page
	 * 
	 * @param context
	 *            The context
	 * @param httpclient
	 * @param page
	 *            E.g. Journal page
	 * @param book
	 *            Book of this page
	 * @param total
	 *            The Download-status.
	 * @param contentLength
	 * @param bookDir
	 *            Book directory
	 * @throws CannotRefreshPapersException
	 */
	private static void downloadThumbnailForOnePage(Context context, HttpClient httpclient, Page page, Book book, long total, long contentLength, File bookDir)
			throws CannotRefreshPapersException {
		// Errors are logged, not thrown. The same total is passed for every page, so each page
		// reports the same progress base.
		try {
			sendDownloadProgressNotification(context, book.get_id(), contentLength, total, context.getString(R.string.downloading_thumbnails));

			HttpResponse thumbnailResponse = executeHttpRequestGet(httpclient, page.getExternalThumbnailUrl());

			if (thumbnailResponse != null) {
				Log.d(TAG, "HTTP Response Status: " + thumbnailResponse.getStatusLine().toString());
				Log.d(TAG, "HTTP Response Content-Type: " + thumbnailResponse.getHeaders("Content-Type")[0]);
				if (thumbnailResponse.getStatusLine().getStatusCode() != 200) {
					Log.d(TAG, "Skipped thumbnail download due to non-OK HTTP status code for " + book.getName());
				} else {
					HttpEntity thumbnailEntity = thumbnailResponse.getEntity();
					if (thumbnailEntity == null) {
						Log.w(TAG, "Entity is empty for page thumbnail at " + page.getExternalThumbnailUrl());
					} else {
						byte[] thumbnailBlob = EntityUtils.toByteArray(thumbnailEntity);
						if (thumbnailBlob.length == 0) {
							Log.w(TAG, "Thumbnail blob is empty for page thumbnail at " + page.getExternalThumbnailUrl());
						} else {
							// OK, everything is there. Persist thumbnail
							// locally and inform database
							String localThumbnailName = UUID.randomUUID().toString();
							page.setLocalThumbnailFileName(bookDir.getAbsolutePath() + File.separator + "thumbnails" + File.separator + localThumbnailName);

							// The reported progress is total plus one average thumbnail (153600
							// bytes).
							sendDownloadProgressNotification(context, book.get_id(), contentLength, total + AVERAGE_THUMBNAIL_SIZE_IN_BYTES, context.getString(R.string.downloading_zip_archive));

							// A fresh repository is opened for each page and closed right after
							// the insert.
							ContentRepository contentRespository = new ContentRepository(context);
							contentRespository.addPageThumbnail(book, page, thumbnailBlob);
							contentRespository.close();

						}
					}
				}
			} else {
				Log.d(TAG, "thumbnailResponse is empty");
			}
		} catch (Exception e) {
			Log.e(TAG, "Error when downloading thumbnail for one page", e);
		}
	}

	/**
	 * Execute a Http-GET Request
	 * 
	 * @param httpclient
	 * @param url
	 *            The URL for that GET-Request
	 * @return The result as HTTPResponse
	 */
	private static HttpResponse executeHttpRequestGet(HttpClient httpclient, String url) throws CannotRefreshPapersException {
		HttpResponse thumbnailResponse;
		HttpGet thumbnailHttpGet = new HttpGet(url);

		Log.d(TAG, "executeHttpRequestGet() " + url);

		try {
			thumbnailResponse = httpclient.execute(thumbnailHttpGet);
		} catch (IOException e) {
			throw new CannotRefreshPapersException("executeHttpRequestGet()  IOException", e);
		}

		return thumbnailResponse;
	}

	/**
	 * Calculate the whole contentLength of the download
	 * 
	 * @param pages
	 *            The Pages from the Book
	 * @param httpEntity
	 * @return The whole download content length
	 */
	private static long calculateContentLength(List<Page> pages, HttpEntity httpEntity) {
		long contentLength = 0;
		contentLength = httpEntity.getContentLength();
		for (Page page : pages) {
			if (page.getState().intValue() != Page.STATE_IS_DOWNLOADED.intValue()) {
				contentLength += AVERAGE_THUMBNAIL_SIZE_IN_BYTES; // add average overhead for thumbnail download
			}
		}
		return contentLength;
	}

	/**
	 * Erstellt die zipURL die an den ZIP-Provider gesendet wird.
	 * 
	 * @param book
	 * @param zipURLMode
	 *            Int: legt fest, wie die URL gebildet wird.
	 * @return Eine valide URL.
	 */
	private static String createZipURL(Book book, int zipURLMode) {

		String zipUrl, tmpURL, tmpUrl, password;
		SimpleDateFormat sdf1;
		String one, two;

		switch (zipURLMode) {
		case ZIP_URL_MODE_WESER_KURIER:
			tmpURL = book.getCompletePDFZip();

			if (tmpURL != null && !TextUtils.isEmpty(tmpURL)) {
				one = tmpURL;
				two = tmpURL;
			} else {
				one = book.getUrlPath();
				two = book.getUrlPath();
			}

			if (one.indexOf("?") != -1) {
				one = one.substring(0, one.indexOf("?"));
			}

			// The default time zone is used, the same one that parsed pubdate in
			// parseAvailableBooks, so the formatted day matches the day in the XML.
			sdf1 = new SimpleDateFormat("yyyyMMdd");
			String yyyymmdd = sdf1.format(book.getPubDate());

			String versionString = book.getVersion();
			String codeString = book.getCode();

			// username is "<yyyyMMdd>_<version>_<code>". Both username and password are passed
			// through MiscUtils.md5 before they go into the url.
			String username = yyyymmdd + "_" + versionString + "_" + codeString;
			password = one.replace(":", "");
			password = password.replace("/", "");
			password += yyyymmdd + "_" + versionString;
			password = new StringBuffer(password).reverse().toString();

			Log.d(TAG, "username: " + username);

			String usernameMD5 = MiscUtils.md5(username);
			String passwordMD5 = MiscUtils.md5(password);

			// The unstripped url is used here, and the hashed credentials are appended with '&'
			// after any query it already has.
			zipUrl = two + "&username=" + usernameMD5 + "&password=" + passwordMD5;

			Log.d(TAG, "zipURL: " + zipUrl);
			break;
		case ZIP_URL_MODE_NEWSCOPE_NEW:
			tmpUrl = book.getCompletePDFZip();

			// TextUtils.isEmpty treats null and "" alike, so both fall back to url_path.
			if (TextUtils.isEmpty(tmpUrl)) {
				zipUrl = book.getUrlPath();
			} else {
				zipUrl = tmpUrl;
			}

			Log.d(TAG, "zipURL: " + zipUrl);
			break;
		case ZIP_URL_MODE_MADSACK:
		default:
			// Any unknown mode also lands here and joins url_path and zip with "/".
			zipUrl = book.getUrlPath() + "/" + book.getZip();
			break;

		}
		return zipUrl;
	}

	@SuppressWarnings("unused")
	private static void testExceptionMessage() throws CannotRefreshPapersException {
		throw new CannotRefreshPapersException("testException() EmptyListException", new EmptyListException());
	}

	/**
	 * Fire an Intent that propagates the current download status of a particular book (or paper)
	 * 
	 * @param c
	 *            The context of the download
	 * @param bookId
	 * @param contentLength
	 *            The Size of the Zip-File
	 * @param total
	 *            The current size of download
	 * @param message
	 *            The message shown to the user
	 */
	private static void sendDownloadProgressNotification(Context c, long bookId, long contentLength, long total, String message) {
		// Receivers must filter on the same concatenation of broadcast_prefix and
		// INTENT_DOWNLOAD_PROGRESS.
		Intent downloadProgress = new Intent(c.getString(R.string.broadcast_prefix) + INTENT_DOWNLOAD_PROGRESS);
		downloadProgress.putExtra(BOOK_ID, bookId);
		downloadProgress.putExtra(CONTENT_LENGTH, contentLength);
		downloadProgress.putExtra(BYTES_DOWNLOADED, total);
		downloadProgress.putExtra(MESSAGE, message);
		c.sendBroadcast(downloadProgress);
	}

	/**
	 * Parse state lives in static fields shared by every call. parseAvailableBooks must therefore
	 * not run on two threads at once. currentOrder is reset per parse and currentPageNumber per
	 * <content>.
	 */
	private static Integer currentPageNumber;
	private static Integer currentOrder;
	private static final int AVAILABLE_BOOKS_FORMAT_MADSACK = 0;
	private static final int AVAILABLE_BOOKS_FORMAT_NEWSCOPE = 1;

	/**
	 * parses the XML list of books that are available from the server
	 * 
	 * @param c
	 *            Context.
	 * @param xmlString
	 *            The full XML string that was received from the server. No validation checks are performed if this is really a XML list of available books.
	 * @return A list of {@link Book} descriptions.
	 */
	public static List<Book> parseAvailableBooks(Context c, String xmlString) {

		final Context context = c;
		final List<Book> availableBooks = new ArrayList<Book>();
		final Book currentBook = new Book();
		final Page currentPage = new Page();

		// assuming new available books list supersedes the old one, reset the ordering to 0
		currentOrder = 0;

		RootElement root = new RootElement(XML_KEY_XML);
		Element ds = root.getChild(XML_KEY_DS);

		ds.setEndElementListener(new EndElementListener() {
			public void end() {
				Log.d(TAG, "paper (<ds>) finished.");
			}
		});
		ds.setStartElementListener(new StartElementListener() {
			public void start(Attributes attributes) {
				Log.d(TAG, "paper (<ds>) started.");
			}
		});

		Element content = ds.getChild(XML_KEY_CONTENT);
		content.setStartElementListener(new StartElementListener() {

			public void start(Attributes attributes) {
				Log.d(TAG, "book (<content>) started.");
				currentPageNumber = 0;
				// currentOrder starts at 0 for each parse, so the first book in the XML gets order
				// 1, the second order 2, and so on.
				currentOrder++;
				currentBook.setPages(new ArrayList<Page>());
			}

		});

		content.setEndElementListener(new EndElementListener() {
			public void end() {
				Log.d(TAG, "book (<content>) ended, " + currentPageNumber.toString() + " pages");
				currentBook.setCreated(new Date());
				currentBook.setModified(currentBook.getCreated());
				currentBook.setOrder(currentOrder);
				currentBook.setState(Book.STATE_IS_AVAILABLE_ON_SERVER);
				// Stored books never carry a null productId.
				if (currentBook.getProductId() == null) {
					currentBook.setProductId("");
				}

				// A copy is stored because currentBook is reused for the next <content>. Only name
				// and productId are cleared below, so any other element missing from the next book
				// keeps the previous book's value.
				availableBooks.add(new Book(currentBook));

				// when book is added, reset state for next book being parsed from the XML
				currentBook.setName("");
				currentBook.setProductId("");
			}
		});

		Element name = content.getChild(XML_KEY_NAME);
		name.setEndTextElementListener(new EndTextElementListener() {
			public void end(String name) {
				Log.d(TAG, "name: " + name);

				// "Hauptprodukt" is replaced by the localized resource string
				if (name.equals("Hauptprodukt")) {
					name = context.getString(R.string.hauptprodukt);
				}

				currentBook.setName(name);
			}
		});

		Element productId = content.getChild(XML_KEY_PRODUCT_ID);
		productId.setEndTextElementListener(new EndTextElementListener() {
			public void end(String productId) {
				Log.d(TAG, "product_id: " + productId);
				currentBook.setProductId(productId);
			}
		});

		Element pubDate = content.getChild(XML_KEY_PUBDATE);

		pubDate.setEndTextElementListener(new EndTextElementListener() {
			public void end(String date) {
				Log.d(TAG, "pubDate: " + date);
				Date pubDate = new Date();

				try {
					/*
					 * date contains date and a pointless time. Strip away the time to set the standard time 00:00
					 */
					String tmpString = date.substring(0, 8) + "0000";
					SimpleDateFormat pubDateFormat = new SimpleDateFormat("yyyyMMddHHmm");
					pubDate = pubDateFormat.parse(tmpString);
				} catch (Exception e) {
					Log.w(TAG, "Could not convert pubDate " + date, e);
				}

				currentBook.setPubDate(pubDate);
			}
		});

		Element crDate = content.getChild(XML_KEY_CRDATE);

		crDate.setEndTextElementListener(new EndTextElementListener() {
			public void end(String date) {
				Log.d(TAG, "crDate: " + date);
				Date crDate = new Date();

				try {
					/*
					 * date contains date and a pointless time. Strip away the time to set the standard time 00:00
					 */
					String tmpString = date.substring(0, 8) + "0000";
					// Same rule as pubdate: a missing or malformed value falls back to the current
					// time.
					SimpleDateFormat pubDateFormat = new SimpleDateFormat("yyyyMMddHHmm");
					crDate = pubDateFormat.parse(tmpString);
				} catch (Exception e) {
					Log.w(TAG, "Could not convert crDate " + date, e);
				}

				currentBook.setCrDate(crDate);
			}
		});

		Element urlPath = content.getChild(XML_KEY_URL_PATH);
		urlPath.setEndTextElementListener(new EndTextElementListener() {
			public void end(String urlPath) {
				Log.d(TAG, "urlPath: " + urlPath);
				currentBook.setUrlPath(urlPath);
			}
		});

		Element completePDFZip = content.getChild(XML_KEY_COMPLETE_PDF_ZIP);

		completePDFZip.setEndTextElementListener(new EndTextElementListener() {
			public void end(String completePDFZip) {
				Log.d(TAG, "completePDFZip: " + completePDFZip);
				currentBook.setCompletePDFZip(completePDFZip);
			}
		});

		Element zip = content.getChild(XML_KEY_ZIP);
		zip.setEndTextElementListener(new EndTextElementListener() {
			public void end(String zip) {
				Log.d(TAG, "zip: " + zip);
				currentBook.setZip(zip);
			}
		});

		Element code = content.getChild(XML_KEY_CODE);
		code.setEndTextElementListener(new EndTextElementListener() {
			public void end(String code) {
				Log.d(TAG, "code: " + code);
				currentBook.setCode(code);
			}
		});

		Element version = content.getChild(XML_KEY_VERSION);
		version.setEndTextElementListener(new EndTextElementListener() {
			public void end(String version) {
				Log.d(TAG, "version: " + version);
				currentBook.setVersion(version);
			}
		});

		// The page element layout is chosen by comparing two string resources. Anything other than
		// the first format uses pages/page.
		if (c.getString(R.string.availableBooksFormat).equals(c.getString(R.string.ePaper_format_madsack))) {
			createPages(currentBook, currentPage, content, AVAILABLE_BOOKS_FORMAT_MADSACK);
		} else {
			createPages(currentBook, currentPage, content, AVAILABLE_BOOKS_FORMAT_NEWSCOPE);
		}

		try {
			// Any parse failure becomes an unchecked RuntimeException. updateAvailableBooks
			// catches it and wraps it in CannotRefreshPapersException.
			Xml.parse(xmlString, root.getContentHandler());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		return availableBooks;
	}

	/**
	 * Function for creating the Pages of an Book.
	 * 
	 * @param currentBook
	 *            Information about the running book.
	 * @param currentPage
	 *            Informations about the page, which will be parsed.
	 * @param content
	 * @param availableBooksFormat
	 *            selects the XML description of the pages (files/file or pages/page).
	 */
	private static void createPages(final Book currentBook, final Page currentPage, Element content, int availableBooksFormat) {
		switch (availableBooksFormat) {
		case AVAILABLE_BOOKS_FORMAT_MADSACK:
			Element files = content.getChild(XML_KEY_FILES);
			Element file = files.getChild(XML_KEY_FILE);

			file.setEndElementListener(new EndElementListener() {
				@Override
				public void end() {
					Log.d(TAG, "< file> tag ended>");
					// A copy of the shared page is appended when each file element closes; the
					// next file overwrites currentPage.
					currentBook.getPages().add(new Page(currentPage));
				}
			});
			Element pdf = file.getChild(XML_KEY_PDF);
			pdf.setEndTextElementListener(new EndTextElementListener() {
				public void end(String pdf) {
					Log.d(TAG, "pdf page " + currentPageNumber.toString() + ": " + pdf);
					currentPage.setPageNumber(currentPageNumber);
					currentPage.setLocalPdfFileName(pdf);
					currentPage.setState(Page.STATE_IS_AVAILABLE_ON_SERVER);
					currentPageNumber++;
				}
			});

			Element thumb = file.getChild(XML_KEY_THUMB);
			thumb.setEndTextElementListener(new EndTextElementListener() {
				public void end(String thumb) {
					Log.d(TAG, "thumb: " + thumb);
					currentPage.setExternalThumbnailUrl(thumb);
				}
			});
			break;
		default:
			Element pages = content.getChild(XML_KEY_PAGES);
			Element page = pages.getChild(XML_KEY_PAGE);

			page.setEndElementListener(new EndElementListener() {
				@Override
				public void end() {
					Log.d(TAG, "<page> tag ended>");
					currentBook.getPages().add(new Page(currentPage));
				}
			});
			Element page_file = page.getChild(XML_KEY_PAGE_FILE);
			page_file.setEndTextElementListener(new EndTextElementListener() {
				public void end(String page_file) {
					Log.d(TAG, "pdf page " + currentPageNumber.toString() + ": " + page_file);
					currentPage.setPageNumber(currentPageNumber);
					currentPage.setLocalPdfFileName(page_file);
					currentPage.setState(Page.STATE_IS_AVAILABLE_ON_SERVER);
					currentPageNumber++;
				}
			});

			Element page_thumb = page.getChild(XML_KEY_PAGE_THUMB);
			page_thumb.setEndTextElementListener(new EndTextElementListener() {
				public void end(String page_thumb) {
					Log.d(TAG, "thumb: " + page_thumb);
					currentPage.setExternalThumbnailUrl(page_thumb);
				}
			});
			break;
		}
	}

	/**
	 * resume a book download, i.e. change state of book to STATE_IS_AVAILABLE_ON_SERVER from whatever status it has now
	 * 
	 * @param context
	 * @param bookId
	 *            Id of book to revert back.
	 * @throws IOException
	 */
	public static void revertBookToAvailableOnServer(Context context, Long bookId) throws IOException {
		ContentRepository contentRespository = null;
		try {
			contentRespository = new ContentRepository(context);
			Book book = contentRespository.findBookById(bookId);
			contentRespository.revertBookToAvailableOnServer(book);
		} finally {
			if (contentRespository != null)
				contentRespository.close();
		}
	}

	/**
	 * reverts all books with the given name to STATE_IS_AVAILABLE_ON_SERVER
	 * 
	 * @param context
	 * @param name
	 *            name of the books to revert
	 * @throws IOException
	 */
	public static void deleteBooksByName(Context context, String name) throws IOException {
		ContentRepository contentRespository = null;
		try {
			contentRespository = new ContentRepository(context);
			contentRespository.revertBooksToAvailableOnServerByName(name);
		} finally {
			if (contentRespository != null)
				contentRespository.close();
		}
	}

	/**
	 * download only thumbnails for all books of supplement or original paper
	 * 
	 * @param context
	 * @param httpclient
	 * @param bookName
	 * @throws java.io.IOException
	 * @throws CannotRefreshPapersException
	 */
	public static void downloadOldThumbnails(Context context, HttpClient httpclient, String bookName) throws IOException, CannotRefreshPapersException {
		ContentRepository contentRespository = null;
		try {
			contentRespository = new ContentRepository(context);
			List<Book> books = contentRespository.getBooksByName(bookName);

			for (Book b : books) {
				if (b.getState() == Book.STATE_IS_AVAILABLE_ON_SERVER) {
					if (b.getLocalThumbnailFileName() == null || b.getLocalThumbnailFileName().equals("")) {
						// book with no local thumbnail
						downloadBookThumbnail(context, httpclient, contentRespository, b);
					}
				}
			}
		} finally {
			if (contentRespository != null)
				contentRespository.close();
		}
	}

}
