/*
 * Defines the SQLite schema that both content providers use: one database file with a cached_items
 * table for downloaded items and a tracking_infos table for queued tracking and e-commerce events.
 * SQLiteOpenHelper calls onCreate on the first open and onUpgrade when the stored version is lower
 * than DATABASE_VERSION.
 */
package com.branetra.news.model.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.branetra.news.utils.log.Log;

public class NewsDatabaseHelper extends SQLiteOpenHelper {

    private static final String TAG = NewsDatabaseHelper.class.getSimpleName();
    private static final String DATABASE_NAME = "newscope_news_sdb_sql";
    /**
     * Raising this number makes the next open call onUpgrade, which drops both tables together
     * with every row in them.
     */
    private static final int DATABASE_VERSION = 4;


    public NewsDatabaseHelper(final Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(final SQLiteDatabase database) {
        Log.d(TAG, "creating new database " + DATABASE_NAME);
        // AUTOINCREMENT keeps ids of deleted rows from being handed out again, so the first row of
        // a fresh table gets id 1 and later ids keep growing.
        database.execSQL("CREATE TABLE " + "cached_items" + " ( "
                + "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "localPath" + " TEXT,"
                + "wwwPath" + " TEXT,"
                + "favourite" + " NUMERIC,"
                + "last_modified_locally_timestamp" + " REAL,"
                + "last_modified_on_remote_server" + " TEXT" + ");");

        database.execSQL("CREATE TABLE " + "tracking_infos" + " ( "
                + "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "actionName" + " TEXT,"
                + "url" + " TEXT,"
                + "visitCount" + " INTEGER,"
                + "idSite" + " TEXT,"
                + "timestamp" + " INTEGER,"
                + "previousTimestamp" + " INTEGER,"
                + "orderId" + " TEXT,"
                + "grandTotal" + " REAL,"
                + "taxAmount" + " REAL,"
                + "discount" + " INTEGER,"
                + "itemJson" + " TEXT" + ");");
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        Log.d(TAG, "Dropping database " + DATABASE_NAME);
        // There is no migration: an upgrade discards cached items and pending tracking rows before
        // onCreate rebuilds the empty tables.
        db.execSQL("DROP TABLE IF EXISTS " + "cached_items");
        db.execSQL("DROP TABLE IF EXISTS " + "tracking_infos");
        onCreate(db);
    }

    @Override
    public void onOpen(final SQLiteDatabase db) {
    }
}
