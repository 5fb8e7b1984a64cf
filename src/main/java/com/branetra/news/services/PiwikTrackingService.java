/*
 * Stores analytics events and e-commerce orders from intents in a local cache, and uploads the
 * cached entries as one batched tracking request when the device is online. Each intent runs on
 * the IntentService worker thread. saveTrackingData turns the intent extras into a cached row.
 * sendTrackings then loads the cached rows whose actionName is not INIT, createTrackingData wraps
 * one query string per row (built by writeInfo and createJSONOfCustomVars) into a JSON body, and
 * sendTrackingData sends it. The application's waitingTrackings counter is shared state: a send is
 * tried only while it is above MIN_DATA_TO_TRACK, and it is reset to zero only after a successful
 * upload.
 */
package com.branetra.news.services;

import android.app.IntentService;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.text.TextUtils;

import com.branetra.news.CustomApplication;
import com.branetra.news.GlobalSettings;
import com.branetra.news.model.EcommerceInfo;
import com.branetra.news.model.consumers.TrackingConsumer;
import com.branetra.news.utils.log.Log;
import com.branetra.news.utils.network.NetworkUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;

public class PiwikTrackingService extends IntentService {

	private final String TAG = "TrackingService";
	/**
	 * Result codes returned by sendTrackingData; only TRACKING_OK lets sendTrackings clear the
	 * cache and the counter.
	 */
	public static final int TRACKING_OK = 0;
	public static final int TRACKING_FAILED = 1;
	/**
	 * Connect timeout set on the upload connection, in milliseconds (10 s).
	 */
	private static final int CONNECTION_TIMEOUT_IN_MILLISECONDS = 10000;
	private static final int SOCKET_TIMEOUT_IN_MILLISECONDS = 17000;
	/**
	 * A send starts only when the waiting count is strictly greater than this, so with 0 at least
	 * one pending entry is needed.
	 */
	public static final int MIN_DATA_TO_TRACK = 0;

