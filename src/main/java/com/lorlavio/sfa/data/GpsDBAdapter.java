/*
 * Stores location fixes in a separate SQLite database and reads back the newest one. A
 * SQLiteOpenHelper creates the single position_tab table with an index on timestamp. open() must
 * be called before insertPosition or getLastPosition, since both use the handle it sets in mDb.
 */
package com.lorlavio.sfa.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.lorlavio.sfa.datadefs.Position;

/**
 * Position fixes are kept in their own database, apart from the main data and the log, so a
 * schema upgrade or wipe of either leaves them untouched.
 */
public class GpsDBAdapter {

    private static final String DATABASE_NAME = "CompanionGps.db";

    /**
     * Raising this number makes onUpgrade drop position_tab with all stored fixes and create it
     * again.
     */
    private static final int DATABASE_VERSION = 1;

    private final GpsDBOpenHelper mDbHelper;

    private SQLiteDatabase mDb;

    public GpsDBAdapter(Context context) {
        mDbHelper = new GpsDBOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public void open() throws SQLiteException {
        // getWritableDatabase runs onCreate the first time the database file is made and onUpgrade
        // when the version is higher.
        mDb = mDbHelper.getWritableDatabase();
    }

    public void insertPosition(Position pos) {
        ContentValues cv = new ContentValues();
        cv.put("timestamp", pos.timestamp);
        cv.put("pos_lat", pos.pos_lat);
        cv.put("pos_lon", pos.pos_lon);
        // SQLite has no boolean column, so the flag is stored as 1 or 0 and read back by comparing
        // with 1.
        cv.put("from_gps", pos.from_gps ? 1 : 0);
        cv.put("pos_acc", pos.pos_acc);

        mDb.insert("position_tab", null, cv);
    }

    /**
     * Returns the newest fix by its timestamp (seconds), or null when none is stored.
     */
    public Position getLastPosition() {
        // Descending order with a limit of "1" reads at most one row, the one with the largest
        // timestamp.
        Cursor c = mDb.query("position_tab", null, null, null, null, null,
                "timestamp DESC", "1");
        Position pos = null;
        if (c.moveToFirst()) {
            // Coordinates come back as strings from their text columns, and accuracy as a float
            // from its real column.
            pos = new Position(c.getInt(c.getColumnIndex("timestamp")),
                    c.getString(c.getColumnIndex("pos_lon")),
                    c.getString(c.getColumnIndex("pos_lat")),
                    c.getInt(c.getColumnIndex("from_gps")) == 1,
                    c.getFloat(c.getColumnIndex("pos_acc")));
        }
        c.close();
        return pos;
    }

    private static class GpsDBOpenHelper extends SQLiteOpenHelper {
        private static final String TABLE_POSITION_CREATE =
                "create table position_tab (timestamp integer not null, pos_lat text, pos_lon text, from_gps integer not null, pos_acc real);";
        /**
         * "if not exists" lets the statement run without failing when the index is already there.
         */
        private static final String TABLE_POSITION_CREATE_INDEX1 = "CREATE INDEX if not exists table_position_index1 on position_tab (timestamp);";

        public GpsDBOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(TABLE_POSITION_CREATE);
            db.execSQL(TABLE_POSITION_CREATE_INDEX1);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Any upward version change discards every stored fix, because the table is dropped
            // and rebuilt empty.
            db.execSQL("DROP TABLE IF EXISTS position_tab");
            onCreate(db);
        }
    }
}
