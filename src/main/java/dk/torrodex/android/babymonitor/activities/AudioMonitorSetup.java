package dk.torrodex.android.babymonitor.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextSwitcher;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import dk.torrodex.android.babymonitor.R;
import dk.torrodex.android.babymonitor.models.PhoneBookEntryItem;
import dk.torrodex.android.babymonitor.services.DbHandler;
import dk.torrodex.android.babymonitor.services.PreferenceHandler;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * Activity for starting audio monitor
 * 
 */

public class AudioMonitorSetup extends Activity implements 	SeekBar.OnSeekBarChangeListener, ViewSwitcher.ViewFactory {

	/**
	 * Tag used for the log calls in this activity.
	 */
	private static final String TAG = AudioMonitorSetup.class.getSimpleName();
	
	public static final String KEY_START_IMMEDIATLY = "STARTIMMEDIATLY";
	/**
	 * Not used in this class.
	 */
	public static final int RESUMED_FROM_DIAL = 5;
	
	/**
	 * Request code for the monitor run; the result it returns triggers the sleep log prompt.
	 */
	public static final int ADD_TO_SLEEP_LOG = 2;
	
	// Audio monitor setup interface objects
	private EditText editTextMsisdnInput = null;
	private int seekBarValue = 0;
	private HashMap<String, PhoneBookEntryItem> phoneBookEntryItemList = null;
	private PhoneBookEntryItem selectedPhoneBookEntry = null;
	private ImageButton selectPhoneNumberButton = null;
	private Button startAudioMonitorButton = null;
	private Button startAudioMonitorTestButton = null;

	// Audio monitor radio buttons
	private RadioButton radioCall = null;
	private RadioButton radioSMS = null;
	private RadioButton radioPictureOn = null;
	private RadioButton radioPictureOff = null;
	
	// Audio monitor settings (callback type: 2 = call, 1 = SMS; picture mode: 11 = off, 12 = on)
	private int callbackType = AudioMonitor.CALLBACK_PHONECALL;
	/**
	 * Test mode always sends 11, whatever value this holds.
	 */
	private int pictureMode = AudioMonitor.PICTURE_OFF;
	
	
	// Handles to manipulate contact data
 	private static final int PICK_CONTACT = 0;
 	/**
 	 * Not used in this class.
 	 */
 	public static final int RESULT_FINISHED = 234234;
	
 	private static final int DIALOG_ADD_MORE_RECEIVERS = 1;
 	private static final int DIALOG_ADD_TO_SLEEP_LOG = 4;

	/**
	 * Kept from onCreateOptionsMenu but never read here.
	 */
	private Menu mMenu;
 	
	// Handles to various seek bar operations
    public SeekBar sensitivitySeekBar;
    private TextSwitcher sensitivityNoSwitcher;

    private DbHandler dbHandler;

    // Used for timing used by a sleep log entry
	private long babymonitorStartTime = 0L;
	private long babymonitorStopTime = 0L;
	/**
	 * Null until a monitor run starts; the sleep log dialog falls back to the current time.
	 */
	private Calendar babyMonitorStartCal = null;
	
	private PreferenceHandler mPreferenceHandler;

	/** Offer to add the monitored period to the sleep log when monitoring ends? */
	private boolean addToSleeplog = true;
	
	/** Should the speaker on the phone be enabled during calls */
	private boolean mEnableSpeaker = false;
	
	/** Manager used to set speaker mode */
	private AudioManager audioManager;
	
	/**********************************************************************
	* onCreate(...)
	* 
	* This method is called when the activity is created.
	* 
	*/
    @Override
	public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
		setScreen();
        setContentView(R.layout.audiomonitorsetup);

        mPreferenceHandler = new PreferenceHandler(this);
        
        // Read again in onResume, so a change made in the advanced settings applies without a
        // restart.
        addToSleeplog = mPreferenceHandler.getData("audiomonitor_addtosleeplog",true,true);
        
        dbHandler = new DbHandler(this);
        
