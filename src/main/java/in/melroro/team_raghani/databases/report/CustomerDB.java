/*
 * Keeps customer records, daily order lines, a list of years and a date value in one local SQLite
 * database of four tables, created on first open. Each accessor fetches its own readable or
 * writable handle and stores it in the shared db field, so callers need not call openDB first.
 * closeDB closes whichever handle was fetched last. Methods that return a Cursor leave closing it
 * to the caller, while the single-value lookups close their own cursors and fall back to null, ""
 * or "Error" when nothing matches.
 */
package in.melroro.team_raghani.databases.report;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import in.melroro.team_raghani.utils.L;

public class CustomerDB extends SQLiteOpenHelper {
	/**
	 * Database file name inside the app's database directory; the helper opens or creates it on
	 * the first getReadableDatabase or getWritableDatabase call.
	 */
	private static final String dbName = "CustomerDB.db";

	private static final String customerProgID = "CustomerProgID";
	private static final String csCode = "csCode";
	/**
	 * Public, unlike the other column names, so callers can find this column in the cursor
	 * returned by getNames.
	 */
	public static final String csName = "csName";
	private static final String csAddress = "csAddress";
	private static final String csCity = "csCity";
	private static final String csPin = "csPin";

	private static final String landLine = "landLine";
	private static final String propName1 = "propName1";
	private static final String propName2 = "propName2";
	private static final String propMob1 = "propMob1";
	private static final String propMob2 = "propMob2";
	private static final String tin = "tin";

	private static final String dailyTable = "dailyTable";

	private static final String progID = "progID";
	private static final String spCode = "spCode";
	private static final String rty = "rty";
	private static final String qty = "qty";

	private static final String tableName = "customerTable";
	private static final String customerTableId = "_id";

	private static final String dailyTableId = "_id1";

	private static final String yearTable = "yt";
	private static final String years = "year";

	private static final String yearTableId = "_id2";

	private static final String dateTable = "dt";
	private static final String date = "date";
	private static final String dateTableId = "_id3";

	/**
	 * Shared handle overwritten by every accessor; closeDB closes only the handle stored here.
	 */
	private SQLiteDatabase db;

	public CustomerDB(final Context context) {
		// Schema version 1; raising this number makes the helper call onUpgrade, which wipes all
		// four tables.
		super(context, dbName, null, 1);
	}

	@Override
	public void onCreate(final SQLiteDatabase database) {
		// All customer fields are stored as text, and SQLite does not enforce the varchar(255)
		// length. "if not exists" lets onUpgrade call this again after its drops.
		database.execSQL("create table if not exists " + tableName + "(" + customerTableId + " integer primary key autoincrement," + customerProgID + " varchar(255), " + csCode + " varchar(255), " + csName + " varchar(255), " + csAddress + " varchar(255), " + csCity + " varchar(255), " + csPin + " varchar(255), " + landLine + " varchar(255), " + propName1 + " varchar(255), " + propName2 + " varchar(255), " + propMob1 + " varchar(255), " + propMob2 + " varchar(255), " + tin + " varchar(255) )");
		// Rate and quantity are stored as text, so getRTY and getQTY hand back strings that
		// callers must parse.
		database.execSQL("create table if not exists " + dailyTable + "(" + dailyTableId + " integer primary key autoincrement, " + progID + " varchar," + spCode + " varchar, " + rty + " varchar," + qty + " varchar )");
		database.execSQL("create table if not exists " + yearTable + "(" + yearTableId + " integer primary key autoincrement, " + years + " varchar )");
		database.execSQL("create table if not exists " + dateTable + "(" + dateTableId + " integer primary key autoincrement, " + date + " varchar )");
	}

