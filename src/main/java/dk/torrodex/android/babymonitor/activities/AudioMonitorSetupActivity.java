/*
 * Runs the setup screen for audio monitoring: it builds the settings fragment from stored values,
 * checks the SIM and airplane mode, and turns a start request into a running monitor. A start
 * request from the fragment, or an automatic start in onResume, is saved to DbHandler and copied
 * into the activity's fields. It is then checked for a phone number and routed to one permission
 * group by test mode, contact method, picture and flash. Granted permissions start the monitor at
 * once. Otherwise a rationale dialog or a system request runs first, and onConfirmClosed or
 * onRequestPermissionsResult resumes from the stored fields. Starting opens AudioMonitorActivity
 * and logs the chosen settings to analytics.
 */
package dk.torrodex.android.babymonitor.activities;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.ads.MobileAds;

import dk.torrodex.android.babymonitor.R;
import dk.torrodex.android.babymonitor.controllers.AudioController;
import dk.torrodex.android.babymonitor.fragments.AudioMonitorSetupFragment;
import dk.torrodex.android.babymonitor.fragments.DialogConfirmFragment;
import dk.torrodex.android.babymonitor.fragments.OnAudioMonitorSetupInterface;
import dk.torrodex.android.babymonitor.fragments.SelectContactInfoDialogFragment;
import dk.torrodex.android.babymonitor.models.DialogConfirmSetting;
import dk.torrodex.android.babymonitor.models.PermissionType;
import dk.torrodex.android.babymonitor.models.PhoneBookItem;
import dk.torrodex.android.babymonitor.services.Analytics;
import dk.torrodex.android.babymonitor.services.AnalyticsImpl;
import dk.torrodex.android.babymonitor.services.ContactSelectionService;
import dk.torrodex.android.babymonitor.services.DbHandler;
import dk.torrodex.android.babymonitor.services.PermissionManager;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the fragment's host through OnAudioMonitorSetupInterface, and as the listener for
 * confirm dialogs and for the phone number chooser, so replies from all three come back here and
 * are told apart by dialog id.
 */
