package com.branetra.epaper.util;

public class EntityNullException extends Exception {

	private String errorCause;

	EntityNullException() {
		super();
	}

	EntityNullException(final String e) {
		super(e);
		this.errorCause = e;
	}

	EntityNullException(final Exception e) {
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
