/*
 * Static helpers that store tracking events, either page actions or e-commerce orders, as rows in
 * a content provider and read them back as EcommerceInfo objects. saveActionItem and
 * saveEcommerceItem both go through saveItem, which fills the fields of the other event kind with
 * empty or zero values. saveItem also stamps each row with previousTimestamp, taken from the row
 * whose _id equals the application's currentIndex. Reads go through loadListOfCacheItems, which
 * returns rows sorted by EcommerceInfo's own ordering. deleteAllButFirst renames row 1 to INIT and
 * then removes every row with a higher _id.
 */
package com.branetra.news.model.consumers;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.branetra.news.CustomApplication;
import com.branetra.news.model.EcommerceInfo;
import com.branetra.news.model.db.TrackingInfoColumns;
import com.branetra.news.utils.log.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;

public class TrackingConsumer {

    private static final String TAG = "TrackingConsumer";

    /**
     * Base URI of the tracking table; single-row URIs append an _id.
     */
    public static Uri ITEMS_CONTENT_URI = Uri.parse("content://com.branetra.news.model.providers.tracking/items");

    /**
     * Helper class
     */
    private TrackingConsumer() {

    }

    /**
     * loads list of tracking items
     *
     * @return sorted list of tracking items retrieved from database
     */
    public static List<EcommerceInfo> loadListOfCacheItems(Context context, String selectionClause,
                                                           String[] selectionArgs) {

        Cursor cursor = null;
        try {
            String[] projection = TrackingInfoColumns.ALL_COLUMNS;

            // Query errors are caught here so the cursor stays null, and the method then returns
            // an empty list instead of failing.
            try {
                Log.d(TAG, "cacheItems: where=" + selectionClause + "whereargs=" + Arrays.toString(selectionArgs));
                cursor = context.getContentResolver().query(ITEMS_CONTENT_URI, projection, selectionClause, selectionArgs, null);
            } catch (Exception e) {
                Log.e(TAG, "Error: ", e);
            }

            List<EcommerceInfo> cacheItems = new ArrayList<>();
            // The first row is read after moveToFirst, and the loop reads every following row.
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                EcommerceInfo cacheItem = adaptTrackingInfo(cursor);
                cacheItems.add(cacheItem);

                while (cursor.moveToNext()) {
                    cacheItem = adaptTrackingInfo(cursor);
                    cacheItems.add(cacheItem);
                }

            }

            // Ordering comes from EcommerceInfo's compareTo, not from the query, which passes no
            // sort order.
            if (cacheItems.size() > 0) {
                Collections.sort(cacheItems);
            }

            return cacheItems;

        } catch (SecurityException e) {

            Log.e(TAG, "Error: ", e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        // Reached only when a SecurityException escapes the outer block.
        return null;

    }


    /**
     * Renames the first item to "INIT" and deletes all items with a greater ID
     *
     * @return number of rows deleted
     */
    public static int deleteAllButFirst(Context context) {
        int count = 0;
        // The row kept is always _id 1, regardless of which rows exist.
        long keepID = 1L;
        try {
            // The rename happens before the delete. If the delete then fails, row 1 still carries
            // the name INIT.
            updateActionName(context, keepID, "INIT");

            //delete all except first element with id = keepID == 1L
            String[] selectionArgsDel = {Long.toString(keepID)};
            // With keepID 1 this removes rows 2, 3 and upward; the returned count covers only
            // these deleted rows.
            count = context.getContentResolver().delete(ITEMS_CONTENT_URI, "_id>?", selectionArgsDel);

        } catch (SecurityException e) {
            Log.e(TAG, "Error: ", e);
        }

        return count;
    }

    /**
     * Reports a first run when the application object's appStarts counter equals exactly 1; the
     * context's application must be a CustomApplication or the cast throws.
     */
    private static boolean firstTracking(Context context) {
        CustomApplication customAppContext = (CustomApplication) context.getApplicationContext();

        return customAppContext.appStarts == 1L;
    }

    /**
     * Deletes one item from database
     *
     * @param primaryKeyID of the item set primary key
     * @return number of rows deleted
     */
    public static int deleteItem(Context context, long primaryKeyID) {
        // Stays 0 when the provider refuses the delete with a SecurityException.
        int count = 0;
        try {
            Uri currentItem = ContentUris.withAppendedId(ITEMS_CONTENT_URI, primaryKeyID);
            count = context.getContentResolver().delete(currentItem, null, null);
        } catch (SecurityException e) {
            Log.e(TAG, "Error: ", e);
        }
        return count;
    }


    /**
     * Order events store an empty action name and URL so they share one table layout with page
     * actions.
     */
    public static void saveEcommerceItem(Context context, String idSite, String orderId, double grandTotal,
                                         double taxAmount, boolean discount,
                                         String itemsJSON, long unixTimeStamp, long countOfVisit) {
        saveItem(context, "", "", countOfVisit, idSite, unixTimeStamp, orderId,
                grandTotal, taxAmount, discount, itemsJSON);
    }


    /**
     * Action events store an empty orderId and itemsJSON, zero totals and no discount.
     */
    public static void saveActionItem(android.content.Context context, String actionName, String url,
                                      long countOfVisit, String idSite, long unixTimeStamp) {

        saveItem(context, actionName, url, countOfVisit, idSite, unixTimeStamp, "",
                0, 0, false, "");
    }

    private static void saveItem(Context context, String action_name, String url,
                                 long visitCount, String idSite, long timestamp, String orderId, double grandTotal,
                                 double taxAmount, boolean discount,
                                 String itemsJSON) {
        // Computed before the insert, so it reflects the row at currentIndex and not the row being
        // added.
        long previousTimestamp = getLastItemTimestamp(context);

        ContentValues insertCV = new ContentValues();
        insertCV.put("actionName", action_name);
        insertCV.put("url", url);
        insertCV.put("visitCount", visitCount);
        insertCV.put("idSite", idSite);
        insertCV.put("timestamp", timestamp);
        insertCV.put("previousTimestamp", previousTimestamp);

        insertCV.put("orderId", orderId);
        insertCV.put("grandTotal", grandTotal);
        insertCV.put("taxAmount", taxAmount);
        insertCV.put("discount", discount);
        insertCV.put("itemJson", itemsJSON);

        Uri dbItem = context.getContentResolver().insert(ITEMS_CONTENT_URI, insertCV);

        // Covers a null result from the provider as well as an empty URI; either case is only
        // logged, and nothing is thrown or retried.
        if (dbItem == null || dbItem.toString() == null || TextUtils.isEmpty(dbItem.toString())) {
            Log.w(TAG, "Tracking not saved, Database Error!");
        }
    }


    /**
     * Defaults to the current time in whole seconds, for example 5,250 ms giving 5. If a row with
     * _id equal to the application's currentIndex exists, its stored timestamp is returned
     * instead.
     */
    private static long getLastItemTimestamp(Context context) {

        CustomApplication customAppContext = (CustomApplication) context.getApplicationContext();

        long previousTimestamp = DateTime.now().getMillis() / 1000;

        String[] selectionArgs = {Long.toString(customAppContext.currentIndex)};

        String selectionClause = "_id=?";

        List<EcommerceInfo> cacheItems = loadListOfCacheItems(context, selectionClause, selectionArgs);

        if (cacheItems.size() > 0) {
            EcommerceInfo cacheItem = cacheItems.get(0);
            previousTimestamp = cacheItem.getUnixTimestamp();
        }
        return previousTimestamp;
    }


    /**
     * Sets actionName on the row with this _id and then re-reads that row only to log its new
     * state.
     */
    private static void updateActionName(Context context, long id, String action_name) {
        Log.d(TAG, "new actionName: " + action_name);
        ContentValues updateCV = new ContentValues();
        updateCV.put("actionName", action_name);

        String[] selectionArgs = {Long.toString(id)};
        context.getContentResolver().update(ITEMS_CONTENT_URI, updateCV, "_id=?", selectionArgs);

        List<EcommerceInfo> cacheItems = loadListOfCacheItems(context, "_id=?", selectionArgs);

        Log.d(TAG, "updated item: " + cacheItems);

    }

    /**
     * Maps the cursor's current row by column name. The totals are read with getFloat, so the
     * doubles written by saveItem come back at float precision, and discount becomes true for any
     * stored value above 0.
     */
    private static EcommerceInfo adaptTrackingInfo(Cursor cursor) {

        int id_column = cursor.getColumnIndex("_id");
        int actionName_column = cursor.getColumnIndex("actionName");
        int url_column = cursor.getColumnIndex("url");
        int countOfCurrentVisit_url = cursor.getColumnIndex("visitCount");
        int idSite_column = cursor.getColumnIndex("idSite");
        int timestamp_column = cursor.getColumnIndex("timestamp");
        int previousTimestamp_column = cursor.getColumnIndex("previousTimestamp");

        int orderId_column = cursor.getColumnIndex("orderId");
        int grandTotal_column = cursor.getColumnIndex("grandTotal");
        int taxAmount_column = cursor.getColumnIndex("taxAmount");
        int discount_column = cursor.getColumnIndex("discount");
        int itemsJson_column = cursor.getColumnIndex("itemJson");

        EcommerceInfo cacheItem = new EcommerceInfo();
        cacheItem.setId(cursor.getLong(id_column));
        cacheItem.setActionName(cursor.getString(actionName_column));
        cacheItem.setUrl(cursor.getString(url_column));
        cacheItem.setCountOfCurrentVisit(cursor.getLong(countOfCurrentVisit_url));
        cacheItem.setIdsite(cursor.getString(idSite_column));
        cacheItem.setUnixTimestamp(cursor.getLong(timestamp_column));
        cacheItem.setPreviousUnixTimestamp(cursor.getLong(previousTimestamp_column));

        cacheItem.setOrderId(cursor.getString(orderId_column));
        cacheItem.setGrandTotal(cursor.getFloat(grandTotal_column));
        cacheItem.setTaxAmount(cursor.getFloat(taxAmount_column));
        cacheItem.setDiscount(cursor.getInt(discount_column) > 0);
        cacheItem.setItemJSON(cursor.getString(itemsJson_column));

        return cacheItem;
    }

}