	public PiwikTrackingService() {
		super("TrackingService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		CustomApplication app = (CustomApplication) getApplication();

		// An intent carrying EXTRA_SEND only triggers an upload. Every other intent is stored
		// first, so its row is already in the cache if a send follows in this same call.
		if (!intent.hasExtra(EXTRA_SEND)) {
			saveTrackingData(intent);
		}

		// Nothing is sent while offline or while the counter is at or below MIN_DATA_TO_TRACK;
		// cached rows stay until a later intent finds the device online.
		if (NetworkUtils.getInstance(this).isOnline()) {
			if (app.waitingTrackings.get() > MIN_DATA_TO_TRACK) {
				sendTrackings(app);
			}
		}
	}

	/**
	 * Uploads all cached rows except INIT ones in one request. On TRACKING_OK it calls
	 * deleteAllButFirst and resets the counter. On failure (empty body or non-200 reply) rows and
	 * counter stay as they were, so the next intent retries the same batch.
	 */
	private void sendTrackings(CustomApplication app) {
		// Selection with a placeholder bound to whereArgs, so rows whose actionName is INIT are
		// left out of the upload.
		String where = "actionName is not ?";
		String[] whereArgs = new String[] { "INIT" };
		List<EcommerceInfo> trackingInfos = TrackingConsumer.loadListOfCacheItems(this, where, whereArgs);

		if (trackingInfos.size() > 0) {
			String jsonString = createTrackingData(trackingInfos);
			// createTrackingData returns an empty string on any exception, which counts as a
			// failed send and never touches the network.
			int statusCode = TextUtils.isEmpty(jsonString) ? TRACKING_FAILED : sendTrackingData(jsonString);

			if (statusCode == TRACKING_OK) {
				TrackingConsumer.deleteAllButFirst(this);
				app.waitingTrackings.set(0);
			}
		} else {
			Log.d(TAG, "Error in SQL Syntax? No Items found");
		}

	}

	/**
	 * Stores one intent as a cache row. EXTRA_ACTION_NAME takes precedence over EXTRA_ORDER_JSON
	 * when both are present, and an intent with neither is ignored.
	 */
	private void saveTrackingData(Intent intent) {
		if (intent.hasExtra(EXTRA_ACTION_NAME)) {

			String actionName = intent.getStringExtra(EXTRA_ACTION_NAME);
			String url = intent.getStringExtra(EXTRA_URL);
			long countOfVisit = intent.getLongExtra(EXTRA_COUNT_OF_VISIT, 0L);
			String sitePiwikID = intent.getStringExtra(EXTRA_ID_SITE);
			// The fallback timestamp is in seconds: 1,700,000,000,123 ms divided by 1000 gives
			// 1,700,000,000. A missing visit count defaults to 0, which later keeps _idvc out of
			// the request.
			long currentTimeStamp = intent.getLongExtra(EXTRA_TIMESTAMP, (DateTime.now().getMillis() / 1000));

			// A page view is saved only when action name, URL and site ID are all non-empty;
			// otherwise the intent is dropped without a log entry.
			if (actionName != null && !TextUtils.isEmpty(actionName) && url != null && !TextUtils.isEmpty(url) && sitePiwikID != null && !TextUtils.isEmpty(sitePiwikID)) {

				TrackingConsumer.saveActionItem(this, actionName, url, countOfVisit, sitePiwikID, currentTimeStamp);
				Log.d(TAG, "TrackingInfo saved for URL: " + url);
			}

		} else if (intent.hasExtra(EXTRA_ORDER_JSON)) {
			try {
				String sitePiwikID = intent.getStringExtra(EXTRA_ID_SITE);
				long countOfVisit = intent.getLongExtra(EXTRA_COUNT_OF_VISIT, 0L);
				long currentTimeStamp = intent.getLongExtra(EXTRA_TIMESTAMP, (DateTime.now().getMillis() / 1000));

				// Expected order keys are orderIdNonce, grandTotal, taxAmount and orderItems. A
				// missing key or malformed JSON throws, lands in the catch below and saves
				// nothing. An empty object {} is skipped by the length check.
				JSONObject order = new JSONObject(intent.getStringExtra(EXTRA_ORDER_JSON));

				if (order.length() >= 1) {
					String orderIdNonce = order.getString("orderIdNonce");
					double grandTotal = order.getDouble("grandTotal");
					double taxAmount = order.getDouble("taxAmount");

					// Orders stored from intents always get false here, so ec_dt is not sent for
					// these rows.
					boolean isDiscount = false;
					// The items value is stored as its JSON text and URL-encoded later in
					// writeInfo.
					String jsonArrayOfOrderItems = order.get("orderItems").toString();

					if (sitePiwikID != null && !TextUtils.isEmpty(sitePiwikID) && orderIdNonce != null && !TextUtils.isEmpty(orderIdNonce) && jsonArrayOfOrderItems != null && !TextUtils.isEmpty(jsonArrayOfOrderItems)) {

						TrackingConsumer.saveEcommerceItem(this, sitePiwikID, orderIdNonce, grandTotal, taxAmount, isDiscount, jsonArrayOfOrderItems, currentTimeStamp, countOfVisit);
						Log.d(TAG, "TrackingInfo saved for OrderId (Nonce): " + orderIdNonce);
					}
				}

			} catch (Exception e) {
				Log.e(TAG, "Error", e);
			}
		}

	}

	/**
	 * Builds the body {"token_auth": ..., "requests": [...]} with one query string per cached row.
	 * The customVars map is filled once from build data, app version, screen metrics and the
	 * stored UUID, then shared by every row. Any exception, such as a failed package lookup,
	 * yields an empty string.
	 */
	private String createTrackingData(List<EcommerceInfo> infos) {
		String request = "";

		try {

			CustomApplication app = (CustomApplication) getApplication();

			Map<String, String> customVars = new HashMap<String, String>();
			customVars.put(PLATFORM, Build.MANUFACTURER + " " + Build.MODEL);
			customVars.put(ANDROID_VERSION, Build.VERSION.RELEASE);
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			String version = pInfo.versionName;
			customVars.put(ANDROID_APP_VERSION, version);
			customVars.put(SCREEN_METRICS, app.screenMetrics);

			GlobalSettings settings = GlobalSettings.getInstance(this);

			String uuId = settings.getUuId();
			customVars.put("id", uuId);

			JSONObject requestsWithToken = new JSONObject();
			requestsWithToken.put(TOKEN_AUTH, "");
			JSONArray requests = new JSONArray();

			// Request strings keep the order in which the cache returned the rows.
			for (EcommerceInfo info : infos) {
				String requestString = writeInfo(info, customVars); // creates
																	// string
																	// for one
																	// Info
				requests.put(requestString);
				String formattedMessage = String.format("TrackingInfo %s: %s", info.getCountOfCurrentVisit(), requestString);
				Log.d(TAG, formattedMessage);
			}

			requestsWithToken.put(REQUESTS, requests);
			request = requestsWithToken.toString();
			// org.json escapes each forward slash as \/ in toString; this turns them back into
			// plain slashes inside the request strings.
			request = request.replace("\\/", "/");
			Log.d(TAG, "TrackingInfo complete request: " + request);

		} catch (Exception e) {
			Log.e(TAG, "Exception", e);
			request = "";
		}

		return request;
	}

	/**
	 * Builds one query string starting with "?", such as
	 * ?idsite=3&rec=1&url=...&action_name=...&_id=... Parameters through res each end with "&",
	 * while the optional e-commerce and visit-count parameters after them put "&" in front
	 * instead. Zero, empty or false values are left out.
	 */
	private String writeInfo(EcommerceInfo info, Map<String, String> customVars) throws Exception {

		StringBuilder data = new StringBuilder();

		data.append("?" + SITE_ID + "=").append(info.getIdsite()).append("&");
		data.append("rec=1&");

		// UTF-8 URL-encoding turns characters such as / and ? into %2F and %3F, so the page URL
		// fits into one parameter value.
		String url = URLEncoder.encode(info.getUrl(), "UTF-8");
		if (url.length() > 0) {
			data.append(URL + "=").append(URLEncoder.encode(info.getUrl(), "UTF-8")).append("&");
		}

		String actionName = info.getActionName();
		if (actionName.length() > 0) {
			data.append(ACTION_NAME + "=").append(info.getActionName()).append("&");
		}

		data.append(UNIQUE_ID + "=").append(customVars.get("id")).append("&");

		data.append(API_VERSION).append("=1&");
		data.append(CUSTOM_VAR).append("=").append(createJSONOfCustomVars(customVars)).append("&");

		data.append(TIMESTAMP_FIRST_VISIT_EVER).append("=");
		// _idts comes from the application object, so it is the same for every row in a batch.
		CustomApplication app = (CustomApplication) getApplicationContext();
		data.append(app.timestampFirstVisitEver).append("&");

		// The row timestamp is in seconds. Multiplying by 1000L in long arithmetic gives
		// milliseconds, and Joda splits it into h, m and s in the default time zone. For example,
		// 3725 seconds past midnight in that zone becomes h=1, m=2, s=5.
		DateTime dt = new DateTime((info.getUnixTimestamp() * 1000L));
		data.append(HOUR_OF_DAY).append("=").append(dt.getHourOfDay()).append("&");// h
		data.append(MINUTE_OF_HOUR).append("=").append(dt.getMinuteOfHour()).append("&");// m
		data.append(SECOND_OF_MINUTE).append("=").append(dt.getSecondOfMinute()).append("&");// s
		data.append(TIMESTAMP_PREVIOUS_VISIT).append("=").append(info.getPreviousUnixTimestamp()).append("&");
		data.append(RESOLUTION).append("=").append(customVars.get(SCREEN_METRICS)).append("&");

		String idOfOrder = info.getOrderId();
		// Only rows with an order ID get ec_id, the order timestamp in seconds and idgoal=0; the
		// last one has no trailing "&".
		if (idOfOrder.length() > 0) {
			data.append(ECOMMECE_ID).append("=").append(idOfOrder).append("&");
			data.append(ECOMMERCE_TIMESTAMP).append("=").append(info.getUnixTimestamp()).append("&");
			data.append(GOAL_ID).append("=").append(0);// idgoal
		}

		float grandTotal = info.getGrandTotal();
		if (grandTotal > 0) {
			data.append("&").append(GRAND_TOTAL).append("=").append(grandTotal);// revenue
		}
		float tax = info.getTaxAmount();
		if (tax > 0) {
			data.append("&").append(ECOMMERCE_TAX).append("=").append(tax);// ec_tx
		}

		boolean isDiscount = info.isDiscount();
		if (isDiscount == true) {
			data.append("&").append(ECOMMERCE_DISCOUNT).append("=").append(isDiscount);// ec_dt
		}

		// This one-argument URLEncoder.encode uses the platform default charset, unlike the UTF-8
		// calls above.
		String map = URLEncoder.encode(info.getItemJSON());
		if (map.length() > 0) {
			data.append("&").append(ECOMMERCE_ITEMS).append("=").append(map);// ec_items
		}

		if (info.getCountOfCurrentVisit() > 0) {
			data.append("&").append(COUNT_OF_CURRENT_VISIT).append("=").append(Long.toString((info.getCountOfCurrentVisit())));
		}

		return data.toString();
	}

	/**
	 * Produces the _cvar value: a JSON object that maps slot numbers to [name, value] pairs, e.g.
	 * {"1":["Platform","maker model"],"2":["Android Version",release],"3":["Android App
	 * Version",versionName]}, URL-encoded in UTF-8. Slot numbers are fixed, so the order of the
	 * puts does not change which slot holds which variable.
	 */
	private String createJSONOfCustomVars(Map<String, String> customVars) throws Exception {
		String jsonOfCustomVar;
		JSONObject customVarJSON = new JSONObject();

		JSONArray ccAppVersion = new JSONArray();
		ccAppVersion.put(ANDROID_APP_VERSION);// Key
		ccAppVersion.put(customVars.get(ANDROID_APP_VERSION));// Value
		customVarJSON.put("3", ccAppVersion);

		JSONArray ccAndroidVersion = new JSONArray();
		ccAndroidVersion.put(ANDROID_VERSION);// Key
		ccAndroidVersion.put(customVars.get(ANDROID_VERSION));// Value
		customVarJSON.put("2", ccAndroidVersion);

		JSONArray ccPlatform = new JSONArray();
		ccPlatform.put(PLATFORM);// Key
		ccPlatform.put(customVars.get(PLATFORM));// Value
		customVarJSON.put("1", ccPlatform);

		jsonOfCustomVar = URLEncoder.encode(customVarJSON.toString(), "UTF-8");

		return jsonOfCustomVar;
	}

	/**
	 * Sends the body and maps the reply to TRACKING_OK for HTTP 200, and to TRACKING_FAILED for
	 * any other code or caught exception. Content-Length counts bytes in the default charset, the
	 * same bytes written below.
	 */
	private int sendTrackingData(String jsonString) {

		HttpURLConnection urlConnection = null;
		int statusCode = TRACKING_FAILED;

		try {

			HttpParams params = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT_IN_MILLISECONDS);

			HttpConnectionParams.setSoTimeout(params, SOCKET_TIMEOUT_IN_MILLISECONDS);

			final URL urlToSend = new URL("");
			urlConnection = (HttpURLConnection) urlToSend.openConnection();
			urlConnection.setDoOutput(true);
			urlConnection.setRequestMethod("GET");
			urlConnection.setConnectTimeout(CONNECTION_TIMEOUT_IN_MILLISECONDS);
			urlConnection.setRequestProperty("Content-Type", "application/json");
			urlConnection.setRequestProperty("Content-Length", Integer.toString(jsonString.getBytes().length));

			urlConnection.setRequestProperty("Accept-Language", Locale.getDefault().toString());

			OutputStream os = urlConnection.getOutputStream();
			os.write(jsonString.getBytes());

			os.close();

			// Reading the response code after the stream is closed completes the exchange; the
			// else branch reads it again only for logging.
			if (urlConnection.getResponseCode() == 200) {
				Log.d(TAG, "TrackingInfo: successfully tracked to " + urlToSend.toString());
				Log.d(TAG, "TrackingInfo: message: " + urlConnection.getResponseMessage());
				statusCode = TRACKING_OK;
			} else {
				Log.e(TAG, "Unexpected status code: " + urlConnection.getResponseCode());
				Log.d(TAG, "TrackingInfo: message: " + urlConnection.getResponseMessage());
			}

		} catch (ClientProtocolException cpe) {
			Log.e(TAG, "ClientProtocolException", cpe);
		} catch (MalformedURLException url) {
			Log.e(TAG, "Exception: EXTRA_URL not correct.", url);
		} catch (IOException io) {
			Log.e(TAG, "IOException", io);
		}

		return statusCode;
	}

