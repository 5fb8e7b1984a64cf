/*
 * Stand-in, part of the in-app billing bridge (com.branetra.auth.utils.billing) whose store service
 * is not here: what an inventory query found, the purchases owned and the store's details of them.
 */
package com.branetra.auth.utils.billing;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Inventory {

    private final Map<String, Purchase> mPurchases = new LinkedHashMap<String, Purchase>();
    private final Map<String, SkuDetails> mSkuDetails = new LinkedHashMap<String, SkuDetails>();

    Inventory() {
    }

    /** The purchase of the given SKU, or null when it is not owned. */
    public Purchase getPurchase(String sku) {
        return mPurchases.get(sku);
    }

    /** The store's details of the given SKU, or null when the query brought none. */
    public SkuDetails getSkuDetails(String sku) {
        return mSkuDetails.get(sku);
    }

    /** The SKUs owned of the given item type ("inapp" or "subs"). */
    public List<String> getAllOwnedSkus(String itemType) {
        List<String> result = new ArrayList<String>();
        for (Purchase purchase : mPurchases.values()) {
            if (purchase.getItemType() != null && purchase.getItemType().equals(itemType)) {
                result.add(purchase.getSku());
            }
        }
        return result;
    }

    void addPurchase(Purchase purchase) {
        mPurchases.put(purchase.getSku(), purchase);
    }

    void addSkuDetails(SkuDetails details) {
        mSkuDetails.put(details.getSku(), details);
    }
}
