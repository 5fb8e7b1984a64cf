/*
 * Holds the twelve column names of tracking_infos as one constant array, from _id through
 * itemJson.
 */
package com.branetra.news.model.db;

/**
 * Columns of the tracking_infos table that NewsDatabaseHelper creates.
 */
public interface TrackingInfoColumns {
    String[] ALL_COLUMNS = {
            "_id",
            "actionName",
            "url",
            "visitCount",
            "idSite",
            "timestamp",
            "previousTimestamp",
            "orderId",
            "grandTotal",
            "taxAmount",
            "discount",
            "itemJson"
    };
}
