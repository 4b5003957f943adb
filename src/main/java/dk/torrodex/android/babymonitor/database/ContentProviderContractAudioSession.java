/*
 * Names the audio session table, its start, end and comment columns and its content URI, and holds
 * the statement that creates the table.
 */
package dk.torrodex.android.babymonitor.database;

import android.net.Uri;
import android.provider.BaseColumns;

public class ContentProviderContractAudioSession implements BaseColumns{
	public final static String PATH = "audiosession";
	public static final Uri CONTENT_URI = Uri.parse("content://" + Authority.AUTHORITY + "/" + PATH);

	public static final String TABLE_NAME = "AUDIO_SESSION";
	public static final String STARTTIME = "STARTTIME";
	public static final String ENDTIME = "ENDTIME";
	public static final String COMMENT = "COMMENT";

	/**
	 * Column names are qualified with the table name, as in the audio event contract.
	 */
	public static final String[] PROJECTION = {
		TABLE_NAME + "." +  _ID,
		TABLE_NAME + "." +  STARTTIME,
		TABLE_NAME + "." +  ENDTIME,
		TABLE_NAME + "." +  COMMENT,
	};
			
	/**
	 * The database helper runs this statement only when the database file is first created.
	 */
	public static final String TABLE_CREATE =
			"CREATE TABLE " + TABLE_NAME + " ("
					+ _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ STARTTIME + " INTEGER, "
					+ ENDTIME + " INTEGER, "
					+ COMMENT + " VARCHAR(250) );";
}
