/*
 * Collects galleries and videos, together with a URL for a further page of results and a local
 * path. Both lists start null, are created on the first add, and then grow by appending.
 * findVideoById searches the videos. Parcelling writes the two strings, then one Bundle holding
 * both lists.
 */
package com.branetra.news.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class MediaCenter implements Parcelable {

		
	ArrayList<Gallery> galleries;
	ArrayList<Video> videos;
	String nextResultURL;
	String localPath;

	/**
	 * The argument must not be null, since addAll would throw; its items are appended after any
	 * already held.
	 */
	public void addVideos(List<Video> videos) {
		if (this.videos == null) {
			this.videos = new ArrayList<Video>();
		}
		this.videos.addAll(videos);
	}

	public void addGalleries(List<Gallery> galleries) {
		if (this.galleries == null) {
			this.galleries = new ArrayList<Gallery>();
		}
		this.galleries.addAll(galleries);
	}

	public String getLocalPath() {
		return localPath;
	}

	public void setLocalPath(String localPath) {
		this.localPath = localPath;
	}

	/**
	 * May return null if nothing has been added and no parcel supplied a list.
	 */
	public ArrayList<Gallery> getGalleries() {
		return galleries;
	}
	
	public ArrayList<Video> getVideos() {
		return videos;
	}
	
	public String getNextResultURL() {
		return nextResultURL;
	}
	
	public void setNextResultURL(String nextResultURL) {
		this.nextResultURL = nextResultURL;
	}

	/**
	 * Builds a probe Video holding only the id and uses ArrayList.indexOf, so the match is the
	 * first element whose equals accepts the probe. Returns null for a null or empty id, no
	 * videos, or no match.
	 */
	public Video findVideoById(String id) {
		Video video = null;
		Video temp = new Video();
		temp.setVideoId(id);
		if (videos != null && !videos.isEmpty() && !TextUtils.isEmpty(id)) {
			int index = videos.indexOf(temp);
			if (index > -1) {
				video = videos.get(index);
			}
		}
		return video;
	}

	public MediaCenter () {}
	public MediaCenter(Parcel source) {
		nextResultURL = source.readString();
		localPath = source.readString();
		// The Bundle uses this class loader to rebuild Gallery and Video objects.
		Bundle mediaBundle = source.readBundle(MediaCenter.class.getClassLoader());
		galleries = mediaBundle.getParcelableArrayList("galleries");
		videos = mediaBundle.getParcelableArrayList("videos");

	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(nextResultURL);
		dest.writeString(localPath);
		Bundle mediaBundle = new Bundle();
		mediaBundle.putParcelableArrayList("galleries", galleries);
		mediaBundle.putParcelableArrayList("videos", videos);
		dest.writeBundle(mediaBundle);
	}



	public static final Parcelable.Creator<MediaCenter> CREATOR = new Parcelable.Creator<MediaCenter>() {
		@Override
		public MediaCenter createFromParcel(Parcel source) {
			return new MediaCenter(source);
		}

		@Override
		public MediaCenter[] newArray(int size) {
			return new MediaCenter[size];
		}
	};
}
