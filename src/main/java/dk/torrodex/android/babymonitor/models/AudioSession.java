package dk.torrodex.android.babymonitor.models;

import java.io.Serializable;

/**
 * One monitoring session in the audio log: its row id, start and end time in epoch milliseconds
 * and an optional comment. Serializable so that it can travel in intent extras and fragment
 * arguments.
 */
public class AudioSession implements Serializable {

    /**
     * A different value makes serialized sessions written with this one fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    private long mId;
    private long mStartTime;
    /**
     * Epoch milliseconds, like mStartTime. Nothing here ensures that it is not before the start.
     */
    private long mEndTime;
    /**
     * May be null; there is no default comment.
     */
    private String mComment;

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public long getStartTime() {
        return mStartTime;
    }

    public void setStartTime(long startTime) {
        mStartTime = startTime;
    }

    public long getEndTime() {
        return mEndTime;
    }

    public void setEndTime(long endTime) {
        mEndTime = endTime;
    }

    public String getComment() {
        return mComment;
    }

    public void setComment(String comment) {
        mComment = comment;
    }
}
