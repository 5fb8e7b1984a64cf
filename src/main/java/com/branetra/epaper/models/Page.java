/*
 * Describes one page of a Book, linked to it by bookId, with local PDF and thumbnail file names, a
 * remote thumbnail URL and a state drawn from three STATE_ constants. The copy constructor
 * duplicates all seven fields; the rest are plain accessors.
 */
package com.branetra.epaper.models;

public class Page {

	/**
	 * Page states run 0 to 2 and differ from Book's codes: 2 means downloaded here but download in
	 * progress for a Book, so the two sets are not interchangeable.
	 */
	public static final Integer STATE_IS_AVAILABLE_ON_SERVER = 0;
	public static final Integer STATE_THUMBNAIL_DOWNLOAD_IN_PROGRESS = 1;
	public static final Integer STATE_IS_DOWNLOADED = 2;

	/**
	 * Starts at -1 and keeps that value for pages made with the six-argument or empty constructor
	 * until set_id is called; the copy constructor carries over the other page's value.
	 */
	long _id = -1;
	long bookId;
	Integer pageNumber;
	String localPdfFileName;
	String localThumbnailFileName;
	Integer state;
	String externalThumbnailUrl;

	/**
	 * Takes no id, so _id remains -1.
	 */
	public Page(long bookId, Integer pageNumber, String localPdfFileName, String localThumbnailFileName, String externalThumbnailUrl, Integer state) {
		this.bookId = bookId;
		this.pageNumber = pageNumber;
		this.localPdfFileName = localPdfFileName;
		this.localThumbnailFileName = localThumbnailFileName;
		this.state = state;
		this.externalThumbnailUrl = externalThumbnailUrl;
	}

	/**
	 * ability to create a new object from the values of 'another'
	 *
	 * @param another another Page object to copy values from
	 */
	public Page(Page another) {
		this.pageNumber = another.pageNumber;
		this.localPdfFileName = another.localPdfFileName;
		this.localThumbnailFileName = another.localThumbnailFileName;
		this.externalThumbnailUrl = another.externalThumbnailUrl;
		this.state = another.state;
		this.bookId = another.bookId;
		this._id = another._id;
	}

	/**
	 * Leaves every object field null, bookId 0 and _id -1.
	 */
	public Page() {

	}

	public long get_id() {
		return _id;
	}

	public void set_id(long _id) {
		this._id = _id;
	}

	public String getExternalThumbnailUrl() {
		return externalThumbnailUrl;
	}

	public void setExternalThumbnailUrl(String externalThumbnailUrl) {
		this.externalThumbnailUrl = externalThumbnailUrl;
	}

	public long getBookId() {
		return bookId;
	}

	public void setBookId(long bookId) {
		this.bookId = bookId;
	}

	public Integer getPageNumber() {
		return pageNumber;
	}

	public void setPageNumber(Integer pageNumber) {
		this.pageNumber = pageNumber;
	}

	public String getLocalPdfFileName() {
		return localPdfFileName;
	}

	public void setLocalPdfFileName(String localPdfFileName) {
		this.localPdfFileName = localPdfFileName;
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

	@Override
	public String toString() {
		return "Page{" +
				"_id=" + _id +
				", pageNumber=" + pageNumber +
				", localPdfFileName='" + localPdfFileName + '\'' +
				", localThumbnailFileName='" + localThumbnailFileName + '\'' +
				", externalThumbnailUrl='" + externalThumbnailUrl + '\'' +
				", state=" + state +
				", bookId=" + bookId +
				'}';
	}


}
