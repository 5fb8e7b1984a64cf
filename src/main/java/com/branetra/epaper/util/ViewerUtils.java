/*
 * Helpers for showing e-paper content. One opens a page's PDF from the book's local pdfs folder in
 * an external viewer and records a tracking view; the other supplies a bundled default bitmap when
 * a thumbnail is missing.
 */
package com.branetra.epaper.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.Toast;

import com.branetra.epaper.models.Book;
import com.branetra.epaper.models.Page;
import com.branetra.news.R;
import com.branetra.news.modules.tracking.TrackingUtils;
import com.branetra.news.utils.log.Log;

import java.io.File;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class ViewerUtils {

	public final static String TAG = "ViewerUtils";		
	/**
	 * Static, so the missing-thumbnail toast appears at most once per process; nothing here sets
	 * it back to true.
	 */
	static boolean toastEnabled = true;	
	
	public static void showPageInExternalViewer (Context context, Book book, Page page) {
		// Checked first so that startActivity is called only when some activity accepts the PDF
		// intent; otherwise a toast is shown and nothing is tracked.
		if (MiscUtils.canDisplayPdf(context)) {

			Intent intent = new Intent(Intent.ACTION_VIEW);
			String pageFileUrl = book.getLocalDirectory() + File.separator + "pdfs" + File.separator + page.getLocalPdfFileName();
			Log.d(TAG, "Launch external PDF viewer with = " + pageFileUrl);						
			intent.setDataAndType(Uri.parse("file://" + pageFileUrl), "application/pdf");
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);				
			context.startActivity(intent);

			//Tracking
			DateTime bookDateTime = new DateTime(book.getPubDate());
			// The tracking label joins the book name, a fixed marker and the publication date
			// written as day.month.year.
			DateTimeFormatter fmt = DateTimeFormat.forPattern("dd.MM.yyyy");

			TrackingUtils.getTracker(context).trackView(R.string.tracking_view_epaper_issueoverview, book.getName() + " (Ausgabenauswahl) " + bookDateTime.toString(fmt));


		} else {
			Toast.makeText(context, context.getString(R.string.pdf_reader_required), Toast.LENGTH_LONG).show();
		}
	}

	public static Bitmap useDefaultThumb(Context context) {

		Log.e(TAG, "useDefaultThumb() Local thumbnail is gone, let's use a standard image");
		if (toastEnabled) {
			Toast.makeText(context, R.string.missing_thumbnail, Toast.LENGTH_LONG).show();
			toastEnabled = false;
		}
		
		BitmapDrawable bitmapDrawable = (BitmapDrawable) context.getResources().getDrawable(R.drawable.default_epaper_layout);
		return bitmapDrawable.getBitmap();
	}

}
