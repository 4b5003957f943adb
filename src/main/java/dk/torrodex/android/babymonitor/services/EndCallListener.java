/*
 * Watches phone call state and, when a call that was answered or placed ends, stops watching and
 * restarts the audio monitor activity with its saved settings. The offHook flag carries state
 * between callbacks, so a call that only rang and went back to idle does not trigger a restart.
 * The context must be an Activity for the restart to launch.
 */
package dk.torrodex.android.babymonitor.services;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import dk.torrodex.android.babymonitor.activities.AudioMonitor;

public class EndCallListener extends PhoneStateListener {
	private static final String TAG = EndCallListener.class.getSimpleName();
	/**
	 * Set on OFFHOOK and cleared on the following IDLE, so each finished call restarts the monitor
	 * once.
	 */
	private boolean offHook = false;
	private Context mContext;
	private DbHandler mDbHandler;
	private TelephonyManager mTelephonyManager;
	private long mStartTime = 0;
	
	public EndCallListener(Context context, TelephonyManager telephonyManager, long startTime) {
		mContext = context;
		mDbHandler = new DbHandler(mContext);
		mTelephonyManager = telephonyManager;
		mStartTime = startTime;
	}

	public void onCallStateChanged(int state, String incomingNumber) {
		if (TelephonyManager.CALL_STATE_RINGING == state) {
			// phone ringing
			Log.e(TAG, "RINGING, number: " + incomingNumber);
		}

		if (TelephonyManager.CALL_STATE_OFFHOOK == state) {
			// active
			offHook = true;
			Log.e(TAG, "OFFHOOK");
		}

		if (state == TelephonyManager.CALL_STATE_IDLE) {
			// run when call ends
			Log.e(TAG, "IDLE");
			if (offHook) {
				offHook = false;
				Log.e(TAG, "Restart audiolistener");
				// Unregistering first stops further state changes from reaching this listener.
				mTelephonyManager.listen(this, PhoneStateListener.LISTEN_NONE);
				Intent i = new Intent(mContext, AudioMonitor.class);
		        // Settings come from the DbHandler setup keys, with the given defaults when
		        // unset; the original start time is carried over.
		        i.putExtra("CALLBACKTYPE", mDbHandler.getData(DbHandler.AUDIOMONITORSETUP_CALLTYPE, AudioMonitor.CALLBACK_SMS));
				i.putExtra("PICTUREMODE", mDbHandler.getData(DbHandler.AUDIOMONITORSETUP_PICTUREMODE, AudioMonitor.PICTURE_OFF));
				// Each setting comes from DbHandler, falling back to the given default when unset,
				// such as 80 for the sound threshold.
				i.putExtra("SOUNDPRESSURETHRESHOLD", mDbHandler.getData(DbHandler.AUDIOMONITORSETUP_SOUNDPRESSURE, 80));
		        i.putExtra("CALLBACKNO", mDbHandler.getData(DbHandler.AUDIOMONITORSETUP_MSISDN, ""));
				// The start time given to the constructor is carried over.
				i.putExtra("STARTTIME", mStartTime);
				i.putExtra("TESTMODE", false);
				((Activity)mContext).startActivityForResult(i, 2);
			} 
		}
	}
}
