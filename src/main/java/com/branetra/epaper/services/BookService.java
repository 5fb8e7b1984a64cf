/*
 * Runs book download, delete and thumbnail jobs for the e-paper reader as an IntentService, so
 * queued intents are handled one at a time on a worker thread. onCreate builds one shared HTTP
 * client and registers a receiver that can shut down that client's connections to cancel a
 * download; onDestroy unregisters the receiver and shuts the client down. onHandleIntent reads a
 * prefixed action-name extra and sends it to one of four private handlers. Each handler delegates
 * the real work to BookUtils and reports the outcome with a sticky broadcast whose action and
 * extra keys all begin with the broadcast_prefix string resource.
 */
package com.branetra.epaper.services;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;

import com.branetra.epaper.models.Book;
import com.branetra.epaper.util.AuthUtils;
import com.branetra.epaper.util.BookUtils;
import com.branetra.epaper.util.CannotDownloadBookException;
import com.branetra.epaper.util.CannotRefreshPapersException;
import com.branetra.epaper.util.ContentRepository;
import com.branetra.epaper.util.MiscUtils;
import com.branetra.news.CustomApplication;
import com.branetra.news.R;
import com.branetra.news.modules.tracking.TrackingUtils;
import com.branetra.news.utils.log.Log;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.text.SimpleDateFormat;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

/**
 * Downloads and deletes books
 */
public class BookService extends IntentService {
	/**
	 * Action names are passed as the value of the prefixed INTENT_EXTRAS_ACTION_NAME extra, and
	 * are compared with the prefix added in front of them.
	 */
	public static final String INTENT_EXTRAS_ACTION_DOWNLOAD_BOOK = "INTENT_EXTRAS_ACTION_DOWNLOAD_BOOK";
	public static final String INTENT_EXTRAS_ACTION_DELETE_BOOK = "INTENT_EXTRAS_ACTION_DELETE_BOOK";
	public static final String INTENT_EXTRAS_ACTION_DELETE_BOOKS_BY_NAME = "INTENT_EXTRAS_ACTION_DELETE_BOOKS_BY_NAME";
	public static final String INTENT_EXTRAS_ACTION_DOWNLOAD_OLD_THUMBNAILS = "INTENT_EXTRAS_ACTION_DOWNLOAD_OLD_THUMBNAILS";
	public static final String INTENT_EXTRAS_ACTION_NAME = "INTENT_EXTRAS_ACTION_NAME";
	public static final String INTENT_EXTRAS_BOOK_ID = "INTENT_EXTRAS_BOOK_ID";
	public static final String INTENT_EXTRAS_BOOK_PUBDATE = "INTENT_EXTRAS_BOOK_PUBDATE";
	public static final String INTENT_EXTRAS_BOOK_NAME = "INTENT_EXTRAS_BOOK_NAME";
	/**
	 * Boolean extra on download results: false only when the server's auth data says the user may
	 * not read the book, and true for offline and error failures too.
	 */
	public static final String INTENT_EXTRAS_VALID_USER = "INTENT_EXTRAS_VALID_USER";
	public static final String INTENT_EXTRAS_ERROR_CAUSE = "ACTION_ERROR_CAUSE";
	/**
	 * Result broadcast actions are sent sticky, with the broadcast prefix in front of each name.
	 */
	public static final String ACTION_BOOK_DOWNLOADED = "ACTION_BOOK_DOWNLOADED";
	public static final String ACTION_BOOK_DOWNLOAD_FAILURE = "ACTION_BOOK_DOWNLOAD_FAILURE";
	/**
	 * Incoming broadcast action that makes the receiver shut down the shared client's connection
	 * manager.
	 */
	public static final String ACTION_CANCEL_BOOK_DOWNLOADS = "ACTION_CANCEL_BOOK_DOWNLOADS";
	public static final String ACTION_BOOK_DELETED = "ACTION_BOOK_DELETED";
	public static final String ACTION_BOOK_FAILED_TO_DELETE = "ACTION_BOOK_FAILED_TO_DELETE";
	public static final String ACTION_BOOKS_DELETED_BY_NAME = "ACTION_BOOKS_DELETED_BY_NAME";
	public static final String ACTION_BOOK_FAILED_TO_DELETE_BY_NAME = "ACTION_BOOK_FAILED_TO_DELETE_BY_NAME";
	public static final String ACTION_BOOK_DOWNLOADED_OLD_THUMBNAILS = "ACTION_BOOK_DOWNLOADED_OLD_THUMBNAILS";
	public static final String ACTION_FAILED_TO_DOWNLOAD_OLD_THUMBNAILS = "ACTION_FAILED_TO_DOWNLOAD_OLD_THUMBNAILS";

