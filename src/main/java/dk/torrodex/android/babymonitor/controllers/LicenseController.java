/*
 * Tracks a limited free monitoring allowance in DbHandler. Key 140 holds when the current week
 * began, and key 141 holds the milliseconds still left in that week. queryTimeLeft starts a new
 * week with a fresh four-hour budget once the stored week has ended, then reports the time left
 * and the week's end. startMonitoring and stopMonitoring must be called in pairs, because
 * stopMonitoring subtracts the time since the last start from key 141.
 */
package dk.torrodex.android.babymonitor.controllers;

import android.content.Context;
import android.util.Log;

import dk.torrodex.android.babymonitor.services.DbHandler;

import java.util.Date;

public class LicenseController extends BaseController {
    private static final String TAG = LicenseController.class.getSimpleName();
    /**
     * 1000*60*60*24*7 = 604,800,000 ms; it is computed in int arithmetic but stays below the int
     * limit.
     */
    public static final long FREEMIUM_INTERVAL = 1000 * 60 * 60 * 24 * 7; // One week
    public static final long PERIOD = 1000 * 60 * 60 * 4; // Four hours
    private long mStartTime = 0;

    private DbHandler mDbHandler;

    public LicenseController(Context context) {
        mDbHandler = new DbHandler(context);
    }

    public void queryTimeLeft(final LicenseCallback licensecallback) {
        Date frdate = new Date(mDbHandler.getData(140, 0L) + FREEMIUM_INTERVAL);
        long startTime = mDbHandler.getData(141, PERIOD);
        Date currDate = new Date();
        long timeLeft = 0;
        // Example: the week started at T and now is T+8 days, so T+7 days lies before now. Both
        // keys are reset, and the callback gets 14,400,000 ms with an end date one week from now.
        if (frdate.before(currDate)) {
            Log.e(TAG, "BM: Setting new date");
            long currdate = System.currentTimeMillis();
            mDbHandler.addData(140, currdate);
            mDbHandler.addData(141, PERIOD);
            timeLeft = PERIOD;
            startTime = currdate + FREEMIUM_INTERVAL;
            frdate = new Date(startTime);
        } else {
            timeLeft = startTime;
        }
        Log.e(TAG, "BM time: timeleft: " + timeLeft + " " + frdate);
        if (licensecallback != null) {
            licensecallback.onTimeLeft(timeLeft, frdate);
        }
    }

    public void startMonitoring() {
        mStartTime = System.currentTimeMillis();
    }

    public void stopMonitoring() {
        long endtime = System.currentTimeMillis();
        long timespent = endtime - mStartTime;
        Log.e(TAG, "BM time: Timespent: " + timespent);
        long thentime = mDbHandler.getData(141, PERIOD);
        // Example: with 14,400,000 ms stored and a one-hour session of 3,600,000 ms, 10,800,000 ms
        // is stored; a negative result is stored as 0.
        long timeleft = thentime - timespent;
        if (timeleft < 0) {
            timeleft = 0;
        }
        mDbHandler.addData(141, timeleft);
    }

    public interface LicenseCallback {
        void onTimeLeft(long millisLeft, Date expires);
    }
}
