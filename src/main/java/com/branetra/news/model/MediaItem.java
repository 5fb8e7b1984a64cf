/*
 * Abstract Parcelable base for media entries. Subclasses supply the image URL, the title and the
 * type test, and they share the boxed position field, which starts at 0.
 */
package com.branetra.news.model;

import android.os.Parcelable;

/**
 * Common base of the media shown in an article's media list and in the media center. Items are
 * sorted by position; a JSON item without "position" keeps 0. Type 0 is a gallery, any other type
 * a video.
 */
public abstract class MediaItem implements Parcelable {

	protected Integer position = 0;

	public MediaItem() {}

	public abstract String getImageUrl();

	public abstract String getTitle();

	public abstract boolean isTypeOf(int type);
}
