/*
 * Stores Filo records in one SQLite table keyed by device address, and maps each row to and from a
 * Filo object column by column. The helper builds the table from schema_table and brings older
 * databases forward in onUpgrade. Each CRUD method takes the shared connection from
 * openDatabaseWritable or openDatabaseReadable, which count callers in mOpenCounter. On its normal
 * path it hands the connection back with closeDatabase, which closes it only when that count
 * returns to zero. A row can be hidden instead of removed through the deleted column, which
 * inserts set to 0. The NotDeleted queries and the two-argument getFilo keep only rows where
 * deleted is 0, while getAllFilo, getFiloListByUser and the one-argument getFilo also return
 * flagged rows.
 */
package com.galdera.filo.repository;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.galdera.filo.model.Filo;

import java.util.LinkedList;
import java.util.List;

import timber.log.Timber;

/**
 * As a SQLiteOpenHelper subclass, onCreate or onUpgrade runs inside the first getWritableDatabase
 * or getReadableDatabase call that finds the database missing or stored at a version below
 * DATABASE_VERSION.
 */
public class FiloRepository extends SQLiteOpenHelper {
    /**
     * Number of opens not yet matched by closeDatabase. It is changed only inside the synchronized
     * open and close methods, so two threads can't both see it go from 0 to 1.
     */
    private int mOpenCounter;
    private boolean test = false;

    /**
     * Connection shared by every caller while mOpenCounter is above zero. It is assigned only when
     * the count goes from 0 to 1, so nested or concurrent opens reuse the same object.
     */
    SQLiteDatabase mDatabase;

    // All Static variables
    // Database Version
    private static final int DATABASE_VERSION = 9;
    // Database Name
    private static final String DATABASE_NAME = "FiloDB";

    /**
     * Integer values for the deleted column. FALSE is written by both add methods, and
     * getFiloListNotDeletedByUser binds it as a query argument.
     */
    private int FALSE = 0;
    private int TRUE = 1;

    private static final Object lock = new Object();

    // Filo table name
    private static final String TABLE_FILO = "filo"; // Filo

    // Filo table columns names
    private static final String ADDRESS = "address"; //address of device
    private static final String NAME = "name"; //name user chose
    private static final String CATEGORY = "category"; //category index
    private static final String LATITUDE = "latitude"; //last location
    private static final String LONGITUDE = "longitude"; //last location
    private static final String ACCURACY = "accuracy"; //last location accuracy
    private static final String LASTPOSITION = "lastposition"; //last position
    /**
     * Rows copied by the onUpgrade rebuild take this value from the old lastseentime column. Both
     * updatePositionValue and updateTimeConnection write it.
     */
    private static final String LASTTIME = "lasttimeposition"; //the time of last position update
    /**
     * Rows copied by the onUpgrade rebuild take this value from the old inrange column.
     */
    private static final String STATE = "state"; //connected or not
    private static final String BATTERY = "battery"; //battery level
    private static final String NOTDISTURB = "notdisturb"; //not disturb mode
    private static final String SERIAL = "serial"; //serial number of filo
    private static final String FIRMWARE = "firmware"; //Firmware version of filo
    private static final String ACTIVATETIME = "activatetime"; //activate time
    private static final String COMFORTON = "comforton"; //a mode of filo
    private static final String SYN = "syn"; //syn to cloud
    private static final String USERID = "userid"; //user id of the user of filo
    /**
     * The NotDeleted queries and the two-argument getFilo keep only rows whose value here is 0.
     */
    private static final String DELETED = "deleted"; //marked as deleted
    private static final String OWNER = "owner"; //owner of filo
    private static final String TYPE = "type"; //type of filo

    // Custom Projection
    private static final String[] COLUMNS = {ADDRESS,NAME,CATEGORY,LATITUDE,LONGITUDE,ACCURACY,LASTPOSITION,LASTTIME,BATTERY,STATE,NOTDISTURB,SERIAL,FIRMWARE,ACTIVATETIME,COMFORTON,SYN,USERID,DELETED,OWNER,TYPE};


    /**
     * Declares the same 20 columns as COLUMNS. Address is the primary key, so a second row with
     * the same address is refused. No column has a default, so any column an insert leaves out is
     * stored as NULL.
     */
    public String schema_table = "CREATE TABLE "+TABLE_FILO+" ( "
            + ADDRESS + " TEXT PRIMARY KEY, " + NAME + " TEXT, "+ CATEGORY + " INTEGER, " + STATE + " INTEGER,"
            + LATITUDE + " REAL, "+ LONGITUDE + " REAL, " + ACCURACY + " REAL, " + LASTPOSITION + " TEXT, "
            + LASTTIME + " INTEGER, " + BATTERY + " INTEGER, " + NOTDISTURB + " INTEGER, " + SERIAL + " TEXT, "
            + FIRMWARE + " TEXT, " + ACTIVATETIME + " INTEGER, " + COMFORTON + " INTEGER, "
            + SYN + " INTEGER, " + USERID + " TEXT, " + DELETED + " INTEGER, " + OWNER + " TEXT, " + TYPE + " TEXT)";

