/*
 * Shows the stored baby sleep logs in a list and lets the user delete one entry, delete all
 * entries, or open BabySleepLogSetTimeActivity to add an entry. All reads and deletes go through
 * one DbHandler. The list adapter is rebuilt in onResume and after each delete, so the list
 * catches up with changes made here or by the add screen. The button for deleting everything only
 * shows a managed confirmation dialog, and the delete runs when the user confirms.
 */
package dk.torrodex.android.babymonitor.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Toast;

import dk.torrodex.android.babymonitor.R;
import dk.torrodex.android.babymonitor.adapters.BabySleepingLogAdapter;
import dk.torrodex.android.babymonitor.services.DbHandler;

public class BabySleepLogActivity extends ListActivity
{
	// Logging
	private static final String TAG = BabySleepLogActivity.class.getSimpleName();
	
	/**
	 * Created in onCreate and used by every delete path and by the empty check, so it must exist
	 * before onResume first calls setList.
	 */
	private DbHandler dbHandler = null;
	
	private static final int DIALOG_DELETE_ALL_LOGS 							= 1;
	
	// Context menu item ids
	private static final int MENU_DELETE 										= 1;
	
	// Screen objects
	private Button buttonEraseAll = null;
	private Button buttonAddTime = null;	
	
	/** Called when the activity is first created. */

    @Override

    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        // Use 32-bit window pixel format
      	getWindow().setFormat(PixelFormat.RGBA_8888);
      	
      	// Enable dithering
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);

        setContentView(R.layout.babysleeplog);        
        
        // Database access
        dbHandler = new DbHandler(this);   

        // Init buttons
        buttonEraseAll = (Button) findViewById(R.id.babysleeplog_button_eraseall);
        buttonEraseAll.setOnClickListener(buttonEraseAllListener);
        buttonAddTime = (Button) findViewById(R.id.babysleeplog_button_addentry);
        buttonAddTime.setOnClickListener(buttonAddTimeListener);
        
        // Show that there are no sleeping logs
        if (dbHandler.getBabySleepLogs().size() == 0)
        {
        	// The empty-log toast is checked only once, when the activity is created, so deleting
        	// the last entry later does not show it.
        	int duration = Toast.LENGTH_SHORT;

    		Toast toast = Toast.makeText(BabySleepLogActivity.this, getString(R.string.babysleeplog_no_entries), duration);
    		toast.setGravity(Gravity.CENTER, 0, 0);
    		toast.show();
        }
    }
  
    /**
     * Builds a new adapter on every call instead of refreshing the old one, which is how the list
     * reloads after a change. The context-menu listener is attached again each time, and its
     * single Delete item uses MENU_DELETE, which onContextItemSelected checks.
     */
    private void setList()
    {
        // create the item list from all sleep logs
    	BabySleepingLogAdapter babySleepingLogAdapter = new BabySleepingLogAdapter(this);
    	setListAdapter(babySleepingLogAdapter);   	        
        
        // Set context menu
        getListView().setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
        {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
			{
				menu.add(Menu.NONE, MENU_DELETE, 0, R.string.babysleeplog_contextmenu_delete);
			}
        	
        });
    }

    public boolean onContextItemSelected(MenuItem item) 
    {
		switch (item.getItemId()) 
		{
			case MENU_DELETE:
			{
				AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
				// The list position is used as an index into a fresh getBabySleepLogs() result.
				// This only picks the right entry if the adapter shows the logs in that same
				// order. For example, a long-press on the third row deletes element 2 of that
				// list.
				int index = info.position;
				
				dbHandler.deleteBabySleepLog(dbHandler.getBabySleepLogs().get(index));
				setList();
				break;
			}
		}
		// Returns true for every item id, not only MENU_DELETE, so any context item counts as
		// handled here.
		return true;
	}  
    
    private View.OnClickListener buttonEraseAllListener = new View.OnClickListener()
	{		
		@Override
		public void onClick(View v) 
		{
			// showDialog creates the dialog through onCreateDialog the first time and reuses that
			// same instance on later clicks.
			showDialog(DIALOG_DELETE_ALL_LOGS);		
		}
	};

	private View.OnClickListener buttonAddTimeListener = new View.OnClickListener()
	{		
		@Override
		public void onClick(View view) 
		{
    	    Intent intent = new Intent(view.getContext(), BabySleepLogSetTimeActivity.class);
    	    // Request code 0 has no result handling here. The new entry shows up because onResume
    	    // calls setList when this activity comes back to the front.
    	    startActivityForResult(intent, 0);
		}
	};

    @Override
    protected void onResume() 
    {
    	super.onResume();
    	// Rebuilding the list here covers both the first display after onCreate and the return
    	// from the add-entry screen.
    	setList();
    }
    
    
    @Override
    protected Dialog onCreateDialog(int id) 
    {
    	Dialog dialog = null;
    	
    	switch(id)
    	{
    		case DIALOG_DELETE_ALL_LOGS:
    		{
    			dialog = new AlertDialog.Builder(BabySleepLogActivity.this)
    				.setIcon(R.drawable.alert_dialog_icon)
    				.setTitle(R.string.babysleeplog_dialog_deleteall_text)
    				.setPositiveButton(R.string.babysleeplog_dialog_yes, new DialogInterface.OnClickListener() 
		    		{
		    			public void onClick(DialogInterface dialog, int whichButton) 
		    			{
		    				// User confirmed, delete all logs
		    				dbHandler.deleteAllBabySleepLog();
		    				// The list must be rebuilt after the delete, or the removed rows would
		    				// stay on screen.
		    				setList();
		    			}
		    		})
		    		.setNegativeButton(R.string.babysleeplog_dialog_no, new DialogInterface.OnClickListener() 
		    		{
		    			public void onClick(DialogInterface dialog, int whichButton) 
		    			{
		    			}
		    		})
    				.create();
    			break;
    		}    		
    	}
    	return dialog;
    }   
}
