package dk.torrodex.android.babymonitor.services;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

/**
 * Analytics that writes each event to the Android log, tagged with the analytics id given to
 * init and the name of the component (activity, service, receiver) that logged it. No event
 * leaves the device.
 */
public class AnalyticsImpl implements Analytics {

    private static final String TAG = AnalyticsImpl.class.getSimpleName();

    private String mAnalyticsId;

    @Override
    public void init(Context context, String analyticsId) {
        mAnalyticsId = analyticsId;
        Log.d(TAG, "Analytics initialised for " + analyticsId + " in " + describe(context));
    }

    @Override
    public void logEvent(Context context, String eventName) {
        // With null properties nothing is appended after the event name.
        logEvent(context, eventName, null);
    }

    @Override
    public void logEvent(Context context, String eventName, JSONObject properties) {
        StringBuilder line = new StringBuilder();
        // Events logged before init are still written, marked as not initialised rather than
        // dropped.
        line.append('[').append(mAnalyticsId != null ? mAnalyticsId : "not initialised").append("] ");
        line.append(describe(context)).append(": ").append(eventName);
        if (properties != null) {
            // Example: event "start" with {"level":3} from AudioMonitorActivity gives "[abc]
            // AudioMonitorActivity: start {"level":3}" when init got "abc".
            line.append(' ').append(properties.toString());
        }
        Log.i(TAG, line.toString());
    }

    /**
     * The simple class name of the logging component, or "unknown" without a context.
     */
    private static String describe(Context context) {
        return context != null ? context.getClass().getSimpleName() : "unknown";
    }
}
