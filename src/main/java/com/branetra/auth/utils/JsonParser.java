/*
 * Turns store purchase data into the values the trackers use. One method pulls a single field out
 * of a purchase's raw JSON. The other combines a Purchase with its SkuDetails into a
 * TransactionInfo holding one ProductInfo, splitting the gross price into a net price and tax.
 * Both log and return null instead of throwing.
 */
package com.branetra.auth.utils;

import com.branetra.auth.utils.billing.Purchase;
import com.branetra.auth.utils.billing.SkuDetails;
import com.branetra.news.model.ProductInfo;
import com.branetra.news.model.TransactionInfo;
import com.branetra.news.utils.log.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the store's purchase JSON and turns a purchase into the order data the trackers take.
 */
public class JsonParser {
	private static final String TAG = "JsonParser";

	/**
	 * Prices in the store are gross prices; the value added tax in them is taken at this rate.
	 */
	private static final double VAT_RATE = 0.19;
	private static final String AFFILIATION = "Google Play";

	/**
	 * @param purchaseJson the purchase JSON as the store sent it
	 * @param key          a key of it, e.g. "productId"
	 * @return the value as a String, or null if the key is missing or the JSON can't be read
	 */
	public static String getPurchaseInfoByKey(String purchaseJson, String key) {
		try {
			JSONObject o = new JSONObject(purchaseJson);
			// Checking has() first makes a missing key return null quietly, instead of throwing a
			// JSONException that would be logged as a parsing error.
			if (o.has(key)) {
				return o.getString(key);
			}
		} catch (JSONException e) {
			Log.w(TAG, "Parsing error:", e);
		}
		return null;
	}

	/**
	 * Builds the order of one purchased product: the order id is the transaction id, the developer
	 * payload the nonce, the price from the product details the order total.
	 *
	 * @return the order, or null without a purchase or product details
	 */
	public static TransactionInfo getCompleteOrderData(Purchase purchase, SkuDetails skuDetails) {
		if (purchase == null || skuDetails == null) {
			Log.w(TAG, "No purchase or product details, no order data. purchase: " + purchase + ", details: " + skuDetails);
			return null;
		}

		// Micros are millionths of the currency unit, e.g. 2,990,000 micros give an order total of
		// 2.99.
		double orderTotal = skuDetails.getPriceAmountMicros() / 1000000.0;
		// Takes the tax out of the gross price: 2.99 / 1.19 ≈ 2.5126 net, leaving about 0.4774 as
		// the tax total. The product line carries the net price and the order carries the gross.
		double taxFreePrice = orderTotal / (1.0 + VAT_RATE);
		double taxTotal = orderTotal - taxFreePrice;

		List<ProductInfo> products = new ArrayList<ProductInfo>();
		products.add(new ProductInfo(purchase.getSku(), skuDetails.getTitle(), skuDetails.getType(), taxFreePrice));

		TransactionInfo transactionInfo = new TransactionInfo();
		transactionInfo.setTransId(purchase.getOrderId());
		transactionInfo.setAffiliation(AFFILIATION);
		transactionInfo.setOrderTotal(orderTotal);
		transactionInfo.setTaxTotal(taxTotal);
		transactionInfo.setNonce(purchase.getDeveloperPayload());
		transactionInfo.setProducts(products);

		Log.d(TAG, "order data: " + transactionInfo);
		return transactionInfo;
	}
}
