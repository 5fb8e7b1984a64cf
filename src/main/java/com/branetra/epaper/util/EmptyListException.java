package com.branetra.epaper.util;

public class EmptyListException extends Exception {

	private String errorCause;

	EmptyListException() {
		super();
	}

	EmptyListException(final String e) {
		super(e);
		this.errorCause = e;
	}

	EmptyListException(final Exception e) {
		super(e);
		this.errorCause = e.toString();
	}


	public String getErrorCause() {
		return this.errorCause;
	}

	public void setErrorCause(String errorCause) {
		this.errorCause = errorCause;
	}

}
