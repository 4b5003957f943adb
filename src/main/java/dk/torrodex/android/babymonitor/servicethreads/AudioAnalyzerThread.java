/*
 * Polls the audio monitor on a loop: while running is true, each pass calls doUpdate, waits 100 ms
 * and posts a sound-pressure command to the handler. running starts false, so a caller must set it
 * before starting the thread, and clearing it stops the loop after the current pass.
 */
package dk.torrodex.android.babymonitor.servicethreads;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import dk.torrodex.android.babymonitor.activities.AudioMonitor;

public class AudioAnalyzerThread implements Runnable{
	public int pauseCounter = 20;
	public volatile boolean running = false;
	public AudioMonitor audioMonitor = null;
	public Handler handler;
	public int delay = 0;
	private volatile boolean pauseAlarm = false;
	
	public AudioAnalyzerThread(AudioMonitor audioMonitor, Handler handler){
		this.audioMonitor = audioMonitor;
		this.handler = handler;
	}
	
	@Override
	public void run() {
		while (running) {
			audioMonitor.doUpdate();
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				Log.e("AudioAnalyzerThread", "Could not sleep", e);
				
			}
			Message msg;
			msg = handler.obtainMessage();
			Bundle b = new Bundle();
			b.putInt("command", AudioMonitor.AUDIOMONITOR_SOUNDPRESSURE);
			msg.setData(b);
			handler.sendMessage(msg);
			
			//pause after alarm
			if(delay != 0){
				try {
					Thread.sleep(delay * 1000L);
				} catch (InterruptedException e) {
					Log.e("AudioAnalyzerThread", "Could not sleep", e);
				}
				// Cleared so the extra wait happens once per delaySeconds call; delaySeconds(5)
				// adds a single 5000 ms sleep to the next pass.
				delay = 0;
			}
			while(pauseAlarm && pauseCounter >0){
				Log.d("AudioAnalyserThread","Thread paused..." );
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					Log.e("AudioAnalyzerThread", "Could not sleep", e);
				}
				pauseCounter--;
			}
			// Once a pause has counted down from 20 to 0, about 20 s, the counter is restored and
			// the pause lifted.
			if(pauseCounter <= 0){
				pauseCounter = 20;
				pauseAlarm = false;
			}
		}
	}
	
	public void delaySeconds(int pause){
		delay = pause;
	}
	
	public void pause(){
		pauseAlarm = true;
	}
	
	public void resume(){
		pauseAlarm = false;
	}

}
