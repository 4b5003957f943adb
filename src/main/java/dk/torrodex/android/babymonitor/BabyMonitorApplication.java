package dk.torrodex.android.babymonitor;

import android.app.Application;

/**
 * Holds process-wide state that outlives single activities: the monitoring start time and the
 * ringer mode seen before any change.
 */
public class BabyMonitorApplication extends Application {


    private long mStartTime = 0;
    private int originalRingerMode = -1;


    @Override
    public void onCreate() {



    super.onCreate();

    }

    public long getStartTime() {
        return mStartTime;
    }

    public void setStartTime(long startTime)
    {
        this.mStartTime = startTime;
    }

    public void setOriginalRingerMode(int mode){


    // Only the first mode is kept; later calls are ignored until clearOriginalRingerMode sets the
    // value back to -1, so the earliest mode survives repeated calls.
    if(originalRingerMode == -1)
    {
        originalRingerMode = mode;
    }


    }

    public void clearOriginalRingerMode()
    {
        originalRingerMode = -1;
    }

    public int getOriginalRingerMode()
    {
        return originalRingerMode;
    }

}
