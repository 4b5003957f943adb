/*
 * Watches microphone loudness in a foreground service and, once sound stays above a threshold,
 * alerts a phone number by call, SMS, picture link or on-device signals. onStartCommand reads the
 * settings from the start intent, pins the service with a notification and calls
 * startAudioDetector, which starts AudioRunnerThread and registers the local and system receivers.
 * AudioRunnerThread is given mAudioHandler in onCreate. Each reading that reaches the handler
 * updates the trigger latch and is rebroadcast locally as a status update. A fresh trigger runs
 * startSendNotificationJob. performDial pauses detection for the call, and the call-ended
 * broadcast resumes it. stopAudioDetector undoes startAudioDetector and also runs from onDestroy.
 */
package dk.torrodex.android.babymonitor.services;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.WindowManager;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import dk.torrodex.android.babymonitor.R;
import dk.torrodex.android.babymonitor.activities.AudioMonitorSetupActivity;
import dk.torrodex.android.babymonitor.activities.SingleShotCameraProxyActivity;
import dk.torrodex.android.babymonitor.controllers.LicenseController;
import dk.torrodex.android.babymonitor.models.AudioSession;
import dk.torrodex.android.babymonitor.servicethreads.AudioRunnerThread;
import dk.torrodex.android.babymonitor.utils.Utils;

import java.io.File;

public class AudioMonitorService extends Service {
    /**
     * Action of the status broadcast sent by mAudioHandler for every converted reading. The
     * STOPPED action is sent by each stopAudioDetector call, including pauses for an outgoing
     * call.
     */
    public static final String INTENT_FILTER_AUDIO_MONITOR = "INTENT_FILTER_AUDIO_MONITOR";
    public static final String INTENT_FILTER_AUDIO_MONITOR_STOPPED = "INTENT_FILTER_AUDIO_MONITOR_STOPPED";
    /**
     * Extra keys of the status broadcast; the STATUS extra carries 1, 2 or 3 as set in
     * mAudioHandler.
     */
    public static final String BROADCAST_AUDIO_MONITOR_SOUND_PRESSURE = "AUDIO_MONITOR_SOUND_PRESSURE";
    public static final String BROADCAST_AUDIO_MONITOR_SOUND_THRESHOLD = "BROADCAST_AUDIO_MONITOR_SOUND_THRESHOLD";
    public static final String BROADCAST_AUDIO_MONITOR_STATUS = "AUDIO_MONITOR_STATUS";
    public static final String BROADCAST_AUDIO_MONITOR_COUNTDOWN = "AUDIO_MONITOR_COUNTDOWN";
    public static final String BROADCAST_AUDIO_MONITOR_STARTUP_TIME = "AUDIO_MONITOR_STARTUP_TIME";
    public static final String BROADCAST_AUDIO_MONITOR_TESTMODE = "AUDIO_MONITOR_TEST_MODE";

    /**
     * ACTION_SEND_SMS is only used as the sent-status PendingIntent action in sendSMS.
     * ACTION_STOP_MONITORING is sent by the notification's Stop button and makes onStartCommand
     * stop the service.
     */
    public static final String ACTION_SEND_SMS = "ACTION_SEND_SMS";
    public static final String ACTION_STOP_MONITORING = "ACTION_STOP_MONITORING";

    private static final String TAG = AudioMonitorService.class.getSimpleName();
    /**
     * Grace period in ms after mStartupTime during which readings report status 3 and can never
     * trigger.
     */
    private static final int STARTUP_DELAY = 5000;
    /**
     * How long in ms a trigger stays latched before mTriggered is cleared. Test mode uses the
     * shorter delay below.
     */
    private static final int TRIGGERED_DELAY = 30000;
    private static final int TRIGGERED_DELAY_TESTMODE = 5000;
    /**
     * Minimum spacing in ms between two low-battery SMS messages.
     */
    private static final int POWER_MESSAGE_DELAY = 20000;

    /**
     * The guard timeout is 20000 + 5000 = 25000 ms, so the camera gets 5 s beyond the connection
     * timeout before text-only fallback.
     */
    public static final int PICTURE_CONNECTION_TIMEOUT = 20000;
    public static final int PICTURE_GUARD_TIMEOUT = PICTURE_CONNECTION_TIMEOUT + 5000;

    /**
     * Static so other components can query it through isRunning(). It is set true at the start of
     * every onStartCommand, even for the stop action, and set false only in onDestroy.
     */
    public static boolean sIsRunning = false;

