/*
 * Opens or creates audiolog.db at schema version 3, and on first creation builds both log tables
 * from their contract statements.
 */
package dk.torrodex.android.babymonitor.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class LogDatabase extends SQLiteOpenHelper {
	
	private static final String TAG = LogDatabase.class.getSimpleName();
	
	/**
	 * When this number is raised, SQLiteOpenHelper calls onUpgrade on existing databases.
	 */
	private static final int DB_VERSION_CODE = 3;
	private static final String DB_NAME = "audiolog.db";

	public LogDatabase(Context context) {
		super(context, DB_NAME, null, DB_VERSION_CODE);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(ContentProviderContractAudioEvent.TABLE_CREATE);
		db.execSQL(ContentProviderContractAudioSession.TABLE_CREATE);
	}


	/**
	 * No migration runs, so existing tables and rows stay as they are after a version change.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

}
