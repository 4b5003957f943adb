/*
 * Sends an SMS and routes its send result to the shared SmsBroadcastReceiver, whose flags callers
 * read afterwards.
 */
package dk.torrodex.android.babymonitor.services;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.SmsManager;
import android.util.Log;

public class SmsHandler {
	private static final String TAG = SmsHandler.class.getSimpleName();
	public SmsBroadcastReceiver smsBroadCastReceiver;
	private String SENT = "SMS_SENT";
	private Context context = null;

	public SmsHandler(Context context) {
		this.context = context;
		this.smsBroadCastReceiver = new SmsBroadcastReceiver();

	}

	public void sendSMS(String message, String phonenumber) {
		// Drops the previous registration so the receiver is never registered twice. On the first
		// send there is none, and the exception this raises is caught and logged in
		// unregisterReceiver.
		unregisterReceiver();
		SmsManager sm = SmsManager.getDefault();
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, new Intent(
				SENT), 0);
		// Registered before sending, so the SMS_SENT result broadcast cannot arrive while nothing
		// is listening for it.
		context.registerReceiver(smsBroadCastReceiver,
				new IntentFilter(SENT));
		sm.sendTextMessage(phonenumber, null, message, pi, null);
	}
	
	public void unregisterReceiver(){
		try {
			context.unregisterReceiver(this.smsBroadCastReceiver);
		} catch (Exception e) {
			Log.e(TAG, "Could not unregister receiver");
		}
	}
}