    /**
     * Extra keys read from the start intent in onStartCommand.
     */
    public static final String INTENT_AUDIO_MONITOR_ENABLE_EXTERNAL_SPEAKER = "INTENT_AUDIO_MONITOR_ENABLE_EXTERNAL_SPEAKER";
    public static final String INTENT_AUDIO_MONITOR_SOUND_PRESSURE_THRESHOLD = "INTENT_AUDIO_MONITOR_SOUND_PRESSURE";
    public static final String INTENT_AUDIO_MONITOR_RECEIVER_MSISDN = "INTENT_AUDIO_MONITOR_RECEIVER_MSISDN";
    public static final String INTENT_AUDIO_MONITOR_TAKE_PICTURE = "INTENT_AUDIO_MONITOR_TAKE_PICTURE";
    public static final String INTENT_AUDIO_MONITOR_CONTACT_METHOD = "INTENT_AUDIO_MONITOR_CONTACT_METHOD";
    public static final String INTENT_AUDIO_MONITOR_TESTMODE = "INTENT_AUDIO_MONITOR_TESTMODE";
    public static final String INTENT_AUDIO_MONITOR_FLASH = "INTENT_AUDIO_MONITOR_FLASH";
    public static final String INTENT_AUDIO_MONITOR_VIBRATION = "INTENT_AUDIO_MONITOR_VIBRATION";
    public static final String INTENT_AUDIO_MONITOR_LOCAL_NOTIFICATION = "INTENT_AUDIO_MONITOR_LOCAL_NOTIFICATION";

    /**
     * A PING broadcast gets a PONG reply only while the runner thread's running flag is set.
     */
    public static final String INTENT_FILTER_AUDIO_MONITOR_PING = "INTENT_FILTER_AUDIO_MONITOR_PING";
    public static final String INTENT_FILTER_AUDIO_MONITOR_PONG = "INTENT_FILTER_AUDIO_MONITOR_PONG";

    /**
     * Channel id registered on Android O and later; the compat builder is given it on older
     * versions as well.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "dk.torrodex.android.babymonitor";

    /**
     * A reading at or below this value counts as quiet. onStartCommand overwrites it from the
     * start intent, again defaulting to 50.
     */
    private int mAudioControllerTriggerThreshold = 50;
    private long mStartupTime;
    private String mReceiverMsisdn;
    private boolean mTakePicture = false;
    private int mContactMethod;
    private boolean mTestMode = false;
    /**
     * Trigger latch. mTriggered is set on the first loud reading that passes the minimum duration,
     * and mTriggeredTimestamp starts its countdown.
     */
    private boolean mTriggered = false;
    private long mTriggeredTimestamp = 0;
    /**
     * Earliest time the next low-power SMS may go out; the initial 0 lets the first one through.
     */
    private long mLowPowerMessageTimestamp = 0;
    private boolean mEnableExternalSpeaker = false;
    private boolean mAddToLog = false;
    /**
     * Replaced in onCreate by the "audiomonitor_triggerdelay" preference; readings must stay above
     * the threshold this long before a trigger.
     */
    private long mMinimumTimeBeforeTrigger = 300; // Milliseconds
    /**
     * Last time a reading was quiet (or still in startup); the trigger needs now to be past this
     * plus mMinimumTimeBeforeTrigger.
     */
    private long mMinimumTimeNotExceededTimestamp = 0; // Milliseconds
    private PreferenceHandler mPreferenceHandler;
    private boolean mFlash = false;
    private boolean mVibrate = false;
    private boolean mLocalNotification = false;
    /**
     * Ringer mode captured before muting in startAudioDetector and written back by
     * stopAudioDetector.
     */
    private int mOriginalRingerMode;
    private AudioManager mAudioManager;

    // Audio log
    private AudioLogService mAudioLogService;
    /**
     * Sleep-log session row for the current detection run. It is null in test mode, when logging
     * is off, and after stopAudioDetector.
     */
    private AudioSession mAudioSession;
    /**
     * One runnable kept for the service's life; every startAudioDetector call starts it on a new
     * Thread.
     */
    private AudioRunnerThread mAudioRunnerThread;

    // Picture callback guard
    private Handler mPictureCallbackGuardHandler;
    /**
     * Pending fallback that fakes an empty camera result if no picture broadcast arrives in time.
     */
    private Runnable mPictureCallbackGuardRunnable;

    // Resume monitoring when phonecall disconnects
    private Handler mResumeMonitoringHandler;
    /**
     * Latest scheduled resume after a call; kept so onDestroy can cancel it.
     */
    private Runnable mResumeMonitoringRunnable;

    private LicenseController mLicenseController;
    private AttentionService mAttentionService;

    // Analytics
    private Analytics mAnalytics;
    private CallReceiver mCallReceiver;

