/*
 * Keeps a local SQLite copy of supplier master records in its own database file, with two
 * single-column side tables for a sync date string and a busy marker string. It follows the
 * customer helper's pattern. Each method refetches the helper's cached connection into the shared
 * database field, lookups go by supplier code or name, and methods that return a Cursor leave
 * closing it to the caller. getMap turns the name-sorted supplier list into a map from name to
 * position. Schema creation, upgrade and insert catch their exceptions and only log or print them,
 * so those failures never reach the caller.
 */
package in.melroro.team_raghani.databases.master;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.HashMap;

public class SupplierMasterDB extends SQLiteOpenHelper {


    /**
     * tableBusy repeats the customer helper's table name but lives in SupplierMasterDB.db, so the
     * two never share rows.
     */
    private static final String tableName = "supplierTable";
    private static final String tableSPSync = "tableSPSync";
    private static final String tableBusy="tableBusy";

    public static final String dbName = "SupplierMasterDB.db";
    public static final String id = "_id";
    public static final String SP_CODE = "spCode";
    public static final String SP_NAME = "spName";
    public static final String SP_Address = "spAddress";
    public static final String SP_City = "spCity";
    public static final String SP_Pin = "spPin";
    public static final String LandLine = "landLine";
    public static final String PropName1 = "propName1";
    public static final String PropName2 = "propName2";
    public static final String PropMob1 = "propMob1";
    public static final String PropMob2 = "propMob2";
    public static final String SP_S_MAN = "SP_S_MAN";
    public static final String SP_S_MAN2 = "SP_S_MAN2";
    public static final String SP_S_MAN_MOB = "SP_S_MAN_Mob";
    public static final String SP_S_MAN_MOB2 = "SP_S_MAN_Mob2";
    public static final String SP_ACCNT = "SP_ACCNT";
    public static final String SP_ACCNT2 = "SP_ACCNT2";
    public static final String SP_ACCNT_MOB = "SP_ACCNT_Mob";
    public static final String SP_ACCNT_MOB2 = "SP_ACCNT_Mob2";
    public static final String GSTNo = "GSTNo";

    /**
     * Primary-key columns of the sync and busy tables, named apart from the supplier table's _id.
     */
    private static final String spID = "id4";
    private static final String bid="id5";
    private static final String spDt="spDt";
    private static final String busy="busy";

    private SQLiteDatabase database;

