/*
 * Content provider that exposes the cached_items table under one authority, either as the whole
 * collection (items) or as a single row (items/<id>). UriMatcher turns each incoming URI into one
 * of two codes, and each operation switches on that code before using the database handle opened
 * in onCreate. Write operations notify observers of the changed URI, and query cursors register on
 * CONTENT_URI to be told of such changes. Item files are opened through the framework's
 * openFileHelper.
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

import com.branetra.news.model.db.NewsDatabaseHelper;
import com.branetra.news.utils.log.Log;

import java.io.FileNotFoundException;

public class NewsProvider extends ContentProvider {

    private static final String TAG = NewsProvider.class.getSimpleName();
    public static final String AUTHORITY = "com.branetra.news.model.providers.newsprovider";
    public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);
    public static final String CONTENT_PATH = "items";
    public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI,
            CONTENT_PATH);

    /**
     * Directory and single-item MIME types that getType returns for the two URI shapes.
     */
    public static final String CONTENT_MIME_TYPE = "vnd.android.cursor.dir/vnd.newscope.items";
    public static final String CONTENT_ITEM_MIME_TYPE =
            "vnd.android.cursor.item/vnd.newscope.items";

    private static final int ITEMS = 1;
    /**
     * Match codes: ITEMS is the bare collection path and ITEM_ID is that path followed by a
     * numeric id, since '#' in UriMatcher matches digits only.
     */
    private static final int ITEM_ID = 2;

    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        URI_MATCHER.addURI(AUTHORITY, CONTENT_PATH, ITEMS);
        URI_MATCHER.addURI(AUTHORITY, CONTENT_PATH + "/#", ITEM_ID);
    }

    private NewsDatabaseHelper newsDatabaseHelper;
    /**
     * Handle used by every operation. onCreate sets it to the writable database and query replaces
     * it with the readable one, which later writes then also use.
     */
    private SQLiteDatabase sqLiteDatabase;

    /**
     * Returns the MIME type for the given uri
     */
    @Override
    public String getType(final Uri uri) {
        switch (URI_MATCHER.match(uri)) {
            case ITEMS:
                return CONTENT_MIME_TYPE;
            case ITEM_ID:
                return CONTENT_ITEM_MIME_TYPE;
            default:
                // Any URI of neither shape ends here, including a non-numeric id such as
                // items/abc.
                throw new IllegalArgumentException(TAG + " Unkown uri. " + uri);
        }
    }

    /**
     * Creates a database to work with through the provider
     *
     * @return true if db can be used
     */
    @Override
    public boolean onCreate() {
        Log.d(TAG, "NewsProvider activ");

        final Context context = getContext();
        newsDatabaseHelper = new NewsDatabaseHelper(context);
        sqLiteDatabase = newsDatabaseHelper.getWritableDatabase();
        // Returning false tells the platform that the provider could not start.
        return (sqLiteDatabase != null);
    }

    /**
     * Queries the content provider
     *
     * @return Cursor containing selecteds attributes and tables
     */
    @Override
    public Cursor query(final Uri uri, final String[] projection,
                        final String selection, final String[] selectionArgs,
                        final String sortOrder) {
        sqLiteDatabase = newsDatabaseHelper.getReadableDatabase();
        Cursor queryCursor;
        // Items modified most recently on the device come first unless the caller supplies its own
        // non-empty sort order.
        String defaultSortOrder = "last_modified_locally_timestamp"
                + " DESC";
        if (!TextUtils.isEmpty(sortOrder)) {
            defaultSortOrder = sortOrder;
        }

        switch (URI_MATCHER.match(uri)) {
            case ITEMS:
                queryCursor = sqLiteDatabase.query("cached_items", projection, selection,
                        selectionArgs, null, null, defaultSortOrder);
                // Registering on the collection URI lets the cursor learn of changes made through
                // the write methods.
                queryCursor.setNotificationUri(getContext().getContentResolver(), CONTENT_URI);
                break;
            case ITEM_ID:
                final long id = ContentUris.parseId(uri);
                // The id from the last path segment goes into the SQL text, and any caller
                // selection is ANDed in parentheses. For example, items/7 with selection
                // favourite=1 becomes _id=7 AND (favourite=1), and selectionArgs still fill the
                // caller's placeholders.
                String where = "_id" + "=" + id;
                if (!TextUtils.isEmpty(selection)) {
                    where += " AND (" + selection + ")";
                }
                queryCursor = sqLiteDatabase.query("cached_items", projection, where,
                        selectionArgs,
                        null, null, defaultSortOrder);
                queryCursor.setNotificationUri(getContext().getContentResolver(), CONTENT_URI);
                break;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
        return queryCursor;
    }

    /**
     * Updates an element given by a uri
     *
     * @return the number of updated datasets
     */
    @Override
    public int update(final Uri uri, final ContentValues values,
                      final String selection, final String[] selectionArgs) {
        // Unlike query and insert, an unsupported URI here is thrown and then caught below, so the
        // caller gets 0 instead of an exception.
        int numOfUpdatedDatasets = 0;
        try {
            switch (URI_MATCHER.match(uri)) {
                case ITEMS:
                    numOfUpdatedDatasets = sqLiteDatabase.update("cached_items", values,
                            selection, selectionArgs);
                    // Both collection-wide and single-id updates send a change notification.
                    getContext().getContentResolver().notifyChange(uri, null);
                    break;
                case ITEM_ID:
                    final long id = ContentUris.parseId(uri);
                    String where = "_id" + "=" + id;
                    if (!TextUtils.isEmpty(selection)) {
                        where += " AND (" + selection + ")";
                    }
                    numOfUpdatedDatasets = sqLiteDatabase.update("cached_items", values,
                            where, selectionArgs);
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

    /**
     * Inserts new content into NewsProvider if condition is fullfilled
     *
     * @return ContentUri of new dataset
     */
    @Override
    public Uri insert(final Uri uri, final ContentValues values) {
        Uri result = null;
        // Only the collection URI accepts inserts, so a caller cannot choose the id.
        if (URI_MATCHER.match(uri) != ITEMS) {
            throw new IllegalArgumentException("You can't insert data using this URI: " + uri);
        }
        try {
            final long rowId = sqLiteDatabase.insert("cached_items",
                    "cached_items", values);

            // SQLiteDatabase.insert returns -1 on failure, so only a real row id produces a result
            // URI, and failures return null.
            if (rowId > 0) {
                result = ContentUris.withAppendedId(CONTENT_URI, rowId);
                // The notification names the new row's URI, for example items/12 for row 12.
                getContext().getContentResolver().notifyChange(result, null);
            }
        } catch (final Exception e) {
            Log.w(TAG, "insert() Exception", e);
        }
        return result;
    }

    /**
     * Deletes content of newsprovider given by normal or uri way
     *
     * @return int: number of deleted elements
     */
    @Override
    public int delete(final Uri uri, final String selection,
                      final String[] selectionArgs) {
        int numOfDeletedDatasets = 0;
        try {
            switch (URI_MATCHER.match(uri)) {
                case ITEMS:
                    // A null selection deletes every cached item.
                    numOfDeletedDatasets = sqLiteDatabase.delete("cached_items", selection,
                            selectionArgs);
                    break;

                case ITEM_ID:
                    // The id is taken from path segment 1. For items/5 the segments are items and
                    // 5, so the row with _id 5 is removed.
                    final String[] whereArgs = {uri.getPathSegments().get(1)};
                    numOfDeletedDatasets = sqLiteDatabase.delete("cached_items",
                            "_id" + "=? ", whereArgs);
                    break;
                default:
                    throw new IllegalArgumentException("Unkown URI " + uri);
            }
        } catch (final Exception e) {
            Log.w(TAG, "delete() Exception", e);
        }

        // Observers are told only when at least one row was actually removed; an exception or a
        // zero count sends nothing.
        if (numOfDeletedDatasets > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return numOfDeletedDatasets;
    }

    /**
     * Opens the file of a single item
     */
    @Override
    public ParcelFileDescriptor openFile(final Uri uri,
                                         final String mode) throws FileNotFoundException {
        // Only single-item URIs may open a file, and the framework helper then resolves the file
        // for that row.
        if (URI_MATCHER.match(uri) != ITEM_ID) {
            throw new IllegalArgumentException("Operation only supported on a file");
        }
        return openFileHelper(uri, mode);
    }
}
