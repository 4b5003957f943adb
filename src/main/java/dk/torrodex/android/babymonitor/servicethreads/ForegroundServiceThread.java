/*
 * Keeps a thread alive, waking every two seconds to check running, and logs once the flag is
 * cleared.
 */
package dk.torrodex.android.babymonitor.servicethreads;

import android.util.Log;

public class ForegroundServiceThread implements Runnable {

	public boolean running = true;
	
	@Override
	public void run() {
		while(running){
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		Log.d("ForegroundServiceThread", "Stopped");
	}

}
