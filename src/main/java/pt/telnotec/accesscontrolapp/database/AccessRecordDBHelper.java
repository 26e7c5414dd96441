/*
 * Stores offline ticket reads in a local SQLite table keyed by barcode and queried by event and
 * session, and moves them in and out in bulk. The three bulk write methods each open the writable
 * database, run one transaction over the whole list and close the database afterwards. The read
 * methods map cursor columns back onto OfflineValidRead by position. The synced flag is stored as
 * 1 or 0, and updateSyncedStatusBulk toggles it. exportToCSV and deleteRecordsByEventAndSession
 * work on one event and session pair at a time.
 */
package pt.telnotec.accesscontrolapp.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import pt.telnotec.accesscontrolapp.Models.OfflineValidRead;

public class AccessRecordDBHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "access_records.db";
    /**
     * Raising this version makes onUpgrade drop and rebuild the table, discarding every stored
     * read.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_NAME = "AccessRecords";

    public AccessRecordDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Column order matters: the read methods fetch values by index (barcode 0, eventId 1
        // through synced 12), so adding or reordering columns here shifts every getX(n) below.
        // barcode alone is the primary key, so one barcode can hold only one row across all events
        // and sessions.
        String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " ("
                + "barcode TEXT PRIMARY KEY, "
                + "eventId INTEGER, "
                + "sessionId INTEGER, "
                + "doorId INTEGER, "
                + "doorIdCMS INTEGER, "
                + "IdsessaoSector INTEGER, "
                + "nin INTEGER, "
                + "Dtin INTEGER, "
                + "nout INTEGER, "
                + "DtOut INTEGER, "
                + "IdBilheteEstado INTEGER, "
                + "doorName TEXT, "
                + "synced INTEGER)";
        db.execSQL(CREATE_TABLE);
        
        // Índices para as consultas por evento/sessão e estado de sincronização
        db.execSQL("CREATE INDEX idx_event_session ON " + TABLE_NAME + " (eventId, sessionId);");
        db.execSQL("CREATE INDEX idx_synced ON " + TABLE_NAME + " (synced);");
        db.execSQL("CREATE INDEX idx_event_session_synced ON " + TABLE_NAME + " (eventId, sessionId, synced);");
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
        // Write-ahead logging lets reads proceed while a write transaction is open; onConfigure
        // runs before onCreate, onUpgrade and onOpen, so it applies on every open.
        db.enableWriteAheadLogging();
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop e recriar a tabela ao atualizar a versão
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        // Rebuilds the schema and indexes; rows from the old version are not carried over.
        onCreate(db);
    }

    // Inserção em massa numa única transação
    public void insertRecordsBulk(List<OfflineValidRead> records, int eventId) {
        // Everything is committed together: if an exception escapes an insert,
        // setTransactionSuccessful is skipped and endTransaction rolls back the whole batch. The
        // database is closed in finally even on failure, so each call reopens it through
        // getWritableDatabase.
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        try {
            for (OfflineValidRead record : records) {
                insertRecordDb(db, record, eventId);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    private void insertRecordDb(SQLiteDatabase db, OfflineValidRead record, Integer eventId) {
        ContentValues values = new ContentValues();
        values.put("barcode", record.barcode);
        // eventId is taken from the method argument for every record in the batch, not from the
        // record.
        values.put("eventId", eventId);
        values.put("sessionId", record.sessionId);
        values.put("doorId", record.doorId);
        values.put("doorIdCMS", record.doorIdCMS);
        values.put("IdsessaoSector", record.IdsessaoSector);
        values.put("nin", record.nin);
        values.put("Dtin", record.Dtin);
        values.put("nout", record.nout);
        values.put("DtOut", record.DtOut);
        values.put("IdBilheteEstado", record.IdBilheteEstado);
        values.put("doorName", record.doorName);
        // Booleans are stored as 1 or 0; reads treat only 1 as synced.
        values.put("synced", record.synced ? 1 : 0);

        // CONFLICT_REPLACE deletes any existing row with the same barcode and inserts this one, so
        // re-importing a barcode overwrites it even if its eventId or sessionId differs.
        db.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Same transaction pattern as insertRecordsBulk, but existing rows are modified in place
     * instead of replaced.
     */
    public void updateRecordsBulk(List<OfflineValidRead> records, int eventId) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        try {
            for (OfflineValidRead record : records) {
                updateRecordDb(db, record, eventId);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    /**
     * Rewrites every column except barcode on the row matching barcode, event and session; when no
     * row matches, update changes nothing and no row is created.
     */
    private void updateRecordDb(SQLiteDatabase db, OfflineValidRead record, Integer eventId) {
        ContentValues values = new ContentValues();
        values.put("eventId", eventId);
        values.put("sessionId", record.sessionId);
        values.put("doorId", record.doorId);
        values.put("doorIdCMS", record.doorIdCMS);
        values.put("IdsessaoSector", record.IdsessaoSector);
        values.put("nin", record.nin);
        values.put("Dtin", record.Dtin);
        values.put("nout", record.nout);
        values.put("DtOut", record.DtOut);
        values.put("IdBilheteEstado", record.IdBilheteEstado);
        values.put("doorName", record.doorName);
        values.put("synced", record.synced ? 1 : 0);

        db.update(TABLE_NAME, values, "barcode = ? AND eventId = ? AND sessionId = ?",
                new String[]{record.barcode, String.valueOf(eventId), String.valueOf(record.sessionId)});
    }

    /**
     * Only the synced column changes, and a single ContentValues is reused for every barcode.
     * Barcodes with no row for this event and session are skipped without error.
     */
    public void updateSyncedStatusBulk(List<String> barcodes, int eventId, int sessionId, boolean isSynced) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("synced", isSynced ? 1 : 0);

            for (String barcode : barcodes) {
                db.update(TABLE_NAME, values, "barcode = ? AND eventId = ? AND sessionId = ?",
                        new String[]{barcode, String.valueOf(eventId), String.valueOf(sessionId)});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    /**
     * Returns an empty list when nothing matches; the cursor and database are closed before
     * returning.
     */
    public List<OfflineValidRead> getAllRecords(int eventId, int sessionId) {
        List<OfflineValidRead> recordsList = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        // Passing null for the columns returns all columns in table order, which the positional
        // indexes below rely on.
        Cursor cursor = db.query(TABLE_NAME, null,
                "eventId = ? AND sessionId = ?", new String[]{String.valueOf(eventId), String.valueOf(sessionId)}, null, null, null);

        if (cursor.moveToFirst()) {
            do {
                OfflineValidRead record = new OfflineValidRead();
                // Index 1 (eventId) is not read into the record.
                record.barcode = cursor.getString(0);
                record.sessionId = cursor.getInt(2);
                record.doorId = cursor.getInt(3);
                record.doorIdCMS = cursor.getInt(4);
                record.IdsessaoSector = cursor.getInt(5);
                record.nin = cursor.getInt(6);
                // Dtin and DtOut are read as long; the other numeric columns are read as int.
                record.Dtin = cursor.getLong(7);
                record.nout = cursor.getInt(8);
                record.DtOut = cursor.getLong(9);
                record.IdBilheteEstado = cursor.getInt(10);
                record.doorName = cursor.getString(11);
                record.synced = cursor.getInt(12) == 1;

                recordsList.add(record);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return recordsList;
    }


    /**
     * Same mapping as getAllRecords but keyed by barcode; because barcode is the primary key, no
     * two rows can collide on the same map key.
     */
    public HashMap<String, OfflineValidRead> getAllRecordsInHashMap(int eventId, int sessionId) {
        HashMap<String, OfflineValidRead> recordsList = new HashMap<>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(TABLE_NAME, null,
                "eventId = ? AND sessionId = ?",
                new String[]{String.valueOf(eventId), String.valueOf(sessionId)},
                null, null, null);

        if (cursor.moveToFirst()) {
            do {
                OfflineValidRead record = new OfflineValidRead();
                record.barcode = cursor.getString(0);
                record.sessionId = cursor.getInt(2);
                record.doorId = cursor.getInt(3);
                record.doorIdCMS = cursor.getInt(4);
                record.IdsessaoSector = cursor.getInt(5);
                record.nin = cursor.getInt(6);
                record.Dtin = cursor.getLong(7);
                record.nout = cursor.getInt(8);
                record.DtOut = cursor.getLong(9);
                record.IdBilheteEstado = cursor.getInt(10);
                record.doorName = cursor.getString(11);
                record.synced = cursor.getInt(12) == 1;

                recordsList.put(record.barcode, record);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return recordsList;
    }

    public OfflineValidRead getRecordByBarcode(String barcode, int eventId, int sessionId) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(TABLE_NAME, null,
                "barcode = ? AND eventId = ? AND sessionId = ?",
                new String[]{barcode, String.valueOf(eventId), String.valueOf(sessionId)},
                null, null, null);

        // Stays null when no row matches barcode, event and session together.
        OfflineValidRead record = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                record = new OfflineValidRead();
                record.barcode = cursor.getString(0);
                record.sessionId = cursor.getInt(2);
                record.doorId = cursor.getInt(3);
                record.doorIdCMS = cursor.getInt(4);
                record.IdsessaoSector = cursor.getInt(5);
                record.nin = cursor.getInt(6);
                record.Dtin = cursor.getLong(7);
                record.nout = cursor.getInt(8);
                record.DtOut = cursor.getLong(9);
                record.IdBilheteEstado = cursor.getInt(10);
                record.doorName = cursor.getString(11);
                record.synced = cursor.getInt(12) == 1;
            }
            cursor.close();
        }
        db.close();

        return record;
    }

    public boolean exportToCSV(int eventId, int sessionId, String fileName) {
        // Exports go under a fixed folder of external storage; mkdirs creates any missing parent
        // folders.
        String folderPath = Environment.getExternalStorageDirectory() + "/BlueCAfullCAH/Exports";
        File folder = new File(folderPath);
        if (!folder.exists()) {
            folder.mkdirs();
        }

        File file = new File(folder, fileName);
        try {
            // createNewFile does nothing if the file exists, and FileWriter then truncates it, so
            // an earlier export with the same name is overwritten.
            file.createNewFile();
            FileWriter writer = new FileWriter(file);

            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.query(TABLE_NAME, null,
                    "eventId = ? AND sessionId = ?",
                    new String[]{String.valueOf(eventId), String.valueOf(sessionId)},
                    null, null, null
            );

            if (cursor != null && cursor.moveToFirst()) {
                // Escrever os cabeçalhos
                String[] columnNames = cursor.getColumnNames();
                // The header comes from the cursor's column names, so it follows the table's
                // column order.
                writer.append(TextUtils.join(",", columnNames));
                writer.append("\n");

                // Escrever os dados
                do {
                    List<String> row = new ArrayList<>();
                    for (String column : columnNames) {
                        // Values are joined with commas as they are, with no quoting or escaping.
                        row.add(cursor.getString(cursor.getColumnIndexOrThrow(column)));
                    }
                    writer.append(TextUtils.join(",", row));
                    writer.append("\n");
                } while (cursor.moveToNext());

                cursor.close();
            }

            // With no matching rows nothing is written and the result is still true, leaving an
            // empty file; false is returned only when an IOException is thrown.
            writer.flush();
            writer.close();
            db.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public void deleteRecordsByEventAndSession(int eventId, int sessionId) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Removes every read for this event and session, synced or not.
        db.delete(
                TABLE_NAME,
                "eventId = ? AND sessionId = ?",
                new String[]{String.valueOf(eventId), String.valueOf(sessionId)}
        );
        db.close();
    }

}
