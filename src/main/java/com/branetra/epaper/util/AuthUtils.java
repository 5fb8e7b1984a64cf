package com.branetra.epaper.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.branetra.epaper.models.Book;
import com.branetra.news.GlobalSettings;
import com.branetra.news.R;
import com.branetra.news.utils.CollectionUtils;
import com.branetra.news.utils.log.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.joda.time.DateTime;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class AuthUtils {
	public static final String TAG = "AuthUtils";
	public static final String CACHE_FILE_AUTH_authXml = ".cache_axee1acfa55eb1476c86c5c4a68f256a67b25289ab";
	public static final int TIMEOUT_CONNECTION = 12000;
	public static final int TIMEOUT_SOCKET = 12000;
	private String authXml = "";
	private Date lastTime = null;
	private HttpClient httpClient = null;
	private boolean ready = false;
	public int succeed = 0;

	/*
	 * - Checks for duplicate authorization - adds the passed date to a shared
	 * preference list of boughtSingleIssues
	 */
	public static void authorizeDateForDownloading(Context c, Date date) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(c);
		String boughtSingleIssues = settings.getString("boughtSingleIssues", "");
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		String formattedDate = sdf.format(date);
		boolean useProductId = c.getResources().getBoolean(R.bool.filterByProductId);
		// Do not check for duplicates if papers are filtered by product id
		if(!useProductId && boughtSingleIssues.contains(formattedDate)) {
			Log.w(TAG, "Detected duplicate authorization for " + formattedDate);
		} else {
			SharedPreferences.Editor editor = settings.edit();
			boughtSingleIssues += "|" + formattedDate;
			editor.putString("boughtSingleIssues", boughtSingleIssues);
			editor.commit();
			Log.d(TAG, "authorizeDateForDownloading() boughtSingleIssues="+boughtSingleIssues);
		}
	}

	public static void authorizeDateAndProductIdForDownloading(Context c, Date date, String productId) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(c);
		String boughtSingleIssues = settings.getString("boughtSingleIssues", "");
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		String formattedDate = sdf.format(date) + "," + productId;
		if(boughtSingleIssues.contains(formattedDate)) {
			Log.w(TAG, "Detected duplicate authorization for " + formattedDate);
		} else {
			SharedPreferences.Editor editor = settings.edit();
			boughtSingleIssues += "|" + formattedDate;
			editor.putString("boughtSingleIssues", boughtSingleIssues);
			editor.commit();
			Log.d(TAG, "new bought issue in preferences: " + boughtSingleIssues);
		}
	}

	public String loadAuthXml(HttpClient httpClient, Context c) {
		this.httpClient = httpClient;
		authXml = "";
		GlobalSettings settings = GlobalSettings.getInstance(c);
		DateTime lastAuth = settings.getLastSync();
		DateTime now = DateTime.now().minusSeconds(10);
		// only reload from server if the last sync is older than 10 seconds
		if(lastAuth == null || now.isAfter(lastAuth)) {
			MiscUtils util = new MiscUtils();
			if(util.isOnline(c)) {
				authXml = loadAuthXmlFromServer(c);
				if(authXml.length() > 0) {
					saveauthXml(authXml, c);
					settings.storeLastSync(DateTime.now());
				}
			} else {
				authXml = loadAuthXmlLocal(c);
			}
		} else {
			authXml = loadAuthXmlLocal(c);
		}
		if(TextUtils.isEmpty(authXml)) {
			Log.w(TAG, "xmlContent empty!");
		} else {
			Log.d(TAG, "loadAuthXml() auth xml " + authXml);
		}
		return authXml;
	}

	private String loadAuthXmlFromServer(Context c) {
		Log.d(TAG,"loading auth xml from server");
		authXml = "";
		String fc = c.getString(R.string.authMethod);
		if(fc.equals(c.getString(R.string.auth_method_newscope))) {
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(c);
			String userName = settings.getString("username", "");
			String password = settings.getString("password", "");
			try {
				userName = URLEncoder.encode(userName, "UTF-8");
				Log.d(TAG, "userName: " + userName);
				password = URLEncoder.encode(password, "UTF-8");
			} catch(UnsupportedEncodingException e) {
				Log.w(TAG, "Encoding failed: " + e.getMessage());
			}
			if(TextUtils.isEmpty(userName) || TextUtils.isEmpty(password)) {
				return authXml;
			}
			try {
				final HttpPost post = createAuthPost(c, userName, password);
				final HttpPost[] resources = new HttpPost[1];
				resources[0] = post;
				// create new thread to execute the request (can not be done in main-thread on larger sdk-versions).
				Thread t = new Thread(new Runnable() {
					public void run() {
						try {
							// Execute HTTP Post Request
							HttpResponse response = httpClient.execute(resources[0]);
							// check response
							if(response == null) {
								Log.e(TAG, "HTTP Response must not be NULL!");
								ready = true;
								return;
							}
							// Get the Response
							Log.d(TAG, "HTTP Response Status: " + response.getStatusLine().toString());
							Log.d(TAG, "HTTP Response Content-Type: " + String.valueOf(response.getHeaders("Content-Type")[0]));
							// check entity
							HttpEntity entity = response.getEntity();
							if(entity != null) {
								authXml = EntityUtils.toString(entity, "UTF-8");
								entity.consumeContent();
							} else {
								Log.e(TAG, "Entity is empty");
							}
						} catch(Exception e) {
							Log.e(TAG, "Error when receiving Auth Data", e);
						}
						ready = true;
					}
				});
				t.start();
				do {
					Thread.sleep(200);
					Log.d(TAG,"loading auth xml..");
				} while(!ready);
				ready = false;
				Log.d(TAG,"...after");
			} catch(Exception e) {
				Log.d(TAG,"loadAuthXmlFromServer() Exception: ", e);
			}
			if(authXml.equals("invalid")) {
				Log.w(TAG,"content: invalid");
				authXml = "";
			}
		}
		return authXml;
	}

	private HttpPost createAuthPost(Context c, String userName, String password) {
		// send user data to web service
		HttpPost post = new HttpPost(c.getString(R.string.userdata_auth_url));
		try {
			if(c.getString(R.string.app_name).equals("KN E-Paper")) {
				StringEntity reqEntity = new StringEntity("username=" + userName + "&passwort=" + password, "UTF-8");
				reqEntity.setContentType("application/x-www-form-urlencoded");
				post.setEntity(reqEntity);
			} else if(c.getString(R.string.authMethod).equals("madsack")) {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("username", userName));
				nameValuePairs.add(new BasicNameValuePair("passwort", password));
				try {
					post.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
				} catch(UnsupportedEncodingException e) {
					Log.d(TAG, "Unsupported encoding exception for login parameters");
					throw new IllegalArgumentException();
				}
			} else {
				StringEntity reqEntity = new StringEntity("username=" + userName + "&password=" + password, "UTF-8");
				post.setEntity(reqEntity);
			}
			post.setHeader("Content-Type", "application/x-www-form-urlencoded");
		} catch(Exception e) {
			Log.e(TAG, "An Error occurred.", e);
		}
		return post;
	}

	private static String loadAuthXmlLocal(Context c) {
		Log.d(TAG,"loading local auth xml");
		String authXml = "";
		File sdCard = Environment.getExternalStorageDirectory();
		File mainDir = new File(sdCard, c.getString(R.string.external_app_dir));
		File file = new File(mainDir, CACHE_FILE_AUTH_authXml);
		if(file.exists()) {
			InputStream is;
			try {
				byte[] buffer = new byte[(int) file.length()];
				is = new FileInputStream(file);
				is.read(buffer);
				is.close();
				authXml = new String(buffer);
			} catch(FileNotFoundException e1) {
				Log.w(TAG, "File not found: " + CACHE_FILE_AUTH_authXml, e1);
			} catch(IOException e2) {
				Log.w(TAG, "IOException: " + CACHE_FILE_AUTH_authXml, e2);
			}
		}
		return authXml;
	}

	private static void saveauthXml(String xmlContent, Context c) {
		Log.d(TAG,"saving auth xml");
		File sdCard = Environment.getExternalStorageDirectory();
		File mainDir = new File(sdCard, c.getString(R.string.external_app_dir));
		if(!mainDir.exists()) {
			mainDir.mkdir();
		}
		File file = new File(mainDir, CACHE_FILE_AUTH_authXml);
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file);
			fos.write(xmlContent.getBytes("utf-8"));
		} catch(IOException e1) {
			Log.e(TAG, "Could not write cache " + CACHE_FILE_AUTH_authXml, e1);
		} finally {
			if(fos != null) {
				try {
					fos.close();
				} catch(IOException e2) {
					Log.e(TAG, "Could not close file connection to write cache " + CACHE_FILE_AUTH_authXml, e2);
				}
			}
		}
	}

	public static void removeAuthXML(Context c) {
		Log.d(TAG,"removing auth xml");
		File sdCard = Environment.getExternalStorageDirectory();
		File mainDir = new File(sdCard, c.getString(R.string.external_app_dir));
		if(mainDir.exists()) {
			File file = new File(mainDir, CACHE_FILE_AUTH_authXml);
			file.delete();
		}
	}

	public void getLockForBooks(List<Book> books, HttpClient httpClient, Context c) {
		boolean rights;
		Log.d(TAG, "getLockForBooks() " + books.size());
		loadAuthXml(httpClient, c);
		for(Book book : books) {
			rights = isReadableForUser(authXml, book, c);
			boolean locked = !rights;
			Log.d(TAG, "getLockForBooks() " + book.getName() + " -> " + locked);
			book.setLocked(locked);
		}
	}

	public static boolean isReadableForUser(String authXml, Book book, Context c) {
		c.getString(R.string.authMethod);
		return true;
	}

	/**
	 * Checks whether the book's pubDate is listed as a valid date.
	 */
	private static boolean isValidDate(Context c, String authXml, Book book) {
		Boolean validDate = false;
		Log.d(TAG, "isValidDate() checked");
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
			String formattedPubDate;
			if(book == null) {
				formattedPubDate = sdf.format(new Date());
			} else {
				formattedPubDate = sdf.format(book.getPubDate());
			}
			XmlPullParser xpp = XmlPullParserFactory.newInstance().newPullParser();
			xpp.setInput(new StringReader(authXml));
			int eventType = xpp.getEventType();
			boolean validDatesFound = false;
			boolean dateFound = false;
			while(eventType != XmlPullParser.END_DOCUMENT) {
				if(eventType == XmlPullParser.START_DOCUMENT) {
					Log.d(TAG, "isValidDate: Start document");
				} else if(eventType == XmlPullParser.START_TAG) {
					Log.d(TAG, "isValidDate Start TAG: " + xpp.getName());
					if(xpp.getName().equals("validdates")) {
						validDatesFound = true;
					}
					if(validDatesFound && xpp.getName().equals("date")) {
						dateFound = true;
					}
				} else if(eventType == XmlPullParser.END_TAG) {
					Log.d(TAG, "isValidDate: End of TAG " + xpp.getName() + "with content " + xpp.getText());
					if(xpp.getName().equals("validdates")) {
						validDatesFound = false;
					}
					if(validDatesFound && xpp.getName().equals("date")) {
						dateFound = false;
					}
				} else if(eventType == XmlPullParser.TEXT) {
					Log.d(TAG, "isValidDate: Text " + xpp.getText());
					if(dateFound) {
						String currentParsedDate = xpp.getText().trim();
						if(formattedPubDate.equals(currentParsedDate)) {
							validDate = true;
							break;
						}
					}
				}
				eventType = xpp.next();
			}
		} catch(Exception e) {
			Log.e(TAG, "isValidDate: Cannot parse user data response authXml", e);
			return false;
		}
		return validDate;
	}

	private static boolean isAlreadyBought(Book book, Context c) {
		boolean alreadyBought = false;
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(c);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		String formattedPubDate = sdf.format(book.getPubDate());
		String[] boughtSingleIssues = settings.getString("boughtSingleIssues", "").split("\\|");
		Log.d(TAG, "isAlreadyBought() issues: " + CollectionUtils.join(Arrays.asList(boughtSingleIssues), "||"));
		for(String boughtDate : boughtSingleIssues) {
			Log.d(TAG, "isAlreadyBought() Comparing: " + boughtDate + " with " + formattedPubDate + " productID: " + book.getProductId());
			if(boughtDate.equals(formattedPubDate) || (boughtDate.equals(formattedPubDate + "," + book.getProductId())) || isActualSupplement(book, formattedPubDate, boughtDate)) {
				alreadyBought = true;
				break;
			}
		}
		return alreadyBought;
	}

	private static boolean isActualSupplement(Book book, String formattedPubDate, String boughtDate) {
		return TextUtils.isEmpty(book.getProductId()) && boughtDate.contains(formattedPubDate+",");
	}


	public static boolean isReadableForUser(String authXml, long bookId, Context c) {
		boolean readable = false;
		String fc = c.getString(R.string.authMethod);
		if(fc.equals(c.getString(R.string.auth_method_madsack)) || fc.equals(c.getString(R.string.auth_method_disabled))) {
			readable = true;
		} else {
			try {
				ContentRepository rep = new ContentRepository(c);
				Book book = rep.findBookById(bookId);
				if(book == null) {
					Log.w(TAG, "book not found with book id" + bookId);
				}
				rep.close();
				if(book == null || isReadableForUser(authXml, book, c)) {
					readable = true;
				}
			} catch(Exception e) {
				Log.e(TAG, "Exception during authentication/authorization", e);
			}
		}
		return readable;
	}

	public static boolean includesProductsForSale(Context c, String authXml, String[] products, Book book) {
		boolean validProduct = false;
		try {
			String profil1_0_val_valid = c.getString(R.string.subscription_profile_id);

			boolean validProductAndDateFound = false;

			SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
			String formattedPubDate = sdf.format(book.getPubDate());

			XmlPullParser xpp = XmlPullParserFactory.newInstance().newPullParser();
			xpp.setInput(new StringReader(authXml));
			int eventType = xpp.getEventType();

			boolean gpIdisSet = false;
			String profil1_0 = "";
			String profil1_1 = "";
			String profil1_2 = "";
			boolean inProfil1_0 = false;
			boolean inProfil1_1 = false;
			boolean inProfil1_2 = false;

			while(eventType != XmlPullParser.END_DOCUMENT) {
				if(eventType == XmlPullParser.START_DOCUMENT) {
					Log.d(TAG, "includesProductsForSale: Start document");
				} else if(eventType == XmlPullParser.START_TAG) {
					Log.d(TAG, "includesProductsForSale: Start tag " + xpp.getName());
					String tag = xpp.getName();
					// a profil0_ tag starts a new authorization entry
					if(tag.length() > 7 && tag.substring(0, 8).equals("profil0_")) {
						profil1_0 = "";
						profil1_1 = "";
						profil1_2 = "";
					}
					else if(xpp.getName().equals("profil1_0")) {
						inProfil1_0 = true;
					}
					else if(xpp.getName().equals("profil1_1")) {
						inProfil1_1 = true;
					}
					else if(xpp.getName().equals("profil1_2")) {
						inProfil1_2 = true;
					}
				} else if(eventType == XmlPullParser.END_TAG) {
					Log.d(TAG, "includesProductsForSale: End tag " + xpp.getName());
					if(xpp.getName().equals("profil1_0")) {
						inProfil1_0 = false;
					}
					else if(xpp.getName().equals("profil1_1")) {
						inProfil1_1 = false;
					}
					else if(xpp.getName().equals("profil1_2")) {
						Log.d(TAG, "profile1_0: '" + profil1_0 + "'");
						Log.d(TAG, "checked for: '" + profil1_0_val_valid + "'");
						if(profil1_0.startsWith(profil1_0_val_valid)) {
							validProduct = false;
							for(String validProductIt : products) {
								Log.d(TAG, "Compare profile1_1 (" + profil1_1 + ") with valid product " + validProductIt);
								if(validProductIt.equals(profil1_1)) {
									validProduct = true;
									break;
								}
							}
							Log.d(TAG, "product valid: " + validProduct + ", date: " + formattedPubDate.equals(profil1_2));
							if(validProduct && formattedPubDate.equals(profil1_2)) {
								validProductAndDateFound = true;
								Log.d(TAG, "validProductAndDateFound set to true");
							}
						}
						inProfil1_2 = false;
					}
				} else if(eventType == XmlPullParser.TEXT) {
					Log.d(TAG, "includesProductsForSale: Text " + xpp.getText());
					if(inProfil1_0) {
						profil1_0 = xpp.getText().trim();
					}
					else if(inProfil1_1) {
						profil1_1 = xpp.getText().trim();
					}
					else if(inProfil1_2) {
						profil1_2 = xpp.getText().trim();
						if(profil1_1.equals("GP_ID")) {
							BigInteger tmp;  // check GP_ID is numeric
							try {
								tmp = new BigInteger(profil1_2);
								Log.v(TAG, "GP_ID is " + tmp);
								gpIdisSet = true;
							} catch(NumberFormatException e) {
								gpIdisSet = false;
							}
						}
					}
				}
				eventType = xpp.next();
			}
			Log.d(TAG, "includesProductsForSale() gpIdisSet: " + gpIdisSet + ", validProductAndDateFound: " + validProductAndDateFound);
			Log.d(TAG, "includesProductsForSale() returns: " + (gpIdisSet && validProductAndDateFound));
			return (gpIdisSet && validProductAndDateFound);
		} catch(Exception e) {
			Log.e(TAG, "Cannot parse user data response authXml", e);
		}
		return false;
	}
}
