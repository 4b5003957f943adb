package dk.torrodex.android.babymonitor.models;

/**
 * One event (a trigger) in the audio log: its row id, the time it happened in epoch
 * milliseconds, the id of the audio session it belongs to and an optional comment.
 */
public class AudioEvent {

    private long mId;
    private long mEventTime;
    private long mAudioSessionId;
    private String mComment;

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public long getEventTime() {
        return mEventTime;
    }

    public void setEventTime(long eventTime) {
        mEventTime = eventTime;
    }

    /**
     * Matches AudioSession.getId() of the session this event belongs to.
     */
    public long getAudioSessionId() {
        return mAudioSessionId;
    }

    public void setAudioSessionId(long audioSessionId) {
        mAudioSessionId = audioSessionId;
    }

    public String getComment() {
        return mComment;
    }

    /**
     * May be null; there is no default comment.
     */
    public void setComment(String comment) {
        mComment = comment;
    }
}
