/*
 * Turns phone-state broadcasts into call events for subclasses. onReceive either remembers the
 * number from an outgoing-call broadcast or maps the broadcast's state string to a
 * TelephonyManager state. onCallStateChanged compares that state with the previous one and calls
 * one of the start, end or missed hooks. The previous state, start time, direction and number are
 * static, so they persist across broadcasts received by separate receiver instances.
 */
package dk.torrodex.android.babymonitor.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.Date;

public abstract class PhonecallReceiver extends BroadcastReceiver {
    private static final String  TAG = PhonecallReceiver.class.getSimpleName();
    private static Date callStartTime;
    private static boolean isIncoming;
    private static String savedNumber;
    /**
     * Starts as IDLE, so an initial IDLE broadcast is dropped as no change.
     */
    private static int lastState = TelephonyManager.CALL_STATE_IDLE;

    @Override
    public void onReceive(Context context, Intent intent) {
    	Log.d(TAG, "BM CALL_STATE onReceive");
        //We listen to two intents.  The new outgoing call only tells us of an outgoing call.  We use it to get the number.
        if (intent != null && intent.getAction() != null && intent.getAction().equals("android.intent.action.NEW_OUTGOING_CALL")) {
            // Only stores the number, which is reported later through savedNumber when OFFHOOK
            // announces the outgoing call. This broadcast must therefore arrive before that one
            // for the number to be known.
            savedNumber = intent.getExtras().getString("android.intent.extra.PHONE_NUMBER");
        } else if (intent != null && intent.getExtras() != null)
        {
            String stateStr = intent.getExtras().getString(TelephonyManager.EXTRA_STATE);
            String number = intent.getExtras().getString(TelephonyManager.EXTRA_INCOMING_NUMBER);
            int state;
            if(stateStr.equals(TelephonyManager.EXTRA_STATE_IDLE)){
                state = TelephonyManager.CALL_STATE_IDLE;
            }
            else if(stateStr.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)){
                state = TelephonyManager.CALL_STATE_OFFHOOK;
            }
            else if(stateStr.equals(TelephonyManager.EXTRA_STATE_RINGING)){
                state = TelephonyManager.CALL_STATE_RINGING;
            }
            else{
            	// An unrecognised state string is treated as IDLE.
            	state = TelephonyManager.CALL_STATE_IDLE;
            }

            onCallStateChanged(context, state, number);
        }
    }

    //Derived classes should override these to respond to specific events of interest
    protected void onOutgoingCallStarted(Context ctx, String number, Date start){}
    protected void onIncomingCallStarted(Context ctx, String number, Date start){}
    protected void onOutgoingCallEnded(Context ctx, String number, Date start, Date end){}
    protected void onIncomingCallEnded(Context ctx, String number, Date start, Date end){}
    protected void onMissedCall(Context ctx, String number, Date start){} 

    /**
     * RINGING then IDLE gives onMissedCall. RINGING, OFFHOOK, IDLE gives onIncomingCallStarted
     * then onIncomingCallEnded, and IDLE, OFFHOOK, IDLE gives onOutgoingCallStarted then
     * onOutgoingCallEnded. Start times come from the RINGING or first OFFHOOK event, and end times
     * are taken at IDLE.
     */
    public void onCallStateChanged(Context context, int state, String number ) {
        if(lastState == state){
            //No change, debounce extras
            return;
        }
        switch (state) {
        	case TelephonyManager.CALL_STATE_RINGING:
        		Log.d(TAG, "BM CALL_STATE_RINGING");
                isIncoming = true;
                callStartTime = new Date();
                // For incoming calls the number comes from the state broadcast and is kept for the
                // end and missed hooks.
                savedNumber = number;
                onIncomingCallStarted(context, number, callStartTime);
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
            	Log.d(TAG, "BM CALL_STATE_OFFHOOK");
                //Transition of ringing->offhook are pickups of incoming calls.  Nothing done on them
                if(lastState != TelephonyManager.CALL_STATE_RINGING){
                    isIncoming = false;
                    callStartTime = new Date();
                    onOutgoingCallStarted(context, savedNumber, callStartTime);
                }
                
                break;
            case TelephonyManager.CALL_STATE_IDLE:
            	Log.d(TAG, "BM CALL_STATE_IDLE");
                //Went to idle-  this is the end of a call.  What type depends on previous state(s)
                if(lastState == TelephonyManager.CALL_STATE_RINGING){
                    //Ring but no pickup-  a miss
                    onMissedCall(context, savedNumber, callStartTime);
                }
                else if(isIncoming){
                    onIncomingCallEnded(context, savedNumber, callStartTime, new Date());
                }
                else{
                    onOutgoingCallEnded(context, savedNumber, callStartTime, new Date());
                }
                break;
        }
        lastState = state;
    }
}
