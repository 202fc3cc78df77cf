/*
 * Provides one process-wide SQLite helper with two tables, at schema version 1. The events table
 * is a queue of JSON strings keyed by a rising _id. Events are added one at a time, read oldest
 * first in batches, and deleted up to the last id sent. The da_session table holds the open
 * session's row. Every method is synchronized on the single instance.
 */
package com.netease.mobidroid;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The SDK's database: the events waiting for upload, and da_session, the open session, which
 * outlives a crash or a kill so the next start can close it.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static DatabaseHelper instance;

    private DatabaseHelper(Context context) {
        super(context, Constants.DATABASE_FILE_NAME, null, 1);
    }

    public static synchronized DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            // Keeps the application context, so an activity passed in is not held by the
            // singleton.
            instance = new DatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT stops ids from being reused after deletes. deleteEvents depends on that
        // when it removes everything up to a given id.
        db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, data TEXT NOT NULL)");
        db.execSQL("CREATE TABLE da_session (session_uuid TEXT, session_start_time INTEGER,"
                + " session_last_time INTEGER, session_start_type TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Returns the number of events now stored.
     */
    public synchronized long addEvent(String data) {
        ContentValues values = new ContentValues();
        values.put("data", data);
        SQLiteDatabase db = getWritableDatabase();
        db.insert("events", null, values);
        // The count covers every stored row, not only this insert. SessionHandler compares it with
        // the flush bulk size.
        return DatabaseUtils.queryNumEntries(db, "events");
    }

    public synchronized Cursor getEvents(int limit) {
        return getReadableDatabase().query("events", new String[]{"_id", "data"}, null, null, null, null, "_id",
                String.valueOf(limit));
    }

    public synchronized void deleteEvents(long lastId) {
        // Rows are read in _id order. A batch that ended at id 57 therefore deletes ids up to 57,
        // and rows added later with higher ids stay.
        getWritableDatabase().delete("events", "_id <= ?", new String[]{String.valueOf(lastId)});
    }

    public synchronized void update(String table, String column, String value) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        // There is no where clause, so the value is written to every row of the table.
        getWritableDatabase().update(table, values, null, null);
    }

    /**
     * Clearing first keeps da_session to the one row being inserted.
     */
    public synchronized void saveSession(String uuid, long startTime) {
        clearSession();
        ContentValues values = new ContentValues();
        values.put("session_uuid", uuid);
        values.put("session_start_time", startTime);
        values.put("session_last_time", startTime);
        getWritableDatabase().insert("da_session", null, values);
    }

    public synchronized Cursor getSession() {
        return getReadableDatabase().query("da_session", null, null, null, null, null, null);
    }

    public synchronized void clearSession() {
        getWritableDatabase().delete("da_session", null, null);
    }
}
