/*
 * Record of one product, holding an sku, name, category and tax-free price. All four are set in
 * the constructor and offered only through getters. It travels through a Parcel as three strings
 * followed by a double, in the same order on both sides.
 */
package com.branetra.news.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One purchased product of a transaction, as tracked for e-commerce.
 */
public class ProductInfo implements Parcelable {
	String sku;
	String name;
	String category;
	double taxFreePrice;

	public ProductInfo(String sku, String name, String category, double taxFreePrice) {
		this.sku = sku;
		this.name = name;
		this.category = category;
		this.taxFreePrice = taxFreePrice;
	}

	public ProductInfo(Parcel in) {
		sku = in.readString();
		name = in.readString();
		category = in.readString();
		// readDouble must follow the three strings, matching writeToParcel; reordering either side
		// would shift every field.
		taxFreePrice = in.readDouble();
	}

	public String getSku() {
		return sku;
	}

	public String getName() {
		return name;
	}

	public String getCategory() {
		return category;
	}

	public double getTaxFreePrice() {
		return taxFreePrice;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(sku);
		dest.writeString(name);
		dest.writeString(category);
		dest.writeDouble(taxFreePrice);
	}

	public static final Parcelable.Creator<ProductInfo> CREATOR = new Parcelable.Creator<ProductInfo>() {
		public ProductInfo createFromParcel(Parcel in) {
			return new ProductInfo(in);
		}

		public ProductInfo[] newArray(int size) {
			return new ProductInfo[size];
		}
	};
}