public class AudioMonitorSetupActivity extends BaseActivity implements OnAudioMonitorSetupInterface,
		DialogConfirmFragment.OnConfirmDialogListener, SelectContactInfoDialogFragment.OnSelectContactInfoDialogListener {

	/**
	 * Boolean intent extra that onResume reads. It is removed after first use, so a later resume
	 * of the same intent does not start monitoring a second time.
	 */
	public static final String BUNDLE_AUTOMATIC_START = "BUNDLE_AUTOMATIC_START";

	private static final String TAG = AudioMonitorSetupActivity.class.getSimpleName();

	/**
	 * Window in milliseconds in which a second back press closes the screen.
	 */
	private static final long DELAY_BACKBUTTON = 4000;

	/**
	 * Request codes that onActivityResult switches on; the contact code is also handed to
	 * SelectContactInfoDialogFragment.
	 */
	private static final int REQUEST_CODE_SELECT_PHONENUMBER = 1000;
	private static final int REQUEST_CODE_UPGRADE = 1010;
	/**
	 * Dialog ids carried through DialogConfirmSetting and switched on in onConfirmClosed, so every
	 * value must stay distinct. All four SIM and airplane warnings share DIALOG_ID_SIM_MISSING.
	 */
	private static final int DIALOG_ID_SIM_MISSING = 1;
	private static final int DIALOG_ID_PERMISSION_CODE_AUDIO = 3;
	private static final int DIALOG_ID_PERMISSION_CODE_TEXT_PHONE_AUDIO_CAMERA = 4;
	private static final int DIALOG_ID_PERMISSION_CODE_PHONE_AUDIO = 5;
	private static final int DIALOG_ID_PERMISSION_CODE_TEXT_AUDIO = 6;
	private static final int DIALOG_ID_PERMISSION_CODE_TEXT_AUDIO_CAMERA = 7;
	private static final int DIALOG_ID_PERMISSION_CODE_TEXT_FLASH_AUDIO = 8;
	private static final int DIALOG_ID_PERMISSION_CODE_FLASH_AUDIO = 9;
	private static final int DIALOG_ID_UPDATED_TO_PREMIUM = 10;
	private static final int DIALOG_ID_PREMIUM_UPGRADE_REQUIRED = 11;
	private static final int DIALOG_ID_PERMISSION_CODE_PHONE_AUDIO_CAMERA = 15;
	private static final int DIALOG_ID_PERMISSION_CONTACTS_FLOW_SELECT_PHONENO = 2;
	/**
	 * Public, so callers outside this class can pass it through onShowDialog; a reply with this id
	 * is forwarded to the fragment.
	 */
	public static final int DIALOG_ID_SHOW_FLASH_LED_MESSAGE = 12;

    public static final int DIALOG_ID_SHOW_SMS_MIGRATION_DIALOG = 13;
    private static final int DIALOG_ID_MULTIPLE_SIM_DETECTED = 14;

	/**
	 * One tag is shared by the confirm dialogs and the phone number chooser.
	 */
	private static final String TAG_DIALOG_CONFIRM_FRAGMENT = "TAG_DIALOG_CONFIRM_FRAGMENT";

	private Analytics mAnalytics;
	private AudioMonitorSetupFragment mAudioMonitorSetupFragment;
	private AudioController mAudioController;
	private ContactSelectionService mContactSelectionService;
	private DbHandler mDbHandler;
	private PermissionManager mPermissionManager;
	private TelephonyManager mTelephonyManager;
	/**
	 * Starts at 0, so the first back press is always far more than DELAY_BACKBUTTON after it and
	 * shows the toast.
	 */
	private long mBackButtonTimestamp = 0;
	/**
	 * Set by startAudioDetection and never cleared; onResume reads it right after an automatic
	 * start to decide whether to finish.
	 */
	private boolean mMonitorStarted = false;

	//Store fragment values
	private boolean mTestMode;
	/**
	 * The last start request, kept so that a permission result or the multiple SIM confirmation,
	 * which arrive later through callbacks, can resume with the same settings.
	 */
	private String mReceiverMsisdn;
	private int mSoundPressureThreshold;
	private boolean mTakePicture;
	private int mContactMethod;
	private boolean mEnableFlash = false;
	private boolean mEnableVibration = false;
	private boolean mEnableLocalNotification = false;

	// Drawer open handler
	private Handler mDrawerOpenHandler;
	/**
	 * The open runnable posts the close runnable, so each first-run showing is one open followed
	 * by one close.
	 */
	private Runnable mDrawerOpenRunnable;
	private Handler mDrawerCloseHandler;
	private Runnable mDrawerCloseRunnable;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Analytics is initialised before the first logEvent call below.
		mAnalytics = new AnalyticsImpl();
		mAnalytics.init(this, getString(R.string.analytics_id));
		mAnalytics.logEvent(this, "Show audio monitor setup activity");
		MobileAds.initialize(this, "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX");
		setContentView(R.layout.activity_audiomonitorsetup);
		// Keeps the soft keyboard hidden when the screen opens.
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		mDbHandler = new DbHandler(this);
		onCreateNavigationAndToolbar(true);
		mPermissionManager = new PermissionManager();
		mContactSelectionService = new ContactSelectionService(this);
		mAudioController = AudioController.getInstance(this);
		mTelephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

		// Show the drawer briefly the first time
		if(mDbHandler.getData(DbHandler.SETUP_SHOW_DRAWER, true)){
			mDrawerOpenHandler = new Handler();
			mDrawerCloseHandler = new Handler();
			mDrawerOpenRunnable = new Runnable() {
				@Override
				public void run() {
					if (mDrawerLayout != null) {
						mDrawerLayout.openDrawer(Gravity.LEFT);
						// Closes the drawer 1000 ms after it opened.
						mDrawerCloseHandler.postDelayed(mDrawerCloseRunnable, 1000);
					}
				}
			};
			mDrawerCloseRunnable = new Runnable() {
				@Override
				public void run() {
					if (mDrawerLayout != null) {
						mDrawerLayout.closeDrawer(Gravity.LEFT);
					}
				}
			};
			// mDrawerLayout must already be non-null here, because it is dereferenced before the
			// null check on the observer.
			ViewTreeObserver vto = mDrawerLayout.getViewTreeObserver();
			if (vto != null) {
				vto.addOnPreDrawListener(new ShouldShowListener(mDrawerLayout));
			}
			// The flag is cleared at once, before the delayed open runs, so leaving the screen
			// quickly still skips the demo next time.
			mDbHandler.addData(DbHandler.SETUP_SHOW_DRAWER, false);
		}

        // Handle migration away from SMS
        if(mMigration.migrateFromSmsPermission()){
            // Show popup if SMS is selected as contact method
            if(mDbHandler.getData(DbHandler.AUDIOMONITOR_CONTACT_METHOD, 2) == 1){
                // The migration check runs before the fragment is built. A stored contact method
                // of 1 is replaced with 2 here, so the fragment below already receives 2.
                showConfirmDialog(DIALOG_ID_SHOW_SMS_MIGRATION_DIALOG,
                        "SMS",
                        "Google has removed the possibility to use SMS as contact method. " +
                                "Only phonecalls can be done now.",
                        false);
                // Set contact method to phone call
                mDbHandler.addData(DbHandler.AUDIOMONITOR_CONTACT_METHOD, 2);
            }
        }
		// The fragment is seeded from stored settings, with the defaults contact method 2, empty
		// number, threshold 80 and all switches off. The fifth value is read from numeric key 142
		// with default false.
		mAudioMonitorSetupFragment = AudioMonitorSetupFragment.newInstance(
				mDbHandler.getData(DbHandler.AUDIOMONITOR_CONTACT_METHOD, 2),
				mDbHandler.getData(DbHandler.AUDIOMONITORSETUP_MSISDN, ""),
				mDbHandler.getData(DbHandler.AUDIOMONITORSETUP_SOUNDPRESSURE, 80),
				mDbHandler.getData(DbHandler.AUDIOMONITORSETUP_TAKEPICTURE, false),
				mDbHandler.getData(142, false),
				mDbHandler.getData(DbHandler.AUDIOMONITOR_ENABLE_FLASH, false),
				mDbHandler.getData(DbHandler.AUDIOMONITOR_ENABLE_VIBRATION, false),
				mDbHandler.getData(DbHandler.AUDIOMONITOR_ENABLE_LOCAL_NOTIFICAITONS, false));

		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.content_frame, mAudioMonitorSetupFragment);
		// commitAllowingStateLoss does not throw if the activity state has already been saved.
		ft.commitAllowingStateLoss();
		boolean validated = true;
		// Only absent, PIN, PUK and network locked states show a warning. Any other state, such as
		// unknown, leaves validated true and goes on to the airplane check.
		switch (mTelephonyManager.getSimState()) {
			case TelephonyManager.SIM_STATE_READY:
				break;
			case TelephonyManager.SIM_STATE_ABSENT:
				validated = false;
				showConfirmDialog(DIALOG_ID_SIM_MISSING, getString(R.string.audiomonitorsetupactivity_warning_title), getString(R.string.audiomonitorsetupactivity_warning_no_sim), false);
				break;
			case TelephonyManager.SIM_STATE_PIN_REQUIRED:
				validated = false;
				showConfirmDialog(DIALOG_ID_SIM_MISSING, getString(R.string.audiomonitorsetupactivity_warning_title), getString(R.string.audiomonitorsetupactivity_warning_no_pin), false);
				break;
			case TelephonyManager.SIM_STATE_PUK_REQUIRED:
				validated = false;
				showConfirmDialog(DIALOG_ID_SIM_MISSING, getString(R.string.audiomonitorsetupactivity_warning_title),getString(R.string.audiomonitorsetupactivity_warning_no_puk), false);
			break;
			case TelephonyManager.SIM_STATE_NETWORK_LOCKED:
				validated = false;
				showConfirmDialog(DIALOG_ID_SIM_MISSING, getString(R.string.audiomonitorsetupactivity_warning_title), getString(R.string.audiomonitorsetupactivity_warning_network_locked), false);
			break;
		}
		if (validated) {
			// SIM is usable, check airplane mode
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
				final int airplaneMode = Settings.Global.getInt(
						getContentResolver(),
						Settings.Global.AIRPLANE_MODE_ON, 0);
				if(airplaneMode != 0){
					showConfirmDialog(DIALOG_ID_SIM_MISSING,
							getString(R.string.audiomonitorsetupactivity_warning_title),
							getString(R.string.audiomonitorsetupactivity_warning_airplanemode),
							false);
				}
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.e(TAG, "BM onResume");
		syncNavigationAndToolbar();
		// The callback may run on another thread, so finish() is posted to the UI thread. An
		// automatic start happens only when the service is not running, the intent carries
		// BUNDLE_AUTOMATIC_START as true, and the fragment exists. The extra is read once. The
		// activity closes itself only once it has handed over to the monitor screen; a permission
		// request or warning dialog keeps it open for the answer.
		mAudioController.isAudioControllerServiceRunning(new AudioController.OnAudioControllerActiveCallback() {
			@Override
			public void isRunning(boolean isRunning) {
				if (isRunning) {
					//Switch to audio monitor view
					showAudioDetector();
				} else {
					// Start automatically if the intent asks for it
					Bundle bundle = getIntent().getExtras();
					if (bundle != null) {
						Log.e(TAG, "BM isRunning: false. Start by intent");
						// getBoolean returns false when the key is absent, so only an explicit
						// true starts monitoring.
						if (bundle.getBoolean(BUNDLE_AUTOMATIC_START)) {
							if (mAudioMonitorSetupFragment != null) {
								getIntent().removeExtra(BUNDLE_AUTOMATIC_START);
								startAudioDetectionByIntent();
								if (mMonitorStarted) {
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											Log.e(TAG, "BM finish setup activity");
											finish();
										}
									});
								}
							}
						}
					}
				}
			}
		});
	}

	@Override
	protected String getToolbarTitle() {
		return getString(R.string.audiomonitorsetupactivity_title);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		// With the stamp at 10000 ms, a press at 12500 gives 2500, which is at most 4000, so the
		// screen finishes. A press at 15000 instead gives 5000, which shows the toast again and
		// moves the stamp to 15000.
		if (System.currentTimeMillis() - mBackButtonTimestamp > DELAY_BACKBUTTON) {
			showToast(getString(R.string.audiomontiorsetup_quit_message), Toast.LENGTH_SHORT);
			mBackButtonTimestamp = System.currentTimeMillis();
		} else {
			finish();
		}
	}

	/**
	 * Counts phone slots on API 23 and above; on older versions it always answers false, so the
	 * multiple SIM warning never shows there.
	 */
	private boolean isMultipleSimDevice(){
		boolean multipleSim = false;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
			TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			if(telManager.getPhoneCount() > 1){
				multipleSim = true;
			}
		}
		return multipleSim;
	}

	/**
	 * Answers false only on API 24 and above when no default voice subscription is set. Older
	 * versions, or a NullPointerException from the lookup, give true.
	 */
	private boolean isValidVoiceSubscription() {
		boolean validSubscription = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			try {
				SubscriptionManager manager = (SubscriptionManager) getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
				if (SubscriptionManager.getDefaultVoiceSubscriptionId() == SubscriptionManager.INVALID_SUBSCRIPTION_ID) {
					validSubscription = false;
				}
			}catch (NullPointerException e){
				validSubscription = true;
			}
		}
		return validSubscription;
	}

	/**
	 * Opens the system contact picker, whose result comes back to onActivityResult under
	 * REQUEST_CODE_SELECT_PHONENUMBER. A missing picker app or other runtime failure shows a toast
	 * instead of crashing.
	 */
	private void selectPhonenumber() {
		try{
			Intent intent = new Intent(Intent.ACTION_PICK);
			intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
			startActivityForResult(intent, REQUEST_CODE_SELECT_PHONENUMBER);
		}catch (ActivityNotFoundException e){
			Log.e(TAG, "Could not find activity to open contacts", e);
			showToast("Cannot open contacts");
		}catch (RuntimeException e){
			Log.e(TAG, "Runtime exception when opening contacts", e);
			showToast("Cannot open contacts");
		}
	}

	/**
	 * Each dialog reports back through onConfirmClosed with the dialogId given here. The decision
	 * flag is passed through unchanged to DialogConfirmSetting.
	 */
	private void showConfirmDialog(int dialogId, String title, String message, boolean decision) {
		DialogConfirmSetting setting = new DialogConfirmSetting(title, message, dialogId, decision);
		DialogConfirmFragment dialog = DialogConfirmFragment.newInstance(setting);
		dialog.show(getSupportFragmentManager(), TAG_DIALOG_CONFIRM_FRAGMENT);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		Log.e(TAG, "RequestCode: " + requestCode + ", grantResult: ");
		switch (requestCode) {
			// An empty result array, as when the request is interrupted, leaves the contact flow
			// silently unfinished.
			case PermissionManager.PERMISSION_CODE_CONTACTS_FLOW_SELECT_PHONENUMBER: {
				if (grantResults.length > 0) {
					if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
						showToast(getString(R.string.audiomonitorsetupactivity_permission_contacts_denied));
					} else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						Log.e(TAG, "Phonenumber: Granted in callback!");
						selectPhonenumber();
					}
				}
				break;
			}
			// Every monitoring permission code resumes the same way, from the fields stored by
			// onStartAudioMonitorService. It goes through validateBeforeStartingAudioDetction, so
			// a phone call start still meets the multiple SIM warning after permissions are
			// granted.
			case PermissionManager.PERMISSION_CODE_AUDIO:
			case PermissionManager.PERMISSION_CODE_TEXT_PHONE_AUDIO:
			case PermissionManager.PERMISSION_CODE_PHONE_AUDIO_CAMERA:
			case PermissionManager.PERMISSION_CODE_TEXT_AUDIO:
			case PermissionManager.PERMISSION_CODE_TEXT_AUDIO_CAMERA:
			case PermissionManager.PERMISSION_CODE_TEXT_PHONE_AUDIO_CAMERA:
			case PermissionManager.PERMISSION_CODE_TEXT_FLASH_AUDIO:
			case PermissionManager.PERMISSION_CODE_FLASH_AUDIO:
			case PermissionManager.PERMISSION_CODE_PHONE_AUDIO: {
				if (validatePermission(grantResults, permissions)) {
					validateBeforeStartingAudioDetction(mTestMode, mReceiverMsisdn, mSoundPressureThreshold, mTakePicture, mContactMethod, mEnableFlash, mEnableVibration, mEnableLocalNotification);
				}
			}
		}
	}

	@Override
	public boolean accessAllowed() {
		// Return premium status.
		return mPremium;
	}

	/**
	 * Walks the requested permissions in order and stops at the first denied one among camera,
	 * microphone, call phone, send SMS and read phone state, showing the toast for that
	 * permission. Permissions outside that list are not checked.
	 */
	private boolean validatePermission(int[] grantResults, String[] permissions) {
		// An empty result array, as when the request is cancelled, counts as not granted.
		if (grantResults.length > 0) {
			for (int i = 0; i < permissions.length; i++) {
				// For permissions RECORD_AUDIO and CAMERA with results GRANTED and DENIED, index 0
				// passes, and index 1 shows the camera toast and returns false.
				if (permissions[i].equalsIgnoreCase(Manifest.permission.CAMERA)) {
					if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
						showToast(getString(R.string.permission_missing_toast_camera));
						return false;
					}
				} else if (permissions[i].equalsIgnoreCase(Manifest.permission.RECORD_AUDIO)) {
					if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
						showToast(getString(R.string.permission_missing_toast_microphone));
						return false;
					}
				} else if (permissions[i].equalsIgnoreCase(Manifest.permission.CALL_PHONE)) {
					if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
						showToast(getString(R.string.permission_missing_toast_phone));
						return false;
					}
				} else if (permissions[i].equalsIgnoreCase(Manifest.permission.SEND_SMS)) {
					if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
						showToast(getString(R.string.permission_missing_toast_text));
						return false;
					}
				} else if (permissions[i].equalsIgnoreCase(Manifest.permission.READ_PHONE_STATE)) {
					if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
						showToast(getString(R.string.permission_missing_toast_text));
						return false;
					}
				}
			}
			// Reached when every listed permission in the request was granted.
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case REQUEST_CODE_SELECT_PHONENUMBER: {
				if (resultCode == Activity.RESULT_OK) {
					// The picked contact may carry zero, one or several numbers, and each count
					// takes a different path below.
					ArrayList<PhoneBookItem> contacts = mContactSelectionService.getPhoneNumberList(resultCode, data);
					if (contacts.size() == 0) {
						showToast(getString(R.string.audiomonitorsetupfragment_no_phonenumber_found), Toast.LENGTH_SHORT);
					} else if (contacts.size() == 1) {
						if (mAudioMonitorSetupFragment != null) {
							// A single number goes straight into the fragment's number field.
							mAudioMonitorSetupFragment.setPhoneNumber(contacts.get(0).getContactData());
						}
					} else {
						// Let the user pick one of the phone numbers
						SelectContactInfoDialogFragment dialog = SelectContactInfoDialogFragment.newInstance(contacts, REQUEST_CODE_SELECT_PHONENUMBER);
						dialog.show(getSupportFragmentManager(), TAG_DIALOG_CONFIRM_FRAGMENT);
					}
				}
				break;
			}
			case REQUEST_CODE_UPGRADE: {
				// A completed upgrade only shows a confirmation; its reply id is not handled in
				// onConfirmClosed.
				if(resultCode == Activity.RESULT_OK){
					// Transaction was completed
					showConfirmDialog(DIALOG_ID_UPDATED_TO_PREMIUM,
							getString(R.string.upgrade_dialog_title_complete),
							getString(R.string.upgrade_dialog_text_complete), false);
				}
				break;
			}
		}
	}

	/**
	 * Opens the monitor screen on top without finishing this one; only the automatic start path in
	 * onResume finishes this activity.
	 */
	private void showAudioDetector() {
		Log.e(TAG, "BM ShowAudioDetector");
		Intent intent = new Intent(this, AudioMonitorActivity.class);
		startActivity(intent);
	}

	@Override
	public void purchaseUpdated(boolean premium) {
		// Purchase updated. Update fragment with new state
		if(mAudioMonitorSetupFragment != null){
			mAudioMonitorSetupFragment.setPremium(mPremium);
		}
	}

	/**
	 * Final gate before starting: only contact method 2 can be held back, on a multi-slot device
	 * whose warning has not yet been shown.
	 */
	private void validateBeforeStartingAudioDetction(boolean testmode, String phoneno, int soundLevel, boolean takePicture, int contactMethod, boolean enableflash, boolean enableVibration, boolean enableLocalNotification) {
		// Warn once about multiple SIMs when calling
		if (contactMethod == 2) {
			// The flag is stored before the dialog shows, so the warning appears at most once. If
			// the user declines, nothing starts; the next attempt finds the flag set and starts
			// directly.
			if (isMultipleSimDevice() && !mDbHandler.getData(DbHandler.AUDIOMONITOR_DIALOG_MULTIPLE_SIM_SHOWN, false)) {
                mDbHandler.addData(DbHandler.AUDIOMONITOR_DIALOG_MULTIPLE_SIM_SHOWN, true);
                showConfirmDialog(DIALOG_ID_MULTIPLE_SIM_DETECTED,
                        getString(R.string.audiomonitorsetupactivity_warning_title),
                        getString(R.string.audiomonitorsetupactivity_warning_multiple_sim), true);
            } else {
				startAudioDetection(testmode, phoneno, soundLevel, takePicture, contactMethod, enableflash, enableVibration, enableLocalNotification);
			}
		} else {
			startAudioDetection(testmode, phoneno, soundLevel, takePicture, contactMethod, enableflash, enableVibration, enableLocalNotification);
		}
	}

	/**
	 * Starts the monitor through AudioController, then opens the monitor screen, counts the start
	 * and logs the settings.
	 */
	private void startAudioDetection(boolean testmode, String phoneno, int soundLevel, boolean takePicture, int contactMethod, boolean enableflash, boolean enableVibration, boolean enableLocalNotification) {
		//Start monitoring
		mAudioController.startAudioMonitor(testmode, phoneno, soundLevel, takePicture, contactMethod, false, enableflash, enableVibration, enableLocalNotification);
		// Set right after the controller call, so onResume, which reads it right after the same
		// synchronous chain, sees true only when a start actually happened.
		mMonitorStarted = true;
		//Call audio monitor screen
		showAudioDetector();
		// The startup count is raised and written back, so key 150 grows by one per
		// monitoring start.
		mDbHandler.addData(150, ++mNoOfStartups);
		// Log to analytics
		try{
			// The SMS entry is true only for contact method 1. A JSONException here only skips the
			// analytics event, because monitoring has already started.
			JSONObject obj = new JSONObject();
			obj.put("FLASH_LED", enableflash);
			obj.put("SMS", contactMethod == 1);
			obj.put("VIBRATION", enableVibration);
			obj.put("TESTMODE", testmode);
			obj.put("SOUNDPRESSURE_THRESHOLD", soundLevel);
			obj.put("PICTURE_ENABLED", takePicture);
			obj.put("LOCAL_NOTIFICATION", enableLocalNotification);
			mAnalytics.logEvent(this,"Start audio monitoring", obj);
		} catch (JSONException e) {
			Log.e(TAG, "Could not create json object");
		}
	}

	/**
	 * Persists the request, so the next onCreate and any automatic start read the same settings
	 * back.
	 */
	private void saveData(int contactMethod, String phoneno, int soundLevel, boolean takePicture, boolean enableflash, boolean enableVibration, boolean enableLocalNotification) {
		mDbHandler.addData(DbHandler.AUDIOMONITOR_CONTACT_METHOD, contactMethod);
		mDbHandler.addData(DbHandler.AUDIOMONITORSETUP_MSISDN, phoneno);
		mDbHandler.addData(DbHandler.AUDIOMONITORSETUP_SOUNDPRESSURE, soundLevel);
		mDbHandler.addData(DbHandler.AUDIOMONITORSETUP_TAKEPICTURE, takePicture);
		mDbHandler.addData(DbHandler.AUDIOMONITOR_ENABLE_FLASH, enableflash);
		mDbHandler.addData(DbHandler.AUDIOMONITOR_ENABLE_VIBRATION, enableVibration);
		mDbHandler.addData(DbHandler.AUDIOMONITOR_ENABLE_LOCAL_NOTIFICAITONS, enableLocalNotification);
	}

	/**
	 * Replays the stored settings through the normal start path with test mode forced off, so
	 * saveData writes back the values it just read.
	 */
	public void startAudioDetectionByIntent() {
		onStartAudioMonitorService(false,
				mDbHandler.getData(DbHandler.AUDIOMONITORSETUP_MSISDN, ""),
				mDbHandler.getData(DbHandler.AUDIOMONITORSETUP_SOUNDPRESSURE, 80),
				mDbHandler.getData(DbHandler.AUDIOMONITORSETUP_TAKEPICTURE, false),
				mDbHandler.getData(DbHandler.AUDIOMONITOR_CONTACT_METHOD, 2),
				mDbHandler.getData(DbHandler.AUDIOMONITOR_ENABLE_FLASH, false),
				mDbHandler.getData(DbHandler.AUDIOMONITOR_ENABLE_VIBRATION, false),
				mDbHandler.getData(DbHandler.AUDIOMONITOR_ENABLE_LOCAL_NOTIFICAITONS, false));
	}

	/**
	 * An empty number blocks the start unless test mode is on or contact method is 3. For example,
	 * an empty number with method 2 outside test mode shows the missing number toast and returns
	 * false.
	 */
	private boolean validateInput(String phoneNo, boolean testMode) {
		boolean valid = true;
		// Reads the mContactMethod field, so it must be assigned before this method is called.
		if(mContactMethod != 3 ){
			if (phoneNo.equals("") && !testMode) {
				valid = false;
				showToast(getString(R.string.audiomonitorsetupfragment_missing_phonenumber), Toast.LENGTH_SHORT);
			}
		}
		return valid;
	}

	@Override
	public void initiateUpgradeFlow() {
		// Initiate upgrade flow
		Intent intent = new Intent(this, UpgradeActivity.class);
		startActivityForResult(intent, REQUEST_CODE_UPGRADE);
	}

	@Override
	public void onStartAudioMonitorService(boolean testmode, String phoneno, int soundLevel, boolean takePicture, int contactMethod, boolean enableFlash, boolean enableVibration, boolean enableLocalNotification) {
		//Save data
		saveData(contactMethod, phoneno, soundLevel, takePicture, enableFlash, enableVibration, enableLocalNotification);
		//Store fragment data
		mTestMode = testmode;
		mReceiverMsisdn = phoneno;
		mSoundPressureThreshold = soundLevel;
		mTakePicture = takePicture;
		mContactMethod = contactMethod;
		mEnableFlash = enableFlash;
		mEnableVibration = enableVibration;
		mEnableLocalNotification = enableLocalNotification;

		// The number is read back from storage, which saveData has just written, and validateInput
		// relies on mContactMethod already being set above.
		boolean valid = validateInput(mDbHandler.getData(DbHandler.AUDIOMONITORSETUP_MSISDN, ""), mTestMode);
		if (valid) {
			// Validate permission
			PermissionType type;
			// Test mode is checked first and needs only the microphone. It starts directly and so
			// skips the multiple SIM warning.
			if (this.mTestMode) {
				type = mPermissionManager.checkPermission(this, PermissionManager.PERMISSION_CODE_AUDIO);
				if (type == PermissionType.GRANTED) {
					startAudioDetection(testmode, phoneno, soundLevel, takePicture, contactMethod, enableFlash, enableVibration, enableLocalNotification);
				} else if (type == PermissionType.REQUEST_PERMISSION_RATIONALE) {
					showConfirmDialog(DIALOG_ID_PERMISSION_CODE_AUDIO,
							getString(R.string.permission_rationale_title),
							getString(R.string.audiomonitorsetupfragment_rationale_audio), true);
				} else {
					ActivityCompat.requestPermissions(
							this,
							mPermissionManager.getManifestPermission(PermissionManager.PERMISSION_CODE_AUDIO),
							PermissionManager.PERMISSION_CODE_AUDIO);
				}
			} else if (this.mTakePicture && (this.mContactMethod == 2)) {
				Log.e(TAG, "BM mTakePicture, phonecall");
				// Validate permission
				type = mPermissionManager.checkPermission(this, PermissionManager.PERMISSION_CODE_PHONE_AUDIO_CAMERA);
				if (type == PermissionType.GRANTED) {
					validateBeforeStartingAudioDetction(testmode, phoneno, soundLevel, takePicture, contactMethod, enableFlash, enableVibration, enableLocalNotification);
				} else if (type == PermissionType.REQUEST_PERMISSION_RATIONALE) {
					showConfirmDialog(DIALOG_ID_PERMISSION_CODE_PHONE_AUDIO_CAMERA,
							getString(R.string.permission_rationale_title),
							getString(R.string.audiomonitorsetupfragment_rationale_phone_audio_camera_text), true);
				} else {
					ActivityCompat.requestPermissions(
							this,
							mPermissionManager.getManifestPermission(PermissionManager.PERMISSION_CODE_PHONE_AUDIO_CAMERA),
							PermissionManager.PERMISSION_CODE_PHONE_AUDIO_CAMERA);
				}
			} else if(!this.mTakePicture && (this.mContactMethod == 2)){
				Log.e(TAG, "BM !mTakePicture, phonecall");
				type = mPermissionManager.checkPermission(this, PermissionManager.PERMISSION_CODE_PHONE_AUDIO);
				if (type == PermissionType.GRANTED) {
					validateBeforeStartingAudioDetction(testmode, phoneno, soundLevel, takePicture, contactMethod, enableFlash, enableVibration, enableLocalNotification);
				} else if (type == PermissionType.REQUEST_PERMISSION_RATIONALE) {
					showConfirmDialog(DIALOG_ID_PERMISSION_CODE_PHONE_AUDIO,
							getString(R.string.permission_rationale_title),
							getString(R.string.audiomonitorsetupfragment_rationale_phone_audio), true);
				} else {
					ActivityCompat.requestPermissions(
							this,
							mPermissionManager.getManifestPermission(PermissionManager.PERMISSION_CODE_PHONE_AUDIO),
							PermissionManager.PERMISSION_CODE_PHONE_AUDIO);
				}
			} else if(!this.mTakePicture && (this.mContactMethod == 1)){
				Log.e(TAG, "BM !mTakePicture, SMS");
				type = mPermissionManager.checkPermission(this, PermissionManager.PERMISSION_CODE_TEXT_AUDIO);
				if (type == PermissionType.GRANTED) {
					startAudioDetection(testmode, phoneno, soundLevel, takePicture, contactMethod, enableFlash, enableVibration, enableLocalNotification);
				} else if (type == PermissionType.REQUEST_PERMISSION_RATIONALE) {
					showConfirmDialog(DIALOG_ID_PERMISSION_CODE_TEXT_AUDIO,
							getString(R.string.permission_rationale_title),
							getString(R.string.audiomonitorsetupfragment_rationale_text_audio), true);
				} else {
					ActivityCompat.requestPermissions(
							this,
							mPermissionManager.getManifestPermission(PermissionManager.PERMISSION_CODE_TEXT_AUDIO),
							PermissionManager.PERMISSION_CODE_TEXT_AUDIO);
				}
			} else if (this.mTakePicture && (this.mContactMethod == 1)) {
				Log.e(TAG, "BM mTakePicture, SMS");
				// Validate permission
				type = mPermissionManager.checkPermission(this, PermissionManager.PERMISSION_CODE_TEXT_AUDIO_CAMERA);
				if (type == PermissionType.GRANTED) {
					startAudioDetection(testmode, phoneno, soundLevel, takePicture, contactMethod, enableFlash, enableVibration, enableLocalNotification);
				} else if(type == PermissionType.REQUEST_PERMISSION_RATIONALE){
					showConfirmDialog(DIALOG_ID_PERMISSION_CODE_TEXT_AUDIO_CAMERA,
							getString(R.string.permission_rationale_title),
							getString(R.string.audiomonitorsetupfragment_rationale_text_audio_camerea), true);
				} else {
					ActivityCompat.requestPermissions(
							this,
							mPermissionManager.getManifestPermission(PermissionManager.PERMISSION_CODE_TEXT_AUDIO_CAMERA),
							PermissionManager.PERMISSION_CODE_TEXT_AUDIO_CAMERA);
				}
			} else if(enableFlash && (contactMethod == 1)){
				Log.e(TAG, "BM mEnableflash, SMS");
				type = mPermissionManager.checkPermission(this, PermissionManager.PERMISSION_CODE_TEXT_FLASH_AUDIO);
				if (type == PermissionType.GRANTED) {
					startAudioDetection(testmode, phoneno, soundLevel, takePicture, contactMethod, enableFlash, enableVibration, enableLocalNotification);
				} else if(type == PermissionType.REQUEST_PERMISSION_RATIONALE){
					showConfirmDialog(DIALOG_ID_PERMISSION_CODE_TEXT_FLASH_AUDIO,
							getString(R.string.permission_rationale_title),
							getString(R.string.audiomonitorsetupfragment_rationale_text_audio_camerea), true);
				} else {
					ActivityCompat.requestPermissions(
							this,
							mPermissionManager.getManifestPermission(PermissionManager.PERMISSION_CODE_TEXT_FLASH_AUDIO),
							PermissionManager.PERMISSION_CODE_TEXT_FLASH_AUDIO);
				}

			} else if (enableFlash) {
				Log.e(TAG, "BM mEnableflash");
				type = mPermissionManager.checkPermission(this, PermissionManager.PERMISSION_CODE_FLASH_AUDIO);
				if (type == PermissionType.GRANTED) {
					startAudioDetection(testmode, phoneno, soundLevel, takePicture, contactMethod, enableFlash, enableVibration, enableLocalNotification);
				} else if(type == PermissionType.REQUEST_PERMISSION_RATIONALE){
					showConfirmDialog(DIALOG_ID_PERMISSION_CODE_FLASH_AUDIO,
							getString(R.string.permission_rationale_title),
							getString(R.string.audiomonitorsetupfragment_rationale_audio_camera), true);
				} else {
					ActivityCompat.requestPermissions(
							this,
							mPermissionManager.getManifestPermission(PermissionManager.PERMISSION_CODE_FLASH_AUDIO),
							PermissionManager.PERMISSION_CODE_FLASH_AUDIO);
				}
			} else {
				// Covers any remaining method without flash and needs only the microphone. The
				// gate that follows starts directly, because the method here is never 2.
				Log.e(TAG, "BM None");
				type = mPermissionManager.checkPermission(this, PermissionManager.PERMISSION_CODE_AUDIO);
				if (type == PermissionType.GRANTED) {
					validateBeforeStartingAudioDetction(testmode, phoneno, soundLevel, takePicture, contactMethod, enableFlash, enableVibration, enableLocalNotification);
				} else if (type == PermissionType.REQUEST_PERMISSION_RATIONALE) {
					showConfirmDialog(DIALOG_ID_PERMISSION_CODE_AUDIO,
							getString(R.string.permission_rationale_title),
							getString(R.string.audiomonitorsetupfragment_rationale_audio), true);
				} else {
					ActivityCompat.requestPermissions(
							this,
							mPermissionManager.getManifestPermission(PermissionManager.PERMISSION_CODE_AUDIO),
							PermissionManager.PERMISSION_CODE_AUDIO);
				}
			}
		}
	}

	@Override
	public void onSelectPhoneNumber() {
		PermissionType type = mPermissionManager.checkPermission(this, PermissionManager.PERMISSION_CODE_CONTACTS_FLOW_SELECT_PHONENUMBER);
		if (type == PermissionType.GRANTED) {
			selectPhonenumber();
			// Logged only when access was already granted, not when the picker opens after a
			// permission callback.
			mAnalytics.logEvent(this, "Select phonenumber");
		} else if (type == PermissionType.REQUEST_PERMISSION_RATIONALE) {
			showConfirmDialog(DIALOG_ID_PERMISSION_CONTACTS_FLOW_SELECT_PHONENO,
					getString(R.string.permission_rationale_title),
					getString(R.string.audiomonitorsetupfragment_rationale_contacts), true);
		} else {
			ActivityCompat.requestPermissions(
					this,
					mPermissionManager.getManifestPermission(PermissionManager.PERMISSION_CODE_CONTACTS_FLOW_SELECT_PHONENUMBER),
					PermissionManager.PERMISSION_CODE_CONTACTS_FLOW_SELECT_PHONENUMBER);
		}
	}

	@Override
	public void onUpgradeToPremium() {
		// Upgrade to premium pressed
		initiateUpgradeFlow();
	}

	@Override
	public void onConsumePremium() {
		// Consume premium purchase
		consumePremium();
	}

	@Override
	public void onShowDialog(int dialogId, String title, String message, boolean decision) {
		// Show dialog asked for
		showConfirmDialog(dialogId, title, message, decision);
	}

	/**
	 * Waits until the drawer is about to draw for the first time, so the delayed open runs on a
	 * laid out view.
	 */
	private class ShouldShowListener implements ViewTreeObserver.OnPreDrawListener {

		private final DrawerLayout drawerLayout;

		private ShouldShowListener(DrawerLayout drawerLayout) {
			this.drawerLayout = drawerLayout;
		}

		@Override
		public boolean onPreDraw() {
			if (drawerLayout != null) {
				ViewTreeObserver vto = drawerLayout.getViewTreeObserver();
				if (vto != null) {
					// Removing itself first makes the demo run once, even though onPreDraw fires
					// before every frame.
					vto.removeOnPreDrawListener(this);
				}
			}
			mDrawerOpenHandler.postDelayed(mDrawerOpenRunnable, 1000);
			// Returning true lets the current frame draw.
			return true;
		}
	}

	@Override
	public void onConfirmClosed(boolean confirm, int id) {
		switch (id) {
			case DIALOG_ID_PERMISSION_CODE_TEXT_PHONE_AUDIO_CAMERA:
				// Each rationale dialog, once confirmed, asks for the same permission group that
				// triggered it; the answer then arrives in onRequestPermissionsResult. Declining
				// drops the start request.
				if (confirm) {
					ActivityCompat.requestPermissions(
							this,
							mPermissionManager.getManifestPermission(PermissionManager.PERMISSION_CODE_TEXT_PHONE_AUDIO_CAMERA),
							PermissionManager.PERMISSION_CODE_TEXT_PHONE_AUDIO_CAMERA);
				}
				break;
			case DIALOG_ID_PERMISSION_CODE_PHONE_AUDIO:
				if (confirm) {
					ActivityCompat.requestPermissions(
							this,
							mPermissionManager.getManifestPermission(PermissionManager.PERMISSION_CODE_PHONE_AUDIO),
							PermissionManager.PERMISSION_CODE_PHONE_AUDIO);
				}
				break;
			case DIALOG_ID_PERMISSION_CODE_AUDIO:
				if (confirm) {
					ActivityCompat.requestPermissions(
							this,
							mPermissionManager.getManifestPermission(PermissionManager.PERMISSION_CODE_AUDIO),
							PermissionManager.PERMISSION_CODE_AUDIO);
				}
				break;
			case DIALOG_ID_PERMISSION_CODE_TEXT_AUDIO:
				if (confirm) {
					ActivityCompat.requestPermissions(
							this,
							mPermissionManager.getManifestPermission(PermissionManager.PERMISSION_CODE_TEXT_AUDIO),
							PermissionManager.PERMISSION_CODE_TEXT_AUDIO);
				}
				break;
			case DIALOG_ID_PERMISSION_CODE_TEXT_AUDIO_CAMERA:
				if (confirm) {
					ActivityCompat.requestPermissions(
							this,
							mPermissionManager.getManifestPermission(PermissionManager.PERMISSION_CODE_TEXT_AUDIO_CAMERA),
							PermissionManager.PERMISSION_CODE_TEXT_AUDIO_CAMERA);
				}
				break;
			case DIALOG_ID_PERMISSION_CODE_TEXT_FLASH_AUDIO:
				if (confirm) {
					ActivityCompat.requestPermissions(
							this,
							mPermissionManager.getManifestPermission(PermissionManager.PERMISSION_CODE_TEXT_FLASH_AUDIO),
							PermissionManager.PERMISSION_CODE_TEXT_FLASH_AUDIO);
				}
				break;
			case DIALOG_ID_PERMISSION_CODE_FLASH_AUDIO:
				if (confirm) {
					ActivityCompat.requestPermissions(
							this,
							mPermissionManager.getManifestPermission(PermissionManager.PERMISSION_CODE_FLASH_AUDIO),
							PermissionManager.PERMISSION_CODE_FLASH_AUDIO);
				}
				break;
			case DIALOG_ID_PERMISSION_CODE_PHONE_AUDIO_CAMERA:
				if (confirm) {
					ActivityCompat.requestPermissions(
							this,
							mPermissionManager.getManifestPermission(PermissionManager.PERMISSION_CODE_PHONE_AUDIO_CAMERA),
							PermissionManager.PERMISSION_CODE_PHONE_AUDIO_CAMERA);
				}
				break;
			case DIALOG_ID_PERMISSION_CONTACTS_FLOW_SELECT_PHONENO:
				if (confirm) {
					ActivityCompat.requestPermissions(
							this,
							mPermissionManager.getManifestPermission(PermissionManager.PERMISSION_CODE_CONTACTS_FLOW_SELECT_PHONENUMBER),
							PermissionManager.PERMISSION_CODE_CONTACTS_FLOW_SELECT_PHONENUMBER);
				}
				break;
			// SIM and airplane warnings are informational only, so either answer is ignored.
			case DIALOG_ID_SIM_MISSING:
				break;
			case DIALOG_ID_PREMIUM_UPGRADE_REQUIRED:
				// Confirming opens the upgrade screen, just as initiateUpgradeFlow does.
				if(confirm){
					// Call upgrade flow
					Intent intent = new Intent(this, UpgradeActivity.class);
					startActivityForResult(intent, REQUEST_CODE_UPGRADE);
				}
				break;
			case DIALOG_ID_SHOW_FLASH_LED_MESSAGE:
				// The flash LED message belongs to the fragment, so its reply is passed back with
				// the same id.
				if(mAudioMonitorSetupFragment != null){
					mAudioMonitorSetupFragment.dialogClosed(id, confirm);
				}
				break;
			case DIALOG_ID_MULTIPLE_SIM_DETECTED:
				// User confirmed the multiple SIM warning
				if(confirm){
					startAudioDetection(mTestMode, mReceiverMsisdn, mSoundPressureThreshold, mTakePicture, mContactMethod, mEnableFlash, mEnableVibration, mEnableLocalNotification);
				}
				break;
		}
	}

	@Override
	public void onContactSelected(boolean cameFromSearchField, String value, int position) {
		Log.e(TAG, "contactData: " + value);
		if(mAudioMonitorSetupFragment != null){
			mAudioMonitorSetupFragment.setPhoneNumber(value);
		}
	}
}
