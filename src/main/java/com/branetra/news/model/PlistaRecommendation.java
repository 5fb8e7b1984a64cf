/*
 * Holds one recommended item as parsed by Gson, with the keys img and objectid mapped to image and
 * nodeId. It is parcelled as eight strings in a fixed order that both the Parcel constructor and
 * writeToParcel follow.
 */
package com.branetra.news.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class PlistaRecommendation implements Parcelable {
	String url;
	String status;
	String title;
	String text;
	@SerializedName("img")
	String image;
	@SerializedName("objectid")
	String nodeId;
	String type;
	String kicker;

	/**
	 * Any type other than "pet", including null, counts as an article.
	 */
	public boolean isArticle() {
		return !"pet".equals(type);
	}

	public PlistaRecommendation() {}

	/**
	 * The field order must match writeToParcel exactly, or later strings land in the wrong fields.
	 */
	public PlistaRecommendation(Parcel source) {
		url = source.readString();
		status = source.readString();
		title = source.readString();
		text = source.readString();
		image = source.readString();
		nodeId = source.readString();
		type = source.readString();
		kicker = source.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(url);
		dest.writeString(status);
		dest.writeString(title);
		dest.writeString(text);
		dest.writeString(image);
		dest.writeString(nodeId);
		dest.writeString(type);
		dest.writeString(kicker);
	}

	public static final Parcelable.Creator<PlistaRecommendation> CREATOR =
			new Parcelable.Creator<PlistaRecommendation>() {
				@Override
				public PlistaRecommendation createFromParcel(Parcel source) {
					return new PlistaRecommendation(source);
				}

				@Override
				public PlistaRecommendation[] newArray(int size) {
					return new PlistaRecommendation[size];
				}
			};

	public String getUrl() {
		return url;
	}

	public String getStatus() {
		return status;
	}

	public String getTitle() {
		return title;
	}

	public String getText() {
		return text;
	}

	public String getImage() {
		return image;
	}

	/**
	 * Removes every occurrence of "pu1ar" from nodeId, so "pu1ar123" gives "123". nodeId must not
	 * be null when this is called.
	 */
	public String getNodeId() {
		return nodeId.replace("pu1ar", "");
	}

	public String getType() {
		return type;
	}

	public String getKicker() {
		return kicker;
	}
}
