/*
 * Deletes a file or a whole directory tree depth first: deleteDir calls itself on every child
 * before removing the entry itself, because a directory can only be removed once it is empty.
 */
package com.branetra.epaper.util;

import com.branetra.news.utils.log.Log;

import java.io.File;

public class FileUtils {
	public static final String TAG = "FileUtils";

	/**
	 * Deletes a directory with everything in it. A plain file is deleted as well.
	 *
	 * @param dir the directory to delete
	 * @return true if it is gone afterwards (also when it did not exist)
	 */
	public static boolean deleteDir(File dir) {
		if (dir.isDirectory()) {
			File[] children = dir.listFiles();
			if (children != null) {
				for (File child : children) {
					deleteDir(child);
				}
			}
		}
		// A child that fails is only logged. The parent's own delete then fails because it is not
		// empty, so false reaches the top whenever anything is left.
		if (dir.exists() && !dir.delete()) {
			Log.w(TAG, "Could not delete " + dir.getAbsolutePath());
			return false;
		}
		return true;
	}
}
