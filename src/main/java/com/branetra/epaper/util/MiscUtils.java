/*
 * Static and instance helpers for an e-paper viewer: they check whether a PDF-viewing activity or
 * one fixed package is installed, test internet reachability, decode a downsampled bitmap from a
 * file, and hash strings to hex MD5. isOnline is the only stateful part. On Wi-Fi it starts a
 * worker thread that fetches fixed URLs in order, counts successes into the field succeed and sets
 * the ready flag. Meanwhile the calling thread polls ready every 200 ms and resets it afterwards,
 * so the caller blocks for several seconds at most.
 */
package com.branetra.epaper.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.branetra.news.utils.log.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

public class MiscUtils {

	public final static String TAG = "MiscUtils";
	
	/**
	 * Returns whether any installed activity can view a PDF.
	 */
	public static boolean canDisplayPdf(Context context) {
		PackageManager packageManager = context.getPackageManager();

		Intent testIntent = new Intent(Intent.ACTION_VIEW);
		testIntent.setType(MIME_TYPE_PDF);
		// MATCH_DEFAULT_ONLY keeps only activities that declare CATEGORY_DEFAULT, which are the
		// ones an implicit startActivity with this intent can launch; an empty list means no
		// viewer.
		List<ResolveInfo> list = packageManager.queryIntentActivities(testIntent, PackageManager.MATCH_DEFAULT_ONLY);
		return list.size() > 0;

	}

	/**
	 * Returns a boolean indicating whether Adobe Reader is installed.
	 */
	public static boolean isAdobeReaderInstalled(Context context) {

		List<ApplicationInfo> packages;
		PackageManager pm = context.getPackageManager();
		boolean result = false;

		// The loop keeps scanning after a match, so the result is true if any installed package
		// name equals the fixed name.
		packages = pm.getInstalledApplications(0);
		for (ApplicationInfo packageInfo : packages) {
			if (packageInfo.packageName.equals("com.adobe.reader")) {
				result = true;
			}
		}

		return result;

	}

	private static int succeedWebResources = 0;
	/**
	 * Set by the worker when its checks end, or by the polling loop on timeout; isOnline sets it
	 * back to false before returning from the Wi-Fi branch.
	 */
	private boolean ready = false;
	/**
	 * Holds the count of URLs that answered 200 in the latest Wi-Fi check; because the worker
	 * stops after the first success, it ends at 0 or 1.
	 */
	public int succeed = 0;
	private static final String MIME_TYPE_PDF = "application/pdf";

	/**
	 * On Wi-Fi it returns true only if a real HTTP request succeeds; on other networks it relies
	 * on the active network state. Any exception, including a missing connectivity service, yields
	 * false.
	 */
	public boolean isOnline(final Context context) {
		try {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

			NetworkInfo mWifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

			if (mWifi != null && mWifi.isConnected()) {

				final String[] resources = {
						"http://www.google.com",
						"http://www.bing.com",
				};

				succeed = 0;

				new Thread(new Runnable() {

					@Override
					public void run() {
						doInBackground(resources);
					}

					boolean result = false;

					protected Boolean doInBackground(String... urls) {

						for (String url : urls) {

							// Once one URL succeeds the later ones are skipped, so the second
							// address is fetched only if the first fails.
							if (!result) {
								result = checkOneConnection(url);
							}

						}

						ready = true;
						return result;
					}

					private boolean checkOneConnection(String urlString) {
						boolean result = false;

						HttpURLConnection urlConnection = null;
						Log.d(TAG, "current check: " + urlString);

						try {
							URL url = new URL(urlString);
							urlConnection = (HttpURLConnection) url.openConnection();
							urlConnection.setRequestProperty("User-Agent", "Android Application");
							urlConnection.setRequestProperty("Connection", "close");
							// Only connecting is bounded at 2000 ms; no read timeout is set on
							// this connection.
							urlConnection.setConnectTimeout(2000);
							urlConnection.connect();
							if (urlConnection.getResponseCode() == 200){
								//if response code = 200 ok								
								result = true;								
								// succeed is reset at the start of each Wi-Fi check.
								succeed++;

							} else {
								result = false;
							}

						} catch (UnknownHostException h) { //host not found

							Log.e(TAG, "UnknownHostException ", h);
							h.printStackTrace();
							result = false;
						} catch (IOException io) {

							Log.e(TAG, "IOException ", io);
							io.printStackTrace();
							result = false;

						} catch (Exception e) {

							Log.e(TAG, "Exception ", e);
							e.printStackTrace();
							result = false;

						} finally {

							if (urlConnection != null)
								urlConnection.disconnect();
						}

						return result;
					}

				}).start();

				int tries = 0;

				// wait until the checker thread is done, at most about 6 seconds
				do {

					Thread.sleep(200);
					Log.d(TAG, "checking web resources..");
					tries++;

					// After the 31st sleep (tries = 31, about 6.2 s) the loop forces ready, so the
					// wait ends even if the worker is still blocked.
					if (tries > 30) {

						ready = true;

					}

				} while (!ready);

				// Reset so that the next call's loop waits for its own worker rather than ending
				// at once on this call's flag.
				ready = false;

				boolean online = false; 

				// Read after the wait; if the loop timed out first, only the successes counted so
				// far are seen.
				if (succeed > 0 ) {
					online = true;
				}

				Log.d(TAG, "online: " + online);
				return online;

			}

			// not on Wi-Fi: fall back to the connectivity manager
			NetworkInfo ni = cm.getActiveNetworkInfo();
			if (ni == null || !ni.isConnected()) return false;
			return true;
		} catch (Exception e) {
			Log.d(TAG, "Could not use Connectivity Manager", e);
			return false;
		}
	}

