/*
 * Exposes the single wrapped Gallery, which is null when the JSON lacks it.
 */
package com.branetra.news.model;

/**
 * Gson wrapper of a gallery file, {"gallery":{...}}.
 */
public class GalleryContainer {
	Gallery gallery;

	public Gallery getGallery() {
		return gallery;
	}
}
