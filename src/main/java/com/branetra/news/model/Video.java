/*
 * Concrete MediaItem for a video, identified by videoId. Its Parcel form is four strings followed
 * by the inherited position as an int, and the Parcel constructor reads them back in the same
 * order.
 */
package com.branetra.news.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Video media item. isTypeOf matches every type but 0 (gallery). Two videos are equal when their
 * video ids are.
 */
public class Video extends MediaItem {

	String videoId;
	String name;
	String imageURL;
	String issueSourceCreated;

	public Video() {}

	public Video(Parcel source) {
		videoId = source.readString();
		name = source.readString();
		imageURL = source.readString();
		issueSourceCreated = source.readString();
		position = source.readInt();
	}

	public String getVideoId() {
		return videoId;
	}

	public void setVideoId(String videoId) {
		this.videoId = videoId;
	}

	public String getName() {
		// A missing name is returned as an empty string, so getTitle never returns null.
		return name == null ? "" : name;
	}

	@Override
	public String getImageUrl() {
		return imageURL;
	}

	@Override
	public String getTitle() {
		return getName();
	}

	@Override
	public boolean isTypeOf(int type) {
		return type != 0;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		// A Video without an id equals only itself, through the identity check above. Classes are
		// compared exactly, so a subclass instance never equals a plain Video.
		if (obj == null || obj.getClass() != getClass() || videoId == null) {
			return false;
		}
		return videoId.equals(((Video) obj).videoId);
	}

	@Override
	public int hashCode() {
		// This agrees with equals: equal ids give equal hashes, and every video without an id
		// hashes to 0.
		return videoId == null ? 0 : videoId.hashCode();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(videoId);
		dest.writeString(name);
		dest.writeString(imageURL);
		dest.writeString(issueSourceCreated);
		// writeInt unboxes the inherited Integer, so position must be non-null when the video is
		// parcelled.
		dest.writeInt(position);
	}

	public static final Parcelable.Creator<Video> CREATOR =
			new Parcelable.Creator<Video>() {
				@Override
				public Video createFromParcel(Parcel source) {
					return new Video(source);
				}

				@Override
				public Video[] newArray(int size) {
					return new Video[size];
				}
			};
}
