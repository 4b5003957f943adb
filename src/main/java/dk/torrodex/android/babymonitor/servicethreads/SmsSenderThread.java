/*
 * Sends one SMS through SmsHandler, then polls its broadcast receiver once a second until the
 * callback arrives or ten polls pass, about ten seconds. It then unregisters that receiver and
 * posts SMS_SENT_OK or SMS_SENT_FAILED to the handler, chosen by the receiver's smsSentCorrect
 * flag.
 */
package dk.torrodex.android.babymonitor.servicethreads;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import dk.torrodex.android.babymonitor.activities.AudioMonitor;
import dk.torrodex.android.babymonitor.services.SmsHandler;

public class SmsSenderThread implements Runnable {

	private static final String TAG = SmsSenderThread.class.getSimpleName();
	private Context context = null;
	private Handler handler = null;
	private String text = "";
	private String msisdn = "";
	private SmsHandler smsHandler;
	private int counter = 0;

	public SmsSenderThread(Context context, String text, String msisdn, Handler handler) {
		this.context = context;
		this.handler = handler;
		this.text = text;
		this.msisdn = msisdn;
		smsHandler = new SmsHandler(context);
	}

	@Override
	public void run() {
		// Reset so a rerun of the same instance gets a fresh ten-poll budget.
		counter = 0;
		smsHandler.sendSMS(text, msisdn);
		while (smsHandler.smsBroadCastReceiver.waitingForCallback) {
			if (counter < 10) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					Log.d("SmsSenderThread", "Thread sleep failed", e);
				}
				counter++;
			} else {
				break;
			}

		}
		// unregisterReceiver throws if the receiver is not registered; the exception is caught and
		// logged so the result message is still sent.
		try{
			context.unregisterReceiver(smsHandler.smsBroadCastReceiver);
		}
		catch(Exception e){
			Log.e(TAG, "Could not unregister receiver",e);
		}
		// After a timeout the result is whatever smsSentCorrect holds at that moment.
		if (smsHandler.smsBroadCastReceiver.smsSentCorrect) {
			Message msg = handler.obtainMessage();
			Bundle b = new Bundle();
			b.putInt("command", AudioMonitor.SMS_SENT_OK);
			msg.setData(b);
			handler.sendMessage(msg);
		}
		else{
			Message msg = handler.obtainMessage();
			Bundle b = new Bundle();
			b.putInt("command", AudioMonitor.SMS_SENT_FAILED);
			msg.setData(b);
			handler.sendMessage(msg);
		}

	}

}
