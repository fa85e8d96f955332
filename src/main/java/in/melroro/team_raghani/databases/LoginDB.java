/*
 * Stores the signed-in user's details in a one-table SQLite database. insert writes a row, each
 * getter reads one column from the first row returned, and clearDB deletes every row. Each method
 * fetches its own handle from the helper, so openDB is not needed before calling them. closeDB
 * closes whichever handle was last stored in database.
 */
package in.melroro.team_raghani.databases;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class LoginDB extends SQLiteOpenHelper {

    private static final String dbName = "Login.db";
    private static final String dbID = "_id";
    private static final String tableName = "loginTable";
    private static final String UID = "uid", MOBILE_NO = "mobile_no", MB_CODE = "mb_code",
            NAME = "name", TP = "TP", PROFILE_URL = "profileURL";

    private SQLiteDatabase database;

    public LoginDB(Context context) {
        // This is version 1; raising it makes onUpgrade drop and rebuild the table, losing the
        // saved rows.
        super(context, dbName, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String qCreate = " create table if not exists " + tableName + " ( " +
                dbID + " integer primary key autoincrement, " +
                MB_CODE + " varchar unique, " +
                MOBILE_NO + " varchar, " +
                UID + " varchar, " +
                PROFILE_URL + " varchar," +
                NAME + " varchar, " +
                TP + " varchar )";

        db.execSQL(qCreate);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // If the drop or the rebuild fails, the error is only printed and the upgrade carries on.
        try {
            String qDrop = " drop table if exists " + tableName;

            db.execSQL(qDrop);
            onCreate(db);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void openDB() {
        database = getWritableDatabase();
    }

    public void closeDB() {
        if (database != null && database.isOpen()) {
            database.close();
        }
    }

    public void insert(String mb_code, String userID, String mobile_no, String profileURL, String name, String tp) {
        database = getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(MB_CODE, mb_code);
        values.put(UID, userID);
        values.put(MOBILE_NO, mobile_no);
        values.put(PROFILE_URL, profileURL);
        values.put(NAME, name);
        values.put(TP, tp);

        // SQLiteDatabase.insert returns -1 instead of throwing when a row breaks the unique
        // mb_code rule. That result is not used, so a rejected duplicate gives no signal here.
        database.insert(tableName, null, values);

    }

    /**
     * Returns an open cursor over every column of every row; the caller must close it.
     */
    public Cursor getUserDetails() {
        database = getReadableDatabase();

        String getDetails = " select * from " + tableName;

        return database.rawQuery(getDetails, null);
    }

    public void clearDB() {
        database = getWritableDatabase();

        // The delete runs only when the table has rows.
        if (DatabaseUtils.queryNumEntries(database, tableName) > 0) {
            database.execSQL("delete from " + tableName);
        }
    }

    public String getUserName() {
        database = getReadableDatabase();

        Cursor cursor = database.query(tableName, new String[]{NAME}, null, null, null, null, null, null);

        // As in the getters below, at least one row must exist, because reading from a cursor with
        // no rows throws. With several rows, whichever row the query returns first is used.
        cursor.moveToFirst();

        String desired = cursor.getString(cursor.getColumnIndex(NAME));

        cursor.close();

        return desired;
    }

    public String getImageUrl() {
        database = getReadableDatabase();

        Cursor cursor = database.query(tableName, new String[]{PROFILE_URL}, null, null, null, null, null, null);

        cursor.moveToFirst();

        String desired = cursor.getString(cursor.getColumnIndex(PROFILE_URL));

        cursor.close();

        return desired;
    }

    public void upDateImageURL(String ProfileURLNew,String PROFILE_URL_OLD) {
        database = getWritableDatabase();

        ContentValues contentValues = new ContentValues();

        contentValues.put(PROFILE_URL,ProfileURLNew);

        // Only rows whose current URL equals the old value change. For example, old "a" and new
        // "b" updates rows holding "a" and leaves the rest alone.
        database.update(tableName,contentValues,PROFILE_URL + " = ?",new String[]{PROFILE_URL_OLD});

    }

    public String getUID() {

        database = getReadableDatabase();

        Cursor cursor = database.query(tableName, new String[]{UID}, null, null, null, null, null, null);

        cursor.moveToFirst();

        String desired = cursor.getString(cursor.getColumnIndex(UID));

        cursor.close();

        return desired;
    }

    public String getMBcode() {

        database = getReadableDatabase();

        Cursor cursor = database.query(tableName, new String[]{MB_CODE}, null, null, null, null, null, null);

        cursor.moveToFirst();

        String desired = cursor.getString(cursor.getColumnIndex(MB_CODE));

        cursor.close();

        return desired;
    }

    public String getMobileNo() {

        database = getReadableDatabase();

        Cursor cursor = database.query(tableName, new String[]{MOBILE_NO}, null, null, null, null, null, null);

        cursor.moveToFirst();

        String desired = cursor.getString(cursor.getColumnIndex(MOBILE_NO));

        cursor.close();

        return desired;
    }

    public String getTP() {

        database = getReadableDatabase();

        Cursor cursor = database.query(tableName, new String[]{TP}, null, null, null, null, null, null);

        cursor.moveToFirst();

        String desired = cursor.getString(cursor.getColumnIndex(TP));

        cursor.close();

        return desired;

    }

    /**
     * Counts rows by loading them all.
     */
    public int getCount()
    {
        database = getReadableDatabase();

        String getCount = " select * from " + tableName;

        Cursor desired =database.rawQuery(getCount,null);
        // The count comes from the size of the result set, so every row is queried to get it.
        int count = desired.getCount();
        desired.close();
        return count;
    }
}
