package dk.torrodex.android.babymonitor.activities;

import android.app.Activity;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Camera;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import dk.torrodex.android.babymonitor.BabyMonitorApplication;
import dk.torrodex.android.babymonitor.R;
import dk.torrodex.android.babymonitor.dsp.SignalPower;
import dk.torrodex.android.babymonitor.services.AudioReader;
import dk.torrodex.android.babymonitor.services.DbHandler;
import dk.torrodex.android.babymonitor.services.EndCallListener;
import dk.torrodex.android.babymonitor.services.ForegroundService;
import dk.torrodex.android.babymonitor.services.NotifyingService;
import dk.torrodex.android.babymonitor.services.PreferenceHandler;
import dk.torrodex.android.babymonitor.servicethreads.AudioAnalyzerThread;
import dk.torrodex.android.babymonitor.servicethreads.ImageSenderThread;
import dk.torrodex.android.babymonitor.servicethreads.SmsSenderThread;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.List;
import java.util.Random;

/*
 * The main activity of the babymonitor: listens to the sound pressure and notifies the callback number
 * when the threshold is exceeded
 */
public class AudioMonitor extends Activity implements ViewSwitcher.ViewFactory, SurfaceHolder.Callback {

	private ImageView statusImage;
	private AnimationDrawable teddyHappyAnimation;

	private TextSwitcher sensitivityNoSwitcher;
	private TextView timeSwitcher;
	SurfaceView surfaceView;
	SurfaceHolder mHolder;
	Camera mCamera;
	private ProgressBar progressBar;
	private LinearLayout statusContainer;
	private TextView statusText;

	private short[] audioData;

	private int sampleRate = 8000;
	private int inputBlockSize = 256;
	private int readError = 0;
	private int sampleDecimate = 1;

	private long audioSequence = 0;
	private long audioProcessed = 0;

	private PowerManager pm;
	private PowerManager.WakeLock wl;

	private double currentPower = 0;
	private AudioReader audioReader;

	private int soundPressueThreshold = 50;

	private String callbackMsisdn = "";

	private int callbackType = CALLBACK_PHONECALL;
	private int pictureMode = PICTURE_OFF;
	private boolean testMode = false;
	private long thresholdExceededTimestamp = System.currentTimeMillis();
	private int minimumTimeBeforeTrigger = 300;
	/**
	 * This is overwritten when monitoring starts. Until then it suppresses the listening state for
	 * the first 2500 ms.
	 */
	private long delay = System.currentTimeMillis() + 2500;
	private Button stopMonitorButton = null;
	private long lowPowerMessageTimestamp = System.currentTimeMillis();

	public static final int CALLBACK_SMS = 1;
	public static final int CALLBACK_PHONECALL = 2;

	public static final int AUDIOMONITOR_TRIGGERED = 3;
	public static final int AUDIOMONITOR_SOUNDPRESSURE = 4;
	public static final int AUDIOMONITOR_STARTUP_COMMAND = 5;
	public static final int AUDIOMONITOR_STARTUP_TIME = 6;
	public static final int SMS_SENT_OK = 7;
	public static final int SMS_SENT_FAILED = 8;

	public static final int DIALOG_SEND_SMS = 9;
	public static final int DIALOG_SEND_SMS_LOW_POWER = 10;

	public static final int PICTURE_OFF = 11;
	public static final int PICTURE_ON = 12;
	public static final int PICTURE_SENT_OK = 13;
	public static final int PICTURE_SENT_FAILED = 14;

	private ImageSenderThread imageSenderThread;

	private BabyMonitorApplication mBabyMonitorApplication;

	private WifiManager.WifiLock mWifiLock = null;

	private KeyguardManager.KeyguardLock keyLock = null;

	private AudioAnalyzerThread audioAnalyzerThread;

	private boolean running = false;

	private Camera.Size snapshotSize;

	private boolean parametersOK;

	private long startTime = System.currentTimeMillis();
	private String currentTime = "";
	private AudioManager audioManager;
	private PreferenceHandler mPreferenceHandler;


	public static final String KEY_PICTURE_MODE = "PICTUREMODE";
	public static final String KEY_COMMAND = "command";

