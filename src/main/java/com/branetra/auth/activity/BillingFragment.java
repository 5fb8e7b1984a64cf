/*
 * Runs a Google Play in-app purchase of one product and then checks the purchase in as a pass with
 * the backend. startBilling stores a fresh payload and the chosen SKU, then launches the purchase
 * flow. The result comes back through onActivityResult, either directly or as an EventBus event,
 * and the helper hands it to mPurchaseFinishedListener. A verified purchase is sent to the server:
 * a 201 leads to consuming it and then a tracking inventory query that closes the activity, while
 * a 401 renews the auth token and resends, up to three times. Setup in onCreate also queries owned
 * items and resends each one for check-in.
 */
package com.branetra.auth.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.Toast;

import com.branetra.auth.ErasmoSettings;
import com.branetra.auth.erasmo.ERASMoRESTClient;
import com.branetra.auth.erasmo.ErasmoResult;
import com.branetra.auth.erasmo.PassHandler;
import com.branetra.auth.utils.JsonParser;
import com.branetra.auth.utils.billing.IabHelper;
import com.branetra.auth.utils.billing.IabResult;
import com.branetra.auth.utils.billing.Inventory;
import com.branetra.auth.utils.billing.MiscUtils;
import com.branetra.auth.utils.billing.Purchase;
import com.branetra.auth.utils.pass.PassResult;
import com.branetra.basic.DialogActionBarActivity;
import com.branetra.news.CustomApplication;
import com.branetra.news.R;
import com.branetra.news.modules.tracking.TrackingUtils;
import com.branetra.news.utils.log.Log;
import com.branetra.news.utils.network.NetworkUtils;

import de.greenrobot.event.EventBus;

import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Has no view of its own; its host must be a DialogActionBarActivity, because every error path
 * casts getActivity() to that type to open dialogs.
 */
public class BillingFragment extends Fragment {
    private static final String TAG = "BillingFragment";

