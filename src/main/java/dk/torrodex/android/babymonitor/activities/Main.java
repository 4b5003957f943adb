/*
 * Start screen of the app. It sets a 32-bit dithered, untitled portrait window, loads a banner ad
 * into a container, and fills a GridView whose adapter also supplies the click listener. The
 * options menu has one Settings entry that starts AudioMonitorEula. A managed loading progress
 * dialog is defined under LOADING_ACTIVITY, and onResume tries to dismiss it, so a loading
 * indicator does not stay up when the user comes back to this screen.
 */
package dk.torrodex.android.babymonitor.activities;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import dk.torrodex.android.babymonitor.R;
import dk.torrodex.android.babymonitor.adapters.MainGridviewAdapter;

public class Main extends Activity
{	  	
	/**
	 * Public dialog id for the loading progress dialog, and the only id this onCreateDialog
	 * builds.
	 */
	public static final int LOADING_ACTIVITY     	      	              			= 1;

	// Options menu item ids
	private static final int MENU_SETTINGS											= 1;

	private LinearLayout mAdContainer;
	private AdView adView;

    private GridView grid;
    
	private MainGridviewAdapter mainGridviewAdapter;
        
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);
	    
	    // Use 32-bit window pixel format
	  	getWindow().setFormat(PixelFormat.RGBA_8888);
	  	
	  	// Enable dithering
	    getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);
	    
	    setScreen();
	    setContentView(R.layout.main);
	    
        // Get the ad container, create the ad, fill the container
        mAdContainer = (LinearLayout) findViewById(R.id.main_ad);
        // The ad view is created in code and added to the main_ad container, then a request is
        // sent to load it.
        adView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
        mAdContainer.addView(adView);
        AdRequest adRequest = new AdRequest();
        adView.loadAd(adRequest);
        
	    // Instantiate adapter for GridView
	    mainGridviewAdapter = new MainGridviewAdapter(Main.this);
	    grid = (GridView) findViewById(R.id.mainGrid);

	    // Set adapter to gridview
	    grid = (GridView) findViewById(R.id.mainGrid);
	    // The adapter supplies both the grid cells and, on the next line, the item click listener,
	    // so what each cell does is decided in the adapter.
	    grid.setAdapter(mainGridviewAdapter);
	    
	    // Set OnItemClickListener for gridview
	    grid.setOnItemClickListener(mainGridviewAdapter.mainGridViewOnItemClickListener);
	}
	
///////////////////////////////////////////////////////////////////////////////
///////////// Create Menu
///////////////////////////////////////////////////////////////////////////////
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{		
		createMenu(menu);
		return true;
	}
	
	/**
	 * The null check makes a call with no menu do nothing.
	 */
	public void createMenu(Menu menu)
	{
		if (menu != null)
		{
			menu.add(0, MENU_SETTINGS, 0, getText(R.string.main_grid_settings)); // options menu on main 
		}
	}

///////////////////////////////////////////////////////////////////////////////
///////////// Select from Menu
///////////////////////////////////////////////////////////////////////////////	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean isMenuEventHandeled = true;	
	    
	    switch (item.getItemId())
	    {
	    	case MENU_SETTINGS:
	    	{	    		
	    	    Intent intent = new Intent(Main.this, AudioMonitorEula.class);
	    	    // The MAIN extra set to true is passed to AudioMonitorEula so it can tell it was
	    	    // opened from this menu.
	    	    intent.putExtra("MAIN", true);
	    		startActivityForResult(intent, 0);

				break;
	    	}

	    	default:
            {
            	// Returning false for unknown ids leaves those items for other handlers.
            	isMenuEventHandeled = false;
                break;
            }
	    }
	    return isMenuEventHandeled;
	}
		  
	public void setScreen()
	{
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		try 
		{
			// dismissDialog throws if this dialog was never created, which is the usual case, so
			// the exception is ignored on purpose.
			dismissDialog(LOADING_ACTIVITY);
		}
		catch(Exception e)
		{
		}
	}
	
	protected Dialog onCreateDialog(int id) 
	{
	    ProgressDialog dialog = null;
	    
	    switch(id) 
	    {
	    	case LOADING_ACTIVITY:
		    {
	    		dialog = new ProgressDialog(this);
	    		dialog.setMessage(getText(R.string.main_dialog_webview_loading));
	    		dialog.setIndeterminate(true);
	    		// Indeterminate and cancelable, so it shows an ongoing spinner that the user can
	    		// close with Back.
	    		dialog.setCancelable(true);
		        break;
		    }
	    }   
	    return dialog;
	}
}
