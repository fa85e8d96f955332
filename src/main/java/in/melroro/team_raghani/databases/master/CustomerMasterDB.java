/*
 * Keeps a local SQLite copy of customer master records in its own database file, alongside two
 * single-column side tables: one for a sync date string and one for a busy marker string. Each
 * public method fetches the helper's cached connection with getWritableDatabase or
 * getReadableDatabase and stores it in the shared database field, so openDB is not required before
 * other calls. closeDB closes whichever connection was stored last. Lookups go by customer code or
 * name: methods that return a Cursor leave it open for the caller to close, while the String
 * lookups close their own cursors.
 */
package in.melroro.team_raghani.databases.master;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class CustomerMasterDB extends SQLiteOpenHelper {

    /**
     * All three tables share one database file; tableBusy has the same name as the supplier
     * helper's table but lives in CustomerMasterDB.db, so the two never share rows.
     */
    private static final String tableName = "customerTable";
    public static final String dbName = "CustomerMasterDB.db";
    private static final String tableCSSync = "tableCSSync";
    private static final String tableBusy = "tableBusy";
    public static final String id = "_id";
    public static final String CS_CODE = "CS_CODE";
    public static final String CS_NAME = "CS_NAME";
    public static final String CS_ADDRESS = "CS_Address";
    public static final String CS_CITY = "CS_City";
    public static final String CS_PIN = "CS_Pin";
    public static final String LANDLINE = "Landline";
    public static final String PROP_NAME1 = "PropName1";
    public static final String PROP_NAME2 = "PropName2";
    public static final String PROP_MOB1 = "PropMob1";
    public static final String PROP_MOB2 = "PropMob2";
    public static final String CS_GSTNO = "CS_GSTNO";
    public static final String CS_S_MAN = "CS_S_MAN";
    public static final String CS_S_MAN2 = "CS_S_MAN2";
    public static final String CS_S_MAN_MOB = "CS_S_MAN_Mob";
    public static final String CS_S_MAN_MOB2 = "CS_S_MAN_Mob2";
    public static final String ACC1 = "Acc1";
    public static final String ACC2 = "Acc2";
    public static final String ACC_PH1 = "AccPh1";
    public static final String ACC_PH2 = "AccPh2";

    /**
     * Primary-key columns of the sync and busy tables, named apart from the customer table's _id.
     */
    private static final String csID = "id3";
    private static final String bid="id6";
    private static final String csDt = "csDt";
    private static final String busy="busy";
    private SQLiteDatabase database;


    public CustomerMasterDB(Context context) {
        // Version 1 is the schema version; raising it makes SQLiteOpenHelper call onUpgrade on the
        // next open, which discards all stored rows.
        super(context, dbName, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        // Runs only when the database file is first created; all nineteen data columns are varchar
        // text and none is unique, so inserting the same CS_CODE twice leaves duplicate rows.
        database.execSQL(" create table if not exists "+
                tableName+ " ( "+id+" integer primary key autoincrement, "+
                CS_CODE+" varchar, "+
                CS_NAME+" varchar, "+
                CS_ADDRESS+" varchar, "+
                CS_CITY+" varchar, "+
                CS_PIN+" varchar, "+
                LANDLINE+" varchar, "+
                PROP_NAME1+" varchar, "+
                PROP_NAME2+" varchar, "+
                PROP_MOB1+" varchar, "+
                PROP_MOB2+" varchar, "+
                CS_GSTNO+" varchar, "+
                CS_S_MAN+" varchar, "+
                CS_S_MAN2+" varchar, "+
                CS_S_MAN_MOB+" varchar, "+
                CS_S_MAN_MOB2+" varchar, "+
                ACC1+" varchar, "+
                ACC2+" varchar, "+
                ACC_PH1+" varchar, "+
                ACC_PH2+" varchar "
                +" ) ");

    database.execSQL(" create table if not exists "+
            tableCSSync + "("+csID
            +" integer primary key autoincrement,"
            +csDt+" varchar )");
        database.execSQL(" create table if not exists "+
                tableBusy + "("+bid
                +" integer primary key autoincrement,"
                +busy+" varchar )");
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Drops all three tables and rebuilds them, so an upgrade loses every customer row, sync
        // date and busy marker; an error is only printed, leaving the schema as far as the failing
        // statement got.
        try {
            database.execSQL(" drop table if exists "+tableName);
            database.execSQL(" drop table if exists "+tableCSSync);
            database.execSQL(" drop table if exists "+tableBusy);
            onCreate(database);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void openDB() {
        this.database = this.getWritableDatabase();
    }

    public void closeDB() {
        // Closes only the connection last stored in the field; any later method call reopens one
        // through the helper.
        if(this.database != null && this.database.isOpen())
            this.database.close();
    }

    public void clearDatabase()  {
        database = this.getWritableDatabase();
        // Empties the customer table only; the sync date and busy marker survive.
        database.execSQL(" delete from  "+tableName);
    }

    public void insert(String cs_code, String cs_name, String cs_address, String cs_city, String cs_pin,
                       String landline, String prop_name1, String prop_name2, String prop_mob1, String prop_mob2,
                       String cs_gstno, String cs_s_man, String cs_s_man2, String cs_s_man_mob, String cs_s_man_mob2,
                       String acc1, String acc2, String accph1, String accph2){

        // Always appends a new row even when cs_code already exists, so replacing a customer means
        // calling removeCustomer first; a null argument is stored as SQL NULL.
        database = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(CS_CODE, cs_code);
        values.put(CS_NAME, cs_name);
        values.put(CS_ADDRESS, cs_address);
        values.put(CS_CITY, cs_city);
        values.put(CS_PIN, cs_pin);
        values.put(LANDLINE, landline);
        values.put(PROP_NAME1, prop_name1);
        values.put(PROP_NAME2, prop_name2);
        values.put(PROP_MOB1, prop_mob1);
        values.put(PROP_MOB2, prop_mob2);
        values.put(CS_GSTNO, cs_gstno);
        values.put(CS_S_MAN, cs_s_man);
        values.put(CS_S_MAN2, cs_s_man2);
        values.put(CS_S_MAN_MOB, cs_s_man_mob);
        values.put(CS_S_MAN_MOB2, cs_s_man_mob2);
        values.put(ACC1, acc1);
        values.put(ACC2, acc2);
        values.put(ACC_PH1, accph1);
        values.put(ACC_PH2, accph2);
        // The returned row id, which is -1 when SQLite rejects the row, is not used.
        database.insert(tableName, null, values);
    }
    public Cursor getDetails(){
        String[] cols={CS_NAME, CS_CODE};
        database = this.getReadableDatabase();
        // Returns name and code for every customer, sorted by CS_NAME.
        Cursor cursor = database.query(tableName, cols, null,null,null,null, CS_NAME);
        return cursor;
    }

    public String getName(String code) {
        String[] cols={CS_NAME, CS_CODE};
        String selection = CS_CODE + " = ? ";
        String[] select = {code};
        database = this.getReadableDatabase();
        Cursor cursor = database.query(tableName, cols, selection,select, null ,null ,null);
        // Returns the literal "Error" when no row matches; with duplicate codes, the first row
        // SQLite returns is used, since the query has no ordering.
        String name = cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndex(CS_NAME)) : "Error";
        cursor.close();
        return name;
    }
    public String getCode(String name) {
        String[] cols={CS_NAME, CS_CODE};
        String selection = CS_NAME + " = ? ";
        String[] select = {name};
        database = this.getReadableDatabase();
        Cursor cursor = database.query(tableName, cols, selection,select, null ,null ,null);
        // Same lookup in reverse: the code of the first row whose name matches exactly, or "Error"
        // when none does.
        String code = cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndex(CS_CODE)) : "Error";
        cursor.close();
        return code;
    }

    public int getCount(){
        database = this.getReadableDatabase();
        // queryNumEntries returns a long, which is cast down to int here.
        return (int) DatabaseUtils.queryNumEntries(database, tableName);
    }
    public Cursor getAll(String code){
        database = this.getReadableDatabase();
       // Selects every column, _id included, for rows with that code; the code is bound as a
       // parameter rather than spliced into the SQL, and the caller closes the cursor.
       Cursor cursor = database.rawQuery("select * from "+tableName
                +" where "+CS_CODE+" = ?  ",
                new String[]{code});

       return cursor;
    }

    public void removeCustomer(String code) {
        database = this.getWritableDatabase();

        // Deletes every row carrying that code, so duplicates left by repeated inserts go
        // together.
        database.delete(tableName, CS_CODE+" =? ", new String[]{code});
    }
    public void addCSDate(String out){
        database = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(csDt, out);
        // Appends a row rather than replacing one, so delCSDate must run first for
        // getLastUpdatedDate to see only this value.
        database.insert(tableCSSync, null, values);
    }
    public String getLastUpdatedDate(){
        String d = "";
        database = this.getReadableDatabase();
        // With no ORDER BY, the first row returned is read; an empty table yields an empty string.
        Cursor cursor = database.query(tableCSSync, new String[]{csDt}, null, null, null, null, null);
        if (cursor.getCount() > 0) {

            cursor.moveToFirst();
            d= cursor.getString(cursor.getColumnIndex(csDt));
        }
        cursor.close();
        return d;
    }

    public void delCSDate() {
        database = this.getWritableDatabase();
        database.execSQL(" delete from "+tableCSSync);
    }
    public void setBusy(String out){
        database = this.getReadableDatabase();
        ContentValues values = new ContentValues();
        values.put(busy, out);
        // Appends a marker row just as addCSDate does; only removeBusy clears earlier values.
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
