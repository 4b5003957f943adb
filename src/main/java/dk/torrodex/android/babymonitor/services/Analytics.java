package dk.torrodex.android.babymonitor.services;

import android.content.Context;

import org.json.JSONObject;

/**
 * Records usage events: init binds the tracker to the app's analytics id, then each logEvent
 * records one named event, optionally with a JSON object of properties.
 */
public interface Analytics {

    void init(Context context, String analyticsId);

    /**
     * Same as the three-argument form with null properties.
     */
    void logEvent(Context context, String eventName);

    void logEvent(Context context, String eventName, JSONObject properties);
}
