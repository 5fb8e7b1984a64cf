package com.branetra.news.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.branetra.news.utils.log.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * TransactionInfo describes one purchase: transaction id, affiliation, order and tax totals, a
 * nonce and the product list. toJSON turns it into a compact order string, and toString gives a
 * readable line for logs. Parcelling writes the three strings, then the two totals, then a bundle
 * of products, and the Parcel constructor reads them in that same order.
 */
public class TransactionInfo implements Parcelable {
	String transId;
	String affiliation;
	double orderTotal;
	double taxTotal;
	String nonce;
	/**
	 * Null until setProducts is called or the object is unparcelled.
	 */
	ArrayList<ProductInfo> products;

	public String getNonce() {
		return nonce;
	}

	public void setNonce(String nonce) {
		this.nonce = nonce;
	}

	public List<ProductInfo> getProducts() {
		return products;
	}

	public void setProducts(List<ProductInfo> products) {
		// Copies the list so later changes by the caller do not reach this object; a null argument
		// throws.
		this.products = new ArrayList<ProductInfo>(products);
	}

	public String getTransId() {
		return transId;
	}

	public void setTransId(String transId) {
		this.transId = transId;
	}

	public String getAffiliation() {
		return affiliation;
	}

	public void setAffiliation(String affiliation) {
		this.affiliation = affiliation;
	}

	public double getOrderTotal() {
		return orderTotal;
	}

	public void setOrderTotal(double orderTotal) {
		this.orderTotal = orderTotal;
	}

	public double getTaxTotal() {
		return taxTotal;
	}

	public void setTaxTotal(double taxTotal) {
		this.taxTotal = taxTotal;
	}

	/**
	 * Builds {"orderItems":[[sku, name, category, taxFreePrice], ...], "grandTotal", "taxAmount",
	 * "orderIdNonce"}; two products give two inner arrays in list order.
	 */
	public String toJSON() {
		JSONObject completeOrder = new JSONObject();
		JSONArray purchases = new JSONArray();
		JSONArray item;

		for (ProductInfo product : getProducts()) {
			// Each product has its own try, so one that fails is logged and skipped while the rest
			// are still added.
			try {
				item = new JSONArray();
				item.put(product.getSku());
				item.put(product.getName());
				item.put(product.getCategory());
				item.put(product.getTaxFreePrice());

				purchases.put(item);
			} catch (JSONException e) {
				Log.w("TransactionInfo", "Error: ", e);
			}
		}

		try {
			// An empty string, not JSON, comes back when no product was added, including for an
			// empty product list.
			if (purchases.length() == 0) {
				return "";
			}

			completeOrder.put("orderItems", purchases);
			// JSONObject rejects NaN or infinite doubles with a JSONException, which the catch
			// below turns into "".
			completeOrder.put("grandTotal", getOrderTotal());
			completeOrder.put("taxAmount", getTaxTotal());
			completeOrder.put("orderIdNonce", getNonce());

		} catch (JSONException e) {
			Log.w("TransactionInfo", "Error: ", e);
			return "";
		}

		return completeOrder.toString();
	}

	@Override
	public String toString() {
		// The products appear through the list's own toString.
		String line = "";

		line += "transId: " + transId;
		line += ", affiliation: " + affiliation;
		line += ", orderTotal: " + orderTotal;
		line += ", taxTotal: " + taxTotal;

		line += ", nonce: " + nonce;
		line += ", products: " + products;

		return line;
	}

	public TransactionInfo() {
	}

	public TransactionInfo(Parcel in) {
		// Read order differs from field declaration order but matches writeToParcel: transId,
		// affiliation, nonce, then the two doubles.
		transId = in.readString();
		affiliation = in.readString();
		nonce = in.readString();
		orderTotal = in.readDouble();
		taxTotal = in.readDouble();
		// The products list is wrapped in a bundle.
		Bundle new_name = in.readBundle(ProductInfo.class.getClassLoader());

		// Null if the bundle held a null list.
		products = new_name.getParcelableArrayList("products");
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(transId);
		dest.writeString(affiliation);
		dest.writeString(nonce);
		dest.writeDouble(orderTotal);
		dest.writeDouble(taxTotal);

		// The products list is wrapped in a bundle.
		Bundle new_name = new Bundle();

		new_name.putParcelableArrayList("products", products);
		dest.writeBundle(new_name);
	}

	public static final Parcelable.Creator<TransactionInfo> CREATOR = new Parcelable.Creator<TransactionInfo>() {
		public TransactionInfo createFromParcel(Parcel in) {
			return new TransactionInfo(in);
		}

		public TransactionInfo[] newArray(int size) {
			return new TransactionInfo[size];
		}
	};
}
