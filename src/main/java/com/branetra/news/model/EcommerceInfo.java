/*
 * Holds one e-commerce record: an order id, grand total, tax, a discount flag and item data kept
 * as a JSON string, along with a visit count, a site id and two timestamps. Instances sort by
 * visit count and pass between Android components as Parcelables. The Parcel constructor and
 * writeToParcel must keep the same field order.
 */
package com.branetra.news.model;

import android.os.Parcel;
import android.os.Parcelable;

public class EcommerceInfo implements Comparable<EcommerceInfo>, Parcelable {

	long id;
	String actionName;
	String url;
	long countOfCurrentVisit;
	String idsite;
	long unixTimestamp;
	private long previousUnixTimestamp;
	String orderId;
    float grandTotal;
	float taxAmount;
	boolean discount;
	String itemJSON;

	/**
	 * Orders ascending by countOfCurrentVisit alone. Counts 3 and 5 compare as -1, and two records
	 * with equal counts compare as 0 even when every other field differs.
	 */
	@Override
	public int compareTo(EcommerceInfo another) {
		if (this.getCountOfCurrentVisit() < another.getCountOfCurrentVisit()) {
			return -1;
		} else if (this.getCountOfCurrentVisit() == another
				.getCountOfCurrentVisit()) {
			return 0;
		} else {
			return 1;
		}
	}

	public long getId() {
		return id;
	}

	public void setId(final long id) {
		this.id = id;
	}

	public String getActionName() {
		return actionName;
	}

	public void setActionName(final String actionName) {
		this.actionName = actionName;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(final String url) {
		this.url = url;
	}

	public long getCountOfCurrentVisit() {
		return countOfCurrentVisit;
	}

	public void setCountOfCurrentVisit(final long countOfCurrentVisit) {
		this.countOfCurrentVisit = countOfCurrentVisit;
	}

	public void setIdsite(final String idsite) {
		this.idsite = idsite;
	}

	public String getIdsite() {
		return idsite;
	}

	public void setUnixTimestamp(final long unixTimestamp) {
		this.unixTimestamp = unixTimestamp;
	}

	public long getUnixTimestamp() {
		return unixTimestamp;
	}

	public float getTaxAmount() {
		return taxAmount;
	}

	public void setTaxAmount(float taxAmount) {
		this.taxAmount = taxAmount;
	}

	public boolean isDiscount() {
		return discount;
	}

	public void setDiscount(boolean discount) {
		this.discount = discount;
	}

	public String getItemJSON() {
		return itemJSON;
	}

	public void setItemJSON(String itemJSON) {
		this.itemJSON = itemJSON;
	}

	public float getGrandTotal() {
		return grandTotal;
	}

	public void setGrandTotal(float grandTotal) {
		this.grandTotal = grandTotal;
	}

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String billingId) {
		orderId = billingId;
	}

	public long getPreviousUnixTimestamp() {
		return previousUnixTimestamp;
	}

	public void setPreviousUnixTimestamp(long previousUnixTimestamp) {
		this.previousUnixTimestamp = previousUnixTimestamp;
	}

	/**
	 * Lists every field as name=value pairs; string concatenation prints null fields as "null".
	 */
	@Override
	public String toString() {
		return "id=" + id + ", actionName=" + actionName + ", url=" + url
				+ ", countOfCurrentVisit=" + countOfCurrentVisit + ", idSite="
				+ idsite + ", unixTimestamp=" + unixTimestamp
				+ ", previousUnixTimestamp=" + previousUnixTimestamp
				+ ", orderId=" + orderId + ", grandTotal=" + grandTotal
				+ ", taxAmount=" + taxAmount + ", discount=" + discount
				+ ", itemJSON=" + itemJSON;
	}

	public EcommerceInfo () {}
	/**
	 * Reads fields in exactly the order writeToParcel wrote them: four longs, five strings, two
	 * floats, then the discount flag. A change to one side must be mirrored on the other, or every
	 * later field reads the wrong bytes.
	 */
	public EcommerceInfo(Parcel source) {
		id = source.readLong();
		countOfCurrentVisit = source.readLong();
		unixTimestamp = source.readLong();
		previousUnixTimestamp = source.readLong();
		actionName = source.readString();
		url = source.readString();
		idsite = source.readString();
		orderId = source.readString();
		itemJSON = source.readString();
		grandTotal = source.readFloat();
		taxAmount = source.readFloat();
		// The flag was written as a one-element boolean array, so it is read into an array of
		// length one and then unwrapped.
		boolean[] discountArr = new boolean[1];
		source.readBooleanArray(discountArr);
		discount = discountArr[0];
	}

	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeLong(countOfCurrentVisit);
		dest.writeLong(unixTimestamp);
		dest.writeLong(previousUnixTimestamp);
		dest.writeString(actionName);
		dest.writeString(url);
		dest.writeString(idsite);
		dest.writeString(orderId);
		dest.writeString(itemJSON);
		dest.writeFloat(grandTotal);
		dest.writeFloat(taxAmount);
		// Wraps the single flag in a one-element array to match the read in the Parcel
		// constructor.
		dest.writeBooleanArray(new boolean[]{discount});
	}

	/**
	 * Android reads this static field to rebuild instances; createFromParcel hands the parcel to
	 * the Parcel constructor.
	 */
	public static final Parcelable.Creator<EcommerceInfo> CREATOR =
			new Parcelable.Creator<EcommerceInfo>() {

				@Override
				public EcommerceInfo createFromParcel(Parcel source) {
					return new EcommerceInfo(source);
				}

				@Override
				public EcommerceInfo[] newArray(int size) {
					return new EcommerceInfo[size];
				}
			};

}
