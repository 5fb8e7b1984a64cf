package com.branetra.news.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.branetra.news.R;

public class Image implements Parcelable {

	String name;
	String caption;
	String copyright;
	String height;
	String width;
	String alternateText;
	String aliasSource;
	String photographer;
	String uri;
	String largeImageURL;
	String localPath;

	public String getLargeImageUrl() {
	    return largeImageURL;
	}

	public Image(String imageURL) {
		this.largeImageURL = imageURL;
	}
	
	public String getAliasSource() {
		return aliasSource;
	}
	
	public String getCaption() {
		return caption == null ? "" : caption;
	}
	
	public String getCopyright() {
		return copyright == null ? "" : copyright;
	}

	public String getLocalPath() {
		return localPath;
	}

	public void setLocalPath(String localPath) {
		this.localPath = localPath;
	}

	public void setLargeImageURL(String largeImageURL) {
		this.largeImageURL = largeImageURL;
	}

	public void setAliasSource(String aliasSource) {
		this.aliasSource = aliasSource;
	}

	public Image() {}

	/**
	 * Reads the eleven strings in the order writeToParcel writes them; changing one side alone
	 * shifts every later field.
	 */
	public Image(Parcel source) {
		uri = source.readString();
		aliasSource = source.readString();
		caption = source.readString();
		name = source.readString();
		height = source.readString();
		width = source.readString();
		alternateText = source.readString();
		photographer = source.readString();
		copyright = source.readString();
		largeImageURL = source.readString();
		localPath = source.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(uri);
		dest.writeString(aliasSource);
		dest.writeString(caption);
		dest.writeString(name);
		dest.writeString(height);
		dest.writeString(width);
		dest.writeString(alternateText);
		dest.writeString(photographer);
		dest.writeString(copyright);
		dest.writeString(largeImageURL);
		dest.writeString(localPath);
	}

	public static final Parcelable.Creator<Image> CREATOR =
			new Parcelable.Creator<Image>() {
				@Override
				public Image createFromParcel(Parcel source) {
					return new Image(source);
				}

				@Override
				public Image[] newArray(int size) {
					return new Image[size];
				}
			};

	/**
	 * Returns null when context is null. When the loadBiggestArticlePicture resource is true it
	 * prefers uri, then largeImageURL, then aliasSource; otherwise it skips uri. TextUtils.isEmpty
	 * treats null and empty as missing, so an empty uri with largeImageURL set returns
	 * largeImageURL. The last fallback, aliasSource, may itself be null or empty.
	 */
	public String getImageUrl(Context context) {
		String imageUrl = null;
		if (context != null) {
			if (context.getResources().getBoolean(R.bool.loadBiggestArticlePicture)) {
				imageUrl = !TextUtils.isEmpty(uri) ? uri : !TextUtils.isEmpty(largeImageURL) ? largeImageURL : aliasSource;
			} else {
				imageUrl = !TextUtils.isEmpty(largeImageURL) ? largeImageURL : aliasSource;
			}
		}
		return imageUrl;
	}
}
