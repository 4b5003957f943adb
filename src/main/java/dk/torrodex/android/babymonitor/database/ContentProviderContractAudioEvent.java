/*
 * Names the audio event table, its columns and its content URI, and holds the CREATE TABLE
 * statement, so the provider, the database helper and callers all use the same strings.
 */
package dk.torrodex.android.babymonitor.database;

import android.net.Uri;
import android.provider.BaseColumns;

public class ContentProviderContractAudioEvent implements BaseColumns{
	public final static String PATH = "audioevent";
	public static final Uri CONTENT_URI = Uri.parse("content://" + Authority.AUTHORITY + "/" + PATH);

	public static final String TABLE_NAME = "AUDIO_EVENT";
	/**
	 * The constant is spelled EVENTIME, but the column name it holds, and which goes into SQL, is
	 * EVENTTIME.
	 */
	public static final String EVENTIME = "EVENTTIME";
	public static final String FILE_PATH = "FILE_PATH";
	public static final String AUDIO_SESSION_ID = "AUDIO_SESSION_ID";
	public static final String COMMENT = "COMMENT";
	
	/**
	 * Each column is prefixed with the table name, so the projection names columns unambiguously
	 * even when other tables are involved.
	 */
	public static final String[] PROJECTION = {
		TABLE_NAME + "." +  _ID,
		TABLE_NAME + "." +  EVENTIME,
		TABLE_NAME + "." +  COMMENT,
		TABLE_NAME + "." +  AUDIO_SESSION_ID,
		TABLE_NAME + "." +  FILE_PATH,
	};
	
	public static final String TABLE_CREATE =
			"CREATE TABLE " + TABLE_NAME + " ("
					+ _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ EVENTIME + " INTEGER, "
					+ FILE_PATH + " INTEGER, "
					+ AUDIO_SESSION_ID + " INTEGER, "
					+ COMMENT + " VARCHAR(250) );";
}
