/*
 * Decides the first screen on launch from a stored flag: if the audio monitor introduction has
 * been shown, it opens AudioMonitorSetupActivity and passes on the BUNDLE_AUTOMATIC_START extra.
 * Otherwise it opens IntroductionActivity. Both paths call finish, so the splash never remains on
 * the back stack.
 */
package dk.torrodex.android.babymonitor.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Window;

import dk.torrodex.android.babymonitor.services.DbHandler;

public class Splash extends Activity
{
	private DbHandler mDbHandler;
 
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		mDbHandler = new DbHandler(this);
		  
		
		if(mDbHandler.getData(DbHandler.AUDIOMONITOR_INTRODUCTION_SHOWN, false))
		{
            Bundle bundle = getIntent().getExtras();
            Intent s = new Intent(this, AudioMonitorSetupActivity.class);
            
            if(bundle != null){
                // A missing BUNDLE_AUTOMATIC_START key is forwarded as false, since getBoolean
                // defaults to false.
                s.putExtra("BUNDLE_AUTOMATIC_START", bundle.getBoolean("BUNDLE_AUTOMATIC_START"));
            }
            
			
            startActivity(s);
            finish(); 
		}
		else
		{
			Intent s = new Intent(Splash.this,IntroductionActivity.class);
			startActivity(s);                     
            finish(); 
		}
       
    }
  
	/**
	 * requestWindowFeature only works before content is set, so this must run before any
	 * setContentView call.
	 */
	public void setScreen()
	{
	    //Hide the title bar
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    
	    //This tells the phone that the application needs to be displayed in potrait mode
	    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}
}
