/*
 * Maps remote names to files in the app's external cache directory, and writes or reads them.
 * Cache names are the MD5 hex of the remote name plus a suffix, so getLocalPath, create(name),
 * exists and write all point at the same file for the same name. One shared instance holds the
 * application context. SimpleReader objects returned by read turn a cached file back into a string
 * or a JSON object.
 */
package com.branetra.news.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.branetra.news.utils.log.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class FileUtils {

	private static final String TAG = "FileUtils";

	/**
	 * Created on the first getInstance call; later calls return it unchanged, whatever context
	 * they pass.
	 */
	private static FileUtils instance = null;

	private Context mContext;

	private FileUtils(Context appContext) {
		this.mContext = appContext;
	}

	public static FileUtils getInstance(Context context) {
		if (instance == null) {

			// Keeps the application context so the singleton does not hold on to a short-lived
			// context such as an activity.
			instance = new FileUtils(context.getApplicationContext());
		}
		return instance;
	}

	@TargetApi(Build.VERSION_CODES.FROYO)
	public String getLocalPath(String remoteFileName) {

		File fullCacheDir = mContext.getExternalCacheDir();
		// A name becomes its 32-digit MD5 hex followed by .cachefile, which matches the file that
		// create(name) and write produce.
		return new File(fullCacheDir, MiscUtils.md5(remoteFileName)
				+ ".cachefile").toString();
	}

	/**
	 * Get the Path by simple name.
	 * 
	 * @param remoteFileName
	 * @return the cache file path for the given name
	 */
	public String getCompletePathForLocalFileByName(String remoteFileName) {
		File fullCacheDir = mContext.getExternalCacheDir();
		// Unlike getLocalPath, the name is used as given rather than hashed, so this path differs
		// from the one write uses for the same name.
		return new File(fullCacheDir, remoteFileName + ".cachefile").toString();
	}

	public boolean exists(String remoteFileName) {
		return new File(getLocalPath(remoteFileName)).exists();
	}

	@TargetApi(Build.VERSION_CODES.FROYO)
	public File create(String remoteFileName) {
		return create(remoteFileName, ".cachefile");
	}

	@TargetApi(Build.VERSION_CODES.FROYO)
	public File create(String remoteFileName, String format) {

		// Goes through getExternalCache so the directory is created if missing; getLocalPath does
		// not do this.
		File fullCacheDir = getExternalCache();
		String fileLocalName = MiscUtils.md5(remoteFileName) + format;

		return new File(fullCacheDir, fileLocalName);
	}

	public File getExternalCache() {
		File fullCacheDir = mContext.getExternalCacheDir();
		if (!fullCacheDir.exists()) {
			// mkdir creates only the last directory level. A failure is logged, and the directory
			// is still returned.
			boolean dir = fullCacheDir.mkdir();
			if (!dir) {
				Log.w(TAG, "download() fullCacheDir creation failed");
			}
		}
		return fullCacheDir;
	}

	public String write(String remoteSourceUri, byte[] content) {
		File cachedFile = create(remoteSourceUri);
		// Any earlier copy is removed first. The result only feeds the debug log; a missing file
		// just yields false.
		Boolean deleted = cachedFile.delete();
		Log.d(TAG, "deleted: (" + deleted + ") " + remoteSourceUri);

		// Stays empty unless the write completes, so callers get an empty string on any failure
		// instead of an exception.
		String localPath = "";
		try {
			OutputStream os1 = new FileOutputStream(cachedFile);
			try {
				os1.write(content);
				os1.flush();
			} finally {
				// Closing in finally releases the file even when write throws.
				os1.close();
			}
			localPath = cachedFile.getAbsolutePath();
		} catch (Exception e) {
		}
		return localPath;
	}

	public void delete(String source) {

		boolean deleted = new File(source).delete();
		Log.d(TAG, "deleted: (" + deleted + ") " + source);
	}

	public SimpleReader read(String localPath) {
		return new SimpleReader(localPath);
	}

	public SimpleReader read(File cachedFile) {
		return new SimpleReader(cachedFile);
	}

	/**
	 * Inner class bound to a FileUtils instance. Its constructors are private, so instances come
	 * only from read, and each constructor sets exactly one of localPath and cachedFile.
	 */
	public class SimpleReader {

		private String localPath;
		private File cachedFile;

		private SimpleReader(String localPath) {
			this.localPath = localPath;
		}

		private SimpleReader(File cachedFile) {
			this.cachedFile = cachedFile;
		}

		public JSONObject asJSON() throws IOException, JSONException {
			String localJSONString = asString();
			// TextUtils.isEmpty treats null as empty, so both a missing file and a failed read
			// give null here rather than a JSONException.
			return TextUtils.isEmpty(localJSONString) ? null : new JSONObject(
					localJSONString);
		}

		public String asString() throws IOException {
			if (cachedFile == null) {
				// A reader built from a path creates its File on first use and keeps it for later
				// calls.
				cachedFile = new File(localPath);
			}
			// There are three outcomes: an empty string when the file does not exist, null when
			// reading throws, and otherwise the file content.
			String localJSONString = "";

			if (cachedFile.exists()) {
				// stays null when reading fails
				localJSONString = null;
				BufferedReader reader = null;
				try {
					// Bytes are decoded with the platform default charset.
					reader = new BufferedReader(new InputStreamReader(
							new FileInputStream(cachedFile)));
					StringBuilder sb = new StringBuilder();
					String line = null;
					while ((line = reader.readLine()) != null) {
						// readLine drops line terminators, so lines "a" and "b" come back as "ab".
						sb.append(line);
					}
					localJSONString = sb.toString();
				} catch (IOException e) {
					Log.w(TAG,
							"Error while reading file"
									+ cachedFile.getAbsolutePath());
				} finally {
					if (reader != null) {
						try {
							reader.close();
						} catch (IOException e) {
							Log.w(TAG,
									"Error while closing reader of "
											+ cachedFile.getAbsolutePath(), e);
						}
					}
				}
			}
			return localJSONString;
		}
	}

}
