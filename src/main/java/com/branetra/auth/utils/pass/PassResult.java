/*
 * Carries a status and a body fixed at construction, plus a Retrofit Response that may be attached
 * later. toString is the only reader of the body and the response.
 */
package com.branetra.auth.utils.pass;

import retrofit.client.Response;

/**
 * The access server's answer to a pass check-in: the HTTP status (or one of PassHandler's own
 * codes), the body text and, when there was one, the response itself.
 */
public class PassResult {
	private final int status;
	private final String body;
	private Response response;

	public PassResult(int status, String body) {
		this.status = status;
		this.body = body;
	}

	public void setResponse(Response response) {
		this.response = response;
	}

	public int getStatus() {
		return status;
	}

	@Override
	public String toString() {
		return "PassResult{" +
				"status=" + status +
				", body='" + body + '\'' +
				", url=" + (response != null ? response.getUrl() : null) +
				'}';
	}
}
