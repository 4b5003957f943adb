/*
 * Keeps settings in a private SharedPreferences file keyed by numeric constants, and a SQLite
 * sleep log of entries with optional comments. The constructor creates both tables if they are
 * missing and then closes the database again. Each sleep-log method opens its own connection, does
 * its work (writes inside a transaction) and closes it in a finally block, so no connection is
 * held between calls. A SQLiteException is logged and the method returns normally, leaving reads
 * empty and writes not applied.
 */
package dk.torrodex.android.babymonitor.services;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import dk.torrodex.android.babymonitor.models.BabySleepLog;

import java.util.Calendar;
import java.util.LinkedList;

public class DbHandler {

	//Shared preferences constants
	public static final String PREFS_NAME = "BABYMONITORPREFS";
    /**
     * Each constant is a preference key: the number becomes its decimal string, so
     * AUDIOMONITORSETUP_CALLTYPE is stored under "1". Values must therefore stay distinct across
     * all types, and changing one loses the value stored under the old number.
     */
    public static final int AUDIOMONITORSETUP_CALLTYPE = 1;
    public static final int AUDIOMONITORSETUP_MSISDN = 2; 
    public static final int AUDIOMONITORSETUP_SOUNDPRESSURE = 3; 
    public static final int AUDIOMONITORSETUP_TAKEPICTURE = 10; 
    public static final int AUDIOMONITORSETUP_PICTUREMODE = 5; 
    public static final int AUDIOMONITOR_EULA_READ = 4; 
    public static final int AUDIOMONITOR_UNIQUEKEY = 6; 
    public static final int AUDIOMONITOR_CONTACT_METHOD = 11;
    
    public static final int AUDIOMONITOR_ENABLE_VIBRATION = 123;
    public static final int AUDIOMONITOR_ENABLE_FLASH = 122;
    public static final int AUDIOMONITOR_AD_COUNTER = 121;
    public static final int AUDIOMONITOR_STARTUPS = 150;
    public static final int AUDIOMONITOR_INTRODUCTION_SHOWN = 120;
    public static final int AUDIOMONITOR_DIALOG_SHOWN_FLASH_LED = 160;
    public static final int AUDIOMONITOR_DIALOG_MULTIPLE_SIM_SHOWN = 161;
    
    public static final int AUDIOMONITOR_LICENSE_STARTTIME = 140;
    public static final int AUDIOMONITOR_LICENSE_TIME_REMAINING = 141;
    public static final int AUDIOMONITOR_PAYMENT_ISPREMIUM = 142;
    
    public static final int SETUP_SHOW_DRAWER = 7;
    
    public static final int AUDIOMONITOR_ENABLE_LOCAL_NOTIFICAITONS = 124;

	private final String BABYMONITOR_DBNAME = "BABYMONITORDB";
	/**
	 * Only the constructor uses this field, and it closes the connection there; the sleep-log
	 * methods open local connections.
	 */
	private SQLiteDatabase babyMonitorDB = null;
	
	private SharedPreferences sharedPreferences;

	private Context context = null;	
	
	public DbHandler(Context context) {
		this.context = context;
		sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		try {
			
			babyMonitorDB = context.openOrCreateDatabase(BABYMONITOR_DBNAME, Context.MODE_PRIVATE, null );
			// Both CREATE statements use IF NOT EXISTS, so they run on every construction without
			// touching existing rows. sleeplogid is an INTEGER PRIMARY KEY that SQLite normally
			// assigns one above the largest existing id, and getBabySleepLogs relies on that to
			// pick an entry's newest comment.
			babyMonitorDB.execSQL("CREATE TABLE IF NOT EXISTS babysleeplog (babylogid INTEGER PRIMARY KEY, sleepingtime LONG, inserttimestamp LONG);");			
			babyMonitorDB.execSQL("CREATE TABLE IF NOT EXISTS babysleeplogcomments (sleeplogid INTEGER PRIMARY KEY, babylogid INTEGER, comment VARCHAR);");
	
		} catch (SQLiteException e) {
			Log.e(getClass().getSimpleName(), "Could not create or Open the database");
		} finally {			
			if (babyMonitorDB != null)
				babyMonitorDB.close();
		}
	}
	
	
	/**
	 * Every addData overload writes under the key's decimal string and uses apply, which updates
	 * the in-memory values at once and writes the file in the background.
	 */
	public void addData(int key, String data){
		SharedPreferences.Editor ed = sharedPreferences.edit();
		ed.putString(key+"", data);		
		ed.apply();
	}


	public void addData(int key, int data){
		SharedPreferences.Editor ed = sharedPreferences.edit();
		ed.putInt(key+"", data);
		ed.apply();
	}


	public void addData(int key, boolean data){
		SharedPreferences.Editor ed = sharedPreferences.edit();
		ed.putBoolean(key+"", data);
		ed.apply();
	}

	public void addData(int key, long data){
		SharedPreferences.Editor ed = sharedPreferences.edit();
		ed.putLong(key+"", data);
		ed.apply();
	}

	/**
	 * A missing key reads as "", and the typed getters return their default instead. Reading a key
	 * that was stored with another type throws ClassCastException from SharedPreferences.
	 */
	public String getData(int key){
		return sharedPreferences.getString(key+"", "");
	}
	public String getData(int key, String defValue){
		return sharedPreferences.getString(key+"", defValue);
	}

	public boolean getData(int key, boolean defValue){
		return sharedPreferences.getBoolean(key+"", defValue);
	}

	public int getData(int key, int defValue){
		return sharedPreferences.getInt(key+"", defValue);
	}

	public long getData(int key, long defValue){
		return sharedPreferences.getLong(key+"", defValue);
	}