    /**
     * Built with no Looper argument during service construction, so it binds to the thread
     * creating the service. Its field updates therefore run on the same thread as the receivers
     * below.
     */
    Handler mAudioHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Messages without the converted sound pressure key are ignored and produce no
            // broadcast.
            if (msg.getData().containsKey("KEY_SOUNDPRESSURE_CONVERTED")) {
                int soundPressure = msg.getData().getInt("KEY_SOUNDPRESSURE_CONVERTED");
                Intent intent = new Intent(INTENT_FILTER_AUDIO_MONITOR);
                intent.putExtra(BROADCAST_AUDIO_MONITOR_SOUND_PRESSURE, soundPressure);
                intent.putExtra(BROADCAST_AUDIO_MONITOR_SOUND_THRESHOLD, mAudioControllerTriggerThreshold);
                intent.putExtra(BROADCAST_AUDIO_MONITOR_TESTMODE, mTestMode);
                intent.putExtra(BROADCAST_AUDIO_MONITOR_STARTUP_TIME, mStartupTime);

                // The same delay drives both the countdown value sent and the moment the latch
                // clears.
                int triggerDelay = TRIGGERED_DELAY;
                if (mTestMode) {
                    triggerDelay = TRIGGERED_DELAY_TESTMODE;
                }

                // Status values: 1 = monitoring, 2 = triggered, 3 = starting up
                if (mStartupTime + STARTUP_DELAY < System.currentTimeMillis()) {
                    // Quiet reading with no latch: status 1, and the quiet timestamp moves forward
                    // so loudness must start counting again.
                    if ((soundPressure <= mAudioControllerTriggerThreshold) && !mTriggered) {
                        // No sound pressure exceeding, reset trigger timestamp
                        mMinimumTimeNotExceededTimestamp = System.currentTimeMillis();

                        intent.putExtra(BROADCAST_AUDIO_MONITOR_COUNTDOWN, 0);
                        intent.putExtra(BROADCAST_AUDIO_MONITOR_STATUS, 1);
                    } else if ((mMinimumTimeNotExceededTimestamp + mMinimumTimeBeforeTrigger) < System.currentTimeMillis()){
                        // Only the first qualifying reading records the time and sends alerts;
                        // later loud readings just report the countdown.
                        if (!mTriggered) {
                            mTriggeredTimestamp = System.currentTimeMillis();
                            mTriggered = true;

                            // Test mode still latches and reports status 2, but logs no event and
                            // sends no alert.
                            if (!mTestMode) {
                                // Log to sleep log
                                if (mAudioSession != null && mAddToLog) {
                                    mAudioLogService.insertAudioEvent(mAudioSession.getId(), System.currentTimeMillis(), "");
                                }

                                startSendNotificationJob();
                            }
                        }

                        intent.putExtra(BROADCAST_AUDIO_MONITOR_STATUS, 2);
                        intent.putExtra(BROADCAST_AUDIO_MONITOR_COUNTDOWN, Utils.calculateCountDown(mTriggeredTimestamp, triggerDelay));
                    } else {
                        intent.putExtra(BROADCAST_AUDIO_MONITOR_COUNTDOWN, 0);
                        intent.putExtra(BROADCAST_AUDIO_MONITOR_STATUS, 1);
                    }

                    // Checked on every post-startup reading. Example: triggered at 20000 with the
                    // 30000 ms delay, so the first reading after 50000 clears the latch. The quiet
                    // timestamp is old by then, so a still-loud reading triggers again at once.
                    if (mTriggeredTimestamp + triggerDelay < System.currentTimeMillis()) {
                        // Timed out
                        mTriggered = false;
                    }
                } else {
                    // Waiting for driver and audio system to start up
                    mMinimumTimeNotExceededTimestamp = System.currentTimeMillis();
                    intent.putExtra(BROADCAST_AUDIO_MONITOR_COUNTDOWN, Utils.calculateCountDown(mStartupTime, STARTUP_DELAY));
                    intent.putExtra(BROADCAST_AUDIO_MONITOR_STATUS, 3);
                }

                // Broadcast updates
                LocalBroadcastManager.getInstance(AudioMonitorService.this).sendBroadcast(intent);
            }
        }
    };

    // Following receives a broadcast when a single shot camera has been executed
    // and the picture has been saved locally to the device
    private BroadcastReceiver mPictureCallbackReceiver = new BroadcastReceiver() {

        // Receives both the camera's real result and the guard's own fallback broadcast on the
        // same action.
        @Override
        public void onReceive(final Context context, Intent intent) {
            // Cancelling the guard keeps a real result and a later fallback from both sending an
            // SMS. When the guard itself is the sender, this is a no-op.
            if (mPictureCallbackGuardRunnable != null) {
                // Guard against camera crashes
                mPictureCallbackGuardHandler.removeCallbacks(mPictureCallbackGuardRunnable);
            }

            // Broadcasts without the path extra do nothing; a null path is treated the same as an
            // empty one.
            if (intent.hasExtra("BROADCAST_SINGLE_SHOT_CAMERA_IMAGE_PATH")) {
                String broadcastImagePath = intent.getStringExtra("BROADCAST_SINGLE_SHOT_CAMERA_IMAGE_PATH");
                if (broadcastImagePath == null) {
                    broadcastImagePath = "";
                }

                // Empty path, from the camera or the guard: only the plain SMS is sent, with no
                // dial even for contact method 2.
                if (broadcastImagePath.equals("")) {
                    // No picture has been taken by the single shot camera therefore just send a SMS
                    String messageText = getString(R.string.audiomonitor_sms_triggered);
                    sendSMS(mReceiverMsisdn, messageText);
                } else {
                    // Picture has been taken and stored to the local device
                    File image = new File(broadcastImagePath, "");

                    // Setup for image sender
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // Decodes the saved file with default options. The upload URL is the
                    // configured receiver address with the device's unique key as a query
                    // parameter.
                    Bitmap originalPhotoBitmap = BitmapFactory.decodeFile(image.getAbsolutePath(), options);
                    String uploadUrl = context.getString(R.string.url_image_receiver)
                            + "?uniquekey=" + Utils.getUniqueKey(context);

                    // Send image to server
                    ImageSenderAsyncThread imageSenderAsyncThread = new ImageSenderAsyncThread(uploadUrl);
                    // After the upload attempt, the SMS always goes out, with the image link
                    // appended only if the upload succeeded. Dialing follows for contact method 2.
                    imageSenderAsyncThread.sendImages(originalPhotoBitmap, new ImageSenderAsyncThread.OnImageSenderAsyncThreadCallback() {

                        @Override
                        public void onImageSent(boolean fileSent, String remoteFileName) {
                            String messageText = getString(R.string.audiomonitor_sms_triggered);
                            if (fileSent) {
                                messageText += " " + getString(R.string.audiomonitor_sms_triggered_imagelink);
                                // The link format resource is filled with the remote file name and
                                // the device's unique key.
                                messageText += " " + getString(R.string.url_image_link, ""+remoteFileName,
                                        Utils.getUniqueKey(AudioMonitorService.this));
                            }

                            sendSMS(mReceiverMsisdn, messageText);
                            // Contact method 2 = phone call
                            if (mContactMethod == 2) {
                                performDial(mReceiverMsisdn);
                            }
                        }
                    });
                }
            }
        }
    };

    private BroadcastReceiver mPingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The field is set in onCreate, and this receiver is only registered in
            // startAudioDetector. The UI therefore gets a reply only while detection is live.
            if (mAudioRunnerThread.running) {
                Intent pongIntent = new Intent(INTENT_FILTER_AUDIO_MONITOR_PONG);
                LocalBroadcastManager.getInstance(AudioMonitorService.this).sendBroadcast(pongIntent);
            }
        }
    };

    private BroadcastReceiver mCameraActivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e(TAG, "BM mCameraActivityReceiver");
            // Do not diable audio detector during photo shot
            // Update triggeredtimestamp
            mTriggeredTimestamp = System.currentTimeMillis();
        }
    };

    private BroadcastReceiver mBatteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Rate limit example: an SMS sent at t blocks further low-power messages until t +
            // 20000 ms. Test mode never sends one but still logs.
            if ((!mTestMode) && (mLowPowerMessageTimestamp <= System.currentTimeMillis())) {
                // Send SMS to user about low power
                mLowPowerMessageTimestamp = System.currentTimeMillis() + POWER_MESSAGE_DELAY;
                sendSMS(mReceiverMsisdn, getString(R.string.audiomonitor_sms_low_power));
            }

            Log.d(TAG, "Battery level low");
        }
    };

    private BroadcastReceiver mCallingBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the call-ended type acts; other types are logged, and intents lacking the extra
            // hit the else branch.
            if (intent.hasExtra("INTENT_KEY_CALLTYPE")) {
                Log.e(TAG, "BM CALL " + intent.getIntExtra("INTENT_KEY_CALLTYPE", -1));

                // Call type 4 = call ended
                if (intent.getIntExtra("INTENT_KEY_CALLTYPE", -1) == CallReceiver.CALLTYPE_CALL_ENDED) {
                    Log.e(TAG, "BM CALL onPhonecall ended - new!");

                    // Restarts detection without resetting mStartupTime, so no new startup grace
                    // period applies. Refreshing mTriggeredTimestamp keeps the latch for another
                    // full delay first.
                    mResumeMonitoringRunnable = new Runnable() {
                        @Override
                        public void run() {
                            mTriggeredTimestamp = System.currentTimeMillis();
                            startAudioDetector(false);
                        }
                    };

                    // Overwriting mResumeMonitoringRunnable means onDestroy can cancel only the
                    // most recently scheduled resume.
                    mResumeMonitoringHandler.postDelayed(mResumeMonitoringRunnable, 500);
                }
            } else {
                Log.e(TAG, "BM CALL no calltype that matches");
            }
        }
    };

    /**
     * Creates the long-lived helpers once per service instance; settings from the start intent
     * arrive later in onStartCommand.
     */
    public void onCreate() {
        super.onCreate();

        Log.e(TAG, "BM onCreate");

        // Setup analytics
        mAnalytics = new AnalyticsImpl();
        mAnalytics.init(AudioMonitorService.this, AudioMonitorService.this.getString(R.string.analytics_id));

        mPreferenceHandler = new PreferenceHandler(AudioMonitorService.this);
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // mAudioHandler is a field initializer, so it already exists when the runner thread is
        // constructed here.
        mAudioRunnerThread = new AudioRunnerThread(mAudioHandler);

        mPictureCallbackGuardHandler = new Handler();

        // Sleep logging defaults to on. The trigger delay preference is stored as a string, so the
        // default "300" yields 300 ms.
        mAddToLog = (new PreferenceHandler(AudioMonitorService.this)).getData("audiomonitor_addtosleeplog", true, true);
        mMinimumTimeBeforeTrigger = mPreferenceHandler.getData("audiomonitor_triggerdelay", "300", PreferenceHandler.TYPE_INTEGER);
        // Initial capture only; startAudioDetector captures the ringer mode again before muting.
        mOriginalRingerMode = mAudioManager.getRingerMode();

        mCallReceiver =  new CallReceiver();
        mResumeMonitoringHandler = new Handler();
        mLicenseController = new LicenseController(AudioMonitorService.this);

        // Picks the flash, vibration and local-notification helper by API level; onDestroy calls
        // disableAll on it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            mAttentionService = new AttentionServiceLollipopImpl();
        } else {
            mAttentionService = new AttentionServiceImpl();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e(TAG, "BM onStartCommand: " + intent.getAction());
        sIsRunning = true;

        // The stop action only calls stopSelf; teardown happens in onDestroy.
        if (intent.getAction() != null && intent.getAction().equals(ACTION_STOP_MONITORING)) {
            stopSelf();
            return Service.START_REDELIVER_INTENT;
        } else {
            // Notification, to keep on background
            showNotification();

            // Missing extras fall back to threshold 50, contact method 2 (phone call) and all
            // feature flags off.
            mAudioControllerTriggerThreshold = intent.getIntExtra(AudioMonitorService.INTENT_AUDIO_MONITOR_SOUND_PRESSURE_THRESHOLD, 50);
            mReceiverMsisdn = intent.getStringExtra(AudioMonitorService.INTENT_AUDIO_MONITOR_RECEIVER_MSISDN);
            mTakePicture = intent.getBooleanExtra(AudioMonitorService.INTENT_AUDIO_MONITOR_TAKE_PICTURE, false);
            mContactMethod = intent.getIntExtra(AudioMonitorService.INTENT_AUDIO_MONITOR_CONTACT_METHOD, 2);
            mTestMode = intent.getBooleanExtra(AudioMonitorService.INTENT_AUDIO_MONITOR_TESTMODE, false);
            mFlash = intent.getBooleanExtra(AudioMonitorService.INTENT_AUDIO_MONITOR_FLASH, false);
            mVibrate = intent.getBooleanExtra(AudioMonitorService.INTENT_AUDIO_MONITOR_VIBRATION, false);
            mLocalNotification = intent.getBooleanExtra(AudioMonitorService.INTENT_AUDIO_MONITOR_LOCAL_NOTIFICATION, false);
            mEnableExternalSpeaker = intent.getBooleanExtra(AudioMonitorService.INTENT_AUDIO_MONITOR_ENABLE_EXTERNAL_SPEAKER, false);

            // Must exist before startAudioDetector, which uses it to insert the session row.
            mAudioLogService = new AudioLogService(AudioMonitorService.this);

            startAudioDetector(true);

            // Listen to phone calls
            LocalBroadcastManager.getInstance(AudioMonitorService.this).registerReceiver(mCallingBroadcastReceiver, new IntentFilter("ACTION_AUDIO_MONITOR_CALL_LISTENER"));

            // With START_REDELIVER_INTENT, the system redelivers the last intent if it restarts
            // the killed service, so the settings are read again.
            return Service.START_REDELIVER_INTENT;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; clients talk to the service through start intents and local
        // broadcasts.
        return null;
    }

    /**
     * Teardown order: pending resume and guard are cancelled and the call listener removed before
     * detection stops. This keeps a late callback from restarting monitoring after teardown.
     */
    public void onDestroy() {
        // Stop threaded passes
        try {
            if (mResumeMonitoringRunnable != null && mResumeMonitoringHandler != null) {
                mResumeMonitoringHandler.removeCallbacks(mResumeMonitoringRunnable);
            }
        } catch (Exception e) {
            mAnalytics.logEvent(this, "Remove resume callback failed");
        }

        if (mPictureCallbackGuardRunnable != null) {
            // Guard against camera crashes
            mPictureCallbackGuardHandler.removeCallbacks(mPictureCallbackGuardRunnable);
        }

        // Stop listeniner to phone call
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mCallingBroadcastReceiver);

        stopAudioDetector();
        sIsRunning = false;
        // Disable led and vibration
        mAttentionService.disableAll();
        super.onDestroy();
    }

    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    /**
     * isStartup is true only from onStartCommand. Resumes after a call or a failed dial pass
     * false, keeping the original startup time.
     */
    private void startAudioDetector(boolean isStartup) {
        if (isStartup) {
            mStartupTime = System.currentTimeMillis();
        }

        // Every call inserts a new session row when logging. A call interruption therefore splits
        // one night into several sessions.
        if (!mTestMode) {
            if (mAddToLog) {
                long currentTimeMillis = System.currentTimeMillis();
                mAudioSession = mAudioLogService.insertAudioSession(currentTimeMillis, currentTimeMillis, "");
            }
        }

        if (!mTestMode) {

            // Mute sound in normal mode
            try {
                // On Android M and later, muting needs Do Not Disturb policy access and the
                // "audiomonitor_allowmuting" preference (default false); otherwise the ringer is
                // left alone. Older versions always mute.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Log.e(TAG, "BM Set interruption filter to none START");
                    mOriginalRingerMode = mAudioManager.getRingerMode();

                    NotificationManager n = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                    if (n.isNotificationPolicyAccessGranted() && mPreferenceHandler.getData("audiomonitor_allowmuting", false, true))
                    {
                        mAudioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                    }

                    Log.e(TAG, "BM Set interruption filter to none DONE");
                } else {
                    mOriginalRingerMode = mAudioManager.getRingerMode();
                    mAudioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                }
            } catch (SecurityException e) {
                Log.e(TAG, "BM Not allowed to change to silent mode", e);
            }

            // Start license controller
            mLicenseController.startMonitoring();
        }

        // Audio runner thread
        new Thread(mAudioRunnerThread).start();

        // Ping receiver
        LocalBroadcastManager.getInstance(AudioMonitorService.this).registerReceiver(mPingReceiver, new IntentFilter(INTENT_FILTER_AUDIO_MONITOR_PING));

        // Register receiver to single shot camera callbacks
        LocalBroadcastManager.getInstance(AudioMonitorService.this).registerReceiver(mPictureCallbackReceiver, new IntentFilter("INTENT_FILTER_SINGLE_SHOT_CAMERA"));

        // The camera side's ping refreshes the trigger timestamp through mCameraActivityReceiver.
        LocalBroadcastManager.getInstance(AudioMonitorService.this).registerReceiver(mCameraActivityReceiver, new IntentFilter("INTENT_FILTER_SINGLE_SHOT_PING"));

        // Register receiver to battery down information
        registerReceiver(mBatteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_LOW));
    }

    /**
     * Mirrors startAudioDetector. Runs both when the service is destroyed and when performDial
     * pauses detection for a call.
     */
    private void stopAudioDetector() {
        if (!mTestMode) {
            // Writing the end time and nulling the field stops the handler from logging events to
            // a closed session.
            if (mAudioSession != null) {
                mAudioLogService.updateAudioSessionEndtime(this, System.currentTimeMillis(), mAudioSession.getId());
                Log.e(TAG, "BM AudioSession - update audio event " + mAudioSession.getId());
                mAudioSession = null;
            }
        }

        if (!mTestMode) {
            Log.e(TAG, "BM Set to original ringermode: " + mOriginalRingerMode);
            try {
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    NotificationManager n = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    // Restores the ringer only under the same conditions that allowed muting in
                    // startAudioDetector.
                    if (n.isNotificationPolicyAccessGranted() && mPreferenceHandler.getData("audiomonitor_allowmuting", false, true)) {
                        mAudioManager.setRingerMode(mOriginalRingerMode);
                    }
                } else {
                    mAudioManager.setRingerMode(mOriginalRingerMode);
                }
            } catch (SecurityException e) {
                try {
                    Log.e(TAG, "BM Not allowed to change to silent mode", e);
                } catch (SecurityException secondE) {
                    Log.e(TAG, "BM Not allowed to change ringer mode");
                }
            }

            mLicenseController.stopMonitoring();
        }

        // Clearing the flag also stops PONG replies, and the receivers are removed right after.
        mAudioRunnerThread.running = false;
        LocalBroadcastManager.getInstance(AudioMonitorService.this).unregisterReceiver(mPictureCallbackReceiver);
        LocalBroadcastManager.getInstance(AudioMonitorService.this).unregisterReceiver(mPingReceiver);
        LocalBroadcastManager.getInstance(AudioMonitorService.this).unregisterReceiver(mCameraActivityReceiver);
        Intent intent = new Intent(AudioMonitorService.INTENT_FILTER_AUDIO_MONITOR_STOPPED);
        LocalBroadcastManager.getInstance(AudioMonitorService.this).sendBroadcast(intent);

        // The catch covers the receiver not being registered, for example when performDial already
        // stopped detection and onDestroy stops it again.
        try {
            unregisterReceiver(mBatteryReceiver);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Could not unregister battery receiver", e);
        }
    }

    /**
     * Both pending intents use request code 0 and no flags. Tapping opens the setup activity in a
     * cleared new task, and the Stop action delivers ACTION_STOP_MONITORING to onStartCommand.
     */
    private void showNotification() {
        // Navigate to setup activity
        Intent activityIntent = new Intent(AudioMonitorService.this, AudioMonitorSetupActivity.class);
        activityIntent.setAction("AudiomonitorSetupAction");
        activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent activityPendingIntent = PendingIntent.getActivity(
                AudioMonitorService.this,
                0,
                activityIntent,
                0);

        // Stop service
        Intent stopIntent = new Intent(this, AudioMonitorService.class);
        stopIntent.setAction(ACTION_STOP_MONITORING);
        PendingIntent stopPendingIntent = PendingIntent.getService(this, 0, stopIntent, 0);

        Notification notification = getNotificationIntent(stopPendingIntent, activityPendingIntent);
        // Notification id 100 keeps the service in the foreground until it is destroyed.
        startForeground(100, notification);
    }

    private Notification getNotificationIntent(PendingIntent stopPendingIntent, PendingIntent
            activityPendingIntent)
    {
        Notification notification;
        // The app icon is scaled to 128x128 for the large icon in both branches.
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon);

        // On O and later, the channel must exist before the notification can post. It is created
        // here with no importance and private lock-screen visibility.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    "Baby Monitor Background Service",
                    NotificationManager.IMPORTANCE_NONE);
            channel.setLightColor(Color.BLUE);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager service = (NotificationManager) this.getSystemService(Context
                    .NOTIFICATION_SERVICE);
            service.createNotificationChannel(channel);

            notification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(getString(R.string.audiomonitor_notification_active_title))
                    .setTicker(getString(R.string.audiomonitor_notification_active_description))
                    .setContentText(getString(R.string.audiomonitor_notification_active_description))
                    .setSmallIcon(R.drawable.notification)
                    .setLargeIcon(Bitmap.createScaledBitmap(bitmap, 128, 128, false))
                    .setOngoing(true).setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setContentIntent(activityPendingIntent)
                    .addAction(R.drawable.ic_stop_white_24dp, "Stop",
                            stopPendingIntent).build();
        } else {
            notification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(getString(R.string.audiomonitor_notification_active_title))
                    .setTicker(getString(R.string.audiomonitor_notification_active_description))
                    .setContentText(getString(R.string.audiomonitor_notification_active_description))
                    .setSmallIcon(R.drawable.notification)
                    .setLargeIcon(Bitmap.createScaledBitmap(bitmap, 128, 128, false))
                    .setOngoing(true)
                    .setContentIntent(activityPendingIntent)
                    .addAction(R.drawable.ic_stop_white_24dp, "Stop",
                            stopPendingIntent).build();
        }

        return notification;
    }

    /**
     * Called once per new trigger from mAudioHandler, never in test mode.
     */
    private void startSendNotificationJob() {
        if (mTakePicture) {
            // Only one guard is pending at a time; a previous one is cancelled before
            // rescheduling.
            if (mPictureCallbackGuardRunnable != null) {
                // Guard against camera crashes
                mPictureCallbackGuardHandler.removeCallbacks(mPictureCallbackGuardRunnable);
            }

            mPictureCallbackGuardRunnable = new Runnable() {
                @Override
                public void run() {
                    // Still nothing, abort mission and send text only
                    Intent intent = new Intent("INTENT_FILTER_SINGLE_SHOT_CAMERA");
                    intent.putExtra("BROADCAST_SINGLE_SHOT_CAMERA_IMAGE_PATH", "");
                    LocalBroadcastManager.getInstance(AudioMonitorService.this).sendBroadcast(intent);
                    Log.e(TAG, "BM PICTURE GUARD INVOKED!");
                }
            };
            // If no camera result arrives within 25000 ms, the guard broadcasts an empty path and
            // the receiver falls back to a text-only SMS.
            mPictureCallbackGuardHandler.postDelayed(mPictureCallbackGuardRunnable, PICTURE_GUARD_TIMEOUT);

            // Use the single shot service through activity
            // Start camera
            Intent intent = new Intent(this, SingleShotCameraProxyActivity.class);
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                // Launch flags for the camera proxy activity
                intent.addFlags(1357381760);
            } else {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }

            intent.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            try {
                startActivity(intent);
            } catch (SecurityException e) {
                mAnalytics.logEvent(this, "Security excption starting camera activity");
            }
        } else {
            // Just notify user; contact method 2 = phone call, 1 = SMS
            if (mContactMethod == 2) {
                performDial(mReceiverMsisdn);
            } else {
                if (mContactMethod == 1) {
                    sendSMS(mReceiverMsisdn, getString(R.string.audiomonitor_sms_triggered));
                }

                if (mFlash) {
                    mAttentionService.flashLed(AudioMonitorService.this, 1000, 1000, 10);
                }

                if (mLocalNotification) {
                    mAttentionService.showLocalNotification(AudioMonitorService.this, 3000, 9);
                }

                if (mVibrate) {
                    mAttentionService.vibrate(AudioMonitorService.this, 500, 500, 10);
                }
            }
        }
    }

    /**
     * Without SEND_SMS permission nothing is sent, only logged. Sent status is reported through an
     * ACTION_SEND_SMS broadcast.
     */
    private void sendSMS(String receiver, String messageText) {
        try {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED) {
                // Send SMS
                PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_SEND_SMS), 0);
                SmsManager smsManager = SmsManager.getDefault();
                smsManager.sendTextMessage(receiver, null, messageText, pendingIntent, null);
            } else {
                Log.e(TAG, "BM Send SMS NOT granted - ignore");
            }
        } catch (SecurityException e) {
            // Fallback sends a fixed English text with no sent-status intent. Any failure there is
            // only logged.
            Log.e(TAG, "BM Couls not sent message due to security exception", e);

            // Try fallback approach
            try {
                SmsManager.getDefault().sendTextMessage(receiver, null, "The Baby Monitor is triggered", null, null);
            } catch (Exception ex) {
                Log.e(TAG, "BM Could not sent message due to exception", ex);
            }
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "BM Could not sent text message. Invalid destination address", e);
        } catch (RuntimeException e) {
            Log.e(TAG, "BM could not sent text message. Runtime exception", e);
        }
    }

    /**
     * Stops detection first so the call is not itself detected. Monitoring resumes on the
     * call-ended broadcast, or right away on each failure path.
     */
    public void performDial(final String number) {
        Log.e(TAG, "BM perform dial 2");

        // Cancel audio detector
        stopAudioDetector();

        final TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        int callState = telManager.getCallState();
        Log.e(TAG, "BM Dial! Callstate: " + callState);

        // Dials only with a number and an idle phone. The number in each warning SMS marks the
        // failed path: 1 no CALL_PHONE permission, 2 exception during setup, 3 busy or no number,
        // 4 SecurityException when starting the call.
        if ((number != null) && callState == TelephonyManager.CALL_STATE_IDLE) {
            try {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                    // Lets call the number
                    Log.e(TAG, "BM Dial starting");

                    // Run in 500 ms
                    final Handler handler = new Handler();
                    // The call intent starts 500 ms later, through a Handler on the calling
                    // thread.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse(
                                        "tel:" + Uri.encode(number)));
                                callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(callIntent);
                            } catch (SecurityException e) {
                                sendSMS(number, "Warning! The Baby Monitor is triggered, but cannot make a call (4)");
                                Log.e(TAG, "BM Could not call number", e);
                                startAudioDetector(false);
                            }
                        }
                    }, 500);
                } else {
                    Log.e(TAG, "BM Triggered but caonnt make a call");
                    sendSMS(number, "Warning! The Baby Monitor is triggered, but cannot make a call (1)");
                    startAudioDetector(false);
                }
            } catch (Exception e) {
                sendSMS(number, "Warning! The Baby Monitor is triggered, but cannot make a call (2)");
                Log.e(TAG, "BM Could not call number", e);
                startAudioDetector(false);
            }
        } else {
            // Refreshing the timestamp keeps the latch set for another full delay after the
            // immediate resume below.
            mTriggeredTimestamp = System.currentTimeMillis();
            sendSMS(number, "Warning! The Baby Monitor is triggered, but cannot make a call (3)");
            startAudioDetector(false);
            Log.e(TAG, "BM Could not make a call!");
        }
    }

    /**
     * Reads the static flag, which reflects only this process's service instance.
     */
    public static boolean isRunning() {
        return sIsRunning;
    }
}
