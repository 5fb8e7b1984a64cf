/*
 * Static helpers that write tracking and e-commerce events through the tracking content URI and
 * read them back as EcommerceInfo objects. Each save first looks up the timestamp of the row whose
 * id is held in CustomApplication.currentIndex, a value TrackingProvider.insert sets to each new
 * row id, and stores it as previousTimestamp, so saves depend on running one after another. Reads
 * go through loadListOfCacheItems, which maps each cursor row with adaptTrackingInfo and sorts the
 * result. Deletes either drop one row by id or keep only the row with id 1.
 */
package com.branetra.news.model.db;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.branetra.news.CustomApplication;
import com.branetra.news.model.EcommerceInfo;
import com.branetra.news.utils.log.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;

public class TrackingConsumer {

    private static final String TAG = TrackingConsumer.class.getSimpleName();

    /**
     * Content URI for all tracking rows; a single row is addressed by appending its numeric id, as
     * deleteItem does.
     */
    public static Uri ITEMS_CONTENT_URI = Uri.parse("content://com.branetra.news.providers.tracking/items");

    private TrackingConsumer() {
    }

    /**
     * Returns every matching row as an EcommerceInfo list. The list is empty when the query throws
     * or matches nothing, and the result is null only if a SecurityException escapes while
     * reading.
     */
    public static List<EcommerceInfo> loadListOfCacheItems(final Context context, final
    String where, final String[] whereArgs) {
        Cursor cursor = null;
        try {
            final String[] projection = TrackingInfoColumns.ALL_COLUMNS;
            try {
                Log.d(TAG, "cacheItems: where=" + where + "whereargs=" + Arrays.toString(whereArgs));
                // The sort order is passed as null so the provider applies its default; any
                // failure here is logged and leaves cursor null.
                cursor = context.getContentResolver().query(ITEMS_CONTENT_URI, projection, where,
                        whereArgs, null);
            } catch (Exception e) {

                Log.e(TAG, "Error: ", e);
            }

            final List<EcommerceInfo> ecommerceInfos = new ArrayList<EcommerceInfo>();

            if (cursor != null && cursor.getCount() > 0) {

                // The first row is read before the loop because moveToNext then advances from it,
                // so together they visit each row once.
                if (cursor.moveToFirst()) {

                    final EcommerceInfo ecommerceInfo = adaptTrackingInfo(cursor);

                    ecommerceInfos.add(ecommerceInfo);

                    while (cursor.moveToNext()) {
                        final EcommerceInfo extracting = adaptTrackingInfo(cursor);
                        ecommerceInfos.add(extracting);
                    }
                }
            }
            if (ecommerceInfos.size() > 0) {
                // Reorders the list by EcommerceInfo's natural ordering, replacing the order the
                // provider returned.
                Collections.sort(ecommerceInfos);
            }

            return ecommerceInfos;
        } catch (final SecurityException e) {
            Log.e(TAG, "Error: ", e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Renames the row with id 1 to INIT, then deletes every row with a larger id and returns how
     * many were removed; row 1 itself is kept.
     */
    public static int deleteAllButFirst(final Context context) {
        int numOfDeletedDatasets = 0;
        try {
            long i = 1;
            TrackingConsumer.updateActionName(context, i, "INIT");
            final String where = "_id>?";
            final String[] whereArgs = {
                    Long.toString(i)
            };
            numOfDeletedDatasets = context.getContentResolver().delete(ITEMS_CONTENT_URI, where, whereArgs);
        } catch (final SecurityException e) {
            Log.e(TAG, "Error: ", e);
        }
        return numOfDeletedDatasets;
    }

    /**
     * True only when the appStarts counter on CustomApplication equals 1.
     */
    private static boolean firstTracking(final Context context) {
        final CustomApplication app = (CustomApplication) context.getApplicationContext();
        return (app.appStarts == 1);
    }

    /**
     * Deletes the single row with this id through the id-suffixed URI and returns 0 if nothing
     * matched or a SecurityException occurred.
     */
    public static int deleteItem(final Context context, final long idOfCachedItem) {
        int numOfDeletedDatasets = 0;
        try {
            final Uri targetItemUri = ContentUris.withAppendedId(ITEMS_CONTENT_URI, idOfCachedItem);

            numOfDeletedDatasets = context.getContentResolver().delete(targetItemUri, null, null);
        } catch (final SecurityException e) {
            Log.e(TAG, "Error: ", e);
        }
        return numOfDeletedDatasets;
    }

    public static void saveEcommerceItem(final Context context, String idsite,
                                         String orderId, double grandTotal, double taxAmount,
                                         boolean discount, String productsJSON,
                                         long unixTimestamp, long countOfCurrentVisit) {
        // E-commerce events have no action name or URL, so both are stored as empty strings.
        saveItem(context, "", "", countOfCurrentVisit, idsite, unixTimestamp, orderId,
                grandTotal, taxAmount, discount, productsJSON);
    }

    public static void saveActionItem(final Context context, String actionName, String
            url, long countOfCurrentVisit, String idSite, long unixTimestamp) {
        // Plain action events store an empty order id and item JSON, zero totals and no discount.
        saveItem(context, actionName, url, countOfCurrentVisit, idSite, unixTimestamp, "",
                0.0, 0.0, false, "");
    }

    /**
     * Builds one tracking_infos row and inserts it. previousTimestamp is read before the insert,
     * because a successful insert through TrackingProvider moves currentIndex to the new row.
     */
    private static void saveItem(final Context context, String actionName, String url,
                                 long countOfCurrentVisit, String idSite,
                                 long unixTimestamp, String orderId, double grandTotal,
                                 double taxAmount, boolean discount,
                                 String productsJSON) {


        // Fill previousUnixTimestamp
        long previousUnixTimestamp = getLastItemTimestamp(context);

        final ContentValues values = new ContentValues();

        values.put("actionName", actionName);
        values.put("url", url);
        values.put("visitCount", countOfCurrentVisit);
        values.put("idSite", idSite);
        values.put("timestamp", unixTimestamp);
        values.put("previousTimestamp", previousUnixTimestamp);
        values.put("orderId", orderId);
        values.put("grandTotal", grandTotal);
        values.put("taxAmount", taxAmount);
        // SQLite stores the boolean as 1 or 0, and adaptTrackingInfo turns any value above 0 back
        // into true.
        values.put("discount", discount);
        values.put("itemJson", productsJSON);

        final Uri new_tracking_InfoUri = context.getContentResolver().insert
                (ITEMS_CONTENT_URI, values);
        // A null result means the provider failed or refused the insert; the event is only logged
        // as lost and is not retried.
        if (null == new_tracking_InfoUri || new_tracking_InfoUri.toString() == null ||
                TextUtils.isEmpty(new_tracking_InfoUri.toString())) {
            Log.w(TAG, "Tracking not saved, Database Error!");
        }
    }

    /**
     * Returns the timestamp, in seconds, of the row whose id equals currentIndex. When no such row
     * is found it falls back to the current time, for example 12,345,678 ms becomes 12,345 s.
     */
    private static long getLastItemTimestamp(final Context context) {
        final CustomApplication app =
                (CustomApplication) context.getApplicationContext();
        long lastUnix = DateTime.now().getMillis() / 1000L;
        final String idAsString = Long.toString(app.currentIndex);
        final String[] whereArgs = {
                idAsString
        };
        final String where = "_id" + "=?";

        final List<EcommerceInfo> lastItem = loadListOfCacheItems(context, where, whereArgs);
        // Only the first element is read because the id filter matches at most one row.
        if (lastItem.size() > 0) {
            final EcommerceInfo item = lastItem.get(0);
            lastUnix = item.getUnixTimestamp();
        }
        return lastUnix;
    }

    /**
     * Sets actionName on the row with the given id, then reads that row back only to log it.
     */
    private static void updateActionName(final Context context,
                                         final long innerDatabaseIdOfCachedItem, String actionName) {
        Log.d(TAG, "new actionName: " + actionName);
        final ContentValues itemValues = new ContentValues();

        itemValues.put("actionName", actionName);

        final String where = "_id" + "=?";
        final String[] whereArgs = {
                Long.toString(innerDatabaseIdOfCachedItem)
        };
        context.getContentResolver().update(ITEMS_CONTENT_URI, itemValues, where, whereArgs);
        final List<EcommerceInfo> updatedItems = loadListOfCacheItems(context, where, whereArgs);
        Log.d(TAG, "updated item: " + updatedItems);
    }

    /**
     * Maps the current cursor row to an EcommerceInfo. The cursor must already be positioned on a
     * row, and its projection must include each column looked up here.
     */
    private static EcommerceInfo adaptTrackingInfo(final Cursor cursor) {
        final int columnIdIdx = cursor.getColumnIndex("_id");
        final int columnActionNameIdx = cursor.getColumnIndex("actionName");
        final int columnUrlIdx = cursor.getColumnIndex("url");
        final int columnCountOfCurrentVisitIdx = cursor.getColumnIndex("visitCount");
        final int columnIdSiteIdx = cursor.getColumnIndex("idSite");
        final int columnUnixTimestampIdx = cursor.getColumnIndex("timestamp");
        final int columnPreviousUnixtimestampIdx =
                cursor.getColumnIndex("previousTimestamp");

        final int columnOrderIdIdx = cursor.getColumnIndex("orderId");
        final int columnGrandTotalIdx = cursor.getColumnIndex("grandTotal");
        final int columnTaxAmountIdx = cursor.getColumnIndex("taxAmount");
        final int columnDiscountIdx = cursor.getColumnIndex("discount");
        final int columnItemsJSONIdx = cursor.getColumnIndex("itemJson");

        final EcommerceInfo ecommerceInfo = new EcommerceInfo();
        ecommerceInfo.setId(cursor.getLong(columnIdIdx));
        ecommerceInfo.setActionName(cursor.getString(columnActionNameIdx));
        ecommerceInfo.setUrl(cursor.getString(columnUrlIdx));
        ecommerceInfo.setCountOfCurrentVisit(cursor.getLong(columnCountOfCurrentVisitIdx));
        ecommerceInfo.setIdsite(cursor.getString(columnIdSiteIdx));
        ecommerceInfo.setUnixTimestamp(cursor.getLong(columnUnixTimestampIdx));
        ecommerceInfo.setPreviousUnixTimestamp(cursor.getLong
                (columnPreviousUnixtimestampIdx));

        ecommerceInfo.setOrderId(cursor.getString(columnOrderIdIdx));
        // The money columns are stored as REAL but read back with getFloat, so their values pass
        // through float precision.
        ecommerceInfo.setGrandTotal(cursor.getFloat(columnGrandTotalIdx));
        ecommerceInfo.setTaxAmount(cursor.getFloat(columnTaxAmountIdx));
        ecommerceInfo.setDiscount(cursor.getInt(columnDiscountIdx) > 0);
        ecommerceInfo.setItemJSON(cursor.getString(columnItemsJSONIdx));

        return ecommerceInfo;
    }

}
