/*
 * Parcelable holder for the three strings of a breaking news item. The Parcel constructor and
 * writeToParcel read and write the fields in one fixed order: subTitle, articleHeadline1,
 * articleURL. Both sides must keep that order in step, or the strings land in the wrong fields.
 */
package com.branetra.news.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Gson-mapped breaking news of the start data ("breakingNews"). articleURL is the article's file
 * name, e.g. article_123.json.
 */
public class BreakingNews implements Parcelable {
	String subTitle;
	String articleHeadline1;
	String articleURL;

	public BreakingNews() {}

	public BreakingNews(Parcel in) {
		subTitle = in.readString();
		articleHeadline1 = in.readString();
		articleURL = in.readString();
	}

	public String getSubTitle() {
		return subTitle;
	}

	public String getArticleHeadline1() {
		return articleHeadline1;
	}

	public String getArticleURL() {
		return articleURL;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(subTitle);
		dest.writeString(articleHeadline1);
		dest.writeString(articleURL);
	}

	/**
	 * CREATOR is the static field Android looks up to rebuild instances from a Parcel; it
	 * delegates to the Parcel constructor.
	 */
	public static final Parcelable.Creator<BreakingNews> CREATOR = new Parcelable.Creator<BreakingNews>() {
		public BreakingNews createFromParcel(Parcel in) {
			return new BreakingNews(in);
		}

		public BreakingNews[] newArray(int size) {
			return new BreakingNews[size];
		}
	};
}
