/*
 * Records, for each event and session, the time of the last offline-reads sync and of the last
 * offline tickets and config updates. updateOrInsert writes a full row keyed by eventId and
 * sessionId, and get reads it back, falling back to zeros when nothing has been stored.
 */
package pt.telnotec.accesscontrolapp.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import pt.telnotec.accesscontrolapp.Models.EventSessionDb;

public class EventSessionDBHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "offline_events_data.db";
    private static final int DATABASE_VERSION = 2;
    private static final String TABLE_NAME = "EventSession";

    public EventSessionDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The composite primary key allows one row per event and session pair.
        String createTable = "CREATE TABLE " + TABLE_NAME + " (" +
                "eventId INTEGER NOT NULL, " +
                "sessionId INTEGER NOT NULL, " +
                "lastSyncOfflineReads INTEGER, " +
                "lastUpdateOfflineTicketsDate INTEGER, " +
                "lastUpdateOfflineConfigDate INTEGER, " +
                "PRIMARY KEY (eventId, sessionId)" +
                ");";
        db.execSQL(createTable);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Every upgrade drops the table, so all stored dates are lost and must be written again.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }

    public void updateOrInsert(EventSessionDb record) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("eventId", record.eventId);
        values.put("sessionId", record.sessionId);
        values.put("lastSyncOfflineReads", record.lastSyncOfflineReads);
        values.put("lastUpdateOfflineTicketsDate", record.lastUpdateOfflineTicketsDate);
        values.put("lastUpdateOfflineConfigDate", record.lastUpdateOfflineConfigDate);
        // CONFLICT_REPLACE makes a second call for the same pair replace the previous row with the
        // values in record, so callers must pass all three dates, not only the one that changed.
        db.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public EventSessionDb get(int eventId, int sessionId) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(TABLE_NAME, null,
                "eventId = ? AND sessionId = ?",
                new String[]{String.valueOf(eventId), String.valueOf(sessionId)},
                null, null, null);
        // Default returned when no row exists: the given ids with all three dates at 0, so a
        // stored 0 and a missing row look the same to callers.
        EventSessionDb result = new EventSessionDb(eventId, sessionId, 0L, 0L, 0L);

        if (cursor.moveToFirst()) {
            // Indexes are looked up by name rather than by position.
            int eventIdIndex = cursor.getColumnIndex("eventId");
            int sessionIdIndex = cursor.getColumnIndex("sessionId");
            int lastSyncOfflineReadsIndex = cursor.getColumnIndex("lastSyncOfflineReads");
            int lastUpdateOfflineTicketsDateIndex = cursor.getColumnIndex("lastUpdateOfflineTicketsDate");
            int lastUpdateOfflineConfigDateIndex = cursor.getColumnIndex("lastUpdateOfflineConfigDate");

            result = new EventSessionDb(
                    cursor.getInt(eventIdIndex),
                    cursor.getInt(sessionIdIndex),
                    cursor.getLong(lastSyncOfflineReadsIndex),
                    cursor.getLong(lastUpdateOfflineTicketsDateIndex),
                    cursor.getLong(lastUpdateOfflineConfigDateIndex)
            );
        }

        cursor.close();
        return result;
    }

}
