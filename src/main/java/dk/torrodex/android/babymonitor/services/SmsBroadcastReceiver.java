/*
 * Records the outcome of an outgoing SMS as two flags that another thread can check. onReceive
 * reads the result code the platform attached to the sent broadcast and sets smsSentCorrect from
 * it. It clears waitingForCallback in every case.
 */
package dk.torrodex.android.babymonitor.services;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;
import android.util.Log;

public class SmsBroadcastReceiver extends BroadcastReceiver {

	/**
	 * Both flags start true, so before any callback a reader sees "still waiting, no failure yet".
	 * Each write below happens under the receiver's own lock, so code that locks it too sees both
	 * flags change as one step.
	 */
	public boolean smsSentCorrect = true;
	public boolean waitingForCallback = true;

	@Override
	public void onReceive(Context context, Intent intent) {

		switch (getResultCode()) {
		case Activity.RESULT_OK:
			Log.e("SMSBroadcastReceiver", "RESULT_OK");
			synchronized (this) {
				smsSentCorrect = true;
				waitingForCallback = false;
			}
			break;
		case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
			Log.e("SMSBroadcastReceiver", "RESULT_ERROR_GENERIC_FAILURE");
			synchronized (this) {
				smsSentCorrect = false;
				waitingForCallback = false;
			}
			break;
		case SmsManager.RESULT_ERROR_NO_SERVICE:
			Log.e("SMSBroadcastReceiver", "RESULT_ERROR_NO_SERVICE");
			synchronized (this) {
				smsSentCorrect = false;
				waitingForCallback = false;
			}
			break;
		case SmsManager.RESULT_ERROR_NULL_PDU:
			Log.e("SMSBroadcastReceiver", "RESULT_ERROR_NULL_PDU");
			synchronized (this) {
				smsSentCorrect = false;
				waitingForCallback = false;
			}
			break;
		case SmsManager.RESULT_ERROR_RADIO_OFF:
			Log.e("SMSBroadcastReceiver", "RESULT_ERROR_RADIO_OFF");
			synchronized (this) {
				smsSentCorrect = false;
				waitingForCallback = false;
			}
			break;
		// Any result code not listed above is counted as a successful send.
		default:
			Log.e("SMSBroadcastReceiver", "Default");
			synchronized (this) {
				smsSentCorrect = true;
				waitingForCallback = false;
			}
			break;
		}
	}
}