    /**
     * Only records the name and version. Nothing is opened until a get...Database call, and that
     * call is when onCreate or onUpgrade may run.
     */
    public FiloRepository(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    // Creating Tables
    @Override
    public void onCreate(SQLiteDatabase db) {

        // create filo table
        db.execSQL(schema_table);
    }

    // Upgrading database
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Each test below looks at oldVersion, not at an intermediate step, so one call applies
        // every block that matches the starting version. Example: from 1, the first two blocks add
        // accuracy, serial and firmware, the 2-or-3 and ==4 blocks are skipped, and the <6 block
        // rebuilds the table and returns.
        if (oldVersion < 2){
            db.execSQL("ALTER TABLE " + TABLE_FILO + " ADD COLUMN " + ACCURACY + " INTEGER DEFAULT 50");
        }
        // Catches version 1, whose table has just gained accuracy above, and version 2. Version 1
        // reaches this block because the test is <=2, not ==2.
        if (newVersion > oldVersion && oldVersion <= 2){
            db.execSQL("ALTER TABLE " + TABLE_FILO + " ADD COLUMN " + SERIAL + " TEXT DEFAULT ''");
            db.execSQL("ALTER TABLE " + TABLE_FILO + " ADD COLUMN " + FIRMWARE + " TEXT DEFAULT '0.9.0'");
        }
        // Only versions 2 and 3 gain these two columns. They are not in schema_table, so the
        // rebuild further down leaves them behind again.
        if (newVersion > oldVersion && (oldVersion == 2 || oldVersion == 3)){
            db.execSQL("ALTER TABLE " + TABLE_FILO + " ADD COLUMN firstDeconnect INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE " + TABLE_FILO + " ADD COLUMN firstLongServices INTEGER DEFAULT 0");
        }
        if (newVersion > oldVersion && oldVersion == 4){
            // The default is the upgrade time minus eight days: 8*24*60*60*1000 = 691,200,000 ms.
            // That product still fits in an int before it is subtracted from the long clock value.
            db.execSQL("ALTER TABLE " + TABLE_FILO + " ADD COLUMN lastBatteryUpdate INTEGER DEFAULT "+(System.currentTimeMillis()-8*24*60*60*1000));
        }
        // Every oldVersion up to 5 passes this test. The table is copied, dropped and recreated from
        // schema_table, then refilled from the copy.
        if (newVersion > oldVersion && oldVersion<6){
            // Rebuild the table, copying data from the old columns
            db.execSQL("CREATE TABLE filo_backup AS SELECT * FROM "+TABLE_FILO);
            // The backup must exist before this drop, because dropping the table discards its
            // rows.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_FILO);
            // Recreates the table from the current schema_table. It has none of the
            // firstDeconnect, firstLongServices or lastBatteryUpdate columns.
            onCreate(db);
            // Copies 11 columns, renaming inrange to state and lastseentime to lasttimeposition.
            // The backup therefore needs both old column names. Columns not listed, such as
            // accuracy, firmware, userid, deleted, owner and type, are NULL in the copied rows.
            db.execSQL("INSERT INTO "+TABLE_FILO+" (address, name, category, state, latitude, longitude, lasttimeposition, battery, serial, activatetime, syn) SELECT address, name, category, inrange, latitude, longitude, lastseentime, battery, serial, activatetime, syn FROM filo_backup");
            // Removing the backup lets a later run create filo_backup again. CREATE TABLE fails on
            // a name that already exists.
            db.execSQL("DROP TABLE IF EXISTS filo_backup");
            // The recreated table already has every current column, so the blocks below would
            // add them twice.
            return;
        }
        // Only reached when oldVersion is 6 or more, because every lower version returned after
        // the rebuild.
        if (newVersion > oldVersion && oldVersion < 7){
            db.execSQL("ALTER TABLE " + TABLE_FILO + " ADD COLUMN " + COMFORTON + " INTEGER DEFAULT 0");

        }
        // For versions 6 and 7. SQLite accepts a NOT NULL column through ALTER TABLE only with a
        // non-null default, which '' provides. Existing rows get deleted set to 0, so the
        // NotDeleted queries keep returning them.
        if (newVersion > oldVersion && oldVersion < 8){
            db.execSQL("ALTER TABLE " + TABLE_FILO + " ADD COLUMN " + USERID + " TEXT NOT NULL DEFAULT ''");
            db.execSQL("ALTER TABLE " + TABLE_FILO + " ADD COLUMN " + DELETED + " INTEGER DEFAULT "+FALSE);
        }
        // Example: upgrading from 8 skips the two tests above and only adds owner and type. From
        // 6, the blocks add comforton, userid, deleted, owner and type in that order.
        if (newVersion > oldVersion){
            db.execSQL("ALTER TABLE " + TABLE_FILO + " ADD COLUMN " + OWNER + " TEXT NOT NULL DEFAULT ''");
            db.execSQL("ALTER TABLE " + TABLE_FILO + " ADD COLUMN " + TYPE + " TEXT DEFAULT 'filo'");
        }
    }

    /**
     * All CRUD(Create, Read, Update, Delete) Operations
     */

    // Adding new Filo
    public void addFilo(Filo filo) {

        // Counts this call as a holder of the shared connection. The closeDatabase call at the end
        // releases it.
        SQLiteDatabase db= openDatabaseWritable();

        ContentValues values = new ContentValues();

        // mDatabase can already be closed here, by closing() or closeDB, while the count is above
        // zero. In that case the helper's connection is fetched instead. The replacement is not
        // stored in mDatabase, so closeDatabase does not close it.
        if(db.isOpen()==false){
            db = this.getWritableDatabase();
        }

        // Type and owner are not put, so in a table built by schema_table they are stored as NULL.
        // addFiloSetup is the variant that writes them.
        values.put(ADDRESS, filo.getAddress()); // Filo address
        values.put(NAME,filo.getName());
        values.put(CATEGORY,filo.getCategory());
        values.put(LATITUDE,filo.getLatitude());
        values.put(LONGITUDE,filo.getLongitude());
        values.put(ACCURACY,filo.getAccuracy());
        values.put(LASTPOSITION,filo.getPosition());
        values.put(LASTTIME,filo.getLastTimePosition());
        values.put(STATE,filo.getState_connection());
        values.put(BATTERY,filo.getBattery_level());
        values.put(NOTDISTURB,filo.getNotDisturb());
        values.put(SERIAL,filo.getSerial_number());
        values.put(FIRMWARE,filo.getFirmware_version());
        values.put(ACTIVATETIME, filo.getActivateTime());
        values.put(COMFORTON, filo.getComfortActivated());
        values.put(SYN, filo.getSyn());
        values.put(USERID, filo.getUserId());
        // A new row always starts as not deleted, whatever the Filo object holds.
        values.put(DELETED, FALSE);

        // Inserting Row
        db.insert(TABLE_FILO, null, values);
        // The insert above returns the new row id, or -1 when the address already exists. That
        // result is dropped, so a duplicate add leaves the stored row as it was.
        closeDatabase();
    }

