/*
 * Measures the audio level and reports it to a Handler about every 100 ms. run starts an
 * AudioReader whose callbacks store the latest block, and any read error, under this object's
 * lock. Each pass of the loop picks up at most one new block, turns it into a dB power, maps that
 * to 0–100 and sends it as a Message. Clearing running from outside ends the loop, after which the
 * reader is stopped.
 */
package dk.torrodex.android.babymonitor.servicethreads;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import dk.torrodex.android.babymonitor.dsp.SignalPower;
import dk.torrodex.android.babymonitor.services.AudioReader;

public class AudioRunnerThread implements Runnable {

	private static final String TAG = AudioRunnerThread.class.getSimpleName();
	public static final String KEY_SOUNDPRESSURE_CONVERTED = "KEY_SOUNDPRESSURE_CONVERTED";
	
	public int pauseCounter = 20;
	public boolean running = false;
	public int delay = 0;
	private boolean pauseAlarm = false;
	public Handler handler;
	
	// Reads audio data from the AudioReader every time new data becomes available and calculates the power value from the data
	private AudioReader audioReader;
	private int sampleRate = 8000;
	private int inputBlockSize = 256;
	private int readError = 0;
	private int sampleDecimate = 1;
	private long audioSequence = 0;
	private long audioProcessed = 0;
	private short[] audioData;
	private double currentPower = 0;
	
	public AudioRunnerThread(Handler handler)
	{
		this.handler = handler;
	}


	private void startAudioMonitoring() {
        if (!running) {
            running = true;

            audioReader = new AudioReader();
            readError = 0;
            // Requests blocks of inputBlockSize times sampleDecimate samples, 256 here, at
            // sampleRate. The callbacks touch shared fields only under the lock.
            audioReader.startReader(
                    sampleRate,
                    inputBlockSize * sampleDecimate,
                    new AudioReader.Listener() {
                        @Override
                        public final void onReadComplete(short[] data) {
                        	receiveAudio(data);
                        }

                        @Override
                        public void onReadError(int error) {
                        	handleError(error);
                        }
            });
            
        }
    }

    private final void receiveAudio(short[] data) {
        synchronized (this) {
            audioData = data;
            audioSequence++;
        }
    }

    private void handleError(int error) {
        synchronized (this) {
            readError = error;
        }
    }
	public final void doUpdate() {
        // get copy of most recent audio data
        short[] buffer = null;
        synchronized (this) {
            // The sequence check means each block is processed once. If several blocks arrive
            // between two passes, only the newest is used. With no new block, currentPower keeps
            // its old value and the same level is sent again.
            if (audioData != null && audioSequence > audioProcessed) {
                audioProcessed = audioSequence;
                buffer = audioData;
            }
        }

        if (buffer != null) {
            processAudio(buffer);
        }

        // readError is not cleared after processing, so a nonzero code is logged again on every
        // later pass.
        int error = readError;
        if (error != 0) {
            processError(error);
        }
    }

    private final void processAudio(short[] audio) {
        // Locks and notifies on the buffer itself, which wakes any thread waiting on that array's
        // monitor.
        synchronized (audio) {
            currentPower = SignalPower.calculatePowerDb(audio, 0, audio.length);
            audio.notify();
        }
    }
    private final void processError(int error) {
        Log.e(TAG, "Error: " + error);
    }	
	
	@Override
	public void run() {
		startAudioMonitoring();
		while(running) {
			
			doUpdate();
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				Log.e(TAG, "InterruptedException", e);
			}
			
			// The cast binds before the minus, so the dB value is truncated, negated, subtracted
			// from 100 and then clamped. For example, -37.6 dB gives 37, then 63; -120 dB gives
			// -20, clamped to 0; +5 dB gives 105, clamped to 100.
			int i = (int) currentPower * -1 ;
			i = 100 - i;
			if(i > 100) {
				i = 100;
			}
			if(i < 0) {
				i = 0;
			}
			Message m = handler.obtainMessage();
            Bundle b = new Bundle();
			b.putInt(KEY_SOUNDPRESSURE_CONVERTED, i);
			m.setData(b);
			// Rechecked after the sleep, so no reading is sent once running was cleared during it.
			if(running == true) {
				handler.sendMessage(m);
			}
		}
		audioReader.stopReader();
	}
	
	public void pause()
	{
	}

	public void resume()
	{
	}    
}
