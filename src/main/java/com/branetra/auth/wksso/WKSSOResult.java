/*
 * Plain holder with getters only. Gson fills the private fields by reflection, so any field absent
 * from the JSON stays null.
 */
package com.branetra.auth.wksso;

/**
 * Answer of the WK single sign-on service, read by Retrofit's Gson converter from JSON such as
 * {"state":"OK","prod":"newsepaper","message":"..."}.
 */
public class WKSSOResult {

	private String state;
	private String prod;
	private String message;

	public String getState() {
		return state;
	}

	public String getProd() {
		return prod;
	}

	public String getMessage() {
		return message;
	}
}
