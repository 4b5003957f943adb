package dk.torrodex.android.babymonitor.services;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import dk.torrodex.android.babymonitor.database.ContentProviderContractAudioEvent;
import dk.torrodex.android.babymonitor.database.ContentProviderContractAudioSession;
import dk.torrodex.android.babymonitor.models.AudioEvent;
import dk.torrodex.android.babymonitor.models.AudioSession;
import dk.torrodex.android.babymonitor.transformer.AudioEventTransformer;
import dk.torrodex.android.babymonitor.transformer.AudioSessionTransformer;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes the sleep log (audio sessions and the sound events inside them) through
 * LogContentProvider. Lists are queried on the calling thread and handed to the callback before
 * the call returns; they are mutable, as the list adapters remove swiped rows from them.
 */
public class AudioLogService {

    private static final String TAG = AudioLogService.class.getSimpleName();

    /** Newest session first. */
    private static final String SESSION_SORT_ORDER = ContentProviderContractAudioSession.STARTTIME
            + " DESC, " + ContentProviderContractAudioSession._ID + " DESC";

    /** Events of a session in the order they happened. */
    private static final String EVENT_SORT_ORDER = ContentProviderContractAudioEvent.EVENTIME
            + " ASC, " + ContentProviderContractAudioEvent._ID + " ASC";

    private final ContentResolver mContentResolver;
    private final AudioSessionTransformer mAudioSessionTransformer = new AudioSessionTransformer();
    private final AudioEventTransformer mAudioEventTransformer = new AudioEventTransformer();

    /**
     * Receives the stored audio sessions.
     */
    public interface OnAudioSessionListCallback {
        void onAudioSessionListLoaded(List<AudioSession> items);
    }

    /**
     * Receives the audio events of one session.
     */
    public interface OnAudioEventListCallback {
        void onAudioEventListLoaded(List<AudioEvent> audioEvents);
    }

    public AudioLogService(Context context) {
        mContentResolver = context.getContentResolver();
    }

    /**
     * Stores a new session and returns it with the id the provider gave it.
     */
    public AudioSession insertAudioSession(long startTime, long endTime, String comment) {
        AudioSession audioSession = new AudioSession();
        audioSession.setStartTime(startTime);
        audioSession.setEndTime(endTime);
        audioSession.setComment(comment);

        Uri uri = mContentResolver.insert(ContentProviderContractAudioSession.CONTENT_URI,
                mAudioSessionTransformer.audioSessionToContentValue(audioSession));
        // The id is -1 when the provider returned no URI or one without a row id.
        audioSession.setId(idOf(uri));
        return audioSession;
    }

    /**
     * Stores an event in the given session and returns its new id.
     */
    public long insertAudioEvent(long audioSessionId, long eventTime, String comment) {
        AudioEvent audioEvent = new AudioEvent();
        audioEvent.setAudioSessionId(audioSessionId);
        audioEvent.setEventTime(eventTime);
        audioEvent.setComment(comment);
        return insertAudioEvent(audioEvent);
    }

    /**
     * Stores the event (its session id, time and comment), sets its id and returns that id.
     */
    public long insertAudioEvent(AudioEvent audioEvent) {
        Uri uri = mContentResolver.insert(ContentProviderContractAudioEvent.CONTENT_URI,
                mAudioEventTransformer.audioEventToContentValue(audioEvent));
        long id = idOf(uri);
        audioEvent.setId(id);
        return id;
    }

    /**
     * Sets the end time of the session with the given id; its start time and comment are kept.
     *
     * @return the number of rows updated, 1 if the session exists
     */
    public int updateAudioSessionEndtime(Context context, long endTime, long audioSessionId) {
        ContentValues values = mAudioSessionTransformer.audioSessionEndTimeToContentValues(endTime);
        return context.getContentResolver().update(ContentProviderContractAudioSession.CONTENT_URI,
                values, ContentProviderContractAudioSession._ID + "=?",
                new String[]{String.valueOf(audioSessionId)});
    }

    /**
     * Delivers all sessions, newest first.
     */
    public void getAudioSessionList(OnAudioSessionListCallback callback) {
        // The callback gets an empty list when the query returns no cursor.
        List<AudioSession> sessions = new ArrayList<>();
        Cursor cursor = mContentResolver.query(ContentProviderContractAudioSession.CONTENT_URI,
                ContentProviderContractAudioSession.PROJECTION, null, null, SESSION_SORT_ORDER);
        if (cursor != null) {
            try {
                sessions = mAudioSessionTransformer.cursorToList(cursor);
            } finally {
                // Closed in finally, so the cursor is released even if the transformer throws.
                cursor.close();
            }
        }
        // With a null callback the query still runs but its result is dropped.
        if (callback != null) {
            callback.onAudioSessionListLoaded(sessions);
        }
    }

    /**
     * Delivers the events of the given session, oldest first.
     */
    public void getAudioEventList(OnAudioEventListCallback callback, long audioSessionId) {
        List<AudioEvent> events = new ArrayList<>();
        Cursor cursor = mContentResolver.query(ContentProviderContractAudioEvent.CONTENT_URI,
                ContentProviderContractAudioEvent.PROJECTION,
                ContentProviderContractAudioEvent.AUDIO_SESSION_ID + "=?",
                new String[]{String.valueOf(audioSessionId)}, EVENT_SORT_ORDER);
        if (cursor != null) {
            try {
                events = mAudioEventTransformer.cursorToList(cursor);
            } finally {
                cursor.close();
            }
        }
        if (callback != null) {
            callback.onAudioEventListLoaded(events);
        }
    }

    /**
     * Deletes the session and the events recorded in it.
     *
     * @return the number of sessions deleted
     */
    public int deleteAudioSession(long audioSessionId) {
        // Both deletes take the session id: one matches events by their session, the other the
        // session itself.
        String[] args = new String[]{String.valueOf(audioSessionId)};
        // Events go first, so none are left pointing to a deleted session. Their count is not part
        // of the result.
        mContentResolver.delete(ContentProviderContractAudioEvent.CONTENT_URI,
                ContentProviderContractAudioEvent.AUDIO_SESSION_ID + "=?", args);
        int rows = mContentResolver.delete(ContentProviderContractAudioSession.CONTENT_URI,
                ContentProviderContractAudioSession._ID + "=?", args);
        Log.d(TAG, "Deleted audio session " + audioSessionId + ": " + rows);
        return rows;
    }

    /**
     * Deletes one event.
     *
     * @return the number of events deleted
     */
    public int deleteAudioEvent(AudioEvent audioEvent) {
        // An event whose insert failed has id -1 and deletes nothing.
        return mContentResolver.delete(ContentProviderContractAudioEvent.CONTENT_URI,
                ContentProviderContractAudioEvent._ID + "=?",
                new String[]{String.valueOf(audioEvent.getId())});
    }

    /**
     * The row id at the end of an inserted row's URI, or -1 if the insert gave no URI.
     */
    private static long idOf(Uri uri) {
        if (uri == null) {
            return -1;
        }
        try {
            // Example: a URI ending in /42 gives 42. parseId throws NumberFormatException for a
            // non-numeric last segment and UnsupportedOperationException for an opaque URI.
            return ContentUris.parseId(uri);
        } catch (NumberFormatException | UnsupportedOperationException e) {
            Log.e(TAG, "No row id in " + uri, e);
            return -1;
        }
    }
}
