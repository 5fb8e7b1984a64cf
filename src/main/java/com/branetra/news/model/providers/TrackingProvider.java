/*
 * Content provider for the tracking_infos table, built like NewsProvider: a UriMatcher splits
 * requests into the whole collection or one numeric row id, and each operation switches on that
 * code. Its database handle comes from NewsDatabaseHelper, so it uses the same database file as
 * NewsProvider. The one extra step is in insert, which records the new row id in
 * CustomApplication.currentIndex; TrackingConsumer reads that value to fill previousTimestamp of
 * the next event.
 */
package com.branetra.news.model.providers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import com.branetra.news.CustomApplication;
import com.branetra.news.model.db.NewsDatabaseHelper;
import com.branetra.news.utils.log.Log;

import java.io.FileNotFoundException;

public class TrackingProvider extends ContentProvider {

    private static final String TAG = TrackingProvider.class.getSimpleName();
    public static final String AUTHORITY = "com.branetra.news.model.providers.tracking";
    public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);

    public static final String CONTENT_PATH = "items";
    public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, CONTENT_PATH);

    /**
     * MIME types that getType returns for the collection and for a single tracking row.
     */
    public static final String CONTENT_MIME_TYPE = "vnd.android.cursor.dir/vnd.newscope.trackingitems";
    public static final String CONTENT_ITEM_MIME_TYPE = "vnd.android.cursor.item/vnd.newscope.trackingitems";

    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    private static final int ITEMS = 1;
    /**
     * ITEMS matches items, and ITEM_ID matches items followed by digits only.
     */
    private static final int ITEM_ID = 2;

    static {
        URI_MATCHER.addURI(AUTHORITY, CONTENT_PATH, ITEMS);
        URI_MATCHER.addURI(AUTHORITY, CONTENT_PATH + "/#", ITEM_ID);
    }

    /**
     * Set to the writable database in onCreate and replaced by the readable one on every query;
     * later writes use whichever handle was stored last.
     */
    private SQLiteDatabase sqLiteDatabase;
    private NewsDatabaseHelper newsDatabaseHelper;


    @Override
    public String getType(final Uri uri) {

        switch (URI_MATCHER.match(uri)) {
            case ITEMS:
                return CONTENT_MIME_TYPE;
            case ITEM_ID:
                return CONTENT_ITEM_MIME_TYPE;
            default:
                throw new IllegalArgumentException(TAG + " Unkown uri. " + uri);
        }
    }

    @Override
    public boolean onCreate() {

        Log.d(TAG, "TrackingProvider activ");

        final Context context = getContext();
        newsDatabaseHelper = new NewsDatabaseHelper(context);
        sqLiteDatabase = newsDatabaseHelper.getWritableDatabase();
        // False signals that the tracking database could not be opened.
        return sqLiteDatabase != null;
    }

    @Override
    public Cursor query(final Uri uri, final String[] projection,
                        final String selection, final String[] selectionArgs, final String sortOrder) {

        sqLiteDatabase = newsDatabaseHelper.getReadableDatabase();
        final Cursor queryCursor;

        // Newest rows come first by default, since ids grow with each insert.
        String defaultSortOrder = "_id" + " DESC";
        if (!TextUtils.isEmpty(sortOrder)) {
            defaultSortOrder = sortOrder;
        }

        switch (URI_MATCHER.match(uri)) {
            case ITEMS:
                queryCursor = sqLiteDatabase.query("tracking_infos", projection, selection,
                        selectionArgs, null, null, defaultSortOrder);
                // Cursors are tied to the collection URI so they receive change notifications from
                // the write methods.
                queryCursor.setNotificationUri(getContext().getContentResolver(), CONTENT_URI);
                break;
            case ITEM_ID:
                final long id = ContentUris.parseId(uri);
                // The parsed id goes straight into the SQL text, and a caller's selection is
                // appended in parentheses. For example, items/3 with visitCount>? becomes _id=3
                // AND (visitCount>?).
                String where = "_id" + "=" + id;
                if (!TextUtils.isEmpty(selection)) {
                    where += " AND (" + selection + ")";
                }
                queryCursor = sqLiteDatabase.query("tracking_infos", projection, where,
                        selectionArgs, null, null, defaultSortOrder);
                queryCursor.setNotificationUri(getContext().getContentResolver(), CONTENT_URI);
                break;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
        return queryCursor;
    }

    @Override
    public int update(final Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {

        // An unsupported URI throws inside the try and is caught, so update returns 0 rather than
        // passing the error on.
        int numOfUpdatedDatasets = 0;
        try {
            switch (URI_MATCHER.match(uri)) {
                case ITEMS:
                    numOfUpdatedDatasets = sqLiteDatabase.update("tracking_infos", values, selection,
                            selectionArgs);
                    // Collection-wide and single-id updates notify observers even when no row
                    // changed.
                    getContext().getContentResolver().notifyChange(uri, null);
                    break;

                case ITEM_ID:
                    final long id = ContentUris.parseId(uri);
                    String where = "_id" + "=" + id;

                    if (!TextUtils.isEmpty(selection)) {
                        where += " AND (" + selection + ")";
                    }
                    numOfUpdatedDatasets = sqLiteDatabase.update("tracking_infos", values, where,
                            selectionArgs);
                    getContext().getContentResolver().notifyChange(uri, null);
                    break;
                default:
                    throw new IllegalArgumentException("Unsupported URI: " + uri);
            }
        } catch (final Exception e) {
            Log.w(TAG, "update() Exception", e);
        }
        return numOfUpdatedDatasets;
    }

    @Override
    public Uri insert(final Uri uri, final ContentValues contentValues) {
        Uri result = null;

        // Inserts are accepted only on the collection URI.
        if (URI_MATCHER.match(uri) != ITEMS) {
            throw new IllegalArgumentException("You can't insert data using this URI: " + uri);
        }
        try {
            final long rowId = sqLiteDatabase.insert("tracking_infos",
                    "tracking_infos", contentValues);

            // insert returns -1 on failure. Only a positive id updates currentIndex and yields a
            // URI, so after a failed insert currentIndex still points at the previous row.
            if (rowId > 0) {
                CustomApplication app = (CustomApplication)getContext().getApplicationContext();
                // TrackingConsumer.getLastItemTimestamp queries by this shared field, so it must
                // be set before the next save reads it.
                app.currentIndex = rowId;
                result = ContentUris.withAppendedId(CONTENT_URI, rowId);
                getContext().getContentResolver().notifyChange(result, null);
            }
        } catch (Exception e) {
            Log.w(TAG, "insert() Exception", e);
        }
        return result;
    }

    @Override
    public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
        int numOfDeletedDatasets = 0;
        try {
            switch (URI_MATCHER.match(uri)) {
                case ITEMS:
                    // The selection is passed through unchanged, so null removes every tracking
                    // row, while a selection such as _id>? with argument 1 keeps only the first
                    // row.
                    numOfDeletedDatasets = sqLiteDatabase.delete("tracking_infos", selection,
                            selectionArgs);
                    break;
                case ITEM_ID:

                    final String[] whereArgs = {
                            uri.getPathSegments().get(1)
                    };
                    numOfDeletedDatasets = sqLiteDatabase.delete("tracking_infos", "_id" + "=? ",
                            whereArgs);
                    break;
                default:
                    throw new IllegalArgumentException("Unkown URI " + uri);
            }
        } catch (Exception e) {
            Log.w(TAG, "delete() Exception", e);
        }
        // A delete notifies only when something was removed, whereas update notifies after each
        // completed update.
        if (numOfDeletedDatasets > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return numOfDeletedDatasets;
    }

    @Override
    public ParcelFileDescriptor openFile(final Uri uri,
                                         final String mode) throws FileNotFoundException {
        // Files can be opened only for a single tracking row, and the work is handed to
        // ContentProvider.openFileHelper.
        if (URI_MATCHER.match(uri) != ITEM_ID) {
            throw new IllegalArgumentException("Operation only supported on a file");
        }
        return openFileHelper(uri, mode);
    }
}
