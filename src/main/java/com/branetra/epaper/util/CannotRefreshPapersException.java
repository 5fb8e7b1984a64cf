package com.branetra.epaper.util;

public class CannotRefreshPapersException extends Exception {

	private String errorCause;

	CannotRefreshPapersException() {
		super();
	}

	CannotRefreshPapersException(final String e) {
		super(e);
		this.errorCause = e;
	}

	CannotRefreshPapersException(final Exception e) {
		super(e);
		this.errorCause = e.toString();
	}

	CannotRefreshPapersException(final String msg, final Exception e) {
		super(msg, e);
		this.errorCause = msg;
	}


	public String getErrorCause() {
		return this.errorCause;
	}

	public void setErrorCause(String errorCause) {
		this.errorCause = errorCause;
	}

}
