/*
 * Keeps one SQLite row per scanned barcode, tagged with event, session, door and in/out data, so
 * reads can be stored, listed, exported to CSV and cleared for one eventId and sessionId pair.
 * insertRecord writes a row. getAllRecords and exportToCSV read the rows matching the pair, and
 * deleteRecordsByEventAndSession removes them. On its normal path each public method opens the
 * helper's database and closes it before returning, so no connection stays open between calls.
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
import java.util.List;

import pt.telnotec.accesscontrolapp.Models.OfflineValidRead;

public class LocalAccessRecordDBHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "local_access_records.db";
    /**
     * Raising this version makes onUpgrade drop the table and recreate it empty, which discards
     * every stored record, synced or not.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_NAME = "LocalAccessRecords";

    public LocalAccessRecordDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // This column order fixes the positional indices getAllRecords reads (barcode 0, eventId 1
        // … synced 12), so adding or reordering a column must be matched there. Because barcode
        // alone is the primary key, a barcode has at most one row whatever its event or session.
        String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " (" +
                "barcode TEXT PRIMARY KEY, " +
                "eventId INTEGER, " +
                "sessionId INTEGER, " +
                "doorId INTEGER, " +
                "doorIdCMS INTEGER, " +
                "IdsessaoSector INTEGER, " +
                "nin INTEGER, " +
                "Dtin INTEGER, " +
                "nout INTEGER, " +
                "DtOut INTEGER, " +
                "IdBilheteEstado INTEGER, " +
                "doorName TEXT, " +
                "synced INTEGER" +
                ")";
        db.execSQL(CREATE_TABLE);
        // Both indexes lead with eventId, sessionId, the same pair every read, export and delete
        // filters on; the second also covers filtering by sync state within that pair.
        db.execSQL("CREATE INDEX idx_event_session ON " + TABLE_NAME + " (eventId, sessionId);");
        db.execSQL("CREATE INDEX idx_event_session_synced ON " + TABLE_NAME + " (eventId, sessionId, synced);");
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
        // Write-ahead logging lets readers run while a write is in progress instead of waiting for
        // it.
        db.enableWriteAheadLogging();
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }

    public void insertRecord(OfflineValidRead record, Integer eventId) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("barcode", record.barcode);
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
        // Stored as 1/0; getAllRecords treats only 1 as true.
        values.put("synced", record.synced ? 1 : 0);
        // With CONFLICT_REPLACE a barcode already present has its old row deleted and this one
        // written. For example, barcode "A" saved for event 1 and then for event 2 leaves only the
        // event-2 row.
        db.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        db.close();
    }

    public List<OfflineValidRead> getAllRecords(int eventId, int sessionId) {
        List<OfflineValidRead> records = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(TABLE_NAME, null,
                "eventId = ? AND sessionId = ?",
                new String[]{String.valueOf(eventId), String.valueOf(sessionId)},
                null, null, null);
        // Fields are read by position, and index 1 (eventId) is skipped, so the event id is not
        // copied onto the returned records.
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
                records.add(record);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return records;
    }

    public void deleteRecordsByEventAndSession(int eventId, int sessionId) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_NAME, "eventId = ? AND sessionId = ?",
                new String[]{String.valueOf(eventId), String.valueOf(sessionId)});
        db.close();
    }

    public boolean exportToCSV(int eventId, int sessionId, String fileName) {
        // Exports always go to the same fixed Exports folder under the external storage root.
        // mkdirs also creates any missing parent folders.
        String folderPath = Environment.getExternalStorageDirectory() + "/BlueCAfullCAH/Exports";

        File folder = new File(folderPath);
        if (!folder.exists()) folder.mkdirs();

        File file = new File(folder, fileName);

        try {
            // createNewFile does nothing when the file exists, and FileWriter then truncates it,
            // so an earlier export with the same name is overwritten.
            file.createNewFile();
            FileWriter writer = new FileWriter(file);
            SQLiteDatabase db = this.getReadableDatabase();

            Cursor cursor = db.query(TABLE_NAME,
                    null,
                    "eventId = ? AND sessionId = ?",
                    new String[]{String.valueOf(eventId), String.valueOf(sessionId)},
                    null, null, null);

            // If no row matches, nothing is written, not even the header, and the method still
            // returns true with an empty file.
            if (cursor != null && cursor.moveToFirst()) {
                String[] columnNames = cursor.getColumnNames();

                // Header
                writer.append(TextUtils.join(",", columnNames)).append("\n");

                do {
                    List<String> row = new ArrayList<>();
                    for (String col : columnNames) {
                        int idx = cursor.getColumnIndexOrThrow(col);
                        // getString returns every column as text, so INTEGER columns such as Dtin
                        // appear in their decimal form.
                        row.add(cursor.getString(idx));
                    }
                    writer.append(TextUtils.join(",", row)).append("\n");

                } while (cursor.moveToNext());

                cursor.close();
            }

            writer.flush();
            writer.close();
            db.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
