/*
 * Stores OfflineTicket records in one SQLite table keyed by barcode, with each row tagged by the
 * event and session it was loaded for, and reads them back filtered by that pair. Every public
 * method opens its own database handle and closes it before returning, so callers need no open or
 * close sequence but cannot keep a connection across calls. Inserts replace any row with the same
 * barcode, so loading a barcode again under another event or session moves it rather than
 * duplicating it. The eventId and sessionId columns come from method arguments, not from the
 * ticket object.
 */
package pt.telnotec.accesscontrolapp.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import pt.telnotec.accesscontrolapp.Models.OfflineTicket;

public class TicketDatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "offline_tickets.db";
    /**
     * Raising this number makes onUpgrade run, which drops every stored ticket.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_TICKETS = "tickets";

    private static final String COLUMN_BARCODE = "barcode";
    private static final String COLUMN_SESSION_SECTOR_ID = "IdsessaoSector";
    private static final String COLUMN_VALIDATION_TEXT = "validationText";
    private static final String COLUMN_TICKET_STATUS_ID = "IdBilheteEstado";
    private static final String COLUMN_EVENT_ID = "eventId";
    private static final String COLUMN_SESSION_ID = "sessionId";

    public TicketDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The barcode alone is the primary key, so a given barcode can sit under only one event
        // and session pair at a time.
        String CREATE_TICKETS_TABLE = "CREATE TABLE " + TABLE_TICKETS + "(" +
                COLUMN_BARCODE + " TEXT PRIMARY KEY," +
                COLUMN_SESSION_SECTOR_ID + " INTEGER," +
                COLUMN_VALIDATION_TEXT + " TEXT," +
                COLUMN_TICKET_STATUS_ID + " INTEGER," +
                COLUMN_EVENT_ID + " INTEGER," +
                COLUMN_SESSION_ID + " INTEGER" +
                ")";
        db.execSQL(CREATE_TICKETS_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrade migrates no data: the table is dropped and recreated empty, so tickets must be
        // loaded again afterwards.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_TICKETS);
        onCreate(db);
    }

    public void insertTicket(OfflineTicket ticket, int eventId, int sessionId) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(COLUMN_BARCODE, ticket.barcode);
        values.put(COLUMN_SESSION_SECTOR_ID, ticket.IdsessaoSector);
        values.put(COLUMN_VALIDATION_TEXT, ticket.validationText);
        values.put(COLUMN_TICKET_STATUS_ID, ticket.IdBilheteEstado);
        values.put(COLUMN_EVENT_ID, eventId);
        values.put(COLUMN_SESSION_ID, sessionId);

        // CONFLICT_REPLACE deletes any existing row with this barcode and inserts the new one, so
        // a repeated insert updates the status and reassigns the event and session.
        db.insertWithOnConflict(TABLE_TICKETS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        db.close();
    }

    public void bulkInsertTickets(List<OfflineTicket> tickets, int eventId, int sessionId) {
        SQLiteDatabase db = this.getWritableDatabase();
        // A single transaction wraps every insert, so if any insert throws, none of the batch is
        // committed, and the rows are written in one commit instead of one per row.
        db.beginTransaction();
        try {
            for (OfflineTicket ticket : tickets) {
                ContentValues values = new ContentValues();
                values.put(COLUMN_BARCODE, ticket.barcode);
                values.put(COLUMN_SESSION_SECTOR_ID, ticket.IdsessaoSector);
                values.put(COLUMN_VALIDATION_TEXT, ticket.validationText);
                values.put(COLUMN_TICKET_STATUS_ID, ticket.IdBilheteEstado);
                values.put(COLUMN_EVENT_ID, eventId);
                values.put(COLUMN_SESSION_ID, sessionId);

                db.insertWithOnConflict(TABLE_TICKETS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            // Without this mark, endTransaction in the finally block rolls the whole batch back.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    public List<OfflineTicket> getAllTickets(int eventId, int sessionId) {
        List<OfflineTicket> tickets = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        // The ids are bound as text arguments; SQLite converts them to integers when comparing
        // against the INTEGER columns, so the match still works.
        Cursor cursor = db.query(TABLE_TICKETS, null, COLUMN_EVENT_ID + "=? AND " + COLUMN_SESSION_ID + "=?",
                new String[]{String.valueOf(eventId), String.valueOf(sessionId)}, null, null, null);
        // moveToFirst returns false when nothing matches, so the caller gets an empty list, never
        // null.
        if (cursor.moveToFirst()) {
            do {
                // Only the four ticket fields are read back; the event and session columns serve
                // as filters and are not copied into the result.
                OfflineTicket ticket = new OfflineTicket(
                        cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_BARCODE)),
                        cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_SESSION_SECTOR_ID)),
                        cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_VALIDATION_TEXT)),
                        cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_TICKET_STATUS_ID))
                );
                tickets.add(ticket);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return tickets;
    }

    public OfflineTicket getTicketByBarcode(String barcode, int eventId, int sessionId) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(TABLE_TICKETS, null,
                COLUMN_BARCODE + "=? AND " + COLUMN_EVENT_ID + "=? AND " + COLUMN_SESSION_ID + "=?",
                new String[]{barcode, String.valueOf(eventId), String.valueOf(sessionId)},
                null, null, null);

        // Because barcode is the primary key, at most one row can match; null is returned when the
        // barcode is not stored for this event and session.
        if (cursor != null && cursor.moveToFirst()) {
            OfflineTicket ticket = new OfflineTicket(
                    cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_BARCODE)),
                    cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_SESSION_SECTOR_ID)),
                    cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_VALIDATION_TEXT)),
                    cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_TICKET_STATUS_ID))
            );
            cursor.close();
            db.close();
            return ticket;
        }
        if (cursor != null) {
            cursor.close();
        }
        db.close();
        return null;
    }

    /**
     * Removes only rows for this event and session pair; tickets stored for other pairs stay.
     */
    public void deleteAllForEventAndSession(int eventId, int sessionId) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_TICKETS, COLUMN_EVENT_ID + "=? AND " + COLUMN_SESSION_ID + "=?",
                new String[]{String.valueOf(eventId), String.valueOf(sessionId)});
        db.close();
    }
}
