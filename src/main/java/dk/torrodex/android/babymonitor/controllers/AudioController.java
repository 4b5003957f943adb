/*
 * Acts as a single shared entry point for audio monitoring. It starts and stops
 * AudioMonitorService with explicit intents and relays the service's local broadcasts to one
 * registered listener. getInstance must come first, because it hands the application context to
 * BaseController, and every other method reads that context through getContext.
 * registerAudioControllerListener subscribes two receivers, one for measurement updates and one
 * for the stop notice. Each receiver unpacks its intent and calls the listener if one is set.
 * Updates reach the listener only between register and unregister, whether or not the service
 * itself is running.
 */
package dk.torrodex.android.babymonitor.controllers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import dk.torrodex.android.babymonitor.services.AudioMonitorService;
import dk.torrodex.android.babymonitor.servicethreads.AudioRunnerThread;

public class AudioController extends BaseController {

    private static final String TAG = AudioController.class.getSimpleName();
    /**
     * Created on the first getInstance call and reused after that; later calls still pass their
     * context to setContext, which ignores it once a context is stored.
     */
    private static AudioController sInstance;
    private AudioRunnerThread mAudioRunnerThread;
    private int mAudioPressureThreshold = 50;
    private int mMeasuredAudioPressure = 0;

    /**
     * Only one listener is held, so registering a second one replaces the first. The receivers
     * drop broadcasts while this is null.
     */
    private OnAudioControllerListener mAudioControllerListener;

    public static AudioController getInstance(Context context) {
        setContext(context);
        if (sInstance == null) {
            sInstance = new AudioController();
        }
        return sInstance;
    }

    /**
     * Register to be notified when new sound pressure is measured
     *
     * @param listener
     */
    public void registerAudioControllerListener(OnAudioControllerListener listener) {
        mAudioControllerListener = listener;
        // These action strings must equal the ones the service broadcasts, or the receivers never
        // fire.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mMessageReceiver, new IntentFilter("INTENT_FILTER_AUDIO_MONITOR"));
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mStoppedReceiver, new IntentFilter("INTENT_FILTER_AUDIO_MONITOR_STOPPED"));
    }

    /**
     * Unregister to be notified when new sound pressure is measured
     */
    public void unRegisterAudioControllerListener() {
        mAudioControllerListener = null;
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mMessageReceiver);
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mStoppedReceiver);
    }

    /**
     * Check if AudioControllerService is already running
     *
     * @param listener
     */
    public void isAudioControllerServiceRunning(OnAudioControllerActiveCallback listener) {
        // A null callback is ignored; otherwise the answer comes directly from
        // AudioMonitorService's static state, on the calling thread.
        if (listener != null) {
            listener.isRunning(AudioMonitorService.isRunning());
        }
    }

    /**
     * Starts the Audio service.
     *
     * @param msisdn
     * @param audioPressureThreshold level of threshold of audiomonitoring
     */
    public void startAudioMonitor(boolean testMode, String msisdn, int audioPressureThreshold, boolean shouldTakePicture, int contactMethod,
                                  boolean updateRealtimeValues, boolean useFlash, boolean useVibration,
                                  boolean localAlarm) {
        // Each setting travels as an extra under a fixed string key, and the service must read the
        // same keys. Calling this while the service runs delivers a new start intent to the
        // existing service rather than creating a second one.
        Intent intent = new Intent(getContext(), AudioMonitorService.class);
        intent.putExtra("INTENT_AUDIO_MONITOR_SOUND_PRESSURE", audioPressureThreshold);
        intent.putExtra("INTENT_AUDIO_MONITOR_TAKE_PICTURE", shouldTakePicture);
        intent.putExtra("INTENT_AUDIO_MONITOR_RECEIVER_MSISDN", msisdn);
        intent.putExtra("INTENT_AUDIO_MONITOR_CONTACT_METHOD", contactMethod);
        intent.putExtra("INTENT_AUDIO_MONITOR_TESTMODE", testMode);
        // No parameter controls the external speaker; it is always sent as false.
        intent.putExtra("INTENT_AUDIO_MONITOR_ENABLE_EXTERNAL_SPEAKER", false);
        intent.putExtra("INTENT_AUDIO_MONITOR_LOCAL_NOTIFICATION", localAlarm);
        intent.putExtra("INTENT_AUDIO_MONITOR_FLASH", useFlash);
        intent.putExtra("INTENT_AUDIO_MONITOR_VIBRATION", useVibration);
        getContext().startService(intent);
    }

    /**
     * Stops the Audio service.
     */
    public void stopAudioMonitor() {
        // The intent only needs to name the service class to stop it, so no extras are added.
        Intent intent = new Intent(getContext(), AudioMonitorService.class);
        getContext().stopService(intent);
    }

    // Our handler for received Intents. This will be called whenever an Intent
    // with the action "INTENT_FILTER_AUDIO_MONITOR" is broadcasted.
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Extract data included in the Intent
            int soundPressureLevel = intent.getIntExtra("AUDIO_MONITOR_SOUND_PRESSURE", 50);
            int soundThresholdLevel = intent.getIntExtra("BROADCAST_AUDIO_MONITOR_SOUND_THRESHOLD", 50);
            int audioMonitorStatus = intent.getIntExtra("AUDIO_MONITOR_STATUS", 1);
            int audioCountDown = intent.getIntExtra("AUDIO_MONITOR_COUNTDOWN", 0);
            boolean testModeStatus = intent.getBooleanExtra("AUDIO_MONITOR_TEST_MODE", false);
            long startupTime = intent.getLongExtra("AUDIO_MONITOR_STARTUP_TIME", 0);

            if (mAudioControllerListener != null) {
                // The arguments follow the interface's parameter order. Reordering either side
                // would silently swap the meanings of the same-typed ints.
                mAudioControllerListener.onAudioMeasurement(soundPressureLevel, soundThresholdLevel, audioMonitorStatus, audioCountDown, testModeStatus, startupTime);
            }
        }
    };

    // Our handler for received Intents. This will be called whenever an Intent
    // with the action "INTENT_FILTER_AUDIO_MONITOR_STOPPED" is broadcasted.
    private BroadcastReceiver mStoppedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The stop broadcast carries no data; the listener only learns that it arrived.
            if (mAudioControllerListener != null) {
                mAudioControllerListener.onAudioMeasurementStopped();
            }
        }
    };

    /**
     * Callback interface when new sound pressure is available
     */
    public interface OnAudioControllerListener {
        void onAudioMeasurement(int monitoredSoundLevel, int thresholdSoundLevel,
                                int audioMonitorStatus, int audioCountDown, boolean testMode,
                                long startupTime);

        void onAudioMeasurementStopped();
    }

    /**
     * Callback interface reporting whether the audio service is running
     */
    public interface OnAudioControllerActiveCallback {
        void isRunning(boolean serviceRunning);
    }
}
