/*
 * Holds a splash screen for at least minimumSplashTime, one second, then posts command 1 to the
 * handler.
 */
package dk.torrodex.android.babymonitor.servicethreads;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

public class SplashThread implements Runnable{

	private long startTime;
	private long minimumSplashTime = 1000;
	private Handler handler;
	private Context context;
	
	public SplashThread(Context context, Handler handler){
		this.handler = handler;
		this.context = context;
	}
	
	@Override
	public void run() {
		// startTime is a deadline, now plus 1000 ms; the sleep is that deadline minus the current
		// time, about 1000 ms, and the check skips it if the deadline has passed.
		startTime = System.currentTimeMillis() + minimumSplashTime;
		
		if (startTime > System.currentTimeMillis()) {
			try {
				Thread.sleep(startTime - System.currentTimeMillis());
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		Message msg = handler.obtainMessage();
		Bundle b = new Bundle();
		b.putInt("command", 1);
		msg.setData(b);
		handler.sendMessage(msg);
	}

}
