/*
 * Decides whether the screen shows 4 or 3 flip rows, based on the display height minus the action
 * bar. The answer is cached in a static field after the first call.
 */
package com.branetra.news.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

import com.branetra.news.R;

// TODO maybe there is a better name for this Util class..
public class DisplayUtils {

	/**
	 * -1 means not computed yet. Once set, the value holds for the life of the process, so later
	 * calls ignore their context and any change in display size.
	 */
	private static int flipRowCount = -1;

	private DisplayUtils() {
	}

	private static int getAvailableHeightInPixels(final Context context) {

		int availableHeight;
		final WindowManager w = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		final Display d = w.getDefaultDisplay();

		final Resources resources = context.getResources();
		// Newer releases read the size through a Point; older ones fall back to getHeight.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
			final Point size = new Point();
			d.getSize(size);
			availableHeight = size.y;
		} else {
			availableHeight = d.getHeight();
		}
		availableHeight -= resources.getDimensionPixelSize(R.dimen.actionBar_size);

		return availableHeight;
	}

	public static int getFlipRowCount(Context context) {

		if (flipRowCount == -1) {
			int flipRowHeight = 800;
			int heightInPixels = getAvailableHeightInPixels(context);
			// The comparison is strict: 900 px available gives 4 rows, while exactly 800 gives 3.
			boolean showHugeFlipView = heightInPixels > flipRowHeight;
			flipRowCount = showHugeFlipView ? 4 : 3;
		}

		return flipRowCount;
	}
}
