/*
 * Drains a Retrofit response body into one UTF-8 string. A failure while reading or closing is
 * logged instead of thrown.
 */
package com.branetra.auth.utils;

import com.branetra.news.utils.log.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import retrofit.mime.TypedInput;

public class CommonUtils {
	private static final String TAG = "CommonUtils";

	/**
	 * Reads a response body into a String (UTF-8).
	 *
	 * @param body the body of a Retrofit response
	 * @param url  the url the body came from, only for the log
	 * @return the body's text, or null if it could not be read
	 */
	public static String readContent(TypedInput body, String url) {
		String content = null;
		InputStream in = null;
		try {
			in = body.in();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int read;
			// Reads in 4096-byte chunks until in.read returns -1. Only the `read` bytes of each
			// chunk are copied, since the last chunk is usually short.
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			// Decoding runs once over all the bytes, so a multi-byte UTF-8 character split across
			// two chunks still decodes whole.
			content = out.toString("UTF-8");
		} catch (Exception e) {
			Log.w(TAG, "Error while reading response " + url, e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					Log.w(TAG, "Error while closing stream of " + url, e);
				}
			}
		}
		return content;
	}
}