    // Getting single Filo
    public Filo getFilo(String address) {

        SQLiteDatabase db = openDatabaseReadable();

        if(db.isOpen()==false){
            db = this.getReadableDatabase();
        }

        // The address goes in as a bound argument, not spliced into the SQL. Because address is
        // the primary key, at most one row can match.
        Cursor cursor =
                db.rawQuery("SELECT  * FROM " + TABLE_FILO + " WHERE " +
                        ADDRESS + "=?", new String[] { address });

        Filo filo = null;
        try {
            // With no matching row the loop body never runs and filo stays null.
            if (cursor.moveToFirst()) {

                do {
                    filo = new Filo();
                    filo.setAddress(cursor.getString(cursor.getColumnIndex(ADDRESS)));
                    filo.setName(cursor.getString(cursor.getColumnIndex(NAME)));
                    filo.setCategory(cursor.getInt(cursor.getColumnIndex(CATEGORY)));
                    filo.setLatitude(cursor.getDouble(cursor.getColumnIndex(LATITUDE)));
                    filo.setLongitude(cursor.getDouble(cursor.getColumnIndex(LONGITUDE)));
                    filo.setAccuracy(cursor.getDouble(cursor.getColumnIndex(ACCURACY)));
                    filo.setPosition(cursor.getString(cursor.getColumnIndex(LASTPOSITION)));
                    filo.setLastTimePosition(cursor.getLong(cursor.getColumnIndex(LASTTIME)));
                    filo.setState_connection(cursor.getInt(cursor.getColumnIndex(STATE)));
                    filo.setBattery_level(cursor.getInt(cursor.getColumnIndex(BATTERY)));
                    filo.setNotDisturb(cursor.getInt(cursor.getColumnIndex(NOTDISTURB)));
                    filo.setSerial_number(cursor.getString(cursor.getColumnIndex(SERIAL)));
                    filo.setFirmware_version(cursor.getString(cursor.getColumnIndex(FIRMWARE)));
                    filo.setActivateTime(cursor.getLong(cursor.getColumnIndex(ACTIVATETIME)));
                    filo.setComfortActivated(cursor.getInt(cursor.getColumnIndex(COMFORTON)));
                    filo.setSyn(cursor.getLong(cursor.getColumnIndex(SYN)));
                    filo.setUserId(cursor.getString(cursor.getColumnIndex(USERID)));
                    filo.setDeleted(cursor.getInt(cursor.getColumnIndex(DELETED)));
                    filo.setType(cursor.getString(cursor.getColumnIndex(TYPE)));
                    filo.setOwner(cursor.getString(cursor.getColumnIndex(OWNER)));

                } while (cursor.moveToNext());

            }
        }catch (Exception e){
        }finally {
            // The finally block releases the cursor and the counted connection even when a column
            // read throws. The catch above discards that error, and whatever filo holds at that
            // point is returned.
            cursor.close();
            closeDatabase();
        }
        // Returns null when no row matched.
        return filo;
    }

    // Getting single Filo
    public Filo getFilo(String address,String userId) {

        SQLiteDatabase db= openDatabaseReadable();

        if(db.isOpen()==false){
            db = this.getReadableDatabase();
        }

        // Matches the address only for an undeleted row that belongs to userId. A flagged row or
        // another user's row gives null, just as a missing address does.
        Cursor cursor =
                db.rawQuery("SELECT  * FROM " + TABLE_FILO + " WHERE " +
                        ADDRESS + "=? AND "+USERID+"=? AND "+DELETED+"=0", new String[] { address, userId });

        Filo filo = null;
        try {
            if (cursor.moveToFirst()) {

                do {
                    filo = new Filo();
                    filo.setAddress(cursor.getString(cursor.getColumnIndex(ADDRESS)));
                    filo.setName(cursor.getString(cursor.getColumnIndex(NAME)));
                    filo.setCategory(cursor.getInt(cursor.getColumnIndex(CATEGORY)));
                    filo.setLatitude(cursor.getDouble(cursor.getColumnIndex(LATITUDE)));
                    filo.setLongitude(cursor.getDouble(cursor.getColumnIndex(LONGITUDE)));
                    filo.setAccuracy(cursor.getDouble(cursor.getColumnIndex(ACCURACY)));
                    filo.setPosition(cursor.getString(cursor.getColumnIndex(LASTPOSITION)));
                    filo.setLastTimePosition(cursor.getLong(cursor.getColumnIndex(LASTTIME)));
                    filo.setState_connection(cursor.getInt(cursor.getColumnIndex(STATE)));
                    filo.setBattery_level(cursor.getInt(cursor.getColumnIndex(BATTERY)));
                    filo.setNotDisturb(cursor.getInt(cursor.getColumnIndex(NOTDISTURB)));
                    filo.setSerial_number(cursor.getString(cursor.getColumnIndex(SERIAL)));
                    filo.setFirmware_version(cursor.getString(cursor.getColumnIndex(FIRMWARE)));
                    filo.setActivateTime(cursor.getLong(cursor.getColumnIndex(ACTIVATETIME)));
                    filo.setComfortActivated(cursor.getInt(cursor.getColumnIndex(COMFORTON)));
                    filo.setSyn(cursor.getLong(cursor.getColumnIndex(SYN)));
                    filo.setUserId(cursor.getString(cursor.getColumnIndex(USERID)));
                    filo.setDeleted(cursor.getInt(cursor.getColumnIndex(DELETED)));
                    filo.setType(cursor.getString(cursor.getColumnIndex(TYPE)));
                    filo.setOwner(cursor.getString(cursor.getColumnIndex(OWNER)));

                } while (cursor.moveToNext());
            }
        }catch (Exception e){
        }
        finally {

            // The cursor and connection are released here on every path through the try, including
            // a swallowed exception.
            cursor.close();
            closeDatabase();
        }

        return filo;
    }


