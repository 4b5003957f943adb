package dk.torrodex.android.babymonitor.services;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Date;

/**
 * Phone-state receiver that tells AudioMonitorService, by a local broadcast, when an outgoing call
 * has ended (call type 4), so that monitoring paused for its alert call resumes. Other call events
 * are only logged: monitoring keeps running through them.
 */
public class CallReceiver extends PhonecallReceiver {

    private static final String TAG = CallReceiver.class.getSimpleName();

    /** Action AudioMonitorService listens to for call events. */
    public static final String ACTION_AUDIO_MONITOR_CALL_LISTENER = "ACTION_AUDIO_MONITOR_CALL_LISTENER";
    /** Extra holding the call type. */
    public static final String INTENT_KEY_CALLTYPE = "INTENT_KEY_CALLTYPE";
    /** Call type: the call has ended. */
    public static final int CALLTYPE_CALL_ENDED = 4;

    /**
     * Incoming and missed calls are only logged, so monitoring carries on through them.
     */
    @Override
    protected void onIncomingCallStarted(Context ctx, String number, Date start) {
        Log.d(TAG, "BM CALL incoming call started");
    }

    @Override
    protected void onOutgoingCallStarted(Context ctx, String number, Date start) {
        Log.d(TAG, "BM CALL outgoing call started");
    }

    @Override
    protected void onIncomingCallEnded(Context ctx, String number, Date start, Date end) {
        Log.d(TAG, "BM CALL incoming call ended");
    }

    @Override
    protected void onOutgoingCallEnded(Context ctx, String number, Date start, Date end) {
        Log.d(TAG, "BM CALL outgoing call ended");
        // Only the end of an outgoing call is passed on, because that is the kind of call made to
        // raise the alert.
        sendCallEnded(ctx);
    }

    @Override
    protected void onMissedCall(Context ctx, String number, Date start) {
        Log.d(TAG, "BM CALL missed call");
    }

    /**
     * The message carries only the call type, CALLTYPE_CALL_ENDED, and never the number or times.
     */
    private void sendCallEnded(Context context) {
        Intent intent = new Intent(ACTION_AUDIO_MONITOR_CALL_LISTENER);
        intent.putExtra(INTENT_KEY_CALLTYPE, CALLTYPE_CALL_ENDED);
        // A local broadcast reaches only receivers registered in this process for
        // ACTION_AUDIO_MONITOR_CALL_LISTENER.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
