/*
 * Stand-in for the in-app billing helper (com.branetra.auth.utils.billing.IabHelper), the app's
 * bridge to the store's billing service, which is not here. It answers unpaid:
 * - setup succeeds;
 * - an inventory query finds only what the store holds, which is nothing unless a test put a
 *   purchase in with addPurchaseToStore(...);
 * - a purchase flow ends without a purchase: "item already owned" (7) when the store holds one of
 *   that SKU, else "billing unavailable" (3), since there is no store to buy from;
 * - consuming removes the purchase from the store, or fails with "item not owned" (8).
 * Results come back on the main thread, one operation at a time, like the real bridge's. No key is
 * needed: the constructor takes the caller's key argument and ignores it.
 */
package com.branetra.auth.utils.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class IabHelper {

    private static final String TAG = "IabHelper";

    public static final String ITEM_TYPE_INAPP = "inapp";

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    // ------------------------------------------------------------------ the store (tests only)

    /** The store's purchases by SKU: empty unless a test puts one in. */
    private static final Map<String, Purchase> sStorePurchases = new LinkedHashMap<String, Purchase>();
    /** The store's product details by SKU: empty unless a test puts some in. */
    private static final Map<String, SkuDetails> sStoreSkuDetails = new LinkedHashMap<String, SkuDetails>();

    /** The receipts (purchase JSON and signature) of every purchase the store issued. */
    private static final java.util.Set<String> sIssuedReceipts = new java.util.HashSet<String>();

    /** For tests only: puts a purchase into the store's inventory, as if the user owned it. */
    public static void addPurchaseToStore(Purchase purchase) {
        synchronized (sStorePurchases) {
            sStorePurchases.put(purchase.getSku(), purchase);
            sIssuedReceipts.add(purchase.getOriginalJson() + "\n" + purchase.getSignature());
        }
    }

    /** For the access server's stand-in: whether the store issued this purchase JSON and signature. */
    public static boolean isIssued(String purchaseJson, String signature) {
        synchronized (sStorePurchases) {
            return sIssuedReceipts.contains(purchaseJson + "\n" + signature);
        }
    }

    /** For tests only: lists a product's details in the store. */
    public static void addSkuDetailsToStore(SkuDetails details) {
        synchronized (sStorePurchases) {
            sStoreSkuDetails.put(details.getSku(), details);
        }
    }

    /** For tests only: empties the store again. */
    public static void clearStore() {
        synchronized (sStorePurchases) {
            sStorePurchases.clear();
            sStoreSkuDetails.clear();
        }
    }

    // ------------------------------------------------------------------ helper

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mDebugLog;
    private boolean mSetupDone;
    private boolean mDisposed;
    private boolean mAsyncInProgress;
    private String mAsyncOperation = "";

    /** The key argument is taken for the callers' sake and not used: nothing is verified here. */
    public IabHelper(Context context, String base64PublicKey) {
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        checkNotDisposed();
        if (mSetupDone) {
            throw new IllegalStateException("IAB helper is already set up.");
        }
        logDebug("Starting in-app billing setup.");
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mDisposed) {
                    return;
                }
                mSetupDone = true;
                if (listener != null) {
                    listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
                }
            }
        });
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        checkSetupDone("queryInventory");
        flagStartAsync("refresh inventory");
        finishLater(new Runnable() {
            @Override
            public void run() {
                Inventory inventory = new Inventory();
                synchronized (sStorePurchases) {
                    for (Purchase purchase : sStorePurchases.values()) {
                        inventory.addPurchase(purchase);
                        SkuDetails details = sStoreSkuDetails.get(purchase.getSku());
                        if (details != null) {
                            inventory.addSkuDetails(details);
                        }
                    }
                }
                logDebug("Inventory query finished.");
                if (listener != null) {
                    listener.onQueryInventoryFinished(
                            new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
                }
            }
        });
    }

    public void launchPurchaseFlow(Activity activity, final String sku, int requestCode,
                                   final OnIabPurchaseFinishedListener listener, String extraData) {
        checkSetupDone("launchPurchaseFlow");
        flagStartAsync("launchPurchaseFlow");
        logDebug("Purchase flow for " + sku);
        finishLater(new Runnable() {
            @Override
            public void run() {
                boolean owned;
                synchronized (sStorePurchases) {
                    owned = sStorePurchases.containsKey(sku);
                }
                IabResult result = owned
                        ? new IabResult(BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED, "Item already owned: " + sku)
                        : new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                        "Billing unavailable: no store to buy " + sku + " from");
                Log.w(TAG, "Purchase flow ended without a purchase. " + result);
                if (listener != null) {
                    listener.onIabPurchaseFinished(result, null);
                }
            }
        });
    }

    /** No purchase flow waits for an activity result here, so no result is claimed. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        checkSetupDone("consume");
        flagStartAsync("consume");
        finishLater(new Runnable() {
            @Override
            public void run() {
                IabResult result;
                if (purchase == null || !ITEM_TYPE_INAPP.equals(purchase.getItemType())) {
                    result = new IabResult(BILLING_RESPONSE_RESULT_DEVELOPER_ERROR,
                            "Only in-app items can be consumed: " + purchase);
                } else {
                    Purchase removed;
                    synchronized (sStorePurchases) {
                        removed = sStorePurchases.remove(purchase.getSku());
                    }
                    result = removed != null
                            ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku())
                            : new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Item not owned: " + purchase.getSku());
                }
                logDebug("Consume finished. " + result);
                if (listener != null) {
                    listener.onConsumeFinished(purchase, result);
                }
            }
        });
    }

    /** Marks an operation as running or not; a running one makes the next one fail. */
    public void setAsyncInProgress(boolean inProgress) {
        mAsyncInProgress = inProgress;
        if (!inProgress) {
            mAsyncOperation = "";
        }
    }

    /** Ends the helper: no result is delivered afterwards. */
    public void dispose() {
        mDisposed = true;
        mSetupDone = false;
        mAsyncInProgress = false;
        mHandler.removeCallbacksAndMessages(null);
    }

    // ------------------------------------------------------------------ internals

    private void finishLater(final Runnable deliver) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mDisposed) {
                    return;
                }
                setAsyncInProgress(false);
                deliver.run();
            }
        });
    }

    private void checkNotDisposed() {
        if (mDisposed) {
            throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
        }
    }

    private void checkSetupDone(String operation) {
        checkNotDisposed();
        if (!mSetupDone) {
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        }
    }

    private void flagStartAsync(String operation) {
        if (mAsyncInProgress) {
            throw new IllegalStateException("Can't start async operation (" + operation
                    + ") because another async operation (" + mAsyncOperation + ") is in progress.");
        }
        mAsyncInProgress = true;
        mAsyncOperation = operation;
    }

    private void logDebug(String message) {
        if (mDebugLog) {
            Log.d(TAG, message);
        }
    }
}
