/*
 * Holds the six column names of cached_items as one constant array, with _id first.
 */
package com.branetra.news.model.db;

/**
 * Columns of the cached_items table that NewsDatabaseHelper creates.
 */
public interface CachedItemsColumns {
    String[] ALL_COLUMNS = {
            "_id",
            "localPath",
            "wwwPath",
            "favourite",
            "last_modified_locally_timestamp",
            "last_modified_on_remote_server"
    };
}
