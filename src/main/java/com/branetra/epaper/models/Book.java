/*
 * Holds one downloadable publication's metadata, its local storage paths and its download
 * progress, with getters and setters over package-visible fields that code in the same package can
 * also reach directly. Progress is kept in state as one of the four STATE_ constants, and pages
 * refers to a list of Page objects. Three constructors fill different subsets of fields, and the
 * copy constructor copies every field by reference.
 */
package com.branetra.epaper.models;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Book {

	public static final String TAG = "Book";

	/**
	 * State codes run 0 to 3, from not yet downloaded to downloaded; setState accepts any Integer,
	 * including null, without checking it against these values.
	 */
	public static final Integer STATE_IS_AVAILABLE_ON_SERVER = 0;
	public static final Integer STATE_WAITING_FOR_DOWNLOAD = 1;
	public static final Integer STATE_DOWNLOAD_IN_PROGRESS = 2;
	public static final Integer STATE_IS_DOWNLOADED = 3;

	/**
	 * A primitive long that stays 0 unless the thirteen-argument constructor, set_id or the copy
	 * constructor assigns it.
	 */
	long _id;
	String name;
	String version;
	Date pubDate;
	Date crDate;
	String urlPath;
	String zip;
	Date created;
	Date modified;
	String localDirectory;
	String localThumbnailFileName;
	/**
	 * state and order are boxed and start null after the no-argument constructor, so unboxing
	 * either before it is set throws NullPointerException.
	 */
	Integer state;
	Integer order;
	List<Page> pages;
	String productId;
	boolean locked;
	String code;
	String completePDFZip;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public Integer getOrder() {
		return order;
	}

	public void setOrder(Integer order) {
		this.order = order;
	}

	public String getCompletePDFZip() {
		return completePDFZip;
	}

	public void setCompletePDFZip(String completePDFZip) {
		this.completePDFZip = completePDFZip;
	}

	public Book() {
	}

	/**
	 * Fills every field except pages, productId, locked, code and completePDFZip, which keep their
	 * defaults: null, or false for locked.
	 */
	public Book(long _id, String name, String version, Date pubDate, Date crDate, String urlPath, String zip, Date created, Date modified, String localDirectory, String localThumbnailFileName, Integer state, Integer order) {
		this._id = _id;
		this.name = name;
		this.version = version;
		this.pubDate = pubDate;
		this.crDate = crDate;
		this.urlPath = urlPath;
		this.zip = zip;
		this.created = created;
		this.modified = modified;
		this.localDirectory = localDirectory;
		this.localThumbnailFileName = localThumbnailFileName;
		this.state = state;
		this.order = order;
	}

	/**
	 * Like the constructor above but without _id and order, so _id stays 0 and order stays null.
	 */
	public Book(String name, String version, Date pubDate, Date crDate, String urlPath, String zip, Date created, Date modified,
	            String localDirectory, String localThumbnailFileName, Integer state) {
		this.name = name;
		this.version = version;
		this.pubDate = pubDate;
		this.crDate = crDate;
		this.urlPath = urlPath;
		this.zip = zip;
		this.created = created;
		this.modified = modified;
		this.localDirectory = localDirectory;
		this.localThumbnailFileName = localThumbnailFileName;
		this.state = state;
	}

	/**
	 * The new Book refers to the same pages list and Date objects as another, so later changes
	 * made through that list or those dates show in both books.
	 */
	public Book(Book another) {

		_id = another._id;
		name = another.name;
		version = another.version;
		pubDate = another.pubDate;
		crDate = another.crDate;
		urlPath = another.urlPath;
		zip = another.zip;
		created = another.created;
		modified = another.modified;
		localDirectory = another.localDirectory;
		localThumbnailFileName = another.localThumbnailFileName;
		state = another.state;
		pages = another.pages;

		this.order = another.order;
		this.productId = another.productId;
		this.locked = another.locked;
		this.code = another.code;
		this.completePDFZip = another.completePDFZip;

	}

	public long get_id() {
		return _id;
	}

	public void set_id(long _id) {
		this._id = _id;
	}

	public List<Page> getPages() {
		return pages;
	}

	public void setPages(List<Page> pages) {
		this.pages = pages;
	}

	public String getProductId() {
		return productId;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	public boolean isLocked() {
		return locked;
	}


	public void setProductId(String productId) {
		this.productId = productId;

	}

	/**
	 * @return An empty list of available books
	 */
	public static List<Book> getAvailableBooks() {

		// A new ArrayList is built on every call, so callers may add to it without affecting any
		// other caller's list.
		List<Book> allBooks = new ArrayList<Book>();

		return allBooks;
	}

	/**
	 * Like getAvailableBooks, returns a new empty ArrayList on every call.
	 */
	public static List<Book> getLatestBooks() {

		List<Book> latestBooks = new ArrayList<Book>();

		return latestBooks;
	}

	/**
	 * Includes every field; pages is rendered through each Page's own toString, and null fields
	 * print as "null".
	 */
	@Override
	public String toString() {
		return "Book{" +
				"_id=" + _id +
				", name='" + name + '\'' +
				", version='" + version + '\'' +
				", pubDate=" + pubDate +
				", crDate=" + crDate +
				", urlPath='" + urlPath + '\'' +
				", zip='" + zip + '\'' +
				", created=" + created +
				", modified=" + modified +
				", localDirectory='" + localDirectory + '\'' +
				", localThumbnailFileName='" + localThumbnailFileName + '\'' +
				", productId='" + productId + '\'' +
				", code='" + code + '\'' +
				", locked=" + locked +
				", order=" + order +
				", state=" + state +
				", pages=" + pages +
				", completePDFZip=" + completePDFZip +
				'}';
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public Date getPubDate() {
		return pubDate;
	}

	public void setPubDate(Date pubDate) {
		this.pubDate = pubDate;
	}

	public Date getCrDate() {
		return crDate;
	}

	public void setCrDate(Date crDate) {
		this.crDate = crDate;
	}

	public String getUrlPath() {
		return urlPath;
	}

	public void setUrlPath(String urlPath) {
		this.urlPath = urlPath;
	}

	public String getZip() {
		return zip;
	}

	public void setZip(String zip) {
		this.zip = zip;
	}

	public Date getCreated() {
		return created;
	}

	public void setCreated(Date created) {
		this.created = created;
	}

	public Date getModified() {
		return modified;
	}

	public void setModified(Date modified) {
		this.modified = modified;
	}

	public String getLocalDirectory() {
		return localDirectory;
	}

	public void setLocalDirectory(String localDirectory) {
		this.localDirectory = localDirectory;
	}

	public String getLocalThumbnailFileName() {
		return localThumbnailFileName;
	}

	public void setLocalThumbnailFileName(String localThumbnailFileName) {
		this.localThumbnailFileName = localThumbnailFileName;
	}

	public Integer getState() {
		return state;
	}

	public void setState(Integer state) {
		this.state = state;
	}
}