        // Keeps the keyboard hidden on open, even though the number field could take focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        
        // Initialize resources for sound pressure threshold 
        sensitivitySeekBar = (SeekBar) findViewById(R.id.SoundSensitivity);
        // Database keys are 1 callback type, 2 number, 3 threshold and 5 picture mode, with 80,
        // "", 2 and 11 as defaults here.
        sensitivitySeekBar.setProgress(dbHandler.getData(DbHandler.AUDIOMONITORSETUP_SOUNDPRESSURE, 80));
        sensitivitySeekBar.setOnSeekBarChangeListener(this);
        // Must match the bar's start value; otherwise the first onProgressChanged would see a
        // change.
        seekBarValue = dbHandler.getData(DbHandler.AUDIOMONITORSETUP_SOUNDPRESSURE, 80);
       
        // TextSwitcher to show value of sound pressure threshold
        sensitivityNoSwitcher = (TextSwitcher) findViewById(R.id.switcher);
        // setFactory must come before setText, because the switcher builds its two views from
        // makeView.
        sensitivityNoSwitcher.setFactory(this);
        Animation in = AnimationUtils.loadAnimation(this,android.R.anim.fade_in);
        Animation out = AnimationUtils.loadAnimation(this,android.R.anim.fade_out);
        sensitivityNoSwitcher.setInAnimation(in);
        sensitivityNoSwitcher.setOutAnimation(out);
        sensitivityNoSwitcher.setText(""+dbHandler.getData(DbHandler.AUDIOMONITORSETUP_SOUNDPRESSURE,80));
        
        
        // Input interface object for call back number
        editTextMsisdnInput = (EditText) findViewById(R.id.audiomonitorsetup_msisdn_input);
        editTextMsisdnInput.setText(dbHandler.getData(DbHandler.AUDIOMONITORSETUP_MSISDN,""));
        selectPhoneNumberButton = (ImageButton) findViewById(R.id.audiomonitorsetup_msisdn_addnumber);
        selectPhoneNumberButton.setOnClickListener(addReceiverListener);
        phoneBookEntryItemList = new HashMap<String, PhoneBookEntryItem>();

        // Initialize button objects 
        startAudioMonitorButton = (Button) findViewById(R.id.audiomonitorsetup_button_start);
        startAudioMonitorButton.setOnClickListener(startAudioMonitorListener);
        startAudioMonitorTestButton = (Button) findViewById(R.id.audiomonitorsetup_button_test);
        startAudioMonitorTestButton.setOnClickListener(startAudioMonitorTestListener);
        
        // Initialize radio buttons and their states
        radioCall = (RadioButton) findViewById(R.id.audiomonitorsetup_radio_call);
        radioCall.setOnClickListener(radioButtonCallTypeMsisdn);
        radioSMS = (RadioButton) findViewById(R.id.audiomonitorsetup_radio_sms);
        radioSMS.setOnClickListener(radioButtonCallTypeSMS);
        
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        
        // Any stored value other than 2 is treated as SMS.
        if ( dbHandler.getData(DbHandler.AUDIOMONITORSETUP_CALLTYPE, AudioMonitor.CALLBACK_PHONECALL) == AudioMonitor.CALLBACK_PHONECALL ) {
        	radioCall.setChecked(true);
        	radioSMS.setChecked(false);
        	callbackType = AudioMonitor.CALLBACK_PHONECALL;
        }
        else {
        	radioCall.setChecked(false);
        	radioSMS.setChecked(true);
        	callbackType = AudioMonitor.CALLBACK_SMS;
        }
       
        // Radio button for picture mode
        radioPictureOn = (RadioButton) findViewById(R.id.audiomonitorsetup_radio_picture_yes);
        radioPictureOn.setOnClickListener(radioButtonTakePictureOn);
        radioPictureOff = (RadioButton) findViewById(R.id.audiomonitorsetup_radio_picture_no);
        radioPictureOff.setOnClickListener(radioButtonTakePictureOff);
        
        // Initiate picture mode to last used
        if ( dbHandler.getData(DbHandler.AUDIOMONITORSETUP_PICTUREMODE, AudioMonitor.PICTURE_OFF) == AudioMonitor.PICTURE_OFF ) {
        	radioPictureOff.setChecked(true);
        	radioPictureOn.setChecked(false);
        	pictureMode = AudioMonitor.PICTURE_OFF;
        } else {
        	radioPictureOff.setChecked(false);
        	radioPictureOn.setChecked(true);
        	pictureMode = AudioMonitor.PICTURE_ON;
        }
        
