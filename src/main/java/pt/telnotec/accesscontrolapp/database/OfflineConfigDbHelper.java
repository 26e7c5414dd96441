/*
 * Caches an offline configuration in SQLite so it can be loaded per event without a connection:
 * events, login users, sessions, doors, sector-door links and sector sessions.
 * insertOfflineConfigBundle writes a whole bundle in one transaction through private per-table
 * insert helpers. The get methods rebuild model objects filtered by eventId, and
 * deleteDataForEvent clears one event from every table. Every table except SectorDoors is keyed by
 * the entity's own id and written with replace, so reloading updates rows in place. SectorDoors
 * rows get a generated id instead, so they pile up unless the event is deleted first.
 */
package pt.telnotec.accesscontrolapp.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import pt.telnotec.accesscontrolapp.Models.Door;
import pt.telnotec.accesscontrolapp.Models.Event;
import pt.telnotec.accesscontrolapp.Models.LoginUser;
import pt.telnotec.accesscontrolapp.Models.OfflineConfigBundle;
import pt.telnotec.accesscontrolapp.Models.SectorDoors;
import pt.telnotec.accesscontrolapp.Models.SectorSession;
import pt.telnotec.accesscontrolapp.Models.Session;

public class OfflineConfigDbHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "offline_config.db";
    /**
     * Raising this version runs onUpgrade, which drops every table and recreates them empty, so
     * the cached configuration has to be loaded again.
     */
    private static final int DATABASE_VERSION = 2;

    // Tabelas
    private static final String TABLE_LOGIN_USER = "LoginUser";
    private static final String TABLE_EVENT = "Event";
    private static final String TABLE_SESSION = "Session";
    private static final String TABLE_DOOR = "Door";
    private static final String TABLE_SECTOR_DOORS = "SectorDoors";
    private static final String TABLE_SECTOR_SESSION = "SectorSession";

    // Campos comuns
    private static final String COL_ID = "id";

    // LoginUser
    private static final String COL_USER_ID = "userId";
    private static final String COL_EVENT_ID = "eventId";
    private static final String COL_USERNAME = "username";
    private static final String COL_PASSWORD = "password";
    private static final String COL_PARTNER_ID = "partnerId";
    private static final String COL_ACCESS_LEVEL = "accessLevel";
    private static final String COL_CAN_INSERT_TICKET = "canInsertTicket";

    // Event
    private static final String COL_EVENT_NAME = "eventName";
    private static final String COL_PHOTO = "photo";
    private static final String COL_CONTROL_ACCREDITATIONS = "controlAccreditations";
    private static final String COL_CONTROL_WRISTBANDS = "controlWristbands";

    // Session
    private static final String COL_SESSION_ID = "sessionId";
    private static final String COL_SESSION_NAME = "sessionName";
    private static final String COL_REENTRY = "reentry";

    // Door
    private static final String COL_DOOR_ID = "doorId";
    private static final String COL_DOOR_ID_CMS = "doorIdCMS";
    private static final String COL_DOOR_LABEL = "doorLabel";
    private static final String COL_DOOR_SHORT_DESC = "doorShortDesc";
    private static final String COL_DOOR_COLOR = "doorColor";

    // SectorDoors
    private static final String COL_SECTOR_ID = "sectorId";
    /**
     * These values are the same strings as the doorId, doorIdCMS and eventId columns in other
     * tables. Sharing the eventId spelling is what lets deleteDataForEvent and getSectorDoors
     * filter SectorDoors with COL_EVENT_ID.
     */
    private static final String COL_SECTOR_ID_DOOR = "doorId";
    private static final String COL_SECTOR_ID_CMS = "doorIdCMS";
    private static final String COL_SECTOR_EVENT_ID = "eventId";

    // SectorSession
    private static final String COL_ID_SESSAO_SECTOR = "idSessaoSector";
    private static final String COL_DESCRITIVO_GRUPO_CA = "DescritivoGrupoCA";

    public OfflineConfigDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // Each primary key is the entity's own id, not an event-scoped key: Event uses eventId,
        // LoginUser uses userId, Session uses sessionId and Door uses doorId. A later row with the
        // same id therefore replaces the earlier one even if it belongs to another event. The
        // literal table names here must stay equal to the TABLE_ constants that the inserts and
        // queries use.
        db.execSQL("CREATE TABLE IF NOT EXISTS Event (" +
                COL_EVENT_ID + " INTEGER PRIMARY KEY, " +
                COL_EVENT_NAME + " TEXT, " +
                COL_PHOTO + " TEXT, " +
                COL_CONTROL_ACCREDITATIONS + " INTEGER, " +
                COL_CONTROL_WRISTBANDS + " INTEGER, " +
                COL_CAN_INSERT_TICKET + " INTEGER" +
                ");");

        db.execSQL("CREATE TABLE IF NOT EXISTS LoginUser (" +
                COL_USER_ID + " INTEGER PRIMARY KEY, " +
                COL_EVENT_ID + " INTEGER, " +
                COL_USERNAME + " TEXT, " +
                COL_PASSWORD + " TEXT, " +
                COL_PARTNER_ID + " INTEGER, " +
                COL_ACCESS_LEVEL + " INTEGER, " +
                COL_CAN_INSERT_TICKET + " INTEGER" +
                ");");

        db.execSQL("CREATE TABLE IF NOT EXISTS Session (" +
                COL_SESSION_ID + " INTEGER PRIMARY KEY, " +
                COL_EVENT_ID + " INTEGER, " +
                COL_SESSION_NAME + " TEXT, " +
                COL_REENTRY + " INTEGER" +
                ");");

        db.execSQL("CREATE TABLE IF NOT EXISTS Door (" +
                COL_DOOR_ID + " INTEGER PRIMARY KEY, " +
                COL_DOOR_ID_CMS + " INTEGER, " +
                COL_EVENT_ID + " INTEGER, " +
                COL_DOOR_LABEL + " TEXT, " +
                COL_DOOR_SHORT_DESC + " TEXT, " +
                COL_DOOR_COLOR + " TEXT" +
                ");");

        // The generated id is the only unique column, so identical sector, door and event values
        // can be stored any number of times.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_SECTOR_DOORS + " (" +
                COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                COL_SECTOR_ID + " INTEGER, " +
                COL_SECTOR_ID_DOOR + " INTEGER, " +
                COL_SECTOR_ID_CMS + " INTEGER, " +
                COL_SECTOR_EVENT_ID + " INTEGER" +
                ");");

        // idSessaoSector is the key, so a sector session id holds one row whose eventId is
        // whatever was written last.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_SECTOR_SESSION + " (" +
                COL_ID_SESSAO_SECTOR + " INTEGER PRIMARY KEY, " +
                COL_DESCRITIVO_GRUPO_CA + " TEXT, " +
                COL_EVENT_ID + " INTEGER" +
                ");");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // No foreign keys are declared, so the drop order has no effect.
        db.execSQL("DROP TABLE IF EXISTS Event");
        db.execSQL("DROP TABLE IF EXISTS LoginUser");
        db.execSQL("DROP TABLE IF EXISTS Session");
        db.execSQL("DROP TABLE IF EXISTS Door");
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_SECTOR_DOORS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_SECTOR_SESSION);
        onCreate(db);
    }

    public void insertOfflineConfigBundle(OfflineConfigBundle config) {
        SQLiteDatabase db = this.getWritableDatabase();
        // The insert helpers call getWritableDatabase() themselves, and SQLiteOpenHelper hands
        // back this same open database, so their writes join this transaction. If any of them
        // throws, endTransaction runs without setTransactionSuccessful and everything written from
        // the bundle is rolled back.
        db.beginTransaction();
        try {
            // A null list leaves its table untouched. A non-null list only adds or replaces rows
            // and never removes rows that are missing from the bundle.
            if (config.events != null) {
                for (Event e : config.events) insertEvent(e);
            }
            if (config.users != null) {
                for (LoginUser u : config.users) insertLoginUser(u);
            }
            if (config.sessions != null) {
                for (Session s : config.sessions) insertSession(s);
            }
            if (config.doors != null) {
                for (Door d : config.doors) insertDoor(d);
            }

            if (config.doorssectors != null) {
                for (SectorDoors d : config.doorssectors) insertSectorDoors(d);
            }

            if (config.sectors != null) {
                for (SectorSession d : config.sectors) insertSectorSession(d);
            }
            // Marks the writes for commit; the commit itself happens in endTransaction.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    // MÉTODOS PRIVADOS AUXILIARES

    private void insertLoginUser(LoginUser user) {
        ContentValues values = new ContentValues();
        values.put(COL_USER_ID, user.userId);
        values.put(COL_EVENT_ID, user.eventId);
        values.put(COL_USERNAME, user.username);
        values.put(COL_PASSWORD, user.password);
        values.put(COL_PARTNER_ID, user.partnerId);
        values.put(COL_ACCESS_LEVEL, user.accessLevel);
        // Booleans are stored as 1/0, and the readers below treat only 1 as true.
        values.put(COL_CAN_INSERT_TICKET, user.canInsertTicket ? 1 : 0);
        // Replacing on userId overwrites the whole row, including its eventId, so a user id sent
        // for a second event moves to that event.
        getWritableDatabase().insertWithOnConflict(TABLE_LOGIN_USER, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    private void insertEvent(Event event) {
        ContentValues values = new ContentValues();
        values.put(COL_EVENT_ID, event.eventId);
        values.put(COL_EVENT_NAME, event.eventName);
        values.put(COL_PHOTO, event.photo);
        values.put(COL_CONTROL_ACCREDITATIONS, event.controlAccreditations ? 1 : 0);
        values.put(COL_CONTROL_WRISTBANDS, event.controlWristbands ? 1 : 0);
        values.put(COL_CAN_INSERT_TICKET, event.canInsertTicket ? 1 : 0);
        // Replacing on eventId refreshes an event's name, photo and flags when the same event
        // arrives again.
        getWritableDatabase().insertWithOnConflict(TABLE_EVENT, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    private void insertSession(Session session) {
        ContentValues values = new ContentValues();
        values.put(COL_SESSION_ID, session.sessionId);
        values.put(COL_EVENT_ID, session.eventId);
        values.put(COL_SESSION_NAME, session.sessionName);
        values.put(COL_REENTRY, session.reentry ? 1 : 0);
        getWritableDatabase().insertWithOnConflict(TABLE_SESSION, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    private void insertDoor(Door door) {
        ContentValues values = new ContentValues();
        values.put(COL_DOOR_ID, door.doorId);
        values.put(COL_DOOR_ID_CMS, door.doorIdCMS);
        values.put(COL_EVENT_ID, door.eventId);
        values.put(COL_DOOR_LABEL, door.doorLabel);
        values.put(COL_DOOR_SHORT_DESC, door.doorShortDesc);
        values.put(COL_DOOR_COLOR, door.doorColor);
        // Replacing on doorId means one door id maps to a single row; the last bundle containing
        // it decides its eventId and labels.
        getWritableDatabase().insertWithOnConflict(TABLE_DOOR, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    private void insertSectorDoors(SectorDoors sectorDoors) {
        ContentValues values = new ContentValues();
        values.put(COL_SECTOR_ID, sectorDoors.sectorId);
        values.put(COL_SECTOR_ID_DOOR, sectorDoors.doorId);
        values.put(COL_SECTOR_ID_CMS, sectorDoors.doorIdCMS);
        values.put(COL_SECTOR_EVENT_ID, sectorDoors.eventId);
        // A plain insert adds a new row every time. Loading the same event's bundle twice doubles
        // its sector-door rows unless deleteDataForEvent ran in between. SQLiteDatabase.insert
        // returns -1 instead of throwing on a failed row, so such a failure does not roll back the
        // bundle.
        getWritableDatabase().insert(TABLE_SECTOR_DOORS, null, values);
    }

    private void insertSectorSession(SectorSession sectorSession) {
        ContentValues values = new ContentValues();
        values.put(COL_ID_SESSAO_SECTOR, sectorSession.idSessaoSector);
        values.put(COL_DESCRITIVO_GRUPO_CA, sectorSession.DescritivoGrupoCA);
        values.put(COL_EVENT_ID, sectorSession.eventId);
        getWritableDatabase().insertWithOnConflict(TABLE_SECTOR_SESSION, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * The deletes run outside a transaction, so each one commits on its own. The Event row goes
     * last, after the rows that refer to its id. Only rows whose eventId column equals the
     * argument are removed; rows another event later replaced are not touched.
     */
    public void deleteDataForEvent(int eventId) {
        SQLiteDatabase db = this.getWritableDatabase();
        String where = COL_EVENT_ID + " = ?";
        String[] args = {String.valueOf(eventId)};

        db.delete(TABLE_LOGIN_USER, where, args);
        db.delete(TABLE_SESSION, where, args);
        db.delete(TABLE_DOOR, where, args);
        db.delete(TABLE_SECTOR_SESSION, where, args);
        db.delete(TABLE_SECTOR_DOORS, where, args);
        db.delete(TABLE_EVENT, where, args);
    }

    /**
     * Returns the users whose eventId column matches, in whatever order SQLite yields without
     * ORDER BY; an unknown event gives an empty list.
     */
    public List<LoginUser> getLoginUsersByEvent(int eventId) {
        List<LoginUser> users = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        String selection = COL_EVENT_ID + " = ?";
        String[] selectionArgs = {String.valueOf(eventId)};

        Cursor cursor = db.query(
                TABLE_LOGIN_USER,
                null,
                selection,
                selectionArgs,
                null, null, null
        );

        try {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    // The constructor takes eventId before userId, unlike the table's column
                    // order. Columns are found by name, so table order doesn't matter here, but
                    // this argument order does.
                    LoginUser user = new LoginUser(
                            cursor.getInt(cursor.getColumnIndexOrThrow(COL_EVENT_ID)),
                            cursor.getInt(cursor.getColumnIndexOrThrow(COL_USER_ID)),
                            cursor.getString(cursor.getColumnIndexOrThrow(COL_USERNAME)),
                            cursor.getString(cursor.getColumnIndexOrThrow(COL_PASSWORD)),
                            cursor.getInt(cursor.getColumnIndexOrThrow(COL_PARTNER_ID)),
                            cursor.getInt(cursor.getColumnIndexOrThrow(COL_ACCESS_LEVEL)),
                            cursor.getInt(cursor.getColumnIndexOrThrow(COL_CAN_INSERT_TICKET)) == 1
                    );
                    users.add(user);
                }
            }
        } finally {
            // Only the cursor is closed. The database itself stays open as the helper's cached
            // connection for later calls.
            if (cursor != null) cursor.close();
        }

        return users;
    }

    public List<Event> getEvents() {
        List<Event> events = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();

        // Returns every cached event, whichever bundle or event it came from.
        Cursor cursor = db.query(
                TABLE_EVENT, // Nome da tabela
                null,        // Todas as colunas
                null,        // Sem WHERE
                null,        // Sem argumentos
                null, null, null
        );

        try {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    Event event = new Event(
                            cursor.getInt(cursor.getColumnIndexOrThrow(COL_EVENT_ID)),
                            cursor.getString(cursor.getColumnIndexOrThrow(COL_EVENT_NAME)),
                            cursor.getString(cursor.getColumnIndexOrThrow(COL_PHOTO)),
                            cursor.getInt(cursor.getColumnIndexOrThrow(COL_CONTROL_ACCREDITATIONS)) == 1,
                            cursor.getInt(cursor.getColumnIndexOrThrow(COL_CONTROL_WRISTBANDS)) == 1,
                            cursor.getInt(cursor.getColumnIndexOrThrow(COL_CAN_INSERT_TICKET)) == 1
                    );
                    events.add(event);
                }
            }
        } finally {
            if (cursor != null) cursor.close();
        }

        return events;
    }


    public List<Event> getEventsByEventId(int targetEventId) {
        List<Event> events = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();

        String selection = COL_EVENT_ID + " = ?";
        String[] selectionArgs = { String.valueOf(targetEventId) };

        // Since eventId is Event's primary key, this list holds zero or one event.
        Cursor cursor = db.query(
                TABLE_EVENT, // tabela
                null,        // todas as colunas
                selection,   // WHERE
                selectionArgs, // argumentos do WHERE
                null, null, null
        );

        try {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    Event event = new Event(
                            cursor.getInt(cursor.getColumnIndexOrThrow(COL_EVENT_ID)),
                            cursor.getString(cursor.getColumnIndexOrThrow(COL_EVENT_NAME)),
                            cursor.getString(cursor.getColumnIndexOrThrow(COL_PHOTO)),
                            cursor.getInt(cursor.getColumnIndexOrThrow(COL_CONTROL_ACCREDITATIONS)) == 1,
                            cursor.getInt(cursor.getColumnIndexOrThrow(COL_CONTROL_WRISTBANDS)) == 1,
                            cursor.getInt(cursor.getColumnIndexOrThrow(COL_CAN_INSERT_TICKET)) == 1
                    );
                    events.add(event);
                }
            }
        } finally {
            if (cursor != null) cursor.close();
        }

        return events;
    }

    public List<Session> getSessionsByEvent(int eventId) {
        List<Session> sessions = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();

        String selection = COL_EVENT_ID + " = ?";
        String[] selectionArgs = { String.valueOf(eventId) };

        // Sessions are matched on their eventId column. A session id that was replaced under
        // another event therefore shows up only for that event.
        Cursor cursor = db.query(
                TABLE_SESSION, // tabela
                null,          // todas as colunas
                selection,     // cláusula WHERE
                selectionArgs, // argumentos do WHERE
                null, null, null
        );

        try {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    // Arguments follow sessionId, eventId, name, reentry; reentry is true only for
                    // a stored 1.
                    Session session = new Session(
                            cursor.getInt(cursor.getColumnIndexOrThrow(COL_SESSION_ID)),
                            cursor.getInt(cursor.getColumnIndexOrThrow(COL_EVENT_ID)),
                            cursor.getString(cursor.getColumnIndexOrThrow(COL_SESSION_NAME)),
                            cursor.getInt(cursor.getColumnIndexOrThrow(COL_REENTRY)) == 1
                    );
                    sessions.add(session);
                }
            }
        } finally {
            if (cursor != null) cursor.close();
        }

        return sessions;
    }

    public List<Door> getDoorsByEvent(int eventId){
        List<Door> doors = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();

        String selection = COL_EVENT_ID + " = ?";
        String[] selectionArgs = { String.valueOf(eventId) };

        // Returns the doors whose eventId column matches; each door id appears at most once
        // because it is the table's key.
        Cursor cursor = db.query(
                TABLE_DOOR, // tabela
                null,          // todas as colunas
                selection,     // cláusula WHERE
                selectionArgs, // argumentos do WHERE
                null, null, null
        );

        try {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    Door door = new Door(
                            cursor.getInt(cursor.getColumnIndexOrThrow(COL_DOOR_ID)),
                            cursor.getInt(cursor.getColumnIndexOrThrow(COL_DOOR_ID_CMS)),
                            cursor.getInt(cursor.getColumnIndexOrThrow(COL_EVENT_ID)),
                            cursor.getString(cursor.getColumnIndexOrThrow(COL_DOOR_LABEL)),
                            cursor.getString(cursor.getColumnIndexOrThrow(COL_DOOR_SHORT_DESC)),
                            cursor.getString(cursor.getColumnIndexOrThrow(COL_DOOR_COLOR))
                    );
                    doors.add(door);
                }
            }
        } finally {
            if (cursor != null) cursor.close();
        }

        return doors;
    }

    public List<SectorDoors> getSectorDoors(int eventId) {
        List<SectorDoors> doors = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();

        String selection = COL_EVENT_ID + " = ?";
        String[] selectionArgs = { String.valueOf(eventId) };

        Cursor cursor = db.query(
                TABLE_SECTOR_DOORS,
                new String[]{ COL_SECTOR_ID, COL_SECTOR_ID_DOOR, COL_SECTOR_ID_CMS, COL_EVENT_ID },
                selection,
                selectionArgs,
                null, null, null
        );

        try {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    SectorDoors sectorDoor = new SectorDoors(
                            cursor.isNull(cursor.getColumnIndexOrThrow(COL_SECTOR_ID)) ? null : cursor.getInt(cursor.getColumnIndexOrThrow(COL_SECTOR_ID)),
                            cursor.isNull(cursor.getColumnIndexOrThrow(COL_SECTOR_ID_DOOR)) ? null : cursor.getInt(cursor.getColumnIndexOrThrow(COL_SECTOR_ID_DOOR)),
                            cursor.isNull(cursor.getColumnIndexOrThrow(COL_SECTOR_ID_CMS)) ? null : cursor.getInt(cursor.getColumnIndexOrThrow(COL_SECTOR_ID_CMS)),
                            cursor.isNull(cursor.getColumnIndexOrThrow(COL_SECTOR_EVENT_ID)) ? null : cursor.getInt(cursor.getColumnIndexOrThrow(COL_SECTOR_EVENT_ID))
                    );
                    doors.add(sectorDoor);
                }
            }
        } finally {
            if (cursor != null) cursor.close();
        }

        return doors;
    }

    /**
     * Returns the sector sessions stored under eventId, each with its id, group description and
     * event.
     */
    public List<SectorSession> getSectorSessions(int eventId) {
        List<SectorSession> sessions = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();

        String selection = COL_EVENT_ID + " = ?";
        String[] selectionArgs = { String.valueOf(eventId) };

        Cursor cursor = db.query(
                TABLE_SECTOR_SESSION,
                new String[]{ COL_ID_SESSAO_SECTOR, COL_DESCRITIVO_GRUPO_CA, COL_EVENT_ID },
                selection,
                selectionArgs,
                null, null, null
        );

        try {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    // Unlike getSectorDoors, no isNull checks are made here, so every column goes
                    // straight through getInt or getString.
                    SectorSession session = new SectorSession(
                            cursor.getInt(cursor.getColumnIndexOrThrow(COL_ID_SESSAO_SECTOR)),
                            cursor.getString(cursor.getColumnIndexOrThrow(COL_DESCRITIVO_GRUPO_CA)),
                            cursor.getInt(cursor.getColumnIndexOrThrow(COL_EVENT_ID))
                    );
                    sessions.add(session);
                }
            }
        } finally {
            if (cursor != null) cursor.close();
        }

        return sessions;
    }

}
