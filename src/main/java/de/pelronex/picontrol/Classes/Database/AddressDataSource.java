/*
 * Stores and reads addresses in the addresses table, turning between Address objects and database
 * rows. The helper supplies the writable database in open(), and every insert, query, update and
 * delete here uses the database field that open() sets, so open() must run first. When that open
 * fails, the field stays null. Every read selects allColumns, so cursorToAddress can read values
 * by position. Booleans are stored as 0 or 1 through boolToInt and read back with IntToBool.
 */
package de.pelronex.picontrol.Classes.Database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * AddressDataSource
 *
 * Manages SQLite addresses-Database and prepare data for database
 */
public class AddressDataSource {
    // Database
    private AddressMySQLiteHelper dbHelper;
    /**
     * Set only by open(); it is null until open() succeeds and keeps its previous value if a later
     * open fails.
     */
    private SQLiteDatabase database;
    /**
     * This order fixes the indices 0 to 9 that cursorToAddress reads, so adding, removing or
     * moving a column here needs the same change there.
     */
    private String[] allColumns = {AddressMySQLiteHelper.COLUMN_ID,
            AddressMySQLiteHelper.COLUMN_ADDRESS,
            AddressMySQLiteHelper.COLUMN_PORT,
            AddressMySQLiteHelper.COLUMN_HTTPS,
            AddressMySQLiteHelper.COLUMN_AUTHENTICATION,
            AddressMySQLiteHelper.COLUMN_USERNAME,
            AddressMySQLiteHelper.COLUMN_PASSWORD,
            AddressMySQLiteHelper.COLUMN_DATELASTLOGIN,
            AddressMySQLiteHelper.COLUMN_DATECREATED,
            AddressMySQLiteHelper.COLUMN_LOGGEDIN };
    private static final String TAG = "AddressDataSource";

    public AddressDataSource(Context context) {
        dbHelper = new AddressMySQLiteHelper(context);
    }