	/**
	 * Decodes with a power-of-two sample size so the longest side lands near maxDimension; returns
	 * null if the file is missing, while other I/O errors propagate.
	 */
	public static Bitmap decodeFile(File f, int maxDimension) throws IOException {

		Bitmap b = null;

		try {

			//Decode image size
			BitmapFactory.Options o = new BitmapFactory.Options();
			// A bounds-only decode fills outWidth and outHeight without allocating pixels; the
			// stream is then consumed, so a second stream is opened for the real decode.
			o.inJustDecodeBounds = true;

			FileInputStream fis = null;
			try {
				fis = new FileInputStream(f);
				BitmapFactory.decodeStream(fis, null, o);
			} finally {

				if (fis != null)
					fis.close();

			}

			int scale = 1;
			// The exponent is rounded, so the result can still exceed maxDimension: a longest side
			// of 1400 with maxDimension 1024 gives ln(0.731)/ln(0.5) ≈ 0.45, which rounds to 0 and
			// leaves scale 1.
			if (o.outHeight > maxDimension || o.outWidth > maxDimension) {
				// Example with a longest side of 4000 and maxDimension 1024: ln(0.256) ≈ -1.36,
				// dividing by ln 0.5 gives ≈ 1.97, which rounds to 2, so scale is 2^2 = 4.
				scale = (int) Math.pow(2, (int) Math.round(Math.log(maxDimension / (double) Math.max(o.outHeight, o.outWidth)) / Math.log(0.5)));
			}

			//Decode with inSampleSize
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = scale;
			try {
				fis = new FileInputStream(f);			
				b = BitmapFactory.decodeStream(fis, null, o2);
			} finally {
				fis.close();
			}



		} catch (FileNotFoundException e) {

		}

		// Stays null when FileNotFoundException is caught, and also when BitmapFactory cannot
		// decode the data.
		return b;
	}


	/**
	 * Returns the lowercase hex MD5 hash of the string, or an empty string
	 * if MD5 is not available.
	 */
	public static final String md5(final String s) {
		final String MD5 = "MD5";
		try {
			// Create MD5 Hash
			MessageDigest digest = java.security.MessageDigest
					.getInstance(MD5);
			// getBytes uses the platform default charset, so non-ASCII input is hashed as bytes in
			// that encoding.
			digest.update(s.getBytes());
			byte messageDigest[] = digest.digest();

			// Create Hex String
			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < messageDigest.length; i++) {
				// Masking with 0xFF stops sign extension, so byte -1 becomes 255 and prints as ff
				// rather than ffffffff. The padding below turns 0x0a into 0a, which gives 32
				// characters for the 16-byte digest.
				String h = Integer.toHexString(0xFF & messageDigest[i]);
				while (h.length() < 2)
					h = "0" + h;
				hexString.append(h);
			}
			return hexString.toString();

		} catch (NoSuchAlgorithmException e) {
		}
		return "";
	}	

}