    // Getting All Filos
    public List<Filo> getAllFilo() {

        // The list is never null. An empty table gives an empty list.
        List<Filo> filoList = new LinkedList<Filo>();

        // Opens through the writable path although it only reads. Both paths share the same
        // counter and mDatabase.
        SQLiteDatabase db = openDatabaseWritable();

        if(db.isOpen()==false){
            db = this.getReadableDatabase();
        }

        // Select All Query
        String selectQuery = "SELECT  * FROM " + TABLE_FILO;

        // No WHERE clause, so rows flagged as deleted and rows of every user are included.
        Cursor cursor = db.rawQuery(selectQuery, new String[] {});

        if (cursor.moveToFirst()) {
            do {
                Filo filo = new Filo();
                // Each row has its own try. A row whose mapping throws is left out, and the loop
                // goes on to the next row.
                try {
                    filo.setAddress(cursor.getString(cursor.getColumnIndex(ADDRESS)));
                    filo.setName(cursor.getString(cursor.getColumnIndex(NAME)));
                    filo.setCategory(cursor.getInt(cursor.getColumnIndex(CATEGORY)));
                    filo.setLatitude(cursor.getDouble(cursor.getColumnIndex(LATITUDE)));
                    filo.setLongitude(cursor.getDouble(cursor.getColumnIndex(LONGITUDE)));
                    filo.setAccuracy(cursor.getDouble(cursor.getColumnIndex(ACCURACY)));
                    filo.setPosition(cursor.getString(cursor.getColumnIndex(LASTPOSITION)));
                    filo.setLastTimePosition(cursor.getLong(cursor.getColumnIndex(LASTTIME)));
                    filo.setState_connection(cursor.getInt(cursor.getColumnIndex(STATE)));
                    filo.setBattery_level(cursor.getInt(cursor.getColumnIndex(BATTERY)));
                    filo.setNotDisturb(cursor.getInt(cursor.getColumnIndex(NOTDISTURB)));
                    filo.setSerial_number(cursor.getString(cursor.getColumnIndex(SERIAL)));
                    filo.setFirmware_version(cursor.getString(cursor.getColumnIndex(FIRMWARE)));
                    filo.setActivateTime(cursor.getLong(cursor.getColumnIndex(ACTIVATETIME)));
                    filo.setComfortActivated(cursor.getInt(cursor.getColumnIndex(COMFORTON)));
                    filo.setSyn(cursor.getLong(cursor.getColumnIndex(SYN)));
                    filo.setUserId(cursor.getString(cursor.getColumnIndex(USERID)));
                    filo.setDeleted(cursor.getInt(cursor.getColumnIndex(DELETED)));
                    filo.setType(cursor.getString(cursor.getColumnIndex(TYPE)));
                    filo.setOwner(cursor.getString(cursor.getColumnIndex(OWNER)));

                    // Adding filo to list
                    filoList.add(filo);
                }catch (Exception e){
                }
            } while (cursor.moveToNext());

        }
        // return filo list
        cursor.close();
        // The connection is released only after the cursor is closed, so the cursor never outlives
        // its connection here.
        closeDatabase();
        return filoList;
    }

    // Getting Filo user w/ Id
    public List<Filo> getFiloListByUser(String userId) {

        List<Filo> filoList = new LinkedList<Filo>();

        SQLiteDatabase db = openDatabaseReadable();

        if(db.isOpen()==false){
            db = this.getReadableDatabase();
        }

        // Select All Query
        String selectQuery = "SELECT  * FROM " + TABLE_FILO + " WHERE "+ USERID + "=?";

        // Filters on user only. Rows flagged as deleted are returned too;
        // getFiloListNotDeletedByUser is the filtered variant.
        Cursor cursor = db.rawQuery(selectQuery, new String[] {userId});

        if (cursor.moveToFirst()) {
            do {
                Filo filo = new Filo();

                // A row that fails to map is skipped. The exception text is built but not kept.
                try {
                    filo.setAddress(cursor.getString(cursor.getColumnIndex(ADDRESS)));
                    filo.setName(cursor.getString(cursor.getColumnIndex(NAME)));
                    filo.setCategory(cursor.getInt(cursor.getColumnIndex(CATEGORY)));
                    filo.setLatitude(cursor.getDouble(cursor.getColumnIndex(LATITUDE)));
                    filo.setLongitude(cursor.getDouble(cursor.getColumnIndex(LONGITUDE)));
                    filo.setAccuracy(cursor.getDouble(cursor.getColumnIndex(ACCURACY)));
                    filo.setPosition(cursor.getString(cursor.getColumnIndex(LASTPOSITION)));
                    filo.setLastTimePosition(cursor.getLong(cursor.getColumnIndex(LASTTIME)));
                    filo.setState_connection(cursor.getInt(cursor.getColumnIndex(STATE)));
                    filo.setBattery_level(cursor.getInt(cursor.getColumnIndex(BATTERY)));
                    filo.setNotDisturb(cursor.getInt(cursor.getColumnIndex(NOTDISTURB)));
                    filo.setSerial_number(cursor.getString(cursor.getColumnIndex(SERIAL)));
                    filo.setFirmware_version(cursor.getString(cursor.getColumnIndex(FIRMWARE)));
                    filo.setActivateTime(cursor.getLong(cursor.getColumnIndex(ACTIVATETIME)));
                    filo.setComfortActivated(cursor.getInt(cursor.getColumnIndex(COMFORTON)));
                    filo.setSyn(cursor.getLong(cursor.getColumnIndex(SYN)));
                    filo.setUserId(cursor.getString(cursor.getColumnIndex(USERID)));
                    filo.setDeleted(cursor.getInt(cursor.getColumnIndex(DELETED)));
                    filo.setType(cursor.getString(cursor.getColumnIndex(TYPE)));
                    filo.setOwner(cursor.getString(cursor.getColumnIndex(OWNER)));

                    // Adding filo to list
                    filoList.add(filo);

                }catch (Exception e){
                    e.toString();
                }

            } while (cursor.moveToNext());

        }
        // return filo list
        cursor.close();
        closeDatabase();
        return filoList;
    }

