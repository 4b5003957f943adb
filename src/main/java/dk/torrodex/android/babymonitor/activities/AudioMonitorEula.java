package dk.torrodex.android.babymonitor.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import dk.torrodex.android.babymonitor.R;
import dk.torrodex.android.babymonitor.services.DbHandler;

/**
 * Shown once before setup; only the extras decide whether the okay button records acceptance and
 * opens setup, or just closes.
 */
public  class AudioMonitorEula extends Activity {
	
	/**
	 * Only the presence of this key in the extras matters; its value is never read.
	 */
	public static final String KEY_STARTUP_METHOD_MAIN = "MAIN";
	private boolean activityStartedFromMain = false;
	
	private Button buttonOkay;

	private DbHandler dbHandler;
	
	@Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
		// Must run before setContentView, because requestWindowFeature throws once content has
		// been added.
		setScreen();
        setContentView(R.layout.audiomonitoreula);
        

        dbHandler = new DbHandler(this);
        buttonOkay = (Button) findViewById(R.id.audiomonitoreula_button_okay);
        buttonOkay.setOnClickListener(buttonOkayListener);
        
        Bundle extras = getIntent().getExtras();
        
		// If started from main activity, change button text and set flag
        if ( extras!=null && extras.containsKey(KEY_STARTUP_METHOD_MAIN) ) {
			buttonOkay.setText(getText(R.string.audiomonitoreula_buttonok_main));
			this.activityStartedFromMain = true;
		}
		
    }

	
	 
    /*
     * Sets title and orientation
     */
	public void setScreen() { 
		// Remove title bar and lock to portrait
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}
	
	/*
	 * Set onClick events for buttons 
	 */
	private View.OnClickListener buttonOkayListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// When opened from main, acceptance is already stored, so the button only closes this
			// screen.
			if ( !activityStartedFromMain ) {
				
				// Update database so eula is set as shown
				dbHandler.addData(4, getString(R.string.app_eula_key2));
						
				// Go to main activity module
				Intent i = new Intent(getBaseContext(), AudioMonitorSetup.class);
			    // The result is never awaited, since finish() follows at once.
			    startActivityForResult(i,0); // Dummy request code before monitoring is started
  			}
			finish();
		}
	};
	

}
