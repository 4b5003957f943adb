package dk.torrodex.android.babymonitor.services;

import android.content.Context;

/**
 * Draws attention to the monitoring phone itself when the monitor triggers: flashing the camera
 * LED, vibrating and posting a local alarm notification. disableAll undoes all three.
 */
public interface AttentionService {

    /**
     * Flashes the camera torch: on for onMs, off for offMs, repeated count times.
     */
    void flashLed(Context context, int onMs, int offMs, int count);

    /**
     * Posts the alarm notification count times, intervalMs apart, so it alerts repeatedly.
     */
    void showLocalNotification(Context context, int intervalMs, int count);

    /**
     * Vibrates for onMs and pauses for offMs, repeated count times.
     */
    void vibrate(Context context, int onMs, int offMs, int count);

    /**
     * Stops flashing (torch off), cancels vibration and removes the alarm notification.
     */
    void disableAll();
}