        this.mEnableSpeaker  = mPreferenceHandler.getData("audiomonitor_enableexternalspeaker", false, true);
        
        // Start monitoring right away if requested by the caller
        if ( getIntent().getBooleanExtra(KEY_START_IMMEDIATLY, false) )
        	startAudioMonitorActiveMode();
        
	}

	@Override
	public void onResume () {
		super.onResume();
		Log.e(TAG,"onresume");
		// Preferences may have changed in AudioMonitorSetupAdvanced while this activity was
		// paused.
		this.addToSleeplog  = mPreferenceHandler.getData("audiomonitor_addtosleeplog",true,true);
		this.mEnableSpeaker  = mPreferenceHandler.getData("audiomonitor_enableexternalspeaker", false, true);	
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Ensure that speakers are turned off
		if ( audioManager.isSpeakerphoneOn() )
			audioManager.setSpeakerphoneOn(false);
		
	}
	
	/**
	 * Create instance of a textview
	 *
	 */
	@Override
	public View makeView() {
     	// Inflated without a parent; the TextSwitcher adds the view itself.
     	View row = LayoutInflater.from(this).inflate(R.layout.audiomonitorsetup_textswitch,null,false);
        return row;
    }

    public void setScreen() { 
		// Remove title bar and lock to portrait
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}
	
	
	public void onClickShowHelp(View v) {
        Intent i = new Intent(this, ShowTextActivity.class);
        i.putExtra("HEADLINEID", R.string.helptext_headline); // Id for headline of view window
        i.putExtra("TEXTID", R.string.helptext_text);         // Id for text of view window
        
        startActivity(i);
	}
	


	/**
	 * OnSeekBarChangeListener: shows the new threshold value when it changes
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		
		// Value changed, notify and update text view
		if ( seekBarValue != progress ) { 
			sensitivityNoSwitcher.setText(""+progress);
			seekBarValue=progress;
		} 
	} 
	 
	/** 
	 * OnSeekBarChangeListener not used
	 * 
	 */
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	/**
	 * OnSeekBarChangeListener not used
	 * 
	 */
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	/**
	 * Called after the contact picker or the audio monitor returns
	 */
	@Override
	public void onActivityResult(int reqCode, int resultCode, Intent data) {
		super.onActivityResult(reqCode, resultCode, data);
		
		switch (reqCode) {
		case (PICK_CONTACT):
			
			// A cancelled pick leaves the number field as it is.
			if (resultCode == Activity.RESULT_OK) {
				
				// Clear the hashmap for receivers (-numbers)
				phoneBookEntryItemList.clear();
				
				
				Uri contactData = data.getData();
				// managedQuery hands the cursor to the activity, so it is not closed here, unlike
				// phones.
				Cursor c = managedQuery(contactData, null, null, null, null);
				if (c.moveToFirst()) {
					String id = c.getString(c.getColumnIndex(ContactsContract.Contacts._ID));
					
					String hasPhone = c.getString(c
							.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
					
					String name = c
							.getString(c
									.getColumnIndexOrThrow(
											ContactsContract.Contacts.DISPLAY_NAME));

					
					// Contact does have a number
					if (hasPhone.equalsIgnoreCase("1")) {
						Cursor phones = getContentResolver().query(
							ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
							null,
							ContactsContract.CommonDataKinds.Phone.CONTACT_ID
									+ " = ?", new String[] { id }, null);
						
						while (phones.moveToNext()) {
							String number = phones
									.getString(phones
											.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
							String type = phones
									.getString(phones
											.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
						
							// Create new item and add data
							PhoneBookEntryItem pbei = new PhoneBookEntryItem();
							pbei.setName(name);
							pbei.setMsisdn(number);
							
							// Set phone number type
							if ("2".equalsIgnoreCase(type)) pbei.setPhoneNumberType(ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
							else if ("1".equalsIgnoreCase(type)) pbei.setPhoneNumberType(ContactsContract.CommonDataKinds.Phone.TYPE_HOME);
							else if ("20".equalsIgnoreCase(type)) pbei.setPhoneNumberType(ContactsContract.CommonDataKinds.Phone.TYPE_MMS); 
							else if ("10".equalsIgnoreCase(type)) pbei.setPhoneNumberType(ContactsContract.CommonDataKinds.Phone.TYPE_COMPANY_MAIN);
							else if ("3".equalsIgnoreCase(type)) pbei.setPhoneNumberType(ContactsContract.CommonDataKinds.Phone.TYPE_WORK);
							else if ("12".equalsIgnoreCase(type)) pbei.setPhoneNumberType(ContactsContract.CommonDataKinds.Phone.TYPE_MAIN);
							else if ("17".equalsIgnoreCase(type)) pbei.setPhoneNumberType(ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE); 
							else if ("0".equalsIgnoreCase(type)) pbei.setPhoneNumberType(ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM);
							else pbei.setPhoneNumberType(ContactsContract.CommonDataKinds.Phone.TYPE_OTHER);
	
							// The map is keyed by the raw type code, which setEditTextMsisdnInput
							// looks up; a further number of a type already held is keyed by type
							// and number, so the choice dialog still lists it. Unlisted types are
							// still keyed by their own code, not by TYPE_OTHER.
							phoneBookEntryItemList.put(phoneBookEntryItemList.containsKey(type + "") ? type + "/" + number : type + "",pbei);
							
						}
						phones.close();
					}
				}
				
				// Set Msisdn based one several options
				// - A single entry
				// - More entries, first is shown, other can be chosen
				// - no entries, field is cleared
				setEditTextMsisdnInput( phoneBookEntryItemList );
				
				// removeDialog forces onCreateDialog to run again, so the list shows the current
				// contact rather than a cached dialog.
				if ( phoneBookEntryItemList.size() > 1 ) {
					removeDialog(DIALOG_ADD_MORE_RECEIVERS);
					showDialog(DIALOG_ADD_MORE_RECEIVERS);
				}
			}
			break;
			
		case (ADD_TO_SLEEP_LOG): 
			// Ask the user whether the monitored period should be added to the sleep log
			
			if ( addToSleeplog ) {
				
				babymonitorStopTime = System.currentTimeMillis();
				
				Log.e("AudioMonitorSetup","add to sleeplog");
				
				showDialog(DIALOG_ADD_TO_SLEEP_LOG);
				
			}
			
			break;
			
		default:
			break;
			
		}
		return;
	} // End onActivityResult()	
	
	 // Called first time user clicks on the menu button
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        
		mMenu = menu;
		
		MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.advancedsetupmenu, menu);

	    return true;
    }
	
	// Callback method to be invoked when an item in this Menu has been selected. 
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	switch ( item.getItemId() ) {
    	case R.id.advancedsetupmenu_advancedsetup:
    		Intent i = new Intent(this, AudioMonitorSetupAdvanced.class);
    		startActivity(i);
    		return true;
    	default:
            if (item.hasSubMenu()) {
                return false;
            } else {
                Toast.makeText(this, item.getTitle(), Toast.LENGTH_SHORT).show();
                return true;
            }
    	}
    	
    }
	

	/*
	 * Sets data to field msisdn input 
	 */
	private void setEditTextMsisdnInput(HashMap<String, PhoneBookEntryItem> phoneBookEntryItemList) {
		
		// Choose value based on priority, first mobile, then others 
		// Mobile
		if ( phoneBookEntryItemList.containsKey(ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE + "")) {
			PhoneBookEntryItem pbei = phoneBookEntryItemList.get(ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE +"");
			editTextMsisdnInput.setText(pbei.getMsisdn());
			selectedPhoneBookEntry = pbei; 
		}
		// MMS
		else if ( phoneBookEntryItemList.containsKey(ContactsContract.CommonDataKinds.Phone.TYPE_MMS +"")) {
			PhoneBookEntryItem pbei = phoneBookEntryItemList.get(ContactsContract.CommonDataKinds.Phone.TYPE_MMS +"");
			editTextMsisdnInput.setText(pbei.getMsisdn());
			selectedPhoneBookEntry = pbei; 
		}
		// Custom 
		else if ( phoneBookEntryItemList.containsKey(ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM + "")) {
			PhoneBookEntryItem pbei = phoneBookEntryItemList.get(ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM +"");
			editTextMsisdnInput.setText(pbei.getMsisdn());
			selectedPhoneBookEntry = pbei; 
		}
		// Work mobile
		else if ( phoneBookEntryItemList.containsKey(ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE + "")) {
			PhoneBookEntryItem pbei = phoneBookEntryItemList.get(ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE +"");
			editTextMsisdnInput.setText(pbei.getMsisdn());
			selectedPhoneBookEntry = pbei; 
		}
		// Main
		else if ( phoneBookEntryItemList.containsKey(ContactsContract.CommonDataKinds.Phone.TYPE_MAIN + "")) {
			PhoneBookEntryItem pbei = phoneBookEntryItemList.get(ContactsContract.CommonDataKinds.Phone.TYPE_MAIN +"");
			editTextMsisdnInput.setText(pbei.getMsisdn());
			selectedPhoneBookEntry = pbei; 
		}
		// Other
		else if ( phoneBookEntryItemList.containsKey(ContactsContract.CommonDataKinds.Phone.TYPE_OTHER + "")) {
			PhoneBookEntryItem pbei = phoneBookEntryItemList.get(ContactsContract.CommonDataKinds.Phone.TYPE_OTHER +"");
			editTextMsisdnInput.setText(pbei.getMsisdn());
			selectedPhoneBookEntry = pbei; 
		}
		else {
			// This path runs when the picked contact has no number of the types above, and clears
			// any number entered earlier.
			editTextMsisdnInput.setText(""); // Empty text field
				
			Context context = getApplicationContext(); 
	    	CharSequence text = getText(R.string.audiomonitorsetup_toast_novalidnumber);
	    	int duration = Toast.LENGTH_SHORT; 
		    Toast toast = Toast.makeText(context, text, duration); 
		    toast.setGravity(Gravity.CENTER, 0, 0); 
		    toast.show(); 
		}

	}
	
	
	
	/*
	 * OnClick event listener for call type radio button: phone call 
	 * Updates call type
	 */
	private View.OnClickListener radioButtonCallTypeMsisdn = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			callbackType = AudioMonitor.CALLBACK_PHONECALL;
			return;
		}
	};
	
	/*
	 * OnClick event listener for call type radio button: sms
	 * Updates call type
	 */
	private View.OnClickListener radioButtonCallTypeSMS = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			callbackType = AudioMonitor.CALLBACK_SMS;
			return;
		}
	}; 
	/*
	 * OnClick event listener for taking pictures: yes
	 * 
	 */
	private View.OnClickListener radioButtonTakePictureOn = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			pictureMode = AudioMonitor.PICTURE_ON;
			return;
		}
	};
	
	/*
	 * OnClick event listener for taking pictures: no
	 * 
	 */
	private View.OnClickListener radioButtonTakePictureOff = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			pictureMode = AudioMonitor.PICTURE_OFF;
			return;
		}
	};
	
	/*
	 * OnClick event listener for call back number: Add another receiver (number) 
	 * Shows the contact picker; the result is handled in onActivityResult
	 */
	private View.OnClickListener addReceiverListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Create intent to contact book
			Intent i = new Intent(Intent.ACTION_PICK);
			// The result comes back with the PICK_CONTACT request code.
			i.setType("vnd.android.cursor.dir/contact");
			startActivityForResult(i, PICK_CONTACT);
		} 
	};
	
	/*
	 * OnClick event listener for button: Start audio monitoring
	 */
	private View.OnClickListener startAudioMonitorListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			startAudioMonitorActiveMode();
			return;
		}
	}; 
	
	/*
	 * OnClick event listener for button: Test audio monitoring
	 */
	private View.OnClickListener startAudioMonitorTestListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			startAudioMonitorTestMode();  
			return;
		}
	};
	
	/*
	 * Method ( callback ) for starting audio monitor in active mode, i.e. sending notifications if
	 * the sound pressure rises above threshold 
	 */
	private void startAudioMonitorActiveMode() {
		
		// Check that a phone number is entered
		// if empty number, display error message
		if ( !editTextMsisdnInput.getText().toString().equalsIgnoreCase("") ) { 
			Intent i = new Intent(this, AudioMonitor.class);
			i.putExtra("CALLBACKTYPE", callbackType);					// Phonecall or SMS
			i.putExtra("PICTUREMODE", pictureMode);
			i.putExtra("SOUNDPRESSURETHRESHOLD", seekBarValue);			// Value for threashold to start callback 
			i.putExtra("CALLBACKNO", editTextMsisdnInput.getText().toString()); // Number to perform callback to 
			i.putExtra("TESTMODE", false);								// Active services as an monitoring device
			
			// Update database
			dbHandler.addData(DbHandler.AUDIOMONITORSETUP_CALLTYPE,callbackType);
			dbHandler.addData(DbHandler.AUDIOMONITORSETUP_MSISDN,editTextMsisdnInput.getText().toString());
			dbHandler.addData(DbHandler.AUDIOMONITORSETUP_SOUNDPRESSURE,seekBarValue);
			dbHandler.addData(DbHandler.AUDIOMONITORSETUP_PICTUREMODE,pictureMode);

			
			// Remember start time for activity if to be used by calling sleep log application
			babymonitorStartTime  = System.currentTimeMillis();
			babyMonitorStartCal = Calendar.getInstance();
			
			// Set speaker ( rather than earplug ) default
			if ( callbackType == AudioMonitor.CALLBACK_PHONECALL && this.mEnableSpeaker )
				this.audioManager.setSpeakerphoneOn(true);
			
			// The request code makes the return of the monitor prompt for a sleep log entry.
			startActivityForResult(i, ADD_TO_SLEEP_LOG);

		} 
		else {
    		Context context = getApplicationContext(); 
	    	CharSequence text = getText(R.string.audiomonitorsetup_toast_nonumberentered); 
	    	int duration = Toast.LENGTH_SHORT; 
		    Toast toast = Toast.makeText(context, text, duration); 
		    toast.show(); 
		}
		
		return;
		
	}

	/*
	 * Method ( callback ) for starting audio monitor in test mode, with picture mode off
	 */
	public void startAudioMonitorTestMode () {
		Intent i = new Intent(this, AudioMonitor.class);

		i.putExtra("CALLBACKTYPE", callbackType);
		i.putExtra("SOUNDPRESSURETHRESHOLD", seekBarValue);
		i.putExtra("CALLBACKNO", editTextMsisdnInput.getText().toString());
		i.putExtra("PICTUREMODE", AudioMonitor.PICTURE_OFF);
		i.putExtra("TESTMODE", true);

		// Update database
		dbHandler.addData(DbHandler.AUDIOMONITORSETUP_CALLTYPE,callbackType);
		dbHandler.addData(DbHandler.AUDIOMONITORSETUP_MSISDN,editTextMsisdnInput.getText().toString());
		dbHandler.addData(DbHandler.AUDIOMONITORSETUP_SOUNDPRESSURE,seekBarValue);
		// Stores the selected picture mode, even though this run is sent 11.
		dbHandler.addData(DbHandler.AUDIOMONITORSETUP_PICTUREMODE,pictureMode);
		
		startActivity(i);
		return;
	}  
	
	/**
	 * Labels match the types that setEditTextMsisdnInput can choose; any other type shows
	 * "Unknown".
	 */
	private String getPhoneTypeDescription (int phoneTypeCode) {
		String s;
		switch (phoneTypeCode) {
		case ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM: 		s="Voice"; 		break;
		case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE: 		s="Mobile"; 	break;
		case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER: 		s="Other"; 		break;
		case ContactsContract.CommonDataKinds.Phone.TYPE_MAIN: 			s="Main"; 		break;
		case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE: 	s="Work mobile"; break;
		case ContactsContract.CommonDataKinds.Phone.TYPE_MMS: 			s="MMS"; 		break;
		default				: 											s="Unknown";	break;
		}
		return s;
	}
	
	 @Override 
    protected Dialog onCreateDialog(int id) { 
        AlertDialog adb = null;
        final String[] phoneBookEntriesNumbers; 
        final int[] phoneBookEntryTypes; 
        final String[] phoneBookEntriesDescriptions;
        final PhoneBookEntryItem[] phoneBookItems;
        
        switch(id) { 
        case DIALOG_ADD_MORE_RECEIVERS: 

        	phoneBookEntriesNumbers = new String[phoneBookEntryItemList.size()];
        	phoneBookEntryTypes  = new int[phoneBookEntryItemList.size()];
        	phoneBookEntriesDescriptions = new String[phoneBookEntryItemList.size()];
        	phoneBookItems = new PhoneBookEntryItem[phoneBookEntryItemList.size()];
        	
        	// Loop through all numbers and build strings for display
        	Set<String> set = phoneBookEntryItemList.keySet();
        	Iterator<String> iter = set.iterator();
        	int i = 0; 
        	// The order follows the HashMap, so it may differ from the order of the contact's
        	// numbers.
        	while (iter.hasNext()) {
        		PhoneBookEntryItem pbei = phoneBookEntryItemList.get(iter.next());
        		phoneBookEntriesNumbers[i] = pbei.getMsisdn();
        		phoneBookEntriesDescriptions[i] = getPhoneTypeDescription(pbei.getPhoneNumberType()) + ": " + pbei.getMsisdn() ;
        		phoneBookItems[i] = pbei;
        		i++;
        	}
        	

        	adb = new AlertDialog.Builder(this) 

        	// Sets the title of the dialog. 
        	.setTitle("Choose other number") 

        	// This sets the items that should be displayed in the dialog as a list. 
        	// When an item is clicked, an event is sent to the specified OnClickListener. 
        	.setItems(phoneBookEntriesDescriptions, new DialogInterface.OnClickListener() { 
        		@Override
        		public void onClick(DialogInterface dialog, int position) {
        			editTextMsisdnInput.setText(phoneBookEntriesNumbers[position]);
        			selectedPhoneBookEntry = phoneBookItems[position];
        		}
        	}) 
        	.create();

        	break; 
        									
        case DIALOG_ADD_TO_SLEEP_LOG: 
        	// Build call data        	
        	adb = new AlertDialog.Builder(this) 
        	.setIcon(R.drawable.alert_dialog_icon) 
        	.setTitle(R.string.audiomonitorsetup_addtosleeplog_text) 
        	.setPositiveButton(R.string.audiomonitorsetup_addtosleeplog_button_yes, new DialogInterface.OnClickListener() { 
        		@Override
        		public void onClick(DialogInterface dialog, int whichButton) {
        			// If startAudioMonitorActiveMode never ran in this instance, the start time is
        			// 0 and the value is the whole epoch time of the stop.
        			long sleepingTime = babymonitorStopTime - babymonitorStartTime;	        		
        			
        			if ( babyMonitorStartCal==null )
        				babyMonitorStartCal=Calendar.getInstance();
        			
        			Intent intent = new Intent(getApplicationContext(), BabySleepLogSetTimeActivity.class);
        			intent.putExtra("YEAR",babyMonitorStartCal.get(Calendar.YEAR)); 
        			// Calendar.MONTH counts from zero, so January is sent as 0.
        			intent.putExtra("MONTH",babyMonitorStartCal.get(Calendar.MONTH));
        			intent.putExtra("DAY",babyMonitorStartCal.get(Calendar.DAY_OF_MONTH));
        			intent.putExtra("HOUR",babyMonitorStartCal.get(Calendar.HOUR_OF_DAY));
        			intent.putExtra("MINUTE",babyMonitorStartCal.get(Calendar.MINUTE));
        			intent.putExtra("SLEEPINGTIME",sleepingTime);
        			startActivity(intent);
        		} 
        	}) 
        	.setNegativeButton(R.string.audiomonitorsetup_addtosleeplog_button_no, new DialogInterface.OnClickListener() { 
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					return;
				}
        	}) 
        	.create();
        	
        	break; 
        	
        default: 
        	adb=null; 
    		break;
        
        } 

        return adb; 
	}
}
