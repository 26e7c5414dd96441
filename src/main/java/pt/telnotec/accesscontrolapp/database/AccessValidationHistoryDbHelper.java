/*
 * Keeps a history of access validations in SQLite, per event and user, capped at the 30 most
 * recent rows for each pair. insertAccessValidationHistory enforces the cap before each insert.
 * getAllAccessValidationHistory returns a user's rows newest first. isDuplicateWithin10Seconds
 * checks stored rows for a matching tag, state and access within ten seconds. Each method opens
 * the database, does its work and closes it again.
 */
package pt.telnotec.accesscontrolapp.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import pt.telnotec.accesscontrolapp.Models.AccessValidationHistory;

public class AccessValidationHistoryDbHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "access_history.db";
    private static final int DATABASE_VERSION = 2; // Version 2 adds the "status" column
    private static final String TABLE_NAME = "AccessValidationHistory";
    private static final String COLUMN_EVENT_ID = "eventId";
    private static final String COLUMN_USERNAME = "username";
    private static final String COLUMN_TAG_CODE = "tagCode";
    private static final String COLUMN_ACCESS_NAME = "accessName";
    private static final String COLUMN_STATE = "state";
    private static final String COLUMN_NAME = "name";
    private static final String COLUMN_STATUS_MESSAGE = "statusMessage";
    private static final String COLUMN_STATUS = "status";
    private static final String COLUMN_TIMESTAMP = "timestamp";
    private static final String COLUMN_PHOTO = "photo";

    public AccessValidationHistoryDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " ("
                + COLUMN_EVENT_ID + " INTEGER, "
                + COLUMN_USERNAME + " TEXT, "
                + COLUMN_TAG_CODE + " TEXT, "
                + COLUMN_ACCESS_NAME + " TEXT, "
                + COLUMN_STATE + " INTEGER, "
                + COLUMN_NAME + " TEXT, "
                + COLUMN_STATUS_MESSAGE + " TEXT, "
                + COLUMN_STATUS + " TEXT, "
                + COLUMN_TIMESTAMP + " INTEGER, "
                + COLUMN_PHOTO + " TEXT)";
        db.execSQL(CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrades from version 1 add the status column without touching existing rows, whose
        // status is then null; new installs already get it from onCreate.
        if (oldVersion < 2) {
            db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_STATUS + " TEXT");
        }
    }

    public void insertAccessValidationHistory(int eventId, String username, String tagCode, String accessName, int state, String name, String status, String statusMessage, long timestamp, String photo) {
        SQLiteDatabase db = this.getWritableDatabase();

        // Check the current count of records for this event and user
        String countQuery = "SELECT COUNT(*) FROM " + TABLE_NAME + " WHERE " + COLUMN_EVENT_ID + "=? AND " + COLUMN_USERNAME + "=?";
        // COUNT(*) always returns exactly one row, so moveToFirst succeeds even when nothing
        // matches.
        Cursor countCursor = db.rawQuery(countQuery, new String[]{String.valueOf(eventId), username});
        countCursor.moveToFirst();
        int count = countCursor.getInt(0);
        countCursor.close();

        // If the count is 30 or more, delete the oldest record
        if (count >= 30) {
            // Example: with 30 rows for this event and user, the earliest is removed and the
            // insert below brings the count back to 30. The subquery finds the earliest timestamp
            // for this event and user, while the outer DELETE removes every row in the table
            // carrying that timestamp, so ties remove more than one row.
            String deleteQuery = "DELETE FROM " + TABLE_NAME + " WHERE " + COLUMN_TIMESTAMP + " = (SELECT MIN(" + COLUMN_TIMESTAMP + ") FROM " + TABLE_NAME + " WHERE " + COLUMN_EVENT_ID + "=? AND " + COLUMN_USERNAME + "=?)";
            db.execSQL(deleteQuery, new Object[]{eventId, username});
        }

        // Insert the new record
        ContentValues values = new ContentValues();
        values.put(COLUMN_EVENT_ID, eventId);
        values.put(COLUMN_USERNAME, username);
        values.put(COLUMN_TAG_CODE, tagCode);
        values.put(COLUMN_ACCESS_NAME, accessName);
        values.put(COLUMN_STATE, state);
        values.put(COLUMN_NAME, name);
        values.put(COLUMN_STATUS, status);
        values.put(COLUMN_STATUS_MESSAGE, statusMessage);
        values.put(COLUMN_TIMESTAMP, timestamp);
        values.put(COLUMN_PHOTO, photo);
        // The table has no key or uniqueness constraint, so identical validations are stored as
        // separate rows.
        db.insert(TABLE_NAME, null, values);
        db.close();
    }

    public List<AccessValidationHistory> getAllAccessValidationHistory(int eventId, String username) {
        List<AccessValidationHistory> historyList = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();

        String selection = COLUMN_EVENT_ID + "=? AND " + COLUMN_USERNAME + "=?";
        String[] selectionArgs = {String.valueOf(eventId), username};

        // Sorted newest first by timestamp.
        Cursor cursor = db.query(TABLE_NAME, null, selection, selectionArgs, null, null, COLUMN_TIMESTAMP + " DESC");

        if (cursor.moveToFirst()) {
            do {
                // Columns are looked up by name, so this read does not depend on column order. The
                // constructor takes status before statusMessage, in the same order as the insert
                // method's parameters.
                AccessValidationHistory record = new AccessValidationHistory(
                        cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_EVENT_ID)),
                        cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_USERNAME)),
                        cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_TAG_CODE)),
                        cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_ACCESS_NAME)),
                        cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_STATE)),
                        cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_NAME)),
                        cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_STATUS)), // Read the status from the database
                        cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_STATUS_MESSAGE)), // Pass the actual statusMessage
                        cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_TIMESTAMP)),
                        cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_PHOTO))
                );
                historyList.add(record);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return historyList;
    }

    /**
     * Not filtered by event or user: any row in the table with the same tag, state and access name
     * counts.
     */
    public boolean isDuplicateWithin10Seconds(String tagCode, int state, String accessName, long newTimestamp) {
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT 1 FROM " + TABLE_NAME
                + " WHERE " + COLUMN_TAG_CODE + "=?"
                + " AND " + COLUMN_STATE + "=?"
                + " AND " + COLUMN_ACCESS_NAME + "=?"
                + " AND " + COLUMN_TIMESTAMP + " > ? - 10000" // 10 segundos em ms
                + " AND (" + COLUMN_STATUS + "=? OR " + COLUMN_STATUS + "=?)"
                + " LIMIT 1";
        // Bound values are strings, and SQLite turns the text into a number for the subtraction.
        // Example: a newTimestamp of 50000 matches rows with a timestamp above 40000; there is no
        // upper bound, so later rows also match. Only rows whose status is one of the two listed
        // codes count.
        Cursor cursor = db.rawQuery(query, new String[]{tagCode, String.valueOf(state), accessName, String.valueOf(newTimestamp), "000", "800"});
        // moveToFirst is true exactly when LIMIT 1 found a row.
        boolean exists = cursor.moveToFirst();
        cursor.close();
        db.close();
        return exists;
    }

    public void deleteAccessValidationHistoryByEventId(int eventId) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Clears the history of every user for this event.
        db.delete(TABLE_NAME, COLUMN_EVENT_ID + "=?", new String[]{String.valueOf(eventId)});
        db.close();
    }

}