	public static final String KEY_CALLBACK_NO = "CALLBACKNO";
	public static final String KEY_CALLBACK_TYPE = "CALLBACKTYPE";
	public static final String KEY_SOUNDPRESSURE_THRESHOLD = "SOUNDPRESSURETHRESHOLD";
	public static final String KEY_TEST_MODE = "TESTMODE";


	public static final String KEY_PICTURE_ID = "PICTUREID";
	
	public static final String KEY_STARTTIME = "STARTTIME";

	public static final String LOCK_KEYGUARD = "dk.torrodex.android.babymonitor.keylock";
	public static final String LOCK_WIFILOCK = "dk.torrodex.android.babymonitor.wifilock";
	public static final String LOCK_WAKELOCK = "dk.torrodex.android.babymonitor.wakelock";
	
	public static final String SMS_SENT_COMMAND = "command";

	public static final String ACTION_FOREGROUND = "dk.torrodex.android.babymonitor.FOREGROUND";
	public static final String TAG = AudioMonitor.class.getSimpleName();

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.e(TAG, "OnCreate");
		setScreen();
		setContentView(R.layout.audiomonitor);

		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		mPreferenceHandler = new PreferenceHandler(this);
		
		// Check if minimum time before trigger is set in the preferences. Otherwise use
		// fall back value
		minimumTimeBeforeTrigger = mPreferenceHandler.getData("audiomonitor_triggerdelay", "300", PreferenceHandler.TYPE_INTEGER);

		progressBar = ((ProgressBar) findViewById(R.id.progress_horizontal));
		progressBar.incrementProgressBy(10);

