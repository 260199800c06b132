/*
 * Defines the name, column names and schema of the addresses table, and lets SQLiteOpenHelper
 * create addresses.db with that table the first time it is opened. AddressDataSource builds its
 * queries from the public column constants. When DATABASE_VERSION is higher than the stored
 * version, onUpgrade drops the table and rebuilds it, and all stored rows are lost.
 */
package de.pelronex.picontrol.Classes.Database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 *
 * AddressMySQLiteHelper
 *
 * Generates SQLite addresses-Database
 */
public class AddressMySQLiteHelper extends SQLiteOpenHelper {
    // Database
    public static final String TABLE_NAME = "addresses";
    // Columns of Database
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_ADDRESS = "address";
    public static final String COLUMN_PORT = "port";
    public static final String COLUMN_HTTPS = "https";
    public static final String COLUMN_AUTHENTICATION = "authentication";
    public static final String COLUMN_USERNAME = "username";
    public static final String COLUMN_PASSWORD = "password";
    public static final String COLUMN_DATELASTLOGIN = "dateLastLogin";
    public static final String COLUMN_DATECREATED = "dateCreated";
    public static final String COLUMN_LOGGEDIN = "loggedIn";

    private static final String DATABASE_NAME = "addresses.db";
    /**
     * Raising this number makes onUpgrade run on databases already created, which deletes every
     * stored address.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * Every column except id is NOT NULL, and address has no unique constraint. AUTOINCREMENT
     * makes SQLite track the highest id in sqlite_sequence, which deleteAllAddresses resets.
     */
    private static final String DATABASE_CREATE = "CREATE TABLE " + TABLE_NAME + "( " + COLUMN_ID + " INTEGER primary key autoincrement, "
            + COLUMN_ADDRESS + " text not null, "
            + COLUMN_PORT + " INTEGER not null, "
            + COLUMN_HTTPS + " INTEGER not null, "
            + COLUMN_AUTHENTICATION + " INTEGER not null, "
            + COLUMN_USERNAME + " text not null, "
            + COLUMN_PASSWORD + " text not null, "
            + COLUMN_DATELASTLOGIN + " INTEGER not null, "
            + COLUMN_DATECREATED + " INTEGER not null, "
            + COLUMN_LOGGEDIN + " INTEGER not null);";

    public AddressMySQLiteHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(AddressMySQLiteHelper.class.getName(),
                "Upgrading database from version " + oldVersion + " to "
                        + newVersion + ", which will destroy all old data");
        // The table is dropped rather than migrated and is then rebuilt empty through onCreate.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }
}
