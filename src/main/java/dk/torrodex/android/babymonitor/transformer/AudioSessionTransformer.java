/*
 * Maps AudioSession objects to and from database rows through the COMMENT, STARTTIME, ENDTIME and
 * _id columns. It also builds a one-column value set for recording a session's end time.
 */
package dk.torrodex.android.babymonitor.transformer;

import android.content.ContentValues;
import android.database.Cursor;

import dk.torrodex.android.babymonitor.models.AudioSession;

import java.util.ArrayList;
import java.util.List;

public class AudioSessionTransformer {
	
	private static final String TAG = AudioSessionTransformer.class.getSimpleName();

	/**
	 * The row id is not written, so these values suit an insert, or an update where the id is
	 * given separately.
	 */
	public ContentValues audioSessionToContentValue(AudioSession audioSession){
		
		ContentValues contentValue = new ContentValues();
		
		contentValue.put("COMMENT", audioSession.getComment());
		contentValue.put("ENDTIME", audioSession.getEndTime());
		contentValue.put("STARTTIME", audioSession.getStartTime());

		
		return contentValue;
	}
	
	/**
	 * Holds only ENDTIME, so an update with these values changes that column and leaves the stored
	 * comment and start time as they are.
	 */
	public ContentValues audioSessionEndTimeToContentValues(long endTime){

        ContentValues contentValue = new ContentValues();

        contentValue.put("ENDTIME", endTime);
		
		return contentValue;
	}
	
	/**
	 * Reads the row the cursor already points at without moving it. A null cursor, or one past its
	 * last row, gives null.
	 */
	public AudioSession getAudioSession(Cursor cursor) {
		
		AudioSession result = null;
		
		if (cursor != null && cursor.isAfterLast() != true) {
			
			result = new AudioSession();
			result.setComment(cursor.getString(cursor.getColumnIndex("COMMENT")));
			result.setEndTime(cursor.getLong(cursor.getColumnIndex("ENDTIME")));
			result.setStartTime(cursor.getLong(cursor.getColumnIndex("STARTTIME")));
			result.setId(cursor.getLong(cursor.getColumnIndex("_id")));

		}

		return result;
	}
	
	public List<AudioSession> cursorToList(Cursor cursor) {
		
		ArrayList<AudioSession> result = new ArrayList<AudioSession>();
		// Starts from the first row whatever the cursor's prior position. An empty cursor is
		// already after last, so the list comes back empty. Closing the cursor is left to the
		// caller.
		cursor.moveToFirst();
		
		while (cursor.isAfterLast() == false) {
			result.add(getAudioSession(cursor));
			cursor.moveToNext();
		}
		return result;
	}
}
