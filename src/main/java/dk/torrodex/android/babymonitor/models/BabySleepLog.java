package dk.torrodex.android.babymonitor.models;

import java.util.Calendar;

/**
 * One entry of the baby sleep log: its row id (babylogid), when the sleep started
 * (inserttimestamp), how long the baby slept in milliseconds and a comment, which is empty when
 * none was given.
 */
public class BabySleepLog {

    private long mId;
    /**
     * Null until set; no default time is given.
     */
    private Calendar mInserttimestamp;
    /**
     * A duration in milliseconds, not an end time.
     */
    private long mSleepingtime;
    private String mComment = "";

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public Calendar getInserttimestamp() {
        return mInserttimestamp;
    }

    public void setInserttimestamp(Calendar inserttimestamp) {
        mInserttimestamp = inserttimestamp;
    }

    public long getSleepingtime() {
        return mSleepingtime;
    }

    public void setSleepingtime(long sleepingtime) {
        mSleepingtime = sleepingtime;
    }

    public String getComment() {
        return mComment;
    }

    /**
     * Accepts null, which replaces the empty default.
     */
    public void setComment(String comment) {
        mComment = comment;
    }
}
