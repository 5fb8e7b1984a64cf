/*
 * Checks an in-app purchase in with the server and reports the outcome to a listener.
 * sendPassToServer takes the purchase, or rebuilds one from data stored in ErasmoSettings, reads
 * its product id, builds a receipt with createReceipt and posts it through the shared Retrofit
 * client. Success, HTTP failure and bad input each become a PassResult. callWebServicePost is a
 * separate blocking path: it starts CallWebServicePostTask and polls the static sResultReady flag,
 * which the task sets after it stores the response in the static sResultMap.
 */
package com.branetra.auth.erasmo;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;

import com.branetra.auth.ErasmoSettings;
import com.branetra.auth.utils.CommonUtils;
import com.branetra.auth.utils.billing.Base64;
import com.branetra.auth.utils.billing.Purchase;
import com.branetra.auth.utils.pass.PassResult;
import com.branetra.news.utils.log.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class PassHandler {
	private static final String TAG = "PassHandler";

	/**
	 * Status values passed in PassResult: 500 stands in when a failure has no HTTP response, 400
	 * when no product id is found, and 600 when purchase data or signature is missing.
	 */
	public static final int PASS_SENT_SUCCEED = 201;
	public static final int PASS_SENT_NOT_SAVED = 400;
	public static final int PASS_SENT_SERVER_ERROR = 500;
	public static final int PASS_SENT_AUTH_TOKEN_TOO_OLD = 401;
	public static final int WRONG_PURCHASE_DATA = 600;

	/**
	 * Used only by CallWebServicePostTask: connecting may take up to 10 s and waiting for data up
	 * to 30 s.
	 */
	private static final int CONNECTION_TIMEOUT_IN_MILLISECONDS = 10000;
	private static final int SOCKET_TIMEOUT_IN_MILLISECONDS = 30000;

	private static PassHandler instance = null;
	/**
	 * Static, so the flag and map are shared by every task and every callWebServicePost call, not
	 * by one PassHandler.
	 */
	private static boolean sResultReady;
	private static Map<String, String> sResultMap;

	Context context;

	public interface OnPassCheckedInListener {
		void onPassCheckedIn(final PassResult response, final Purchase purchase);
	}

	private PassHandler(Context cxt) {
		context = cxt;
	}

	/**
	 * The first context passed is kept for good; later calls return the same instance whatever
	 * context they pass.
	 */
	public static PassHandler getInstance(Context requestContext) {
		if (instance == null) {
			instance = new PassHandler(requestContext);
		}

		return instance;
	}

	public void sendPassToServer(Purchase purchase, final OnPassCheckedInListener mListener) {
		String purchaseData = null;
		String signature = null;
		// With no purchase given, one is rebuilt from stored data; if none is stored, purchase
		// stays null and the WRONG_PURCHASE_DATA branch below reports it.
		if (purchase == null) {
			ErasmoSettings settings = ErasmoSettings.getInstance(context);
			purchaseData = settings.getPurchaseData();
			signature = settings.getSignature();
			if (purchaseData != null) {
				try {
					purchase = new Purchase("inapp", purchaseData, signature);
				} catch (JSONException e) {
					// On a parse failure purchase stays null while purchaseData is set, so the
					// request still goes out and the listener later receives a null purchase.
					e.printStackTrace();
				}
			}
		}
		else {
			purchaseData = purchase.getOriginalJson();
			signature = purchase.getSignature();
		}

		if (purchaseData != null && signature != null) {
			ErasmoSettings settings = ErasmoSettings.getInstance(context);
			final String uuid = settings.getUdid();
			final String authToken = settings.getToken();
			String productKey = "";
			try {
				JSONObject o = new JSONObject(purchaseData);
				// The product id is read only when purchaseState is 0; for example, purchaseState
				// 1 leaves productKey as "" and leads to PASS_SENT_NOT_SAVED with "SKU empty!".
				if (o.has("purchaseState") && o.getInt("purchaseState") == 0) {
					productKey = o.getString("productId");
				}
			} catch (JSONException e) {
				Log.e(TAG, "Parsing error:", e);
			}

			if (productKey != null && !TextUtils.isEmpty(productKey)) {
				String receipt = createReceipt(purchaseData, signature);
				// A separate final copy is needed because purchase is reassigned above and cannot
				// be captured by the callback.
				final Purchase finalPurchase = purchase;
				// Asynchronous call with salesmodule "androidmp"; exactly one of success or
				// failure below reports to the listener.
				ERASMoRESTClient.getInstance().passIn(productKey,
						uuid, authToken, "androidmp", receipt,
						new retrofit.Callback<ErasmoResult>() {

							@Override
							public void success(final ErasmoResult result, final Response response) {
								// The Handler must be created here, on the callback thread,
								// because the worker thread started below has no Looper to bind
								// one to.
								final Handler handler = new Handler();
								// read the response off the main thread, notify the listener on it
								new Thread(new Runnable() {
									@Override
									public void run() {
										// The PassResult is built from the raw HTTP status and
										// body text rather than from the parsed ErasmoResult.
										final PassResult passResult = new PassResult(response.getStatus(), CommonUtils.readContent(response.getBody(), response.getUrl()));
										passResult.setResponse(response);
										handler.post(new Runnable() {
											@Override
											public void run() {
												mListener.onPassCheckedIn(passResult, finalPurchase);
											}
										});
									}
								}).start();
							}

							@Override
							public void failure( final RetrofitError error) {
								Response errorResponse = error.getResponse();
								// A network error carries no response, so the status falls back to
								// 500 and the reason to the exception message.
								int status = errorResponse != null ? errorResponse.getStatus() : PASS_SENT_SERVER_ERROR;
								String reason = errorResponse != null ? errorResponse.getReason() : error.getMessage();
								Log.w(TAG, "Error while pass check in: " + reason + ", status: " + status);
								// Unlike the success path, the listener is called directly on the
								// callback thread.
								mListener.onPassCheckedIn(new PassResult(status, "Unexpected Error! server status"), finalPurchase);
							}
						});
			} else {
				mListener.onPassCheckedIn(new PassResult(PASS_SENT_NOT_SAVED, "SKU empty!"), purchase);
			}
		} else {
			mListener.onPassCheckedIn(new PassResult(WRONG_PURCHASE_DATA, "Purchase null!"), purchase);
		}
	}


	//region ----- Pass Server Response --------------------
	/*
	 * Simulates a synchronous HttpPost call: runs the post in an AsyncTask
	 * and waits up to 30 * 200 ms for its result.
	 */
	public Map<String, String> callWebServicePost(String baseUrl, Map<String, String> argsMapPARAM) {

		Log.d(TAG, "callWebServicePost started." +
				" URL: " + baseUrl);

		// Clearing the flag first stops a leftover true from an earlier call from ending the wait
		// at once.
		sResultReady = false;
		CallWebServicePostTask task = new CallWebServicePostTask();
		task.setArgs(baseUrl, argsMapPARAM);
		task.execute();

		int count = 0;
		// Waits at most 30 × 200 ms = 6 s, shorter than the task's own timeouts; on timeout the
		// returned map is whatever an earlier call left, or null if none ever finished.
		while (!sResultReady && count < 30) {
			try {
				Thread.sleep(200);
				// An interrupt skips the increment, so that wait slot is simply retried.
				count++;
			} catch (InterruptedException e) {}
		}
		// Reset so the next call starts from a known state.
		sResultReady = false;
		return sResultMap;
	}

	/*
	 * Background task that posts the pass data and stores the response
	 * body and status code in sResultMap.
	 */

	private class CallWebServicePostTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Expected keys are productkey, udid, authtoken, salesmodule and receipt; a missing key
		 * yields a null value.
		 */
		private Map<String, String> mArgs;
		private String mBaseUrl;

		public void setArgs(String baseUrl, Map<String, String> args) {
			mBaseUrl = baseUrl;
			mArgs = args;
		}

		/**
		 * Posts the pass data to the server in the background.
		 */
		@Override
		protected Boolean doInBackground(Void... url) {
			String productkey = mArgs.get("productkey");
			String udid = mArgs.get("udid");
			String authtoken = mArgs.get("authtoken");
			String salesmodule = mArgs.get("salesmodule");
			String receipt = mArgs.get("receipt");
			// The token is masked as *** only when non-empty; a null or empty token is logged as
			// is.
			Log.d(TAG, "productKey: " + productkey +
					", udid: " + udid +
					", authToken: " + (TextUtils.isEmpty(authtoken) ? authtoken : "***") +
					", salesModule: " + salesmodule	+
					", receipt: " + receipt);
			try {
				HttpParams httpParameters = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParameters, CONNECTION_TIMEOUT_IN_MILLISECONDS);
				HttpConnectionParams.setSoTimeout(httpParameters, SOCKET_TIMEOUT_IN_MILLISECONDS);

				HttpClient client = new DefaultHttpClient(httpParameters);

				HttpPost post = new HttpPost(mBaseUrl);
				Log.d(TAG,"baseUrl: " + mBaseUrl);


				// add your data
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("productkey", productkey));
				params.add(new BasicNameValuePair("udid", udid));
				// The authtoken field is left out entirely when the token is null or empty.
				if (!TextUtils.isEmpty(authtoken)) {
					params.add(new BasicNameValuePair("authtoken", authtoken));
				}
				params.add(new BasicNameValuePair("salesmodule", salesmodule));
				params.add(new BasicNameValuePair("receipt", receipt));
				UrlEncodedFormEntity ent = new UrlEncodedFormEntity(params, "UTF-8");
				post.setEntity(ent);

				// execute HTTP post request
				HttpResponse responsePOST = client.execute(post);
				HttpEntity resEntity = responsePOST.getEntity();
				// Stays empty when the response has no entity.
				String bodyString = "";

				if (resEntity != null) {
					bodyString = EntityUtils.toString(resEntity);
					Log.d(TAG, "response body: " + bodyString);
				}
				// A new map replaces the old one only on success; after an exception sResultMap
				// still holds the previous result.
				sResultMap = new HashMap<>();
				sResultMap.put("RESPONSE_BODY", bodyString);
				sResultMap.put("STATUS_CODE", Integer.toString(responsePOST.getStatusLine().getStatusCode()));
			}
			catch (Exception e) {
				Log.e(TAG, "", e);
			}
			finally {
				// Set even after an exception, so callWebServicePost stops polling early instead
				// of running to its limit.
				sResultReady = true;
			}
			// The return value is always false; results travel only through sResultMap.
			return false;
		}
	}
	//endregion

	private String createReceipt(String purchaseData, String signature) {
		String receipt;
		// Both inputs are encoded with the platform default charset before Base64 encoding.
		String signedData = Base64.encodeWebSafe(purchaseData.getBytes(), true);
		String sig = Base64.encodeWebSafe(signature.getBytes(), true);
		// The receipt is the encoded purchase data, then ";", then the encoded signature.
		receipt = signedData+";"+sig;
		return receipt;
	}

}
