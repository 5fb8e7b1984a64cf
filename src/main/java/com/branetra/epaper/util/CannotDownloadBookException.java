package com.branetra.epaper.util;

public class CannotDownloadBookException extends Exception {

	private String errorCause;

	CannotDownloadBookException() {
		super();
	}

	CannotDownloadBookException(final Exception e) {
		super(e);
		this.errorCause = e.getMessage();
	}

	CannotDownloadBookException(final String msg, final Exception e) {
		super(msg, e);
		this.errorCause = msg;
	}


	public String getErrorCause() {
		return this.errorCause;
	}

	public void setErrorCause(final String errorCause) {
		this.errorCause = errorCause;
	}

}
