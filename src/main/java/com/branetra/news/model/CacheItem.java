/*
 * Mutable value object for one cached_items row, filled field by field through setters. Only
 * wwwPath has a getter; the other fields are package-private.
 */
package com.branetra.news.model;

/**
 * One row of the cached_items table.
 */
public class CacheItem {
	long id;
	boolean favourite;
	String localPath;
	String wwwPath;
	/**
	 * The local modification time is kept as a long, while the remote one is kept as the string
	 * that was given.
	 */
	long lastModifiedLocallyTimestamp;
	String lastModifiedOnRemoteServer;

	public CacheItem() {}

	public void setId(long id) {
		this.id = id;
	}

	public void setFavourite(boolean favourite) {
		this.favourite = favourite;
	}

	public void setLocalPath(String localPath) {
		this.localPath = localPath;
	}

	public String getWwwPath() {
		return wwwPath;
	}

	public void setWwwPath(String wwwPath) {
		this.wwwPath = wwwPath;
	}

	public void setLastModifiedLocallyTimestamp(long lastModifiedLocallyTimestamp) {
		this.lastModifiedLocallyTimestamp = lastModifiedLocallyTimestamp;
	}

	public void setLastModifiedOnRemoteServer(String lastModifiedOnRemoteServer) {
		this.lastModifiedOnRemoteServer = lastModifiedOnRemoteServer;
	}
}