		// Declare the in and out animations and initialize them
		Animation in = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
		Animation out = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);

		// Stopbutton
		stopMonitorButton = (Button) findViewById(R.id.audiomonitor_button_stop);
		stopMonitorButton.setOnClickListener(stopAudioMonitorListener);

		// Set up the textswitcher which shows the sound pressure
		sensitivityNoSwitcher = (TextSwitcher) findViewById(R.id.audiomonitor_switcher);
		sensitivityNoSwitcher.setFactory(this);
		sensitivityNoSwitcher.setInAnimation(in);
		sensitivityNoSwitcher.setOutAnimation(out);

		// timeswitcher handling
		timeSwitcher = (TextView) findViewById(R.id.audiomonitor_timeswitcher);
		
		// Status container and text
		statusContainer = (LinearLayout) findViewById(R.id.audiomonitor_status_container);
		statusText = (TextView) findViewById(R.id.audiomonitor_status_text);
		
		// Create the lock which will not allow the device to sleep
		pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOCK_WAKELOCK);

		// Save the original ringmodus so it can be restored later
		mBabyMonitorApplication = (BabyMonitorApplication) this.getApplicationContext();
		// This mode is stored in the application object and is what finishAudioMonitor restores
		// when the user leaves with Back or the stop button.
		mBabyMonitorApplication.setOriginalRingerMode(audioManager.getRingerMode());

		statusImage = (ImageView) findViewById(R.id.audiomonitor_status_image);
		parametersOK = true;
		
		// Instance an ImageSenderThread which will be used if a picture needs to be shot
		imageSenderThread = new ImageSenderThread(handler, this);

		// Retrieving and using parameters passed from the calling activity
		Bundle extras = this.getIntent().getExtras();
		if (extras != null) {
			if (extras.containsKey(KEY_TEST_MODE)) {
				testMode = extras.getBoolean(KEY_TEST_MODE);

				if (testMode) {
					TextView headline = (TextView) findViewById(R.id.audiomonitor_headline);
					headline.setText(getText(R.string.audiomonitor_headline_test));
					int duration = Toast.LENGTH_SHORT;
					Toast toast = Toast.makeText(this, getApplicationContext().getString(R.string.audiomonitor_toast_testmode), duration);
					toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
					toast.show();
				}
			} else {
				parametersOK = false;
			}

			if (extras.containsKey(KEY_SOUNDPRESSURE_THRESHOLD)) {
				soundPressueThreshold = extras.getInt(KEY_SOUNDPRESSURE_THRESHOLD);
				progressBar.setSecondaryProgress(soundPressueThreshold);
			} else {
				parametersOK = false;
			}

			if (extras.containsKey(KEY_CALLBACK_NO)) {
				callbackMsisdn = extras.getString(KEY_CALLBACK_NO);
				// An empty callback number is accepted only in test mode, since nothing is dialled
				// or texted there.
				if (callbackMsisdn.equals("") && !testMode) {
					parametersOK = false;
				}
			} else {
				parametersOK = false;
			}

			if (extras.containsKey(KEY_CALLBACK_TYPE)) {
				callbackType = extras.getInt(KEY_CALLBACK_TYPE);
				Log.d(TAG, "Callbacktype: " + callbackType);

			} else {
				parametersOK = false;
			}

			if (extras.containsKey(KEY_PICTURE_MODE)) {
				pictureMode = extras.getInt(KEY_PICTURE_MODE);
				Log.d(TAG, "PictureMode: " + pictureMode);
			} else {
				Log.d(TAG, "PictureMode not set");
				parametersOK = false;
			}

			// If a start time is passed, use it and sleep a while before monitoring starts
			if (extras.containsKey(KEY_STARTTIME)) {
				startTime = extras.getLong(KEY_STARTTIME);
				try {
					// This 2000 ms sleep blocks the main thread during onCreate.
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					Log.d(TAG, "Could not sleep", e);
				}
			}

		}
		// A missing extra ends the activity. If the intent carries no extras at all, parametersOK
		// stays true and the default field values are used.
		if (!parametersOK) {
			Log.d(TAG, "Not all parameters were set! Finishing.");
			finish();
		}
	}

	// Here the WifiLock is acquired. Only needed when pictures are sent
	public void acquireWifiLock() {
		// The wifi lock is only needed to upload pictures. releaseWifiLock checks the same
		// condition so acquire and release stay paired.
		if (pictureMode == PICTURE_ON) {
			WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			mWifiLock = wm.createWifiLock(LOCK_WIFILOCK);
			mWifiLock.setReferenceCounted(true);
			mWifiLock.acquire();
		}
	}

	
	// Release WifiLock if a picture was taken
	public void releaseWifiLock() {
		if (pictureMode == PICTURE_ON) {
			mWifiLock.release();
		}
	}

	// Here the KeyguardLock is acquired and the keyguard disabled
	public void acquireKeyLock() {
		KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
		keyLock = km.newKeyguardLock(LOCK_WAKELOCK);
		keyLock.disableKeyguard();
	}

	// Here the acquired KeyguardLock  is released
	public void releaseKeyLock() {
		keyLock.reenableKeyguard();
	}

	// Remove the title bar and set the screen orientation
	public void setScreen() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	// Used to initialize the actual textswitcher which shows the sound pressure
	@Override
	public View makeView() {
		LayoutInflater inflater = LayoutInflater.from(AudioMonitor.this);
		View row = inflater.inflate(R.layout.audiomonitor_textswitch, null, false);
		return row;
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.e(TAG, "OnResume");
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.e(TAG, "onStop");
		
		// Stopping here releases the wake lock, the wifi lock and the battery receiver whenever
		// the activity is no longer visible. onRestart or onStart starts them again.
		stopAudioMonitoring();

		int duration = Toast.LENGTH_SHORT;
		Toast toast = Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.audiomonitor_toast_stopped), duration);
		toast.setGravity(Gravity.TOP, 0, 0);
		toast.show();
	}

	@Override
	public void onRestart() {
		super.onRestart();
		Log.e(TAG, "onRestart");
		try {
			// This 2000 ms wait runs on the main thread and blocks the UI before monitoring
			// restarts.
			Thread.sleep(2000);
		} catch (InterruptedException e) {
			Log.d(TAG, "Could not sleep", e);
		}
		startAudioMonitoring();

	}

	@Override
	public void onStart() {
		super.onStart();
		Log.e(TAG, "onStart");
		startAudioMonitoring();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first key-down event is handled, so holding Back does not repeat the finish.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			finishAudioMonitor();

			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	private View.OnClickListener stopAudioMonitorListener = new View.OnClickListener() {
		public void onClick(View v) {
			finishAudioMonitor();
		}
	};

	private void finishAudioMonitor() {
		Log.d(TAG, "stopAudioMonListener");
		audioManager.setRingerMode(mBabyMonitorApplication.getOriginalRingerMode());
		mBabyMonitorApplication.clearOriginalRingerMode();
		finish();
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.e(TAG, "OnPause");
	}

	
	/*
	 * Start the actual AudioMonitoring. That is, start the threads needed to sense sound and to analyze the actual sound pressure etc.
	 * Register for the SurfaceView which holds the camera preview.
	 */
	private void startAudioMonitoring() {

		// onStart runs after onRestart as well, so this flag keeps a second reader, analyzer
		// thread and set of lock acquisitions from being started while monitoring is already
		// running.
		if (!running) {
			running = true;
			startService(new Intent(this, NotifyingService.class));
			registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_LOW));
			wl.acquire();
			acquireWifiLock();
			// The ringer is silenced while monitoring. finishAudioMonitor restores the mode saved
			// in onCreate.
			audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
			audioReader = new AudioReader();
			readError = 0;
			// With the defaults, each read is 256 * 1 = 256 samples at 8000 Hz, which is 32 ms of
			// audio.
			audioReader.startReader(sampleRate, inputBlockSize * sampleDecimate,
					new AudioReader.Listener() {
						public final void onReadComplete(short[] buffer) {
							receiveAudio(buffer);
						}

						public void onReadError(int error) {
							handleError(error);
						}
					});

			// Set a delay until the thread will start monitoring the signal input.
			delay = System.currentTimeMillis() + 5000;
			thresholdExceededTimestamp = System.currentTimeMillis();

			audioAnalyzerThread = new AudioAnalyzerThread(this, handler);
			audioAnalyzerThread.running = true;
			audioAnalyzerThread.delaySeconds(5);

			Thread aat = new Thread(audioAnalyzerThread);
			aat.start();
			Log.d(TAG, "Thread started");

			// Get the preview surface and listen to its lifecycle
			surfaceView = (SurfaceView) findViewById(R.id.audiomonitor_surfaceview);
			mHolder = surfaceView.getHolder();
			mHolder.addCallback(this);
			mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
	}

	
	/* 
	 * Notify the recipient by SMS or phone call, depending on the callback type
	 */
	public void sendNotification(int pictureID) {
		// For a phone callback with pictures on, the call is placed from the SMS result handler
		// after the SMS with the picture link has gone out. Without pictures, the call is dialled
		// at once and the activity finishes.
		if (callbackType == CALLBACK_PHONECALL) {
			if (pictureMode == PICTURE_ON) {
				sendSms(callbackMsisdn, pictureID); // Send the sms to the predefined number
			} else {
				performDial(callbackMsisdn);
				finish();
			}
		} else {
			sendSms(callbackMsisdn, pictureID); // Send the sms to the predefined number
			// For SMS callbacks, the analyzer is told to delay by 5 seconds before it resumes
			// listening.
			audioAnalyzerThread.delaySeconds(5);
		}
		audioAnalyzerThread.resume();
	}

	/* 
	 * Stop the AudioMonitoring. That is the audioreader, the wakelock and the wifilock are stopped by this method
	 */
	private void stopAudioMonitoring() {

		running = false;
		audioAnalyzerThread.running = false;
		audioReader.stopReader();
		wl.release();
		releaseWifiLock();
		stopService(new Intent(AudioMonitor.this, ForegroundService.class));
		unregisterReceiver(batteryReceiver);
		stopService(new Intent(this, NotifyingService.class));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.e(TAG, "OnDestroy");
	}

	private final void processError(int error) {
		Log.d("Main", "Error: " + error);
	}

	public final void doUpdate() {
		short[] buffer = null;

		// The reference is taken under the lock and processed outside it, so the reader callback
		// is never blocked by the power calculation. The sequence comparison makes sure each
		// delivered buffer is processed at most once.
		synchronized (this) {
			if (audioData != null && audioSequence > audioProcessed) {
				audioProcessed = audioSequence;
				buffer = audioData;
			}
		}

		if (buffer != null) {
			processAudio(buffer);
		}

		// readError is not cleared here, so once set it is reported on every later update.
		if (readError != 0) {
			processError(readError);
		}
	}

	public void printFloat(float[] floatArray) {
		String value = "";
		for (int i = 0; i < floatArray.length; i++) {
			value += "no: "+i + " "+ floatArray[i] + ",";
		}
		Log.d(TAG, "Values: "+value);
	}

	
	// Method that performs "audio analyses" . The interesting part here is the Power signature
	private final void processAudio(short [] audio ) {

		// Locking on the buffer itself allows notify to wake any thread waiting on that same array
		// once its power has been computed.
		synchronized (audio) {
			int len = audio.length;
			currentPower = SignalPower.calculatePowerDb(audio, 0, len);
			// Let other threads know the buffer has been processed
			audio.notify();
		}
	}

	
	// Callback function for the audioreader thread - when audio is read
	// audioData is populated with sampled audio data
	private final void receiveAudio(short[] buffer) {
		// Only the latest buffer is kept. If several reads complete between two doUpdate calls,
		// the earlier ones are skipped, but audioSequence still counts them.
		synchronized (this) {
			audioData = buffer;
			audioSequence++;
		}
	}

	
	// Callback function for the audioreader thread - when error occurs
	private void handleError(int error) {
		synchronized (this) {
			readError = error;
		}
	}

	public void setSampleRate(int rate) {
		this.sampleRate = rate;
	}

	public void setBlockSize(int size) {
		this.inputBlockSize = size;
	}

	public void setDecimation(int rate) {
		this.sampleDecimate = rate;
	}

	
	// Method that performs the actual call to the specified number
	public void performDial(String callbackMsisdn) {

		TelephonyManager mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		int callstate = mTelephonyManager.getCallState();
		Log.e(TAG, "Dial! Callstate: " + callstate);
		// The call is only placed when the number is present and the phone is idle, so a call that
		// is already in progress is never interrupted.
		if (callbackMsisdn != null && callstate == TelephonyManager.CALL_STATE_IDLE) {
			try {
				// The listener is registered before dialling so the end of this call can be
				// observed.
				EndCallListener endCallListener = new EndCallListener(this, mTelephonyManager, startTime);
				mTelephonyManager.listen(endCallListener, PhoneStateListener.LISTEN_CALL_STATE);
				startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + Uri.encode(callbackMsisdn))));
			} catch (Exception e) {
				Log.d(TAG, "Could not call number", e);
			}
		}
	}

	
	// Method that creates and sends the SMS to the receipient
	public void sendSms(String callbackMsisdn, int pictureId) {
		String sms = getString(R.string.audiomonitor_sms_triggered);

		// A pictureId of -1 means no image link is added to the message.
		if (pictureId != -1) {
			String appendImageSms = " " + getString(R.string.audiomonitor_sms_triggered_imagelink);
			appendImageSms = appendImageSms + " " + getString(R.string.url_image_link, "#imageid#", "#uniquekey#");

			sms = sms + appendImageSms;

			// replaceAll takes a regular expression, and the placeholders contain no special regex
			// characters.
			sms = sms.replaceAll("#imageid#", "" + pictureId);
			sms = sms.replaceAll("#uniquekey#", getUniqueKey());
		}

		SmsSenderThread smsSenderThread = new SmsSenderThread(this, sms, callbackMsisdn, new Handler() {
			@Override
			public void handleMessage(Message m) {
				// The handler sleeps 1000 ms and then dials whether or not the SMS was sent. This
				// means a failed SMS still ends in a call for the phone callback type.
				if (m.getData().getInt(SMS_SENT_COMMAND) == SMS_SENT_FAILED) {
					int duration = Toast.LENGTH_SHORT;
					Toast toast = Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.audiomonitor_toast_smssentfailed), duration);
					toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
					toast.show();
				}

				// If the triggering has set up the calltype CALL, activate a call to the callbacknumber now
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					Log.e(TAG, "Could not sleep", e);
				}
				if (callbackType == CALLBACK_PHONECALL) {
					Log.e(TAG, "Dial from smsSenderThread");
					performDial(AudioMonitor.this.callbackMsisdn);
					finish();
				}
			}
		});

		Thread smsst = new Thread(smsSenderThread);
		smsst.start();

	}

	// Method that sends a sms to an receipient if the power level is low
	public void sendLowPowerSms(String callbackMsisdn) {
		showDialog(DIALOG_SEND_SMS_LOW_POWER);
		String sms = getString(R.string.audiomonitor_sms_low_power);

		SmsSenderThread smsSenderThread = new SmsSenderThread(this, sms, callbackMsisdn, new Handler() {
			@Override
			public void handleMessage(Message m) {
				if (m.getData().getInt(SMS_SENT_COMMAND) == SMS_SENT_OK) {
					// The progress dialog is dismissed on both success and failure.
					// dismissDialogSafe absorbs the exception thrown if the dialog is not
					// currently shown.
					dismissDialogSafe(DIALOG_SEND_SMS_LOW_POWER);
				} else if (m.getData().getInt(SMS_SENT_COMMAND) == SMS_SENT_FAILED) {
					dismissDialogSafe(DIALOG_SEND_SMS_LOW_POWER);

				}
			}
		});

		Thread smsst = new Thread(smsSenderThread);
		smsst.start();
	}

	// Show dialog while sending the SMS message to remember the user that a SMS message is being sent
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_SEND_SMS:
			dialog = new ProgressDialog(this);
			((ProgressDialog) dialog).setMessage(getText(R.string.audiomonitor_dialog_sendingsms));
			((ProgressDialog) dialog).setIndeterminate(true);
			((ProgressDialog) dialog).setCancelable(true);
			break;
		case DIALOG_SEND_SMS_LOW_POWER:
			dialog = new ProgressDialog(this);
			((ProgressDialog) dialog).setMessage(getText(R.string.audiomonitor_dialog_sendingsms_low_power));
			((ProgressDialog) dialog).setIndeterminate(true);
			((ProgressDialog) dialog).setCancelable(true);
			break;
		default:
			dialog = null;
		}
		return dialog;
	}

	public void initializeCamera() {
	}

	
	// Method which instructs the camera to take the picture and perform actions with it after the picture has been taken
	public void takeAndSendPicture() {
		// Preview must be running before takePicture. The 3000 ms wait blocks the calling thread,
		// which here is the handler's thread.
		mCamera.startPreview();
		// Wait a while before taking the picture
		try {
			Thread.sleep(3000);
		} catch (InterruptedException e) {
			Log.d(TAG, "Could not sleep", e);
		}

		android.hardware.Camera.Parameters params = mCamera.getParameters();
		params.setPictureFormat(ImageFormat.JPEG);
	
		params.setPictureSize(snapshotSize.width, snapshotSize.height);
		mCamera.setParameters(params);
		mCamera.takePicture(null, null, mPictureCallback);
		Log.d(TAG, "picture taken");
	}

	
	// The Surface has been created: open the camera, pick a picture size and set the preview display
	public void surfaceCreated(SurfaceHolder holder) {

		try {
			mCamera = android.hardware.Camera.open();
		} catch (Exception e) {
			// If opening the camera fails, whatever camera is still held is released and the
			// activity finishes, since no picture can be taken.
			if (mCamera != null) {
				mCamera.release();
			}
			mCamera = null;
			int duration = Toast.LENGTH_LONG;
			Toast toast = Toast.makeText(this, getText(R.string.audiomonitor_toast_error), duration);
			toast.setGravity(Gravity.TOP, 0, 0);
			toast.show();
			this.finish();
			return;
		}

		Camera.Parameters parameters = mCamera.getParameters();

		List<Camera.Size> supportedSizes = parameters.getSupportedPictureSizes();

		// This keeps the first listed size that is at least 320 pixels wide, in the camera's own
		// list order. If no size qualifies, snapshotSize stays null. Because snapshotSize is never
		// reset, the size picked at the first surface creation is kept for the life of the
		// activity.
		for (int i = 0; i < supportedSizes.size(); i++) {
			if (supportedSizes.get(i).width >= 320) {
				if (snapshotSize == null) {
					snapshotSize = supportedSizes.get(i);
				}
			}
		}

		try {
			mCamera.setPreviewDisplay(holder);
		} catch (IOException e) {
			mCamera.release();
			mCamera = null;
			this.finish();
		}
	}

	
	// Surface will be destroyed when we return, so stop the preview and release the camera
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (mCamera != null) {
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}

	
	// Turn the flash mode off on a copy of the camera parameters and apply it to the camera
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		if (mCamera == null) {
			return;
		}
		Camera.Parameters parameters = mCamera.getParameters();

		parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
		mCamera.setParameters(parameters);
	}

	
	// Generates (when needed) and returns a unique number (based on generated number + current time)
	public String getUniqueKey() {
		String uniqueKey = "";

		DbHandler dbHandler = new DbHandler(this);
		uniqueKey = dbHandler.getData(DbHandler.AUDIOMONITOR_UNIQUEKEY, "");
		// An empty stored value is treated as "no key yet".
		if (uniqueKey.equalsIgnoreCase("")) {
			Random generator = new SecureRandom();
			// nextInt(9) yields digits 0 to 8, four times. The current time in milliseconds is
			// then appended.
			for (int i = 0; i <= 3; i++) { // We generate a 4 digit number
				uniqueKey = uniqueKey + generator.nextInt(9);
			}
			uniqueKey = uniqueKey + System.currentTimeMillis(); // And attach the current time
			// The key is stored under id 6, so later calls return the same key instead of
			// generating a new one.
			dbHandler.addData(DbHandler.AUDIOMONITOR_UNIQUEKEY, uniqueKey);
			return uniqueKey;
		}
		return uniqueKey;
	}

	
	// Method that sets and updates the elapsed time. Calculates this parameter and updates the textview which shows this parameter.
	public void setTimeSwitcher() {
		long sleepingTime = System.currentTimeMillis() - startTime;
		// For example, 3,725,000 ms gives 1 hour. The minutes are (3,725,000 - 3,600,000) / 60,000
		// = 2, and the seconds are (3,725,000 - 62 * 60,000) / 1000 = 5, so the display reads
		// "01:02:05".
		long minutesSleeping = (int) (sleepingTime / 1000 / 60); //Minutes in the complete session
		long hoursSleeping = minutesSleeping / 60;
		long minutesSleepingTemp = (int) ((sleepingTime - (hoursSleeping * 3600000)) / 1000 / 60); // (3600000ms=1h)
		long secondsSleepingTemp = (int) ((sleepingTime - (minutesSleeping * 60000)) / 1000);// (60000ms=1min)

		String hoursSleepingStr = hoursSleeping + "";
		String minutesSleepingStr = minutesSleepingTemp + "";
		String secondsSleepingStr = secondsSleepingTemp + "";

		// Single-digit parts are padded to two characters. Hours of 100 or more keep all their
		// digits.
		if (hoursSleepingStr.length() == 1) {
			hoursSleepingStr = "0" + hoursSleepingStr;
		}

		if (minutesSleepingStr.length() == 1) {
			minutesSleepingStr = "0" + minutesSleepingStr;
		}

		if (secondsSleepingStr.length() == 1) {
			secondsSleepingStr = "0" + secondsSleepingStr;
		}

		String newTimeStamp = hoursSleepingStr + ":" + minutesSleepingStr + ":" + secondsSleepingStr;
		
		// The text view is only updated when the shown second changes, not on every sound pressure
		// message.
		if (!currentTime.equals(newTimeStamp)) {
			currentTime = newTimeStamp + "";
			timeSwitcher.setText(newTimeStamp);
		}
	}

	
	/*
	 * Handler that handles all the commands from the several different threads
	 * Any redrawns of progressbars etc is invoked from this handler
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message m) {
			if (m.getData().getInt(KEY_COMMAND) == AUDIOMONITOR_SOUNDPRESSURE) {

				// currentPower is expected in dB at or below zero, so this works out to 100 plus
				// the truncated dB value. For example, -30.7 dB becomes -30 after the cast, giving
				// a status of 70. The clamp below keeps louder or quieter readings within the
				// 0..100 range of the progress bar.
				int status = 100 - ((int) currentPower * -1);
				 
				// Clamp the status to the range 0..100
				if (status > 100) {
					status = 100;
				}

				if (status < 0) {
					status = 0;
				}
				
				// Nothing is evaluated or redrawn as "listening" until the start-up, trigger or
				// test delay has passed. Only the progress bar and number below keep updating in
				// the meantime.
				if (System.currentTimeMillis() > delay) {
					statusText.setText(R.string.audiomonitor_status_listening);
					statusContainer.setBackgroundResource(R.drawable.shape_status_green);
					statusImage.setImageResource(R.drawable.teddyanimation);
					teddyHappyAnimation = (AnimationDrawable) statusImage.getDrawable();
					teddyHappyAnimation.start();
					
					if (status < soundPressueThreshold) {
						thresholdExceededTimestamp = System.currentTimeMillis();
					} else {
						
						if (!testMode) {
							// thresholdExceededTimestamp is reset on every reading below the
							// threshold, so this only fires once the sound has stayed at or above
							// the threshold for more than minimumTimeBeforeTrigger milliseconds
							// without a break. With the fallback of 300 that is about a third of a
							// second.
							if ((thresholdExceededTimestamp + minimumTimeBeforeTrigger) < System.currentTimeMillis()) {
								Log.e(TAG, "callbacktype: " + callbackType);

								teddyHappyAnimation.stop();
								statusContainer.setBackgroundResource(R.drawable.shape_status_red);
								statusText.setText(R.string.audiomonitor_status_triggered);
								statusImage.setImageResource(R.drawable.teddybearsad);

								// Delay 30 seconds before listening again
								delay = System.currentTimeMillis() + 30000;
								audioAnalyzerThread.pause();
								// With pictures on, the notification is sent later from the
								// PICTURE_SENT_OK or PICTURE_SENT_FAILED message, after the
								// picture callback has handed the image to imageSenderThread.
								if (pictureMode == PICTURE_ON){
									takeAndSendPicture();
								}
								else {
									sendNotification(-1);
								}

							}
						} else {
							teddyHappyAnimation.stop();
							// Test mode only shows the triggered state for 3000 ms and never
							// notifies anyone or calls.
							delay = System.currentTimeMillis() + 3000;
							audioAnalyzerThread.delaySeconds(3);
							statusText.setText(R.string.audiomonitor_status_triggered_test);
							statusContainer.setBackgroundResource(R.drawable.shape_status_red);
							statusImage.setImageResource(R.drawable.teddybearsad);
						}
					}
				}
				progressBar.setProgress(status);
				sensitivityNoSwitcher.setText("" + status);

				setTimeSwitcher();
				
			} else if (m.getData().getInt(KEY_COMMAND) == PICTURE_SENT_OK) {
				if (m.getData().containsKey(KEY_PICTURE_ID)){
					sendNotification(m.getData().getInt(KEY_PICTURE_ID)); // Send the sms to the predefined number	
				} else {
					sendNotification(-1); // Picture ID not known!
				}				
				Log.d(TAG, "Picture sent ok");
			} else if (m.getData().getInt(KEY_COMMAND) == PICTURE_SENT_FAILED) {
				sendNotification(-1); // Picture not sent. Still alerting reciever, but without no image
				Log.d(TAG, "Picture NOT sent ok");
			}
		}
	};

	
	// Battery receiver that sends a low power sms when the battery level is low, unless in test mode
	private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (!testMode) {
				// Low-battery SMS messages are limited to one per 10 minutes. Repeated low-battery
				// broadcasts within that window are only logged.
				if (lowPowerMessageTimestamp <= System.currentTimeMillis()) {
					sendLowPowerSms(callbackMsisdn);
					lowPowerMessageTimestamp = System.currentTimeMillis() + (10 * 60 * 1000); // 10 min, everything is in milliseconds

				}
			}
			Log.d(TAG, "Battery level low");
		}
	};

	// Persistant reference to the picture which has been taken
	Camera.PictureCallback mPictureCallback = new Camera.PictureCallback() {
		public void onPictureTaken(byte[] imageData, android.hardware.Camera c) {
			mCamera.stopPreview();
			android.graphics.BitmapFactory.Options options = new android.graphics.BitmapFactory.Options();
			// An inSampleSize of 8 shrinks each side to one eighth, so a 640x480 capture decodes
			// to 80x60.
			options.inSampleSize = 8; // The higher the smaller image

			Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length, options);
			imageSenderThread.setBitmapAndReceiver(bitmap, callbackMsisdn);

			Thread ist = new Thread(imageSenderThread);
			ist.start();
			Log.d(TAG, "Image part done...");
		}
	};

	private void dismissDialogSafe(int id) {
		try {
			dismissDialog(id);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