	/**
	 * Extra whose presence makes onHandleIntent skip saving and only try an upload.
	 */
	public static final String EXTRA_SEND = "EXTRA_SEND";

	public static final String TOKEN_AUTH = "token_auth";
	public static final String REQUESTS = "requests";

	/**
	 * Query parameter names that writeInfo writes into each request string.
	 */
	public static final String SITE_ID = "idsite";
	public static final String URL = "url";
	public static final String ACTION_NAME = "action_name";
	public static final String UNIQUE_ID = "_id";
	public static final String API_VERSION = "apiv";
	public static final String CUSTOM_VAR = "_cvar";
	public static final String RECORD = "rec";
	public static final String TIMESTAMP_FIRST_VISIT_EVER = "_idts";
	public static final String HOUR_OF_DAY = "h";
	public static final String MINUTE_OF_HOUR = "m";
	public static final String SECOND_OF_MINUTE = "s";
	public static final String TIMESTAMP_PREVIOUS_VISIT = "_viewts";
	public static final String RESOLUTION = "res";
	public static final String COUNT_OF_CURRENT_VISIT = "_idvc";
	public static final String ECOMMECE_ID = "ec_id";
	public static final String ECOMMERCE_TIMESTAMP = "_ects";
	public static final String GOAL_ID = "idgoal";
	public static final String GRAND_TOTAL = "revenue";
	public static final String ECOMMERCE_TAX = "ec_tx";
	public static final String ECOMMERCE_DISCOUNT = "ec_dt";
	public static final String ECOMMERCE_ITEMS = "ec_items";