    /**
     * opens database
     */
    public void open() {
        try {
            database = dbHelper.getWritableDatabase();
        } catch (Exception e){
            // The failure is only logged, so callers learn of it only when a later call uses the
            // database field.
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * closes database
     */
    public void close() {
        // Closes the database the helper opened; call open() again before any further query.
        dbHelper.close();
    }

    /**
     * creates Address in Database
     * @param address
     * @return
     */
    public Address createAddress(String address, int port, boolean https, boolean authentication, String username, String password, int dateLastLogin, int dateCreated, boolean loggedIn) {
        // Every NOT NULL column except id gets a value here, so a null address, username or
        // password makes the insert fail: insert then returns -1, and the read-back below finds no
        // row.
        ContentValues values = new ContentValues();
        values.put(AddressMySQLiteHelper.COLUMN_ADDRESS, address);
        values.put(AddressMySQLiteHelper.COLUMN_PORT, port);
        values.put(AddressMySQLiteHelper.COLUMN_HTTPS, boolToInt(https));
        values.put(AddressMySQLiteHelper.COLUMN_AUTHENTICATION, boolToInt(authentication));
        values.put(AddressMySQLiteHelper.COLUMN_USERNAME, username);
        values.put(AddressMySQLiteHelper.COLUMN_PASSWORD, password);
        values.put(AddressMySQLiteHelper.COLUMN_DATELASTLOGIN, dateLastLogin);
        values.put(AddressMySQLiteHelper.COLUMN_DATECREATED, dateCreated);
        values.put(AddressMySQLiteHelper.COLUMN_LOGGEDIN, boolToInt(loggedIn));

        // The row is read back by its new id so the returned Address carries the id that
        // autoincrement assigned. For example, the first insert into an empty table gets id 1.
        long insertId = database.insert(AddressMySQLiteHelper.TABLE_NAME, null, values);
        Cursor cursor = database.query(AddressMySQLiteHelper.TABLE_NAME,
                allColumns, AddressMySQLiteHelper.COLUMN_ID + " = " + insertId, null,
                null, null, null);
        cursor.moveToFirst();
        Address newAddress = cursorToAddress(cursor);
        cursor.close();
        return newAddress;
    }

    /**
     * deletes address in database
     * @param address
     */
    public void deleteAddress(Address address) {
        long id = address.getId();
        Log.i(TAG, "Address deleted with id: " + id);
        database.delete(AddressMySQLiteHelper.TABLE_NAME, AddressMySQLiteHelper.COLUMN_ID
                + " = " + id, null);
    }

    /**
     * deletes address in database
     * @param addressID
     */
    public void deleteAddress(long addressID) {
        Log.i(TAG, "Address deleted with id: " + addressID);
        database.delete(AddressMySQLiteHelper.TABLE_NAME, AddressMySQLiteHelper.COLUMN_ID
                + " = " + addressID, null);
    }

    /**
     * gets all addresses from database
     * @return
     */
    public List<Address> getAllAddresses() {
        List<Address> addresses = new ArrayList<>();

        Cursor cursor = database.query(AddressMySQLiteHelper.TABLE_NAME,
                allColumns, null, null, null, null, null);

        cursor.moveToFirst();
        // On an empty table, moveToFirst leaves isAfterLast true, so the loop is skipped and an
        // empty list is returned.
        while (!cursor.isAfterLast()) {
            Address address = cursorToAddress(cursor);
            addresses.add(address);
            cursor.moveToNext();
        }
        // make sure to close the cursor
        cursor.close();
        return addresses;
    }

    /**
     * gets Address from database with given ID
     * @param addressID
     * @return
     */
    public Address getAddress(long addressID) {
        Address address = null;
        Cursor cursor = database.query(AddressMySQLiteHelper.TABLE_NAME,
                allColumns, AddressMySQLiteHelper.COLUMN_ID +" = ?", new String[]{String.valueOf(addressID)}, null, null, null);

        // Returns null when no row has this id.
        if (cursor != null && cursor.moveToFirst()) {
                address = cursorToAddress(cursor);
        }
        cursor.close();
        return address;
    }

    /**
     * gets Address from database with given address
     * @param displayAddress
     * @return
     */
    public Address getAddress(String displayAddress) {
        Address address = null;
        Cursor cursor = database.query(AddressMySQLiteHelper.TABLE_NAME,
                allColumns, AddressMySQLiteHelper.COLUMN_ADDRESS +" = ?", new String[]{String.valueOf(displayAddress)}, null, null, null);

        // The address column is not unique in the schema, so when several rows match, the first
        // row the query returns is used.
        if (cursor != null && cursor.moveToFirst()) {
            address = cursorToAddress(cursor);
        }
        cursor.close();
        return address;
    }

    /**
     * updates Address in database with given data
     * @param id
     * @param address
     * @param port
     * @param https
     * @return
     */
    public int updateAddress(long id, String address, int port, boolean https){
        ContentValues values = new ContentValues();
        values.put(AddressMySQLiteHelper.COLUMN_ADDRESS, address);
        values.put(AddressMySQLiteHelper.COLUMN_PORT, port);
        values.put(AddressMySQLiteHelper.COLUMN_HTTPS, boolToInt(https));
        // Only address, port and https are changed; the credentials, dates and login flag stay as
        // stored. The return value is the number of rows changed, which is 0 when no row has the
        // id.
        return database.update(AddressMySQLiteHelper.TABLE_NAME, values, AddressMySQLiteHelper.COLUMN_ID + " = ?", new String[]{String.valueOf(id)});
    }

    /**
     * deletes all Addresses in database
     * @return
     */
    public int deleteAllAddresses(){
        int count;
        // A where clause of "1" matches every row, so all rows are removed and their count is
        // returned.
        count = database.delete(AddressMySQLiteHelper.TABLE_NAME, "1", null);
        // Clears this table's autoincrement counter in SQLITE_SEQUENCE, so the next insert starts
        // again at id 1 instead of continuing after the highest deleted id.
        database.execSQL("DELETE FROM SQLITE_SEQUENCE WHERE NAME = '" + AddressMySQLiteHelper.TABLE_NAME + "'");
        return count;
    }

    /**
     * prepares data from database to Address-object
     * @param cursor
     * @return
     */
    private Address cursorToAddress(Cursor cursor) {
        Address address = new Address();
        // Each index follows the position of the column in allColumns.
        address.setId(cursor.getLong(0));
        address.setAddress(cursor.getString(1));
        address.setPort(cursor.getInt(2));
        address.setHttps(IntToBool(cursor.getInt(3)));
        address.setAuthentication(IntToBool(cursor.getInt(4)));
        address.setUsername(cursor.getString(5));
        address.setPassword(cursor.getString(6));
        address.setDateLastLogin(cursor.getInt(7));
        address.setDateCreated(cursor.getInt(8));
        address.setLoggedIn(IntToBool(cursor.getInt(9)));
        return address;
    }

    /**
     * Any nonzero value counts as true, while boolToInt writes only 0 or 1.
     */
    private boolean IntToBool(int i) {
        return i != 0;
    }

    private int boolToInt(boolean b) {
        int i;
        if(b)
            i = 1;
        else
            i = 0;
        return i;
    }
}