    // Getting Filo user w/ Id, NOT deleted
    public List<Filo> getFiloListNotDeletedByUser(String userId) {

        List<Filo> filoList = new LinkedList<Filo>();

        SQLiteDatabase db= openDatabaseReadable();

        if(db.isOpen()==false){
            // Logs at error level when the shared connection was found closed, before falling back
            // to the helper's connection.
            Timber.e("NON APERTO");
            db= this.getReadableDatabase();
        }

        // Logs at error level on every call whether the connection in use is open.
        Timber.e("APERT? "+db.isOpen());

        // Select All Query
        Cursor cursor =
                db.rawQuery("SELECT  * FROM " + TABLE_FILO + " WHERE " +
                        USERID + "=? AND "+DELETED+"=?", new String[] { userId, FALSE+"" });

        // FALSE+"" binds the text "0". Because deleted has INTEGER affinity, SQLite converts that
        // text to 0 before comparing, so the rows match the literal deleted=0 used in
        // getFiloListNotDeleted.
        if (cursor.moveToFirst()) {
            do {
                Filo filo = new Filo();

                try {
                    filo.setAddress(cursor.getString(cursor.getColumnIndex(ADDRESS)));
                    filo.setName(cursor.getString(cursor.getColumnIndex(NAME)));
                    filo.setCategory(cursor.getInt(cursor.getColumnIndex(CATEGORY)));
                    filo.setLatitude(cursor.getDouble(cursor.getColumnIndex(LATITUDE)));
                    filo.setLongitude(cursor.getDouble(cursor.getColumnIndex(LONGITUDE)));
                    filo.setAccuracy(cursor.getDouble(cursor.getColumnIndex(ACCURACY)));
                    filo.setPosition(cursor.getString(cursor.getColumnIndex(LASTPOSITION)));
                    filo.setLastTimePosition(cursor.getLong(cursor.getColumnIndex(LASTTIME)));
                    filo.setState_connection(cursor.getInt(cursor.getColumnIndex(STATE)));
                    filo.setBattery_level(cursor.getInt(cursor.getColumnIndex(BATTERY)));
                    filo.setNotDisturb(cursor.getInt(cursor.getColumnIndex(NOTDISTURB)));
                    filo.setSerial_number(cursor.getString(cursor.getColumnIndex(SERIAL)));
                    filo.setFirmware_version(cursor.getString(cursor.getColumnIndex(FIRMWARE)));
                    filo.setActivateTime(cursor.getLong(cursor.getColumnIndex(ACTIVATETIME)));
                    filo.setComfortActivated(cursor.getInt(cursor.getColumnIndex(COMFORTON)));
                    filo.setSyn(cursor.getLong(cursor.getColumnIndex(SYN)));
                    filo.setUserId(cursor.getString(cursor.getColumnIndex(USERID)));
                    filo.setDeleted(cursor.getInt(cursor.getColumnIndex(DELETED)));
                    filo.setType(cursor.getString(cursor.getColumnIndex(TYPE)));
                    filo.setOwner(cursor.getString(cursor.getColumnIndex(OWNER)));

                    // Adding filo to list
                    filoList.add(filo);

                }catch (Exception e){

                }

            } while (cursor.moveToNext());

        }
        // return filo list
        cursor.close();
        closeDatabase();
        return filoList;
    }

    // Getting all Filos NOT deleted
    public List<Filo> getFiloListNotDeleted() {

        List<Filo> filoList = new LinkedList<Filo>();

        SQLiteDatabase db= openDatabaseReadable();

        // Also guards a null handle. mDatabase is null only when no open has ever assigned it.
        if(db==null||db.isOpen()==false){
            Timber.e("NON APERTO");
            db= this.getReadableDatabase();
        }

        // Select All Query
        Cursor cursor =
                db.rawQuery("SELECT  * FROM " + TABLE_FILO + " WHERE " +
                        DELETED + "=0" , new String[] {});

        // Returns undeleted rows of all users. Rows whose deleted value is NULL, such as those
        // copied by the onUpgrade rebuild, fail the deleted=0 test and are not returned.
        if (cursor.moveToFirst()) {
            do {
                Filo filo = new Filo();

                try {
                    filo.setAddress(cursor.getString(cursor.getColumnIndex(ADDRESS)));
                    filo.setName(cursor.getString(cursor.getColumnIndex(NAME)));
                    filo.setCategory(cursor.getInt(cursor.getColumnIndex(CATEGORY)));
                    filo.setLatitude(cursor.getDouble(cursor.getColumnIndex(LATITUDE)));
                    filo.setLongitude(cursor.getDouble(cursor.getColumnIndex(LONGITUDE)));
                    filo.setAccuracy(cursor.getDouble(cursor.getColumnIndex(ACCURACY)));
                    filo.setPosition(cursor.getString(cursor.getColumnIndex(LASTPOSITION)));
                    filo.setLastTimePosition(cursor.getLong(cursor.getColumnIndex(LASTTIME)));
                    filo.setState_connection(cursor.getInt(cursor.getColumnIndex(STATE)));
                    filo.setBattery_level(cursor.getInt(cursor.getColumnIndex(BATTERY)));
                    filo.setNotDisturb(cursor.getInt(cursor.getColumnIndex(NOTDISTURB)));
                    filo.setSerial_number(cursor.getString(cursor.getColumnIndex(SERIAL)));
                    filo.setFirmware_version(cursor.getString(cursor.getColumnIndex(FIRMWARE)));
                    filo.setActivateTime(cursor.getLong(cursor.getColumnIndex(ACTIVATETIME)));
                    filo.setComfortActivated(cursor.getInt(cursor.getColumnIndex(COMFORTON)));
                    filo.setSyn(cursor.getLong(cursor.getColumnIndex(SYN)));
                    filo.setUserId(cursor.getString(cursor.getColumnIndex(USERID)));
                    filo.setDeleted(cursor.getInt(cursor.getColumnIndex(DELETED)));
                    filo.setType(cursor.getString(cursor.getColumnIndex(TYPE)));
                    filo.setOwner(cursor.getString(cursor.getColumnIndex(OWNER)));

                    // Adding filo to list
                    filoList.add(filo);

                }catch (Exception e){

                }

            } while (cursor.moveToNext());

        }
        // return filo list
        cursor.close();
        closeDatabase();
        return filoList;
    }