    public SupplierMasterDB(Context context){
        // Version 1 is the schema version; raising it triggers onUpgrade, which discards all
        // stored rows.
        super(context, dbName, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {

        // A SQL error here is only logged under the tag "response", so a partly built schema stays
        // in place and SQLiteOpenHelper sees no exception.
        try{
            // Nineteen varchar data columns, none unique, so repeated inserts of one spCode leave
            // duplicate rows; unlike the customer table, the GST number is the last column.
            database.execSQL(" create table if not exists "+
                    tableName+ " ( "+id+" integer primary key autoincrement, " +

                    SP_CODE+" varchar, "+
                    SP_NAME+" varchar, "+
                    SP_Address+" varchar, "+
                    SP_City+" varchar, "+
                    SP_Pin+" varchar, "+
                    LandLine+" varchar, "+
                    PropName1+" varchar,"+
                    PropName2+" varchar, "+
                    PropMob1+" varchar, "+
                    PropMob2+" varchar, "+
                    SP_S_MAN+" varchar, "+
                    SP_S_MAN2+" varchar, "+
                    SP_S_MAN_MOB+" varchar, "+
                    SP_S_MAN_MOB2+" varchar, "+
                    SP_ACCNT+" varchar, "+
                    SP_ACCNT2+" varchar, "+
                    SP_ACCNT_MOB+" varchar, "+
                    SP_ACCNT_MOB2+" varchar, "+
                    GSTNo+" varchar "
                    +" ) ");

            database.execSQL(" create table if not exists "+
                    tableSPSync + "("+spID
                    +" integer primary key autoincrement,"
                    + spDt +" varchar )");
            database.execSQL(" create table if not exists "+
                    tableBusy + "("+bid
                    +" integer primary key autoincrement,"
                    + busy +" varchar )");
        }catch (Exception e){
            Log.i("response","supplierDB creation error "+e.getMessage());
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Drops all three tables and rebuilds them, losing every supplier row, sync date and busy
        // marker; errors are only printed.
        try{
            database.execSQL(" drop table if exists "+tableName);
            database.execSQL(" drop table if exists "+tableSPSync);
            database.execSQL(" drop table if exists "+tableBusy);
            onCreate(database);}catch (Exception e){
            e.printStackTrace();
        }
    }

    public void insert(String spCode, String spName, String sp_address, String city, String pin_code,
                       String landline, String propName1, String propName2,String propmob1, String propmob2,
                       String smanage1, String smanage2, String smanage_mob1, String smanage_mob2,
                       String acc_code, String acc_code2, String acc_mob1, String acc_mob2, String gst_no){
        // The connection is fetched outside the try, so a failure to open propagates, while
        // failures while building or inserting the row are printed and swallowed; each call adds a
        // new row, even for an existing spCode.
        database = this.getReadableDatabase();
        try{
        ContentValues values = new ContentValues();
        values.put(SP_CODE, spCode);
        values.put(SP_NAME, spName);
        values.put(SP_Address, sp_address);
        values.put(SP_City, city);
        values.put(SP_Pin, pin_code);
        values.put(LandLine, landline);
        values.put(PropName1, propName1);
        values.put(PropName2, propName2);
        values.put(PropMob1, propmob1);
        values.put(PropMob2, propmob2);
        values.put(SP_S_MAN, smanage1);
        values.put(SP_S_MAN2, smanage2);
        values.put(SP_S_MAN_MOB, smanage_mob1);
        values.put(SP_S_MAN_MOB2, smanage_mob2);
        values.put(SP_ACCNT, acc_code);
        values.put(SP_ACCNT2, acc_code2);
        values.put(SP_ACCNT_MOB, acc_mob1);
        values.put(SP_ACCNT_MOB2, acc_mob2);
        values.put(GSTNo, gst_no);
        // The returned row id, which is -1 when SQLite rejects the row, is not used.
        database.insert(tableName, null, values);}catch (Exception e){
            e.printStackTrace();
        }
    }
    public void openDB() {
        this.database = this.getWritableDatabase();
    }

    public void closeDB() {
        // Closes only the connection last stored in the field; any later method call reopens one.
        if(this.database != null && this.database.isOpen())
            this.database.close();
    }

    public void clearDatabase(){
        database = this.getWritableDatabase();
        // Empties the supplier table only; the sync date and busy marker survive.
        database.execSQL(" delete from "+tableName);
    }
    public Cursor getNames(){
        String[] cols={SP_NAME, SP_CODE};
        database = this.getReadableDatabase();
        // Name and code of every supplier, sorted by SP_NAME.
        Cursor cursor = database.query(tableName, cols, null,null,null,null, SP_NAME);

        return cursor;
    }
    /**
     * Maps each name to its zero-based position in the SP_NAME-sorted list, matching row positions
     * in the getNames cursor, which uses the same sort. With rows named "Beta", "Alpha", "Beta",
     * the sorted order is Alpha, Beta, Beta, so Alpha→0 and Beta→1, then Beta is overwritten with
     * 2. A repeated name keeps its last index, and the map has fewer entries than the table has
     * rows.
     */
    public HashMap<String,Integer> getMap(){
        String[] cols={SP_NAME};
        database = this.getReadableDatabase();
        Cursor cursor = database.query(tableName, cols, null,null,null,null, SP_NAME);
        HashMap<String ,Integer> hashMap = new HashMap<>();
        int i=0;
        // moveToFirst returns false on an empty table, giving an empty map.
        if(cursor.moveToFirst()){
            do {
                String s = cursor.getString(cursor.getColumnIndex(SP_NAME));
                hashMap.put(s, i);
                i++;
            }while (cursor.moveToNext());
        }
        cursor.close();
        return hashMap;
    }
    public int getCount(){
        database = this.getReadableDatabase();
        // queryNumEntries returns a long, which is cast down to int here.
        return (int) DatabaseUtils.queryNumEntries(database, tableName);
    }
    public Cursor getDetails(String code){
        database = this.getReadableDatabase();
        // Selects every column, _id included, for rows with that code, bound as a parameter; the
        // caller closes the cursor.
        Cursor cursor = database.rawQuery("select * from "+tableName
                        +" where "+SP_CODE+" = ?  ",
                new String[]{code});

        return cursor;
    }
    public String getName(String code) {
        String[] cols={SP_NAME, SP_CODE};
        String selection = SP_CODE + " = ? ";
        String[] select = {code};
        database = this.getReadableDatabase();
        Cursor cursor = database.query(tableName, cols, selection,select, null ,null ,null);
        // Returns the literal "Error" when no row matches; with duplicate codes, the first row
        // SQLite returns is used.
        String name = cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndex(SP_NAME)) : "Error";
        cursor.close();
        return name;
    }
    public String getCode(String name) {
        String[] cols={SP_NAME, SP_CODE};
        String selection = SP_NAME + " = ? ";
        String[] select = {name};
        database = this.getReadableDatabase();
        Cursor cursor = database.query(tableName, cols, selection,select,null,null,null);

        // The code of the first row whose name matches exactly, or "Error" when none does.
        String code = cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndex(SP_CODE)) : "Error";
        cursor.close();
        return code;
    }

    public void removeSupplier(String code) {
        database = this.getWritableDatabase();

        // Deletes every row carrying that code, duplicates included.
        database.delete(tableName, SP_CODE+" = ? ", new String[]{code});
    }
    public void addSPDate(String out){
        database = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(spDt, out);
        // Appends rather than replaces, so delSPDate must run first for getLastUpdatedDate to see
        // only this value.
        database.insert(tableSPSync, null, values);
    }
    public String getLastUpdatedDate(){
        String d = "";
        database = this.getReadableDatabase();
        // With no ORDER BY, the first row returned is read; an empty table yields an empty string.
        Cursor cursor = database.query(tableSPSync, new String[]{spDt}, null, null, null, null, null);
        if (cursor.getCount() > 0) {

            cursor.moveToFirst();
            d= cursor.getString(cursor.getColumnIndex(spDt));
        }
        cursor.close();
        return d;
    }

    public void delSPDate() {
        database = this.getWritableDatabase();
        database.execSQL(" delete from "+tableSPSync);
    }
    public void setBusy(String out){
        database = this.getReadableDatabase();
        ContentValues values = new ContentValues();
        values.put(busy, out);
        // Appends a marker row; only removeBusy clears earlier ones.
        database.insert(tableBusy, null, values);
    }
    public String getBusy(){
        String d = "";
        database = this.getReadableDatabase();
        // Returns the first stored marker, or an empty string when none is set.
        Cursor cursor = database.query(tableBusy, new String[]{busy}, null, null, null, null, null);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            d= cursor.getString(cursor.getColumnIndex(busy));
        }
        cursor.close();
        return d;
    }
    public void removeBusy() {
        database = this.getWritableDatabase();
        database.execSQL(" delete from "+tableBusy);
    }
}
