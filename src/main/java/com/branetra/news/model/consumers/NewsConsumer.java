/*
 * Static helpers that read and write cached-download records through the content provider at
 * ITEMS_CONTENT_URI. Every cursor row is turned into a CacheItem by adaptCacheItem.
 * loadCacheItemByWWWPath looks a record up by wwwPath. If no row matches but CachePreferences
 * reports a local path, it calls saveItem, which inserts a row and then reads it back through
 * loadCacheItemByWWWPath, so that second lookup finds the new row. Deletes address a row by
 * appending its _id to the URI, while updates match on the wwwPath value carried inside the
 * ContentValues.
 */
package com.branetra.news.model.consumers;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.branetra.news.model.CacheItem;
import com.branetra.news.model.db.CachedItemsColumns;
import com.branetra.news.modules.download.CachePreferences;
import com.branetra.news.utils.log.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;

public class NewsConsumer {

    private static final String TAG = "NewsConsumer";

    /**
     * Text forms of the integers SQLite uses for booleans, suitable as selection arguments for
     * columns such as favourite.
     */
    public static final String SQLITE_TRUE = "1";
    public static final String SQLITE_FALSE = "0";

    /**
     * Base URI of the items table; single-row URIs are built by appending an _id to it.
     */
    public static Uri ITEMS_CONTENT_URI = Uri.parse("content://com.branetra.news.model.providers.newsprovider/items");

    /**
     * Helper class
     */
    private NewsConsumer() {

    }

    /**
     * Loads the cache item stored for the given www path. If none is stored yet but the data is
     * already cached locally, a new item is saved and returned.
     */
    public static CacheItem loadCacheItemByWWWPath(Context context, String wwwPath) {

        // Declared outside the try so the finally block can close it on every path, including the
        // early returns.
        Cursor cursor = null;
        try {
            String[] projection = CachedItemsColumns.ALL_COLUMNS;
            String selectionClause = "wwwPath=?";
            String[] selectionArgs = {wwwPath};

            cursor = context.getContentResolver().query(ITEMS_CONTENT_URI, projection, selectionClause, selectionArgs, null);

            // wwwPath acts as the lookup key; if several rows match, only the first one is turned
            // into a CacheItem.
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();

                //return single result
                return adaptCacheItem(cursor);

            } else {
                //no existing cache item retrieved from database.

                String localPath = CachePreferences.getInstance(context).getLocalPath(wwwPath);

                //data already cached
                if (!TextUtils.isEmpty(localPath)) {
                    // Registers the already cached file as not favourite. The local timestamp is
                    // the current epoch milliseconds, and the remote modification value is the
                    // current time as an ISO string from Joda's DateTime.toString.
                    return saveItem(context, localPath, wwwPath, false,
                            new Date().getTime(),
                            DateTime.now().toString());
                } else {
                    //data not cached
                    return null;
                }
            }
        } catch (Exception e) {
            // Any failure in the query, the cursor or the save is logged here and the method falls
            // through to the null return.
            Log.e(TAG, "loading failed. ", e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * loads list of CacheItems
     *
     * @return List of cache items retrieved from database
     */
    public static List<CacheItem> loadListOfCacheItems(Context context, String selectionClause, String[] selectionArgs) {

        Cursor cursor = null;
        try {
            String[] projection = CachedItemsColumns.ALL_COLUMNS;

            cursor = context.getContentResolver().query(ITEMS_CONTENT_URI, projection, selectionClause, selectionArgs, null);

            List<CacheItem> cacheItems = new ArrayList<>();
            // A missing provider gives a null cursor, which skips reading and leaves the list
            // empty.
            if (cursor != null && cursor.getCount() > 0) {

                // The first row is read after moveToFirst, and the loop below reads the rest, so a
                // single matching row yields a one-element list.
                if (cursor.moveToFirst()) {
                    CacheItem cacheItem = adaptCacheItem(cursor);
                    cacheItems.add(cacheItem);
                }

                while (cursor.moveToNext()) {
                    CacheItem cacheItem = adaptCacheItem(cursor);
                    cacheItems.add(cacheItem);
                }
            }

            // A missing provider is only logged; the caller still receives the empty list.
            if (cursor == null) {
                Log.e(TAG, "Content Provider " + ITEMS_CONTENT_URI + " not available.");
            }

            if (cacheItems == null) {
                cacheItems = Collections.emptyList();
            }

            return cacheItems;

        } catch (SecurityException e) {
            Log.e(TAG, "Error: ", e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        // Reached only when the query throws a SecurityException.
        return null;
    }

    /**
     * Deletes one item from database
     *
     * @param id      of item to be deleted
     * @return number of rows deleted
     */
    public static int deleteItem(Context context, long id) {
        // Stays 0 when the provider refuses the delete with a SecurityException.
        int count = 0;
        try {
            Uri currentItem = ContentUris.withAppendedId(ITEMS_CONTENT_URI, id);
            count = context.getContentResolver().delete(currentItem, null, null);
        } catch (SecurityException e) {
            Log.e(TAG, "Error: ", e);
        }
        return count;
    }

    /**
     * Inserts one row and returns it by re-querying on wwwPath, so the returned CacheItem carries
     * the _id the database assigned.
     */
    public static CacheItem saveItem(Context context, String localPath, String wwwPath, boolean favourite,
                                     long last_modified_locally_timestamp, String last_modified_on_remote_server) {
        ContentValues insertCV = new ContentValues();
        insertCV.put("localPath", localPath);
        insertCV.put("wwwPath", wwwPath);
        insertCV.put("favourite", favourite);
        insertCV.put("last_modified_locally_timestamp", last_modified_locally_timestamp);
        insertCV.put("last_modified_on_remote_server", last_modified_on_remote_server);

        Uri dbItem = context.getContentResolver().insert(ITEMS_CONTENT_URI, insertCV);

        if (dbItem.toString().length() <= 0) {
            Log.w(TAG, "Cache item not saved to database!");
        }
        return loadCacheItemByWWWPath(context, wwwPath);
    }

    /**
     * updateCV must contain wwwPath, because that value picks the rows to update and is written
     * back unchanged; rows whose wwwPath matches all receive the other values.
     */
    public static int updateItem(Context context, ContentValues updateCV) {
        return context.getContentResolver().update(ITEMS_CONTENT_URI, updateCV, "wwwPath=?",
                new String[]{updateCV.getAsString("wwwPath")});
    }


    /**
     * Reads the cursor's current row without moving it. Columns are found by name, so projection
     * order does not matter, and favourite becomes true for any stored value above 0.
     */
    private static CacheItem adaptCacheItem(Cursor cursor) {
        int id_column = cursor.getColumnIndex("_id");
        int localPath_column = cursor.getColumnIndex("localPath");
        int wwwPath_column = cursor.getColumnIndex("wwwPath");
        int favourite_column = cursor.getColumnIndex("favourite");
        int last_modified_locally_column = cursor.getColumnIndex("last_modified_locally_timestamp");
        int last_modified_on_remote_server_column = cursor.getColumnIndex("last_modified_on_remote_server");

        CacheItem cacheItem = new CacheItem();
        cacheItem.setId(cursor.getLong(id_column));
        cacheItem.setFavourite(cursor.getInt(favourite_column) > 0);
        cacheItem.setLocalPath(cursor.getString(localPath_column));
        cacheItem.setWwwPath(cursor.getString(wwwPath_column));
        cacheItem.setLastModifiedLocallyTimestamp(cursor.getLong(last_modified_locally_column));
        cacheItem.setLastModifiedOnRemoteServer(cursor.getString(last_modified_on_remote_server_column));

        return cacheItem;
    }

}
