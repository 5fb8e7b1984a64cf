/*
 * Thin wrapper over android.util.Base64 giving an unwrapped, web-safe encoding with optional
 * padding.
 */
package com.branetra.auth.utils.billing;

/**
 * Base64 encoding for the billing data sent to the access server, done by android.util.Base64.
 */
public class Base64 {
	/**
	 * Encodes with the web-safe alphabet ('-' and '_' instead of '+' and '/'), on one line.
	 *
	 * @param source    the bytes to encode
	 * @param doPadding whether to end with '=' padding
	 * @return the encoded text
	 */
	public static String encodeWebSafe(byte[] source, boolean doPadding) {
		int flags = android.util.Base64.URL_SAFE | android.util.Base64.NO_WRAP;
		if (!doPadding) {
			// Without padding the trailing '=' characters are dropped, e.g. one input byte gives
			// two characters instead of two plus "==".
			flags |= android.util.Base64.NO_PADDING;
		}
		return android.util.Base64.encodeToString(source, flags);
	}
}