	// milliseconds
	public static final int CONNECTION_TIMEOUT_IN_MILLISECONDS = 30000;
	/**
	 * Read timeout of 50 seconds, against the 30-second connect timeout above; both are set on
	 * each client that buildHttpClient can return.
	 */
	public static final int SOCKET_TIMEOUT_IN_MILLISECONDS = 50000;
	/**
	 * Built in onCreate and shared by every handler and by the cancel receiver, so all downloads
	 * use the same connection manager.
	 */
	private HttpClient httpClient = null;
	private static final String TAG = "BookService";
	/**
	 * Guards onDestroy so it only unregisters a receiver that onCreate has registered.
	 */
	private Boolean mReceiversRegistered = false;

    /**
     * Returns a pooled HTTP 1.1 client with UTF-8 content, the timeouts above and a user agent
     * built from the app's version name. If any step throws, it falls back to a plain
     * DefaultHttpClient with the same charset and timeouts, and the user-agent template is then
     * used as is, without formatting in the version.
     */
    private HttpClient buildHttpClient(Context context) {
        DefaultHttpClient ret = null;
        HttpParams params = null;
        ClientConnectionManager ccm = null;
        try {
            KeyStore trustStore = KeyStore.getInstance(KeyStore
                    .getDefaultType());
            // Loading with null arguments makes an empty key store, which is then passed to the
            // SSLSocketFactory superclass constructor.
            trustStore.load(null, null);

            SSLSocketFactory sf = new MySSLSocketFactory(trustStore);

            params = new BasicHttpParams();
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
            HttpConnectionParams.setConnectionTimeout(params,
                    CONNECTION_TIMEOUT_IN_MILLISECONDS);
            HttpConnectionParams.setSoTimeout(params,
                    SOCKET_TIMEOUT_IN_MILLISECONDS);

            // Stays empty if the package lookup fails, so the user-agent format still gets an
            // argument.
            String version = "";
            try {
                version = context.getPackageManager().getPackageInfo(
                        context.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                Log.w(TAG, "package not found?", e);
            }
            HttpProtocolParams.setUserAgent(params,
                    String.format(context.getString(R.string.user_agent), version));

            // http goes to port 80 with plain sockets and https to port 443 through
            // MySSLSocketFactory.
            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory
                    .getSocketFactory(), 80));
            registry.register(new Scheme("https", sf, 443));

            // A thread-safe manager, so the cancel receiver and onDestroy can shut it down from
            // other threads while a download is using it.
            ccm = new ThreadSafeClientConnManager(params, registry);
            ret = new DefaultHttpClient(ccm, params);
        } catch (Exception e) {
            // don't care the reason. A simpler approach.
            params = new BasicHttpParams();
            HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
            HttpConnectionParams.setConnectionTimeout(params,
                    CONNECTION_TIMEOUT_IN_MILLISECONDS);
            HttpConnectionParams.setSoTimeout(params,
                    SOCKET_TIMEOUT_IN_MILLISECONDS);
            HttpProtocolParams.setUserAgent(params, context.getString(R.string.user_agent));
            ret = new DefaultHttpClient(params);
        }
        return ret;
    }

	/**
	 * Creates HTTPS sockets from a TLS SSLContext built with the platform's default key and trust
	 * managers, instead of the superclass's socket setup, and keeps the superclass hostname
	 * verifier.
	 */
	private class MySSLSocketFactory extends SSLSocketFactory {
		SSLContext sslContext = SSLContext.getInstance("TLS");

		public MySSLSocketFactory(KeyStore truststore)
                throws NoSuchAlgorithmException, KeyManagementException,
                KeyStoreException, UnrecoverableKeyException {
			super(truststore);

			// platform default trust managers
			sslContext.init(null, null, null);
		}
        @Override
        public Socket createSocket(Socket socket, String host, int port,
                boolean autoClose) throws IOException, UnknownHostException {
            // Layers TLS over an existing socket, then checks the host name against the handshake;
            // verify throws an IOException if the name does not match, so a mismatched socket is
            // never returned.
            SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host,
                    port, autoClose);
            getHostnameVerifier().verify(host, sslSocket);
            return sslSocket;
        }
        @Override
        public Socket createSocket() throws IOException {
            // Unconnected socket; the connection manager connects it later.
            return sslContext.getSocketFactory().createSocket();
        }
	}

	/**
	 * True only when there is an active network that is connected or connecting. No active
	 * network, or any exception from the connectivity service, gives false.
	 */
	public boolean isOnline() {
		try {
			ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo ni = cm.getActiveNetworkInfo();
			if (ni != null) {
				return ni.isConnectedOrConnecting();
			} else {
				return false;
			}
		} catch (Exception e) {
			Log.d(TAG, "Could not use Connectivity Manager", e);
			return false;
		}
	}
	
	/**
	 * Listens for two prefixed actions, but only the cancel action is acted on. Cancelling shuts
	 * down the shared client's connection manager, which closes its connections under any running
	 * request.
	 */
	private final BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.d(TAG, "broadcast received for action " + action);

			// cancel book downloads
			if (action.equals(getString(R.string.broadcast_prefix) + ACTION_CANCEL_BOOK_DOWNLOADS)) {
				httpClient.getConnectionManager().shutdown();
			}
		}
	};

	/**
	 * Created as the service is constructed, so it is bound to that thread's looper, and the
	 * receiver's onReceive runs there rather than on the intent worker thread.
	 */
	private final Handler mHandler = new Handler();

	public BookService() {
		super("BookService");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();

		// The client must exist before the receiver is registered, because a cancel broadcast uses
		// it.
		httpClient = buildHttpClient(this);
		
		IntentFilter intentToReceiveFilter = new IntentFilter();
		intentToReceiveFilter.addAction(getString(R.string.broadcast_prefix) + "ACTION_AVAILABLE_BOOKS_UPDATED");
		intentToReceiveFilter.addAction(getString(R.string.broadcast_prefix) + ACTION_CANCEL_BOOK_DOWNLOADS);
		// Registered with no required permission and delivered through mHandler.
		registerReceiver(mIntentReceiver, intentToReceiveFilter, null, mHandler);
		mReceiversRegistered = true;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mReceiversRegistered) {
			unregisterReceiver(mIntentReceiver);
			mReceiversRegistered = false;
		}
		
		// Shuts down the client's connection manager on a new thread, so onDestroy does not wait
		// while its connections are closed.
		Runnable runnableShutdown = new Runnable() {
			public void run() {
				httpClient.getConnectionManager().shutdown();
			}			
		};
		Thread shutdownThread = new Thread(runnableShutdown);
		shutdownThread.start();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle bundle = intent.getExtras();
		// The extra key and the value it holds both carry the broadcast prefix; an action name
		// that matches none of the four branches is ignored.
		String actionName = bundle.getString(getString(R.string.broadcast_prefix) + INTENT_EXTRAS_ACTION_NAME);
		
		if (actionName.equals(getString(R.string.broadcast_prefix) + INTENT_EXTRAS_ACTION_DOWNLOAD_BOOK)) {
			// Bundle.getLong returns 0 when the id extra is absent.
			Long bookId = bundle.getLong(getString(R.string.broadcast_prefix) + INTENT_EXTRAS_BOOK_ID);
			downloadBook(bookId);
		} else if (actionName.equals(getString(R.string.broadcast_prefix) + INTENT_EXTRAS_ACTION_DELETE_BOOK)) {
			Long bookId = bundle.getLong(getString(R.string.broadcast_prefix) + INTENT_EXTRAS_BOOK_ID);
			deleteBook(bookId);
		} else if (actionName.equals(getString(R.string.broadcast_prefix) + INTENT_EXTRAS_ACTION_DELETE_BOOKS_BY_NAME)) {
			String bookName = bundle.getString(getString(R.string.broadcast_prefix) + INTENT_EXTRAS_BOOK_NAME);
			deleteBookByName(bookName);
		} else if (actionName.equals(getString(R.string.broadcast_prefix) + INTENT_EXTRAS_ACTION_DOWNLOAD_OLD_THUMBNAILS)) {
			String bookName = bundle.getString(getString(R.string.broadcast_prefix) + INTENT_EXTRAS_BOOK_NAME);
			downloadOldThumbnails(bookName);
		}
	}
	
	/**
	 * Downloads older thumbnails for the named book and broadcasts success or failure with the
	 * book name. It fails at once, without a download, when MiscUtils reports the device offline.
	 */
	private void downloadOldThumbnails(String bookName) {
		try {			
			Log.d(TAG, "Intent received to download old thumbs for book " + bookName);
			
			if (!new MiscUtils().isOnline(this)) {
				Log.e(TAG, "Offline. Cannot download old thumbnails");
				Intent intent = new Intent(getString(R.string.broadcast_prefix) + ACTION_FAILED_TO_DOWNLOAD_OLD_THUMBNAILS);
				intent.putExtra(getString(R.string.broadcast_prefix) + INTENT_EXTRAS_BOOK_NAME, bookName);				
				sendStickyBroadcast(intent);
			} else {
				CustomApplication app = (CustomApplication)getApplication();
				// Application-wide flag, set for the whole download so other code can see that it
				// is running.
				app.downloadOldThumbsIsRunning.set(true);
				
				try {
					BookUtils.downloadOldThumbnails(this, httpClient, bookName);		
				} finally {
					app.downloadOldThumbsIsRunning.set(false);
				}
				
				Intent intent = new Intent(getString(R.string.broadcast_prefix) + ACTION_BOOK_DOWNLOADED_OLD_THUMBNAILS);
				intent.putExtra(getString(R.string.broadcast_prefix) + INTENT_EXTRAS_BOOK_NAME, bookName);
				sendStickyBroadcast(intent);
				Log.d(TAG, "Sent broadcast about finished " + getString(R.string.broadcast_prefix) 
						+ " "+ ACTION_BOOK_DOWNLOADED_OLD_THUMBNAILS + " for book " + bookName);
			}	
		} catch (Exception e) {
		    Log.e(TAG, "Could not download old thumbnails for book " + bookName, e);
			Intent intent = new Intent(getString(R.string.broadcast_prefix) + ACTION_FAILED_TO_DOWNLOAD_OLD_THUMBNAILS);
			intent.putExtra(getString(R.string.broadcast_prefix) + INTENT_EXTRAS_BOOK_NAME, bookName);			
			sendStickyBroadcast(intent);
		}		
	}
	
	/**
	 * Hands the id to BookUtils.revertBookToAvailableOnServer, then broadcasts deleted or
	 * failed-to-delete; both broadcasts carry the id.
	 */
	private void deleteBook(Long bookId) {
		try {
			Log.d(TAG, "Intent received to delete book");
			
			BookUtils.revertBookToAvailableOnServer(this, bookId);
			
			Intent intent = new Intent(getString(R.string.broadcast_prefix) + ACTION_BOOK_DELETED);
			intent.putExtra(getString(R.string.broadcast_prefix) + INTENT_EXTRAS_BOOK_ID, bookId);
			sendStickyBroadcast(intent);
			Log.d(TAG, "Sent broadcast about finished " + getString(R.string.broadcast_prefix) 
					+ " "+ ACTION_BOOK_DELETED + " for book id " + bookId);
		} catch(Exception e) {
			Log.e(TAG, "Cannot delete book", e);
			Intent intent = new Intent(getString(R.string.broadcast_prefix) + ACTION_BOOK_FAILED_TO_DELETE);
			intent.putExtra(getString(R.string.broadcast_prefix) + INTENT_EXTRAS_BOOK_ID, bookId);
			sendStickyBroadcast(intent);
		}
	}
	
	/**
	 * Deletes every book for the given name through BookUtils, then broadcasts the outcome with
	 * the name, so listeners can match it to their request.
	 */
	private void deleteBookByName(String bookName) {
		try {
			Log.d(TAG, "Intent received to delete books by name for " + bookName);
			
			BookUtils.deleteBooksByName(this, bookName);
			
			Intent intent = new Intent(getString(R.string.broadcast_prefix) + ACTION_BOOKS_DELETED_BY_NAME);
			intent.putExtra(getString(R.string.broadcast_prefix) + INTENT_EXTRAS_BOOK_NAME, bookName);
			sendStickyBroadcast(intent);
			Log.d(TAG, "Sent broadcast about finished " + getString(R.string.broadcast_prefix) 
					+ " "+ ACTION_BOOKS_DELETED_BY_NAME + " for book name " + bookName);
		} catch(Exception e) {
			Log.e(TAG, "Cannot delete book by name", e);
			Intent intent = new Intent(getString(R.string.broadcast_prefix) + ACTION_BOOK_FAILED_TO_DELETE_BY_NAME);
			intent.putExtra(getString(R.string.broadcast_prefix) + INTENT_EXTRAS_BOOK_NAME, bookName);
			sendStickyBroadcast(intent);
		}
	}
	
	/**
	 * Checks the network, then loads the auth XML and checks that the user may read the book, then
	 * downloads it. On a "not200" failure it refreshes the book list and retries once. Each path
	 * ends in one sticky broadcast: downloaded, or download failure with a valid-user flag and,
	 * for caught exceptions, an error cause.
	 */
	private void downloadBook(Long bookId) {
		try {
			Log.d(TAG, "Intent received to start loading book");
			
			if (!new MiscUtils().isOnline(this)) {
				Log.e(TAG, "Offline. Cannot refresh list of available books");
				Intent intentForOfflineReading = new Intent(getString(R.string.broadcast_prefix) + ACTION_BOOK_DOWNLOAD_FAILURE);
				intentForOfflineReading.putExtra(getString(R.string.broadcast_prefix) + INTENT_EXTRAS_BOOK_ID, bookId);
				// Offline is reported with the valid-user flag true, so listeners do not treat it
				// as an auth failure.
				intentForOfflineReading.putExtra(getString(R.string.broadcast_prefix) + INTENT_EXTRAS_VALID_USER, true);				
				sendStickyBroadcast(intentForOfflineReading);
			} else {
				String xmlAuth = new AuthUtils().loadAuthXml(httpClient, this);
				if (!AuthUtils.isReadableForUser(xmlAuth, bookId, this)) {					
					Log.e(TAG, "Unauthorized. Cannot download book.");
					ContentRepository contentRepository = new ContentRepository(this);
					Book book = contentRepository.findBookById(bookId);
					contentRepository.close();
					
					if (book == null) {
						// Its null message goes to the generic catch below, so the failure
						// broadcast then has a null error cause.
						throw new IllegalStateException();
					}
					
					// The pub date extra is the book's date in yyyy-MM-dd form, followed by a
					// comma and the product id when the filterByProductId resource is true.
					SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
					String bookPubDate = df.format(book.getPubDate());
					
					if(getResources().getBoolean(R.bool.filterByProductId)) {
						bookPubDate += "," + book.getProductId();
					}
					
					Intent intent = new Intent(getString(R.string.broadcast_prefix) + ACTION_BOOK_DOWNLOAD_FAILURE);
					intent.putExtra(getString(R.string.broadcast_prefix) + INTENT_EXTRAS_BOOK_ID, bookId);
					intent.putExtra(getString(R.string.broadcast_prefix) + INTENT_EXTRAS_BOOK_PUBDATE, bookPubDate);				
					intent.putExtra(getString(R.string.broadcast_prefix) + INTENT_EXTRAS_VALID_USER, false);				
					sendStickyBroadcast(intent);	
				} else {
					// Logs one tracking event per authorized download attempt, before the download
					// starts.
					TrackingUtils.getTracker(this).trackEvent(
							R.string.tracking_event_category_epaper, //category
							R.string.tracking_event_action_download, //action 
							R.string.tracking_event_label_login);//label
					try {
						BookUtils.downloadCompleteBook(this, httpClient, bookId);
					} catch(Exception e) {
						// "not200" is the message this code checks for a server response other
						// than 200; any other exception is rethrown to the outer catches.
						if ("not200".equals(e.getMessage())) {
							// refresh the available books and retry once with the matching book
							ContentRepository contentRepository = new ContentRepository(this);
							Book book = contentRepository.findBookById(bookId);
							contentRepository.close();
							
							// Refreshing the list can give the same issue a new row id, so the
							// book is found again by name, pub date and product id.
							BookUtils.updateAvailableBooks(this, httpClient);
							
							contentRepository = new ContentRepository(this);
							List<Book> books = contentRepository.getBooksByName(book.getName());
							for (Book book1 : books) {
								if (book1.getPubDate().equals(book.getPubDate())
								&& book1.getProductId().equals(book.getProductId())) {
									// If nothing matches, bookId keeps its old value and the retry
									// uses that id.
									bookId = book1.get_id();
									break;
								}
							}
							contentRepository.close();
							
							// Single retry: a second failure is not caught here and goes to the
							// outer handlers, whose broadcast carries the id that was retried.
							BookUtils.downloadCompleteBook(this, httpClient, bookId);				
						} else {
							throw e;
						}
					}					
					Intent intent = new Intent(getString(R.string.broadcast_prefix) + ACTION_BOOK_DOWNLOADED);
					// Carries the id that was actually downloaded, which after a retry may differ
					// from the id in the request.
					intent.putExtra(getString(R.string.broadcast_prefix) + INTENT_EXTRAS_BOOK_ID, bookId);		
					intent.putExtra(getString(R.string.broadcast_prefix) + INTENT_EXTRAS_VALID_USER, true);
					sendStickyBroadcast(intent);
					Log.d(TAG, "Sent broadcast about finished " + getString(R.string.broadcast_prefix) 
							+ ACTION_BOOK_DOWNLOADED + " for book id " + bookId);
				}
			}		
		} catch(CannotRefreshPapersException e) {
			// These two custom exceptions give their own error cause for the broadcast; any other
			// exception uses its message.
			Log.e(TAG, "Cannot refresh list of available books", e.getCause());
			Intent intent = new Intent(getString(R.string.broadcast_prefix) + ACTION_BOOK_DOWNLOAD_FAILURE);
			intent.putExtra(getString(R.string.broadcast_prefix) + INTENT_EXTRAS_BOOK_ID, bookId);
			intent.putExtra(getString(R.string.broadcast_prefix) + INTENT_EXTRAS_VALID_USER, true);
			intent.putExtra(getString(R.string.broadcast_prefix) + INTENT_EXTRAS_ERROR_CAUSE, e.getErrorCause());
			sendStickyBroadcast(intent);
		} catch(CannotDownloadBookException e) {
			Log.e(TAG, "Cannot download books", e.getCause());
			Intent intent = new Intent(getString(R.string.broadcast_prefix) + ACTION_BOOK_DOWNLOAD_FAILURE);
			intent.putExtra(getString(R.string.broadcast_prefix) + INTENT_EXTRAS_BOOK_ID, bookId);
			intent.putExtra(getString(R.string.broadcast_prefix) + INTENT_EXTRAS_VALID_USER, true);
			intent.putExtra(getString(R.string.broadcast_prefix) + INTENT_EXTRAS_ERROR_CAUSE, e.getErrorCause());
			sendStickyBroadcast(intent);
		} catch(Exception e) {
			// Catches everything else, including rethrown download errors and the
			// IllegalStateException above, and reports the user as valid.
			Log.e(TAG, "Cannot refresh list of available books", e.getCause());
			Intent intent = new Intent(getString(R.string.broadcast_prefix) + ACTION_BOOK_DOWNLOAD_FAILURE);
			intent.putExtra(getString(R.string.broadcast_prefix) + INTENT_EXTRAS_BOOK_ID, bookId);
			intent.putExtra(getString(R.string.broadcast_prefix) + INTENT_EXTRAS_VALID_USER, true);
			intent.putExtra(getString(R.string.broadcast_prefix) + INTENT_EXTRAS_ERROR_CAUSE, e.getMessage());
			sendStickyBroadcast(intent);
		}
	}
}
