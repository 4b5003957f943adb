package dk.torrodex.android.babymonitor.utils;

import android.content.Context;
import android.os.Build;

import dk.torrodex.android.babymonitor.services.ShortcutWidget;

import java.util.Locale;

/**
 * Small helpers shared by the monitor screens and the service: the device's unique key used in
 * image links, whether the screen is kept on while monitoring, the countdown of a running delay
 * and the elapsed monitoring time as text.
 */
public class Utils {

    private Utils() {
    }

    /**
     * Returns the device's unique key, stored under DbHandler.AUDIOMONITOR_UNIQUEKEY and created on
     * first use by the widget's key code.
     */
    public static String getUniqueKey(Context context) {
        // Delegating keeps the widget and the image links on the same key.
        return new ShortcutWidget().getUniqueKey(context);
    }

    /**
     * True when the monitor screen must keep the display on. From Android 9 (API 28) on, an app
     * that is idle in the background loses access to the microphone, so monitoring is only
     * reliable while the monitor screen stays in front with the screen on.
     */
    public static boolean keepScreenOnWhileMonitoring() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    }

    /**
     * Whole seconds left of a delay (in milliseconds) that started at timestamp (epoch
     * milliseconds), rounded up so that a 5000 ms delay counts 5, 4, 3, 2, 1; 0 once the delay
     * has passed, never negative.
     */
    public static int calculateCountDown(long timestamp, long delay) {
        // This is zero or negative once the delay has passed.
        long millisLeft = timestamp + delay - System.currentTimeMillis();
        if (millisLeft <= 0) {
            return 0;
        }
        // Adding 999 rounds up: 4001 ms gives 5, 1000 ms gives 1, and 1 ms gives 1.
        return (int) ((millisLeft + 999) / 1000);
    }

    /**
     * Time elapsed since startTime (epoch milliseconds) as "HH:mm:ss", for example 3,725,000 ms
     * gives "01:02:05"; hours are not wrapped at 24. An unknown (0) or future start time gives
     * "00:00:00".
     */
    public static String getTimeRunning(long startTime) {
        long elapsed = startTime > 0 ? System.currentTimeMillis() - startTime : 0;
        if (elapsed < 0) {
            elapsed = 0;
        }
        // For 3,725,000 ms this is 3725 s: 1 h, 62 % 60 = 2 min and 3725 % 60 = 5 s.
        long totalSeconds = elapsed / 1000;
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds / 60) % 60;
        long seconds = totalSeconds % 60;
        // Locale.US keeps ASCII digits whatever the device language.
        return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds);
    }
}