	/**
	 * Returns all sleep log entries with their comment (empty when none was stored), newest
	 * entry first; entries with the same timestamp come latest-added first, so the order is the
	 * same on every call and list positions can be used to pick an entry. A database error gives
	 * an empty list.
	 */
	public LinkedList<BabySleepLog> getBabySleepLogs(){
		LinkedList<BabySleepLog> result = new LinkedList<BabySleepLog>();
		Cursor cursor = null;
		SQLiteDatabase db = null;
		try {
			db = context.openOrCreateDatabase(BABYMONITOR_DBNAME, Context.MODE_PRIVATE, null );
			// The latest comment row of an entry is taken, so an entry is listed only once
			cursor = db.rawQuery("SELECT l.babylogid, l.sleepingtime, l.inserttimestamp, "
					+ "(SELECT c.comment FROM babysleeplogcomments c WHERE c.babylogid = l.babylogid ORDER BY c.sleeplogid DESC LIMIT 1) "
					+ "FROM babysleeplog l ORDER BY l.inserttimestamp DESC, l.babylogid DESC", null);
			// Column indexes 0 to 3 follow the SELECT list: id, sleeping time, insert time, newest
			// comment.
			while (cursor.moveToNext()) {
				BabySleepLog babySleepLog = new BabySleepLog();
				babySleepLog.setId(cursor.getLong(0));
				babySleepLog.setSleepingtime(cursor.getLong(1));
				Calendar inserttimestamp = Calendar.getInstance();
				// The stored epoch-millisecond value goes into a Calendar in the device's default
				// time zone.
				inserttimestamp.setTimeInMillis(cursor.getLong(2));
				babySleepLog.setInserttimestamp(inserttimestamp);
				// The comment subquery yields NULL for an entry with no comment rows, and that
				// NULL becomes "".
				babySleepLog.setComment(cursor.isNull(3) ? "" : cursor.getString(3));
				result.add(babySleepLog);
			}
		} catch (SQLiteException e) {
			Log.e(getClass().getSimpleName(), "Could not read the baby sleep logs", e);
		} finally {
			if (cursor != null)
				cursor.close();
			if (db != null)
				db.close();
		}
		return result;
	}

	/**
	 * Stores the entry (its timestamp in epoch milliseconds, or now when it has none) and, if it
	 * has one, its comment; the new row id is set on the entry.
	 */
	public void addToBabySleeplogs(BabySleepLog babySleepLog){
		SQLiteDatabase db = null;
		try {
			db = context.openOrCreateDatabase(BABYMONITOR_DBNAME, Context.MODE_PRIVATE, null );
			db.beginTransaction();
			try {
				// A null timestamp stores the current time, while the entry's own Calendar is left
				// null.
				Calendar inserttimestamp = babySleepLog.getInserttimestamp() != null ? babySleepLog.getInserttimestamp() : Calendar.getInstance();
				ContentValues logValues = new ContentValues();
				logValues.put("sleepingtime", babySleepLog.getSleepingtime());
				logValues.put("inserttimestamp", inserttimestamp.getTimeInMillis());
				// insertOrThrow throws instead of returning -1, so a failed insert skips
				// setTransactionSuccessful and endTransaction rolls back. The comment row is
				// linked through the id generated here.
				long babylogid = db.insertOrThrow("babysleeplog", null, logValues);

				String comment = babySleepLog.getComment();
				if (comment != null && !comment.equals("")) {
					ContentValues commentValues = new ContentValues();
					commentValues.put("babylogid", babylogid);
					commentValues.put("comment", comment);
					db.insertOrThrow("babysleeplogcomments", null, commentValues);
				}
				// setId is reached only when both inserts succeeded, so after a failure the entry
				// keeps its previous id.
				db.setTransactionSuccessful();
				babySleepLog.setId(babylogid);
			} finally {
				db.endTransaction();
			}
		} catch (SQLiteException e) {
			Log.e(getClass().getSimpleName(), "Could not add the baby sleep log", e);
		} finally {
			if (db != null)
				db.close();
		}
	}

	/**
	 * Deletes the entry with the id of the given one, together with its comments.
	 */
	public void deleteBabySleepLog(BabySleepLog babySleepLog){
		// The id is bound as a string argument; an id with no matching row deletes nothing and is
		// not reported.
		String[] whereArgs = new String[] { String.valueOf(babySleepLog.getId()) };
		SQLiteDatabase db = null;
		try {
			db = context.openOrCreateDatabase(BABYMONITOR_DBNAME, Context.MODE_PRIVATE, null );
			db.beginTransaction();
			try {
				// Both deletes share one transaction, so the comments and their entry disappear
				// together or not at all.
				db.delete("babysleeplogcomments", "babylogid = ?", whereArgs);
				db.delete("babysleeplog", "babylogid = ?", whereArgs);
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		} catch (SQLiteException e) {
			Log.e(getClass().getSimpleName(), "Could not delete the baby sleep log", e);
		} finally {
			if (db != null)
				db.close();
		}
	}

	/**
	 * Deletes every sleep log entry and every comment.
	 */
	public void deleteAllBabySleepLog(){
		SQLiteDatabase db = null;
		try {
			db = context.openOrCreateDatabase(BABYMONITOR_DBNAME, Context.MODE_PRIVATE, null );
			db.beginTransaction();
			try {
				db.delete("babysleeplogcomments", null, null);
				db.delete("babysleeplog", null, null);
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		} catch (SQLiteException e) {
			Log.e(getClass().getSimpleName(), "Could not delete the baby sleep logs", e);
		} finally {
			if (db != null)
				db.close();
		}
	}



}
