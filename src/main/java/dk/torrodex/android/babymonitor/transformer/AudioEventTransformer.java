/*
 * Maps AudioEvent objects to and from database rows through the COMMENT, EVENTTIME,
 * AUDIO_SESSION_ID and _id columns, either one row at a time or for a whole cursor.
 */
package dk.torrodex.android.babymonitor.transformer;

import android.content.ContentValues;
import android.database.Cursor;

import dk.torrodex.android.babymonitor.models.AudioEvent;

import java.util.ArrayList;
import java.util.List;

public class AudioEventTransformer {
	
	private static final String TAG = AudioSessionTransformer.class.getSimpleName();
	
	/**
	 * The row id is not written, so these values suit an insert, or an update where the id is
	 * given separately.
	 */
	public ContentValues audioEventToContentValue(AudioEvent audioEvent){
		
		ContentValues contentValue = new ContentValues();
		
		contentValue.put("COMMENT", audioEvent.getComment());
		contentValue.put("EVENTTIME", audioEvent.getEventTime());
		contentValue.put("AUDIO_SESSION_ID", audioEvent.getAudioSessionId());
		
		return contentValue;
	}
	
	/**
	 * Reads the row the cursor already points at without moving it. A null cursor, or one past its
	 * last row, gives null.
	 */
	public AudioEvent getAudioEvent(Cursor cursor) {
		
		AudioEvent result = null;
		
		if (cursor != null && cursor.isAfterLast() != true) {
			
			result = new AudioEvent();
			result.setComment(cursor.getString(cursor.getColumnIndex("COMMENT")));
			result.setEventTime(cursor.getLong(cursor.getColumnIndex("EVENTTIME")));
			result.setId(cursor.getLong(cursor.getColumnIndex("_id")));
			result.setAudioSessionId(cursor.getLong(cursor.getColumnIndex("AUDIO_SESSION_ID")));

		}

		return result;
	}
	
	public List<AudioEvent> cursorToList(Cursor cursor) {
		
		ArrayList<AudioEvent> result = new ArrayList<AudioEvent>();
		// Starts from the first row whatever the cursor's prior position. An empty cursor is
		// already after last, so the list comes back empty. The cursor is left open for the
		// caller.
		cursor.moveToFirst();
		
		while (cursor.isAfterLast() == false) {
			result.add(getAudioEvent(cursor));
			cursor.moveToNext();
		}
		return result;
	}

}