    /**
     * Only the call that raises the count from 0 to 1 opens a connection. Example: the first
     * caller takes the count to 1 and opens it, and a second caller takes it to 2 and gets the
     * same object back. Whichever open method runs first decides how the shared connection was
     * obtained.
     */
    public synchronized SQLiteDatabase openDatabaseWritable() {
        mOpenCounter++;
        if(mOpenCounter == 1) {
            // Opening new database
            mDatabase = this.getWritableDatabase();
        }
        // May return a closed handle when the count was already above zero and the connection was
        // closed elsewhere. Callers check isOpen for that reason.
        return mDatabase;
    }

    /**
     * Counts callers exactly as openDatabaseWritable does and shares the same mDatabase. A later
     * caller may therefore receive a connection that was obtained through getWritableDatabase.
     */
    public synchronized SQLiteDatabase openDatabaseReadable() {
        mOpenCounter++;
        if(mOpenCounter == 1) {
            // Opening new database
            mDatabase = this.getReadableDatabase();
        }
        // Same as the writable path: the handle may be closed if something else closed it while
        // the count was above zero.
        return mDatabase;
    }

    public synchronized void closeDatabase() {
        // A close without a counted open leaves the count at zero, so the next open opens the
        // connection again.
        if(mOpenCounter > 0) mOpenCounter--;

        // Example: two holders bring the count to 2. The first close drops it to 1 and the
        // connection stays open. The second drops it to 0 and closes it.
        if(mOpenCounter == 0 && mDatabase != null && mDatabase.isOpen()) {
            // Closing database
            mDatabase.close();

        }
    }

    /**
     * Closes the shared connection without touching mOpenCounter. While the count is still above
     * zero, later opens return this closed handle and each method falls back to the helper's
     * connection.
     */
    public void closing() throws SQLException {
        mDatabase.close();
    }

    private boolean someonewrite = false;
    // Updating single Filo
    public int updateFilo(Filo filo) {

        // Rewrites every column, including deleted and the address itself, from the Filo object,
        // keyed by its address.
        SQLiteDatabase db = openDatabaseWritable();

        if(db.isOpen()==false){
            db= this.getWritableDatabase();
        }

        // 2. create ContentValues to add key "column"/value
        ContentValues values = new ContentValues();
        // Writes the same address the WHERE clause matches, so the key stays unchanged.
        values.put(ADDRESS, filo.getAddress()); // Filo Address
        values.put(NAME,filo.getName());
        values.put(CATEGORY,filo.getCategory());
        values.put(LATITUDE,filo.getLatitude());
        values.put(LONGITUDE,filo.getLongitude());
        values.put(ACCURACY,filo.getAccuracy());
        values.put(LASTPOSITION,filo.getPosition());
        values.put(LASTTIME,filo.getLastTimePosition());
        values.put(STATE,filo.getState_connection());
        values.put(BATTERY,filo.getBattery_level());
        values.put(NOTDISTURB,filo.getNotDisturb());
        values.put(SERIAL,filo.getSerial_number());
        values.put(FIRMWARE,filo.getFirmware_version());
        values.put(ACTIVATETIME, filo.getActivateTime());
        values.put(COMFORTON, filo.getComfortActivated());
        values.put(SYN, filo.getSyn());
        values.put(USERID, filo.getUserId());
        values.put(DELETED, filo.getDeleted());
        values.put(TYPE, filo.getType());
        values.put(OWNER, filo.getOwner());

        // 3. updating row
        int i = db.update(TABLE_FILO, //table
                values, // column/value
                ADDRESS +" = ?", // selections
                new String[] { String.valueOf(filo.getAddress()) }); //selection args

        // 4. close
        closeDatabase();

        // Rows changed: at most 1 because address is the key, and 0 when no row has that address.
        // String.valueOf turns a null address into the text "null", which normally matches
        // nothing.
        return i;
    }

    // Updating position value
    public int updatePositionValue(Filo filo) {

        SQLiteDatabase db= openDatabaseWritable();

        if(db==null||db.isOpen()==false){
            db= this.getWritableDatabase();
        }

        // 2. create ContentValues to add key "column"/value
        ContentValues values = new ContentValues();

        // The address is rewritten to its own value. The other five fields are the last position,
        // its time and the connection state.
        values.put(ADDRESS, filo.getAddress());
        values.put(LATITUDE, filo.getLatitude());
        values.put(LONGITUDE,filo.getLongitude());
        values.put(ACCURACY,filo.getAccuracy());
        values.put(LASTPOSITION,filo.getPosition());
        values.put(LASTTIME,filo.getLastTimePosition());
        // A position update also overwrites the connection state with the object's current value.
        values.put(STATE,filo.getState_connection());

        // 3. updating row
        int i = db.update(TABLE_FILO, //table
                values, // column/value
                ADDRESS +" = ?", // selections
                new String[] { String.valueOf(filo.getAddress()) }); //selection args

        // 4. close
        closeDatabase();

        return i;
    }

    // Updating name category value
    public int updateNameCategoryValue(Filo filo) {

        // Opens through the readable path although this method writes. The update goes through
        // only if the helper hands back a connection that accepts writes.
        SQLiteDatabase db= openDatabaseReadable();

        if(db==null||db.isOpen()==false){
            Timber.e("NON APERTO");
            db= this.getReadableDatabase();
        }

        // 2. create ContentValues to add key "column"/value
        ContentValues values = new ContentValues();

        // Only address, name and category are written. Address keeps its own value.
        values.put(ADDRESS, filo.getAddress());
        values.put(NAME,filo.getName());
        values.put(CATEGORY,filo.getCategory());

        // 3. updating row
        int i = db.update(TABLE_FILO, //table
                values, // column/value
                ADDRESS +" = ?", // selections
                new String[] { String.valueOf(filo.getAddress()) }); //selection args

        // 4. close
        closeDatabase();
        return i;
    }

