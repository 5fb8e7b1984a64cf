/*
 * Holds a photo gallery: a headline, a list of Image items with a separate count, several URLs, a
 * local path and ids, plus the position field inherited from MediaItem. It answers MediaItem's
 * title and image URL queries from the headline and from the first image's alias source. It also
 * hands out bounded copies of its image list. Parcelling writes the image list inside a Bundle,
 * then the scalar fields in a fixed order.
 */
package com.branetra.news.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Gallery extends MediaItem {

    @SerializedName("headline")
	String headline;
	String title;
	String locationName;
	@SerializedName("images")
	ArrayList<Image> images;
	int numberOfImages;
	String imageURL;
	String galleryURL;
	String issueSourceCreated;
	String localPath;
	String galleryNodeId;
	long id;

	/**
	 * Never returns null. With no list set it returns a fresh empty list that is not stored, so
	 * adding to that list leaves the gallery unchanged.
	 */
	public ArrayList<Image> getImages() {
		return images == null ? new ArrayList<Image>() : images;
	}

	public Gallery() {}

    public Gallery(Parcel source) {
        // The class loader lets the Bundle rebuild Image objects. The order matches writeToParcel:
        // the bundle, the count, seven strings, the id, then position.
        images = source.readBundle(Gallery.class.getClassLoader()).getParcelableArrayList("images");
        numberOfImages = source.readInt();
        headline = source.readString();
        title = source.readString();
        locationName = source.readString();
        imageURL = source.readString();
        galleryURL = source.readString();
        issueSourceCreated = source.readString();
        localPath = source.readString();
        id = source.readLong();
        position = source.readInt();
    }

	public String getHeadline() {
		return headline == null ? "" : headline;
	}

	public String getFirstImageUrl() {
		// Gives an empty string when there are no images; a first image whose aliasSource is null
		// yields null.
		String aliasSource = "";
		if (images != null && !images.isEmpty()) {
			Image image = images.get(0);
			aliasSource = image.aliasSource;
		}
		return aliasSource;
	}

	/**
	 * Returns a new list holding at most size images from the front. For example, five images with
	 * size 3 give the first three, and size 10 gives all five. Changes to the result list do not
	 * alter the gallery's list. size must not be negative, because subList rejects a negative end.
	 */
	public ArrayList<Image> getImages(int size) {
		ArrayList<Image> imagesList;
		if (images == null) {
			imagesList = new ArrayList<Image>();
		} else {
			int realSize = size < images.size() ? size : images.size();
			List<Image> loadedImages = images.size() == realSize ? images : images.subList(0, realSize);
			imagesList = new ArrayList<Image>(loadedImages);
		}
		return imagesList;
	}

	public void addImage(Image image) {
		if (images == null) {
			images = new ArrayList<Image>();
		}
		images.add(image);
		// The count is kept apart from images.size() and rises by one with each add.
		numberOfImages++;
	}

	public void addImage(int position, Image image) {
		if (images == null) {
			images = new ArrayList<Image>();
		}
		// position must lie between 0 and the current size, as ArrayList.add requires; a freshly
		// created list accepts only 0.
		images.add(position, image);
		numberOfImages++;
	}

	public String getLocalPath() {
		return localPath;
	}

	public void setLocalPath(String localPath) {
		this.localPath = localPath;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getId() {
		return id;
	}

    public int getPosition() {
        return position;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Bundle mediaBundle = new Bundle();
        mediaBundle.putParcelableArrayList("images", images);
        dest.writeBundle(mediaBundle);
        dest.writeInt(numberOfImages);
        dest.writeString(headline);
        dest.writeString(title);
        dest.writeString(locationName);
        dest.writeString(imageURL);
        dest.writeString(galleryURL);
        dest.writeString(issueSourceCreated);
        dest.writeString(localPath);
        dest.writeLong(id);
        dest.writeInt(position);
    }

    public static final Parcelable.Creator<Gallery> CREATOR =
            new Parcelable.Creator<Gallery>() {
                @Override
                public Gallery createFromParcel(Parcel source) {
                    return new Gallery(source);
                }

                @Override
                public Gallery[] newArray(int size) {
                    return new Gallery[size];
                }
            };

    @Override
    public String getImageUrl() {
        return getFirstImageUrl();
    }

    @Override
    public String getTitle() {
        return getHeadline();
    }

    @Override
    public boolean isTypeOf(int type) {
        // True only for type 0.
        return type == 0;
    }

	public String getGalleryNodeId() {
		return galleryNodeId;
	}
}