	@Override
	public void onUpgrade(final SQLiteDatabase database, final int oldVersion, final int newVersion) {
		// Any version change discards every stored row and rebuilds empty tables; an exception
		// here is only printed, not rethrown.
		try {
			database.execSQL(" drop table if exists " + tableName);
			database.execSQL(" drop table if exists " + dailyTable);
			database.execSQL(" drop table if exists " + yearTable);
			database.execSQL(" drop table if exists " + dateTable);
			onCreate(database);
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Returns true when SQLite gives back a row id and false when insert reports -1. There is no
	 * unique constraint on code or name, so inserting the same customer twice stores two rows.
	 */
	public boolean insert(final String custProgID, final String codes, final String name, final String address, final String city, final String pin, final String ll, final String propName1, final String propName2, final String propMob1, final String propMob2, final String tin) {
		db = getWritableDatabase();
		final ContentValues args = new ContentValues();
		args.put(customerProgID, custProgID);
		args.put(csCode, codes);
		args.put(csName, name);
		args.put(csAddress, address);
		args.put(csCity, city);
		args.put(csPin, pin);
		args.put(landLine, ll);
		args.put(CustomerDB.propName1, propName1);
		args.put(CustomerDB.propName2, propName2);
		args.put(CustomerDB.propMob1, propMob1);
		args.put(CustomerDB.propMob2, propMob2);
		args.put(CustomerDB.tin, tin);

		return db.insert(tableName, null, args) != -1;
	}

	/**
	 * Only opens a writable handle into db; the other methods open their own, so this call is
	 * optional.
	 */
	public void openDB() {
		db = getWritableDatabase();
	}

	/**
	 * The null check covers a close before any accessor has run, and isOpen avoids closing twice.
	 */
	public void closeDB() {
		if (db != null && db.isOpen())
			db.close();
	}

	/**
	 * Cursor holds only the name column, sorted ascending by name, and duplicates are kept; the
	 * caller must close it.
	 */
	public Cursor getNames() {
		final String[] columns = new String[] { csName };
		db = getReadableDatabase();
		return db.query(tableName, columns, null, null, null, null, csName);
	}

	/**
	 * Matches the name exactly and returns the code from the first row the query yields, or null
	 * when no customer has that name.
	 */
	public String getCode(final String name) {
		String code = null;
		db = getReadableDatabase();
		final Cursor cursor = db.query(tableName, new String[] { csName, csCode }, csName + " = ?", new String[] { name }, null, null, null);

		if (cursor.moveToFirst()) {
			cursor.moveToFirst();
			code = cursor.getString(cursor.getColumnIndex(csCode));
		}
		cursor.close();
		return code;
	}


	/**
	 * Returns the literal string "Error" when no row has the code, unlike getCode and getProgID,
	 * which return null.
	 */
	public String getName(final String code) {
		final String[] columns = new String[] { csName, csCode };
		final String[] selection = new String[] { code };
		db = getReadableDatabase();
		final Cursor c = db.query(tableName, columns, csCode + " = ? ", selection, null, null, null);
		final String name = c.moveToFirst() ? c.getString(c.getColumnIndex(csName)) : "Error";
		c.close();
		return name;
	}

	/**
	 * queryNumEntries counts rows as a long; the cast to int assumes fewer than about 2.1 billion
	 * customers.
	 */
	public int getCount() {
		db = getReadableDatabase();
		return (int) DatabaseUtils.queryNumEntries(db, tableName);
	}

	/**
	 * Null when no customer row carries this code; with duplicate codes, the first row the query
	 * yields wins.
	 */
	public String getProgID(final String code) {
		String progId = null;
		db = getReadableDatabase();
		final Cursor cursor = db.query(tableName, new String[] { csCode, customerProgID }, csCode + " = ?", new String[] { code }, null, null, null);
		if (cursor.moveToFirst()) {
			cursor.moveToFirst();
			progId = cursor.getString(cursor.getColumnIndex(customerProgID));
		}
		cursor.close();
		return progId;
	}


	/**
	 * Empties only the customer table. AUTOINCREMENT keeps its counter in SQLite's sequence table,
	 * so new _id values continue after the old ones.
	 */
	public void clearDatabase() {
		db = getWritableDatabase();
		db.execSQL(" delete from " + tableName);
	}


	/**
	 * The insert result is ignored, so a failed insert goes unreported.
	 */
	public void insertDaily(final String prId, final String spCd, final String rtyR, final String qtyR) {
		db = getWritableDatabase();
		final ContentValues args = new ContentValues();
		args.put(progID, prId);
		args.put(spCode, spCd);
		args.put(rty, rtyR);
		args.put(qty, qtyR);
		db.insert(dailyTable, null, args);
	}


	/**
	 * Returns every column of the daily rows whose progID equals id; the caller must close the
	 * cursor.
	 */
	public Cursor getDailyOrders(final String id) {
		db = getReadableDatabase();
		return db.rawQuery("select * from " + dailyTable + " where " + progID + "=?", new String[] { id });
	}

	public void clearDailyOrders() {
		db = getWritableDatabase();
		db.execSQL("delete from " + dailyTable);
	}


	/**
	 * Looks up by spCode across all daily rows whatever their progID, takes the first match, and
	 * returns "" when there is none.
	 */
	public String getRTY(final String code) {
		String rtyValue = "";
		db = getReadableDatabase();
		final Cursor cursor = db.query(dailyTable, new String[] { spCode, rty }, spCode + " = ?", new String[] { code }, null, null, null);
		if (cursor.moveToFirst()) {
			cursor.moveToFirst();
			rtyValue = cursor.getString(cursor.getColumnIndex(rty));
		}
		cursor.close();
		return rtyValue;
	}


	/**
	 * Same lookup as getRTY but reads qty, again returning "" when no row has the code.
	 */
	public String getQTY(final String code) {
		String qtyValue = "";
		db = getReadableDatabase();
		final Cursor cursor = db.query(dailyTable, new String[] { spCode, qty }, spCode + " = ?", new String[] { code }, null, null, null);
		if (cursor.moveToFirst()) {
			cursor.moveToFirst();
			qtyValue = cursor.getString(cursor.getColumnIndex(qty));
		}
		cursor.close();
		return qtyValue;
	}

	/**
	 * True only when exactly one daily row has this progID: zero rows give false, and so do two
	 * rows for the same id.
	 */
	public boolean orderPresent(final String progId) {
		boolean present = false;
		db = getReadableDatabase();
		final Cursor cursor = db.query(dailyTable, new String[] { spCode, progID }, progID + " = ?", new String[] { progId }, null, null, null);
		if (cursor.getCount() == 1) {
			present = true;
		}
		new L().info("order present: \t" + present);
		cursor.close();
		return present;
	}


	/**
	 * True as soon as the daily table holds any row, whatever its progID.
	 */
	public boolean orderHistoryExists() {
		db = getReadableDatabase();
		return DatabaseUtils.queryNumEntries(db, dailyTable) > 0;
	}


	/**
	 * Appends a row; an existing identical year is not detected, so repeated calls store
	 * duplicates.
	 */
	public void insertYears(final String year) {
		db = getWritableDatabase();
		final ContentValues args = new ContentValues();
		args.put(years, year);
		db.insert(yearTable, null, args);
	}


	public boolean hasYears() {
		db = getReadableDatabase();
		return DatabaseUtils.queryNumEntries(db, yearTable) > 0;
	}

	/**
	 * Returns all year rows with their _id2 key, in the order the query yields them; the caller
	 * must close the cursor.
	 */
	public Cursor getYears() {
		db = getReadableDatabase();
		return db.rawQuery("select * from " + yearTable, null);
	}


	public void clearYears() {
		db = getWritableDatabase();
		db.delete(yearTable, null, null);
	}

	/**
	 * Appends rather than replaces. getDate reads only the first row the query yields, so calling
	 * clearDate before insertDate keeps the returned value current.
	 */
	public void insertDate(final String date1) {
		db = getWritableDatabase();
		final ContentValues arg = new ContentValues();
		arg.put(date, date1);
		db.insert(dateTable, null, arg);
	}


	/**
	 * Returns "" when the date table is empty.
	 */
	public String getDate() {
		String date1 = "";
		db = getReadableDatabase();
		final Cursor cursor = db.rawQuery("select * from " + dateTable, null);
		if (cursor.moveToFirst()) {
			cursor.moveToFirst();
			date1 = cursor.getString(cursor.getColumnIndex(date));
		}
		cursor.close();
		return date1;
	}


	public void clearDate() {
		db = getWritableDatabase();
		db.delete(dateTable, null, null);
	}


}