    // Updating connection state
    public int updateFiloConnectionState(Filo filo) {

        SQLiteDatabase db= openDatabaseWritable();

        if(db==null||db.isOpen()==false){
            db= this.getWritableDatabase();
        }

        // 2. create ContentValues to add key "column"/value
        ContentValues values = new ContentValues();

        values.put(ADDRESS, filo.getAddress());
        values.put(STATE, filo.getState_connection());
        // 3. updating row

        int i=0;

        i = db.update(TABLE_FILO, //table
                values, // column/value
                ADDRESS + " = ?", // selections
                new String[]{String.valueOf(filo.getAddress())}); //selection args
        // 4. close

        try{
            // Any error raised while releasing the connection is discarded, so the update count is
            // still returned.
            closeDatabase();
        } catch (Exception e){

        }
        return i;
    }

    // Updating Filo user
    public int updateFiloUser(Filo filo) {

        SQLiteDatabase db= openDatabaseWritable();

        if(db==null||db.isOpen()==false){
            db= this.getReadableDatabase();
        }

        // 2. create ContentValues to add key "column"/value
        ContentValues values = new ContentValues();

        // Only userid changes. This moves the row from one user's lists to another's, and it keeps
        // the row's deleted flag.
        values.put(USERID, filo.getUserId());

        // 3. updating row
        if(db.isOpen()==false){
            Timber.e("NON APERTO");
            db= this.getReadableDatabase();
        }

        // Updates on whichever handle passed the isOpen checks above. The count returned is 0 when
        // the address is unknown.
        int i = db.update(TABLE_FILO, //table
                values, // column/value
                ADDRESS+" = ?", // selections
                new String[] { String.valueOf(filo.getAddress()) }); //selection args


        // 4. close
        closeDatabase();

        return i;
    }

    // Updating battery, not disturb, serial and firmware info
    public int updateFiloBTInfo(Filo filo) {

        SQLiteDatabase db= openDatabaseWritable();

        if(db==null||db.isOpen()==false){
            db= this.getWritableDatabase();
        }

        // 2. create ContentValues to add key "column"/value
        ContentValues values = new ContentValues();

        // Writes battery level, do-not-disturb, serial and firmware, keyed by address.
        values.put(ADDRESS, filo.getAddress());
        values.put(BATTERY, filo.getBattery_level());
        values.put(NOTDISTURB, filo.getNotDisturb());
        values.put(SERIAL, filo.getSerial_number());
        values.put(FIRMWARE, filo.getFirmware_version());

        // 3. updating row
        int i = db.update(TABLE_FILO, //table
                values, // column/value
                ADDRESS+" = ?", // selections
                new String[] { String.valueOf(filo.getAddress()) }); //selection args

        // 4. close
        closeDatabase();

        return i;
    }

    // Updating serial number
    public int updateFiloSerialNumber(Filo filo) {

        SQLiteDatabase db= openDatabaseWritable();

        if(db==null||db.isOpen()==false){
            db= this.getReadableDatabase();
        }

        // 2. create ContentValues to add key "column"/value
        ContentValues values = new ContentValues();

        values.put(SERIAL, filo.getSerial_number());

        // Stays 0 when the update throws, so a failed update and an unknown address give the
        // caller the same result.
        int i = 0;
        // 3. updating row
        try{
            i = db.update(TABLE_FILO, //table
                    values, // column/value
                    ADDRESS+" = ?", // selections
                    new String[] { String.valueOf(filo.getAddress()) }); //selection args
        } catch (Exception e){

        }

        // 4. close
        closeDatabase();

        return i;
    }

    // Deleting single filo
    public void deleteFilo(Filo filo) {

        // Removes the row outright. Unlike markAsDeleted, the row then disappears from getAllFilo
        // and the one-argument getFilo too, and no count is returned.
        SQLiteDatabase db= openDatabaseWritable();

        if(db==null||db.isOpen()==false){
            db= this.getReadableDatabase();
        }

        // 2. delete
        db.delete(TABLE_FILO,
                ADDRESS + " = ?",
                new String[] { String.valueOf(filo.getAddress()) });

        // 3. close
        closeDatabase();

    }

    // Updating the deleted Filo
    public int markAsDeleted(Filo filo) {

        SQLiteDatabase db= openDatabaseWritable();

        if(db==null||db.isOpen()==false){
            db= this.getWritableDatabase();
        }

        // 2. create ContentValues to add key "column"/value
        ContentValues values = new ContentValues();

        // Writes whatever getDeleted holds. A 1 hides the row from the NotDeleted queries, and a 0
        // brings it back.
        values.put(DELETED, filo.getDeleted());

        // 3. updating row
        int i = db.update(TABLE_FILO, //table
                values, // column/value
                ADDRESS+" = ?", // selections
                new String[] { String.valueOf(filo.getAddress()) }); //selection args

        // 4. close
        closeDatabase();

        return i;
    }

    // Updating time last connection
    public int updateTimeConnection(Filo filo) {

        SQLiteDatabase db= openDatabaseWritable();

        if(db==null||db.isOpen()==false){
            db= this.getReadableDatabase();
        }

        // 2. create ContentValues to add key "column"/value
        ContentValues values = new ContentValues();

        // Writes the lasttimeposition column, the same one updatePositionValue sets along with the
        // location.
        values.put(LASTTIME, filo.getLastTimePosition());

        // 3. updating row
        int i = db.update(TABLE_FILO, //table
                values, // column/value
                ADDRESS+" = ?", // selections
                new String[] { String.valueOf(filo.getAddress()) }); //selection args

        // 4. close
        closeDatabase();

        return i;
    }