	/**
	 * Keys of the customVars map; the first three also serve as the variable names inside _cvar.
	 */
	public static final String PLATFORM = "Platform";
	public static final String ANDROID_VERSION = "Android Version";
	public static final String ANDROID_APP_VERSION = "Android App Version";
	public static final String SCREEN_METRICS = "screenMetrics";

	/**
	 * Intent extra keys; saveTrackingData reads the action, URL, site, visit count, timestamp and
	 * order JSON ones.
	 */
	public static final String EXTRA_ACTION_NAME = "EXTRA_ACTION_NAME";
	public static final String EXTRA_URL = "EXTRA_URL";
	public static final String EXTRA_ID_SITE = "EXTRA_ID_SITE";
	public static final String EXTRA_COUNT_OF_VISIT = "EXTRA_COUNT_OF_VISIT";
	public static final String EXTRA_TIMESTAMP = "EXTRA_TIMESTAMP";
	public static final String EXTRA_ORDER_JSON = "EXTRA_ORDER_JSON";
	public static final String EXTRA_GRAND_TOTAL = "EXTRA_GRAND_TOTAL";
	public static final String EXTRA_DISCOUNT = "EXTRA_DISCOUNT";
	public static final String EXTRA_TAX_AMOUNT = "EXTRA_TAX_AMOUNT";
	public static final String EXTRA_ITEM_JSON = "EXTRA_ITEM_JSON";
}