    /**
     * Request code for the purchase activity, given to launchPurchaseFlow; the result arriving
     * under it is passed to the helper in onActivityResultEvent.
     */
    public static final int REQUEST_CODE = 10001;
    // The helper object
    private IabHelper mHelper;
    private String mBase64EncodedPublicKey;
    private ErasmoSettings mErasmoSettings;
    /**
     * Purchase waiting on a token renewal: renewAuthToken sets it, and both renewal callbacks
     * resend it for check-in; onCreate sets it to null.
     */
    private Purchase mPurchase;

    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryInitListener = new IabHelper.QueryInventoryFinishedListener() {
        // Sends each owned "inapp" item to the server for check-in while RETRY_CHECK_IN_PASS is
        // set. In this class a purchase is consumed only after a 201 check-in, so an item still
        // owned is resent. An empty list sends nothing, and a failed query is only logged.
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d(TAG, "Query inventory finished.");

            // Is it a failure?
            if (result.isFailure()) {
                Log.w(TAG, "Failed to query inventory: " + result);
            } else {
                Log.d(TAG, "Query inventory was successful.");
                List<String> ownedSkuList = inventory.getAllOwnedSkus("inapp");
                FragmentActivity activity = getActivity();
                for (String ownedSku : ownedSkuList) {
                    if (RETRY_CHECK_IN_PASS) {
                        Log.d(TAG, "trying to check found purchases...");
                        // Every resend uses the same check-in listener, so each item that is
                        // accepted starts its own consume.
                        PassHandler.getInstance(activity).sendPassToServer(inventory.getPurchase(ownedSku), mOnPassCheckedInListener);
                    }
                }
            }
        }
    };

    // Listener that's called when we finish a purchase
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        // Has three outcomes: a billing failure, a failed payload check, or a purchase whose SKU
        // must still match the SKU stored by startBilling before check-in.
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

            // Is it a failure?
            FragmentActivity activity = getActivity();
            if (result.isFailure()) {
                Log.w(TAG, "Error purchasing: " + result);
                // The dialog text is picked from the response code, as the resource names show: 3
                // is service unavailable, 4 is item unavailable, 5 is a developer error and 6 is
                // unknown. Code 7 means already owned, and that purchase is recovered through an
                // inventory query. Any other code, user cancellation included, closes without a
                // dialog.
                int response = result.getResponse();
                switch (response) {
                    case 3:
                        ((DialogActionBarActivity) activity).openAlertDialog(R.string.error_title, R.string.purchase_progress_not_available, R.string.error_auth_billing_service_unavailable);
                        break;
                    case 4:
                        ((DialogActionBarActivity) activity).openAlertDialog(R.string.error_title, R.string.purchase_progress_not_available, R.string.error_auth_billing_item_unavailable);
                        break;
                    case 5:
                        ((DialogActionBarActivity) activity).openAlertDialog(R.string.error_title, R.string.purchase_progress_not_available, R.string.error_auth_billing_dev);
                        break;
                    case 6:
                        ((DialogActionBarActivity) activity).openAlertDialog(R.string.error_title, R.string.purchase_progress_not_available, R.string.error_auth_billing_unknown);
                        break;
                    case 7:
                        Log.w(TAG, "Verified: Purchase already owned! Trying to update purchase state...");
                        // Clears the helper's in-progress flag before a new asynchronous query is
                        // started from inside the purchase callback.
                        mHelper.setAsyncInProgress(false);
                        // The init listener resends the owned purchase for check-in, so a purchase
                        // that was paid for but not checked in is picked up again.
                        mHelper.queryInventoryAsync(mGotInventoryInitListener);
                        break;
                    default:
                        break;

                }
            } else if (!verifyDeveloperPayload(purchase.getDeveloperPayload())) {
                Log.w(TAG, "Error purchasing. Authenticity verification failed.");
                ((DialogActionBarActivity) activity).openAlertDialog(R.string.error_title, R.string.purchase_progress_not_available, R.string.error_auth_billing_verification_failed);
            } else {
                Log.d(TAG, "Purchase successful.");
                String localStoredSKU = mErasmoSettings.getSelectedSKU();

                // If the stored SKU is null, for example after it was reset by an earlier success,
                // the purchase goes to the mismatch branch as well.
                if (localStoredSKU != null && purchase.getSku().equals(localStoredSKU)) {
                    // Billing data is stored and the selected SKU reset before check-in, so a
                    // second callback for the same purchase fails the SKU check instead of
                    // checking in twice.
                    mErasmoSettings.storeBillingData(purchase.getOriginalJson(), purchase.getSignature());
                    mErasmoSettings.resetSelectedSKU();
                    Log.d(TAG, "Starting pass check in.");
                    // The temporary token becomes the active token before the check-in is sent,
                    // and the temporary copy is removed.
                    String token = mErasmoSettings.getTmpToken();
                    mErasmoSettings.storeToken(token);
                    mErasmoSettings.removeTmpToken();
                    PassHandler.getInstance(activity).sendPassToServer(purchase, mOnPassCheckedInListener);
                } else {
                    Log.w(TAG, "Error while purchase", new Exception("SKU Mismatch! Purchase SKU not equals locally stored SKU: " + purchase.getSku() + " != " + localStoredSKU));
                    ((DialogActionBarActivity) activity).openAlertDialog(R.string.error_title, R.string.purchase_progress_not_available, R.string.error_auth_billing_sku_mismatch);
                }
            }
        }
    };
    /**
     * Counts token renewals in the current purchase flow; startBilling resets it to 0, and
     * renewAuthToken allows a renewal only while the value before increment is below 3.
     */
    private AtomicInteger mRenewedCounter = new AtomicInteger(0);
    /**
     * Static, so it is shared by every instance; it gates the resend loop in
     * mGotInventoryInitListener and startBilling sets it to true.
     */
    private static boolean RETRY_CHECK_IN_PASS = true;

    /**
     * Handles the server reply to a check-in: a null result or any status other than 201 or 401
     * ends in an error dialog.
     */
    PassHandler.OnPassCheckedInListener mOnPassCheckedInListener = new PassHandler.OnPassCheckedInListener() {
        @Override
        public void onPassCheckedIn(PassResult result, Purchase purchase) {
            Log.d(TAG, "pass checkedInListener called");
            // fail the handling of checked in event
            if (result == null) {
                ((DialogActionBarActivity) getActivity()).openAlertDialog(R.string.error_title, R.string.purchase_progress_not_available, R.string.error_auth_erasmo_pass_check_in_failed);
            } else {
                switch (result.getStatus()) {
                    case HttpURLConnection.HTTP_CREATED:
                        Log.d(TAG, "Purchase checked in successful");
                        CustomApplication app = (CustomApplication) getActivity().getApplication();
                        // Sets the application-wide justCheckedIn flag before the purchase is
                        // consumed.
                        app.justCheckedIn.set(true);
                        mHelper.consumeAsync(purchase, mConsumeFinishedListener);
                        break;
                    case HttpURLConnection.HTTP_UNAUTHORIZED:
                        // 401 goes to token renewal, which resends this same purchase once a token
                        // is obtained.
                        renewAuthToken(purchase);
                        break;
                    default:
                        Log.e(TAG, "Purchase check in failed. " + result.toString() + ", purchase: " + purchase.toString());
                        ((DialogActionBarActivity) getActivity()).openAlertDialog(R.string.error_title, R.string.pass_sent_failed_why, R.string.error_auth_erasmo_pass_check_in_failed_server);
                }
            }
        }
    };

    /**
     * Callback for the renewal request made in renewAuthToken; it resends mPurchase for check-in
     * with a new token, or falls back to an anonymous token.
     */
    private Callback<ErasmoResult> mResponseCallbackTokenRenewed = new Callback<ErasmoResult>() {
        @Override
        public void success(ErasmoResult erasmoResult, Response response) {
            Log.d(TAG, "success state: " + response.getStatus());
            if (erasmoResult == null) {
                Log.d(TAG, "erasmo response null!");
                ((DialogActionBarActivity) getActivity()).openAlertDialog(R.string.error_title, R.string.pass_sent_failed_why, R.string.error_auth_erasmo_pass_check_in_failed_token_too_old);
            } else {
                // The renewed token is the one the check-in is resent with. The counter is kept, so
                // 401s after renewals end after three attempts.
                mErasmoSettings.storeToken(erasmoResult.getAuthToken());
                Log.d(TAG, "token successful renewed");
                PassHandler.getInstance(getActivity()).sendPassToServer(mPurchase, mOnPassCheckedInListener);
            }
        }

        @Override
        public void failure(RetrofitError error) {
            Log.d(TAG, "failed! cause network: " + error.isNetworkError());
            Response response = error.getResponse();
            if (response != null) {
                Log.d(TAG, response.getReason());
                Log.d(TAG, "status: " + response.getStatus());
                Log.d(TAG, "url:" + response.getUrl());
            } else {
                Log.d(TAG, "response null!");
            }
            // A network error ends the flow with an offline dialog. Any other failure, such as the
            // server refusing the renewal, falls back to an anonymous token.
            if (error.isNetworkError()) {
                ((DialogActionBarActivity) (getActivity())).openAlertDialog(R.string.error_title, R.string.pass_sent_failed_append, R.string.device_is_offline);
            } else {
                try {
                    Log.d(TAG, "Erasmo request for anonymous auth token...");
                    // anonymous returns its result directly, so it runs on a new thread to keep
                    // that blocking call off the main thread.
                    new Thread(new Runnable() {
                        public void run() {
                            ErasmoResult erasmoResult = ERASMoRESTClient.getInstance().anonymous(mErasmoSettings.getUdid());
                            // The anonymous token replaces the stored token; a 401 on the resend
                            // that follows goes back through renewAuthToken and its counter.
                            mErasmoSettings.storeToken(erasmoResult.getAuthToken());
                            Log.d(TAG, "...anonymous auth token stored");
                            // anonymous auth token stored so we are now trying to check purchase in again
                            PassHandler.getInstance(getActivity()).sendPassToServer(mPurchase, mOnPassCheckedInListener);
                        }
                    }).start();
                } catch (RetrofitError e) {
                    Log.d(TAG, "anonymous auth token request failed: network cause: " + e.isNetworkError());
                    response = error.getResponse();
                    if (response != null) {
                        Log.d(TAG, response.getReason());
                        Log.d(TAG, "status: " + response.getStatus());
                        Log.d(TAG, "url:" + response.getUrl());
                    } else {
                        Log.d(TAG, "response null!");
                    }
                    if (e.isNetworkError()) {
                        ((DialogActionBarActivity) (getActivity())).openAlertDialog(R.string.error_title, R.string.pass_sent_failed_append, R.string.device_is_offline);
                    } else {
                        ((DialogActionBarActivity) getActivity()).openAlertDialog(R.string.error_title, R.string.pass_sent_failed_why, R.string.error_auth_erasmo_pass_check_in_failed_token_too_old);
                    }
                } catch (Exception e) {
                    Log.d(TAG, "anonymous auth token request failed!", e);
                    ((DialogActionBarActivity) getActivity()).openAlertDialog(R.string.error_title, R.string.pass_sent_failed_why, R.string.error_auth_erasmo_pass_check_in_failed_token_too_old);
                }
            }
        }
    };
    /**
     * Runs after a checked-in purchase is consumed. On success it starts the tracking inventory
     * query, which closes the activity. On failure it offers a retry or closing the activity.
     */
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(final Purchase purchase, IabResult result) {
            Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);
            if (result.isSuccess()) {
                Log.d(TAG, "Consumption successful. Provisioning.");
                Toast.makeText(getActivity(), "Ihr Abonnement ist nun aktiviert", Toast.LENGTH_SHORT).show();
                mHelper.queryInventoryAsync(mGotInventoryTrackListener);
            } else {
                Log.e(TAG, "Error while consuming: " + result);
                ((DialogActionBarActivity) getActivity()).openAlertDialog(R.string.error_title, R.string.purchase_not_succeed_message_why, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A retry consumes the same purchase again. Without a purchase it
                        // re-queries the inventory, so any owned item goes through check-in and
                        // consumption again.
                        if (purchase == null) {
                            mHelper.queryInventoryAsync(mGotInventoryInitListener);
                        } else {
                            mHelper.consumeAsync(purchase, mConsumeFinishedListener);
                        }
                        dialog.dismiss();
                        ((DialogActionBarActivity) getActivity()).showLoadingOverlay(R.string.my_abo_title, R.string.sync_purchase_message);
                    }


                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                // Cancelling the retry closes the host activity on the UI thread.
                                getActivity().finish();
                            }
                        });
                    }
                }, R.string.error_auth_consumtion_failed);
            }
            Log.d(TAG, "End consumption flow.");
        }
    };
    /**
     * Sends one e-commerce tracking event for the purchase just consumed, then closes the activity
     * in both branches.
     */
    IabHelper.QueryInventoryFinishedListener mGotInventoryTrackListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d(TAG, "Query inventory finished.");

            // Is it a failure?
            if (result.isFailure()) {
                Log.w(TAG, "Failed to query inventory: " + result);
                // A failed query marks the purchase as still needing tracking before the activity
                // closes.
                mErasmoSettings.needToBeTracked(true);
                getActivity().finish();
            } else {
                Log.d(TAG, "Query inventory was successful.");
                String purchaseData = mErasmoSettings.getPurchaseData();
                if (TextUtils.isEmpty(purchaseData)) {
                    Log.w(TAG, "No purchase data locally - cannot track!");
                    // Without stored purchase data there is nothing to track, so the flag is
                    // cleared.
                    mErasmoSettings.needToBeTracked(false);
                } else {
                    // The SKU is read from the "productId" key of the stored purchase JSON and
                    // used to look up both the purchase and its SKU details in the inventory.
                    String sku = JsonParser.getPurchaseInfoByKey(purchaseData, "productId");
                    if (sku == null || TextUtils.isEmpty(sku)) {
                        Log.w(TAG, "sku empty!");
                    } else {
                        Purchase purchasedProduct = inventory.getPurchase(sku);
                        TrackingUtils.getTracker(getActivity()).trackEcommerceEvent(JsonParser.getCompleteOrderData(purchasedProduct, inventory.getSkuDetails(sku)));
                        // Stored billing data is removed only while isTrackedOrTrackingDisabled is
                        // false.
                        if (!mErasmoSettings.isTrackedOrTrackingDisabled()) {
                            mErasmoSettings.removeBillingData();
                        }
                    }
                }
                getActivity().finish();
            }
        }
    };

    /**
     * Carries no parameters; the empty bundle is set only so the fragment has arguments.
     */
    public static Fragment newInstance() {
        Fragment fragment = new BillingFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;

    }

    /**
     * Settings are loaded before initBillingHelper, because the listeners it starts read them.
     * Registering with EventBus lets onEvent receive results forwarded by AuthActivity.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mErasmoSettings = ErasmoSettings.getInstance(getActivity());
        mPurchase = null;
        initBillingHelper();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        // Unregisters to match the register call in onCreate, so EventBus holds no reference to a
        // destroyed fragment.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Starts a purchase of sku. Offline, it only shows an info dialog. Online, it resets the retry
     * state, builds a payload, stores it with the SKU, and launches the flow, whose result reaches
     * mPurchaseFinishedListener.
     */
    void startBilling(String sku) {
        DialogActionBarActivity activity = (DialogActionBarActivity) getActivity();
        if (!NetworkUtils.getInstance(getActivity()).isOnline()) {
            activity.openAlertDialog(R.string.info, R.string.device_is_offline);
        } else {
            RETRY_CHECK_IN_PASS = true;
            mRenewedCounter.set(0);

            // generate new payload
            String payload = UUID.randomUUID().toString();
            try {
                DateTimeFormatter fmt = ISODateTimeFormat.dateTime();
                byte[] seedByte = SecureRandom.getInstance("SHA1PRNG").generateSeed(16);

                SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
                random.nextBytes(seedByte);

                // Gives 128 seed bytes, which Base64 turns into 172 characters (43 groups of 4),
                // with no line breaks because of NO_WRAP.
                byte bytes[] = SecureRandom.getSeed(128);

                // The payload has the form "<ISO timestamp>.<Base64 bytes>", URL-encoded as UTF-8,
                // so characters such as ':' and '+' are escaped.
                payload = URLEncoder.encode(fmt.print(DateTime.now()) + "." + Base64.encodeToString(bytes, Base64.NO_WRAP), "UTF-8");

            } catch (NoSuchAlgorithmException e) {
                Log.w(TAG, "Error when creating seed");
            } catch (Exception e) {
                Log.w(TAG, "Error: ", e);
            }

            try {
                ErasmoSettings erasmoSettings = ErasmoSettings.getInstance(getActivity());
                // Payload and SKU are stored before launching, because mPurchaseFinishedListener
                // compares the returned purchase against both.
                erasmoSettings.storeCurrentPayload(payload);
                erasmoSettings.storeSelectedSKU(sku);
                mHelper.launchPurchaseFlow(getActivity(), sku, REQUEST_CODE, mPurchaseFinishedListener, payload);
            } catch (Exception e) {
                Log.w(TAG, "Error: ", e);
                // If the launch throws, the retry button only rebuilds the billing helper; the
                // user has to start the purchase again.
                activity.openAlertDialog(R.string.error_title, R.string.error_message_why_initial_retry, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        initBillingHelper();
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                            }
                        });
                    }

                }, R.string.error_auth_billing_start_failed);

            }
        }
    }

    /**
     * Results forwarded by AuthActivity through EventBus take the same path as results delivered
     * directly to the fragment.
     */
    public void onEvent(AuthActivity.OnActivityResultEvent event) {
        onActivityResult(event.getRequestCode(), event.getResultCode(), event.getData());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        onActivityResultEvent(requestCode, resultCode, data);
    }

    /**
     * Hides the loading overlay for every result. handleActivityResult returns true when the
     * helper takes the result, which then leads to mPurchaseFinishedListener; any other result
     * goes to the default fragment handling.
     */
    private void onActivityResultEvent(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        ((DialogActionBarActivity) getActivity()).hideLoadingOverlay();
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            Log.d(TAG, "onActivityResult handled by IABUtil.");
        }
    }

    private void initBillingHelper() {
        // Any earlier helper is disposed first, so a retry from a dialog does not leave two
        // helpers alive.
        if (mHelper != null) {
            mHelper.dispose();
            mHelper = null;
        }
        // The public key is computed again on each call and given to the new helper.
        mBase64EncodedPublicKey = MiscUtils.computePublicKey(getActivity());
        // Create the helper, passing it our context and the public key to verify signatures with
        Log.d(TAG, "Creating IAB helper.");
        mHelper = new IabHelper(getActivity(), mBase64EncodedPublicKey);

        // debug logging stays off
        mHelper.enableDebugLogging(false);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        Log.d(TAG, "Starting setup.");
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                Log.d(TAG, "Setup finished.");

                // A failed setup offers a retry, which calls this method again, or closes the
                // activity; the return keeps the inventory query from running.
                if (!result.isSuccess()) {
                    Log.w(TAG, "Problem setting up in-app billing: " + result);
                    ((DialogActionBarActivity) getActivity()).openAlertDialog(R.string.error_title, R.string.error_message_why_initial_retry, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            initBillingHelper();
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    getActivity().finish();
                                }
                            });
                        }
                    }, R.string.error_auth_billing_init_failed);
                    return;
                }

                // IAB is fully set up. Now, let's get an inventory of stuff we own.
                Log.d(TAG, "Setup successful. Querying inventory.");
                // After setup, owned items are queried so that any purchase left unchecked from an
                // earlier run is resent.
                mHelper.queryInventoryAsync(mGotInventoryInitListener);
            }
        });
    }


    /**
     * Allows three renewals per purchase flow. Counter values 0, 1 and 2 proceed and leave it at
     * 3, and the fourth 401 shows an error dialog instead. The log shows the value after
     * increment, so the first attempt logs "try no1".
     */
    protected void renewAuthToken(Purchase purchase) {
        Log.d(TAG, "Unauthorized, trying to renew auth token...");
        // avoid infinite loop
        if (mRenewedCounter.getAndIncrement() < 3) {
            Log.d(TAG, "try no" + mRenewedCounter.get());
            mPurchase = purchase;
            // Sends the device id and the current token; the result arrives in
            // mResponseCallbackTokenRenewed, which uses the mPurchase set just above.
            ERASMoRESTClient.getInstance().renewAuthToken(mErasmoSettings.getUdid(), mErasmoSettings.getToken(), mResponseCallbackTokenRenewed);
        } else {
            ((DialogActionBarActivity) getActivity()).openAlertDialog(R.string.error_title, R.string.pass_sent_failed_why, R.string.error_auth_erasmo_pass_check_in_failed);
        }
    }


    /**
     * Verifies the developer payload of a purchase.
     */
    private boolean verifyDeveloperPayload(String payload) {
        // Returns true only when Play returned a payload equal to the one startBilling stored; a
        // null payload from the purchase returns false.
        String localStoredPayload = mErasmoSettings.getPayload();
        return payload != null && localStoredPayload.equals(payload);
    }

}
