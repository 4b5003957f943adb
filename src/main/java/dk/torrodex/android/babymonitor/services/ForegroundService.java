package dk.torrodex.android.babymonitor.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import dk.torrodex.android.babymonitor.servicethreads.ForegroundServiceThread;

/**
 * Keeps a ForegroundServiceThread running while the service is started, so the process stays
 * active during legacy monitoring. AudioMonitor stops it when monitoring ends.
 */
public class ForegroundService extends Service {

    private ForegroundServiceThread mForegroundServiceThread;
    private Thread mThread;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A repeated start keeps the thread that is already running.
        if (mThread == null || !mThread.isAlive()) {
            // A new runnable is made each time so the stop flag of a finished thread does not
            // carry over.
            mForegroundServiceThread = new ForegroundServiceThread();
            mThread = new Thread(mForegroundServiceThread, "ForegroundServiceThread");
            mThread.start();
        }
        // If the process is killed, the service is not recreated, so monitoring must start it
        // again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (mForegroundServiceThread != null) {
            // The thread sees this within its 2 s sleep and ends.
            mForegroundServiceThread.running = false;
            mForegroundServiceThread = null;
            // Clearing these lets the next start create a fresh thread.
            mThread = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // This service is only started and never bound.
        return null;
    }
}