    // Updating comfort mode value
    public int updateComfortValue(Filo filo) {

        SQLiteDatabase db= openDatabaseWritable();

        if(db==null||db.isOpen()==false){
            db= this.getWritableDatabase();
        }

        // 2. create ContentValues to add key "column"/value
        ContentValues values = new ContentValues();

        // Only the comforton column is written. The result is 1 for a known address and 0
        // otherwise.
        values.put(COMFORTON, filo.getComfortActivated());

        int i=0;
        // 3. updating row
        i = db.update(TABLE_FILO, //table
                values, // column/value
                ADDRESS+" = ?", // selections
                new String[] { String.valueOf(filo.getAddress()) }); //selection args

        // 4. close
        closeDatabase();

        return i;
    }

    /**
     * Writes only the type column, keyed by address. The result is 0 when no row matches.
     */
    public int updateType(Filo filo) {

        SQLiteDatabase db= openDatabaseWritable();

        if(db==null||db.isOpen()==false){
            db= this.getReadableDatabase();
        }

        // 2. create ContentValues to add key "column"/value
        ContentValues values = new ContentValues();

        values.put(TYPE, filo.getType());

        int i=0;
        // 3. updating row
        i = db.update(TABLE_FILO, //table
                values, // column/value
                ADDRESS+" = ?", // selections
                new String[] { String.valueOf(filo.getAddress()) }); //selection args

        // 4. close
        closeDatabase();

        return i;
    }

    /**
     * Writes only the owner column, keyed by address. The result is 0 when no row matches.
     */
    public int updateOwner(Filo filo) {

        SQLiteDatabase db= openDatabaseWritable();

        if(db==null||db.isOpen()==false){
            db= this.getReadableDatabase();
        }

        // 2. create ContentValues to add key "column"/value
        ContentValues values = new ContentValues();

        values.put(OWNER, filo.getOwner());

        int i=0;
        // 3. updating row
        i = db.update(TABLE_FILO, //table
                values, // column/value
                ADDRESS+" = ?", // selections
                new String[] { String.valueOf(filo.getAddress()) }); //selection args

        // 4. close
        closeDatabase();

        return i;
    }

    /**
     * Closes a handle the caller passes in and ignores any error. mOpenCounter is left as it is,
     * so closing mDatabase this way has the same effect as closing().
     */
    public void closeDB(SQLiteDatabase db) {

        try {
            if( db!=null&&db.isOpen()){
                db.close();
            }

        } catch (Exception e) {
        }
    }

    // Adding new Filo with type and owner
    public void addFiloSetup(Filo filo) {

        // Same insert as addFilo, except that type and owner are written instead of left NULL.
        SQLiteDatabase db= openDatabaseWritable();

        ContentValues values = new ContentValues();

        if(db==null||db.isOpen()==false){
            db = this.getWritableDatabase();
        }

        values.put(ADDRESS, filo.getAddress()); // Filo address
        values.put(NAME,filo.getName());
        values.put(CATEGORY,filo.getCategory());
        values.put(LATITUDE,filo.getLatitude());
        values.put(LONGITUDE,filo.getLongitude());
        values.put(ACCURACY,filo.getAccuracy());
        values.put(LASTPOSITION,filo.getPosition());
        values.put(LASTTIME,filo.getLastTimePosition());
        values.put(STATE,filo.getState_connection());
        values.put(BATTERY,filo.getBattery_level());
        values.put(NOTDISTURB,filo.getNotDisturb());
        values.put(SERIAL,filo.getSerial_number());
        values.put(FIRMWARE,filo.getFirmware_version());
        values.put(ACTIVATETIME, filo.getActivateTime());
        values.put(COMFORTON, filo.getComfortActivated());
        values.put(SYN, filo.getSyn());
        values.put(USERID, filo.getUserId());
        // Starts every row as not deleted, whatever the Filo object holds.
        values.put(DELETED, FALSE);
        values.put(TYPE, filo.getType());
        values.put(OWNER, filo.getOwner());

        // Inserting Row
        db.insert(TABLE_FILO, null, values);
        // A duplicate address makes the insert return -1, which is dropped here, as in addFilo.
        closeDatabase();
    }

    // Updating Filo, leaving battery, serial and firmware unchanged
    public int updateFiloSetup(Filo filo) {

        SQLiteDatabase db= openDatabaseWritable();

        if(db==null||db.isOpen()==false){
            db= this.getWritableDatabase();
        }

        // 2. create ContentValues to add key "column"/value
        ContentValues values = new ContentValues();
        // The values written by updateFiloBTInfo (battery, serial, firmware) keep their stored
        // contents. Do-not-disturb is still overwritten from the object.
        values.put(ADDRESS, filo.getAddress()); // Filo Address
        values.put(NAME,filo.getName());
        values.put(CATEGORY,filo.getCategory());
        values.put(LATITUDE,filo.getLatitude());
        values.put(LONGITUDE,filo.getLongitude());
        values.put(ACCURACY,filo.getAccuracy());
        values.put(LASTPOSITION,filo.getPosition());
        values.put(LASTTIME,filo.getLastTimePosition());
        values.put(STATE,filo.getState_connection());
        values.put(NOTDISTURB,filo.getNotDisturb());
        values.put(ACTIVATETIME, filo.getActivateTime());
        values.put(COMFORTON, filo.getComfortActivated());
        values.put(SYN, filo.getSyn());
        values.put(USERID, filo.getUserId());
        values.put(DELETED, filo.getDeleted());
        values.put(TYPE, filo.getType());
        values.put(OWNER, filo.getOwner());

        // 3. updating row
        int i = db.update(TABLE_FILO, //table
                values, // column/value
                ADDRESS +" = ?", // selections
                new String[] { String.valueOf(filo.getAddress()) }); //selection args

        // 4. close
        closeDatabase();

        // Rows changed: 1 for a known address, 0 otherwise.
        return i;
    }

}
