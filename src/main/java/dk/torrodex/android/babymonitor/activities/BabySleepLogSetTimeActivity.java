/*
 * Form for adding a sleep log entry with a start date, a start time, a duration typed as hours and
 * minutes, and a comment. The date and time are kept in the mHour to mDay fields and shown on the
 * two picker buttons. Those fields are filled from intent extras when a sleeping time is passed
 * in, or from the current clock when there are no extras. The picker dialogs write back into the
 * same fields through their listeners. On Add, the fields are put together into a BabySleepLog,
 * saved through DbHandler, and the activity finishes.
 */
package dk.torrodex.android.babymonitor.activities;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;
import android.widget.Toast;

import dk.torrodex.android.babymonitor.R;
import dk.torrodex.android.babymonitor.models.BabySleepLog;
import dk.torrodex.android.babymonitor.services.DbHandler;

import java.util.Calendar;

public class BabySleepLogSetTimeActivity extends Activity 
{
	public static final int TIME_DIALOG_ID = 0;
	public static final int DATE_DIALOG_ID = 1;
	
	/**
	 * Extra keys a caller can use to prefill the form. The five date and time keys are read only
	 * when SLEEPINGTIME is also present.
	 */
	public static final String BUNDLE_KEY_SLEEPINGTIME = "SLEEPINGTIME";
	public static final String BUNDLE_KEY_YEAR = "YEAR";
	public static final String BUNDLE_KEY_MONTH = "MONTH";
	public static final String BUNDLE_KEY_DAY = "DAY";
	public static final String BUNDLE_KEY_HOUR = "HOUR";
	public static final String BUNDLE_KEY_MINUTE = "MINUTE";
		
	private Button pickDate;	
	private Button pickTime;
	private Button mButtonAddToLog;	
	private Button mButtonCancel;
	
	private EditText hours;
	private EditText minutes;
	private EditText comment;
	
    /**
     * The picked start time. mMonth is 0-based, as in Calendar and DatePicker, and mHour uses
     * 24-hour values.
     */
    private int mHour;
    private int mMinute;
    
    private int mYear;
    private int mMonth;
    private int mDay;
    
    private DbHandler dbHandler;
    
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);	
        
        dbHandler = new DbHandler(this);
        
        // requestWindowFeature inside setScreen has to run before setContentView, because Android
        // refuses window features once content has been set.
        setScreen();
        setContentView(R.layout.babysleeplogsettime);        
        
        // Init editfields
        hours = (EditText) findViewById(R.id.babysleeplogsettime_edittext_hours);
        minutes = (EditText) findViewById(R.id.babysleeplogsettime_edittext_minutes);        
        comment = (EditText) findViewById(R.id.babysleeplogsettime_comment);
        
        // Init add to log button
        mButtonAddToLog = (Button) findViewById(R.id.babysleeplogtime_button_add);
        mButtonAddToLog.setOnClickListener(new View.OnClickListener()
        {

			@Override
			public void onClick(View v)
			{
				// Collect time and date for the Baby Sleep Log
				Calendar time = Calendar.getInstance();
				// This set call leaves seconds and milliseconds at the current clock values taken
				// from getInstance.
				time.set(mYear, mMonth, mDay, mHour, mMinute);				
				
				BabySleepLog bsl = new BabySleepLog();
				bsl.setInserttimestamp(time);
				
				// The duration is stored in milliseconds, and an empty field counts as zero. For
				// example, 2 hours and 30 minutes gives 2*3,600,000 + 30*60,000 = 9,000,000. Text
				// that is not a whole number makes Long.parseLong throw.
				long hoursAndMinutes = 0;
				if (!("" + hours.getText()).equals(""))
				{
					hoursAndMinutes += Long.parseLong("" + hours.getText()) * 60 * 60 * 1000;
				}
				
				if (!("" + minutes.getText()).equals(""))
				{
					hoursAndMinutes += Long.parseLong("" + minutes.getText()) * 60 * 1000;
				}
				bsl.setSleepingtime(hoursAndMinutes);
				bsl.setComment("" + comment.getText());
				
				dbHandler.addToBabySleeplogs(bsl);
				
				int duration = Toast.LENGTH_SHORT;

        		Toast toast = Toast.makeText(BabySleepLogSetTimeActivity.this, getApplicationContext().getString(R.string.babysleeplogsettime_logadded), duration);
        		toast.setGravity(Gravity.CENTER, 0, 0);
        		toast.show();
        		
				// The activity finishes right after the save, and the list screen reloads in its
				// onResume.
				finish();
			}
        });
        
        mButtonCancel = (Button) findViewById(R.id.babysleeplogsettime_button_cancel);
        mButtonCancel.setOnClickListener(new View.OnClickListener()
        {

			@Override
			public void onClick(View v)
			{
				finish();
			}
        });
        
        // capture our View elements
        pickDate = (Button) findViewById(R.id.babysleeplogsettime_button_pickDate);
        pickDate.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v) 
            {
               showDialog(DATE_DIALOG_ID);                	
            }
        });
        pickTime = (Button) findViewById(R.id.babysleeplogsettime_button_pickTime);        
        pickTime.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v) 
            {
                showDialog(TIME_DIALOG_ID);
            }
        });
        
        // Check if sleeping time in in the bundle
        Bundle extras = getIntent().getExtras();
        // Prefill path. The date and time come from the extras, and the stored duration is split
        // back into the hours and minutes fields.
        if (extras != null)
        {
            if (extras.containsKey(BUNDLE_KEY_SLEEPINGTIME))
            {
            	mYear = extras.getInt(BUNDLE_KEY_YEAR);
            	mMonth = extras.getInt(BUNDLE_KEY_MONTH);
            	mDay = extras.getInt(BUNDLE_KEY_DAY);
            	mHour = extras.getInt(BUNDLE_KEY_HOUR);
            	mMinute = extras.getInt(BUNDLE_KEY_MINUTE);
            	
            	long sleepingTime = extras.getLong(BUNDLE_KEY_SLEEPINGTIME);
            	setSleepingTime(sleepingTime);       
            }
        }
        else
        {
            // get the current date
            final Calendar c = Calendar.getInstance();
            // With no extras, the form defaults to the current date and time.
            mYear = c.get(Calendar.YEAR);
            mMonth = c.get(Calendar.MONTH);
            mDay = c.get(Calendar.DAY_OF_MONTH);
            mHour = c.get(Calendar.HOUR_OF_DAY);
            mMinute = c.get(Calendar.MINUTE);
        }
        
        // Set text
        updateDate();
        updateTime();
	}
	
	//the callback received when the user "sets" the date in the dialog
    private DatePickerDialog.OnDateSetListener mDateSetListener =
            new DatePickerDialog.OnDateSetListener() 
            {
                // DatePicker gives a 0-based month, and it is stored as is. updateDate adds 1 only
                // for display.
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) 
                {
                	mYear = year;
                	mMonth = monthOfYear;
                	mDay = dayOfMonth;                	
                    updateDate();
                }
            };
            
    //the callback received when the user "sets" the time in the dialog
    private TimePickerDialog.OnTimeSetListener mTimeSetListener =
            new TimePickerDialog.OnTimeSetListener() 
            {
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) 
                {
                    mHour = hourOfDay;
                    mMinute = minute;
                    updateTime();
                }
            };
            
	/**
	 * onCreateDialog runs once per id, and the dialog is then cached. The values passed here only
	 * matter the first time, and onPrepareDialog keeps them up to date afterwards.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
        switch (id) 
        {
            case DATE_DIALOG_ID:
                return new DatePickerDialog(this, mDateSetListener, mYear, mMonth, mDay);
            case TIME_DIALOG_ID:
                // false asks for a 12-hour picker, even though mHour is kept in 24-hour form.
                return new TimePickerDialog(this, mTimeSetListener, mHour, mMinute, false);
        }
        return null;
	}
	
	/**
	 * Runs before every showing of a cached dialog, so it opens on the latest picked or prefilled
	 * values and not the ones from when it was created.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		switch (id)
		{
        	case DATE_DIALOG_ID:
            	((DatePickerDialog) dialog).updateDate(mYear, mMonth, mDay);
            	break;
        	case TIME_DIALOG_ID:
            	((TimePickerDialog) dialog).updateTime(mHour, mMinute);
            	break;
		}
	}
    
    /**
     * Reverses the millisecond conversion from the Add button. For example, 9,000,000 gives
     * 9,000,000/1000/60/60 = 2 hours. The remainder of 9,000,000 - 7,200,000 = 1,800,000 gives 30
     * minutes. Leftover seconds are dropped by the integer division.
     */
    private void setSleepingTime(long sleepingTime)
    {
    	long hoursSleeping = 0; 
    	long minutesSleepingTemp = 0;
    	
		int millisecondsInOneHour = 60 * 60 * 1000;
		hoursSleeping = (int)((sleepingTime / 1000) / 60) / 60;		
		minutesSleepingTemp = (int)(((sleepingTime - (hoursSleeping * millisecondsInOneHour)) / 1000) / 60);

		hours.setText("" + hoursSleeping);
		minutes.setText("" + minutesSleepingTemp);
    }
        
	/**
	 * Displays the date as month-day-year. For example, mMonth 0, mDay 5 and mYear 2012 show as
	 * 1-5-2012.
	 */
	private void updateDate()
	{
	    pickDate.setText(
	        new StringBuilder()
	        // Month is 0 based so add 1
	        .append(mMonth + 1).append("-")
	        .append(mDay).append("-")
	        .append(mYear));
	}
	
    private void updateTime() 
    {
    	pickTime.setText(
    		new StringBuilder()
            	.append(pad(mHour)).append(":")
            	.append(pad(mMinute)));
    }
    
    /**
     * Adds a leading zero to values under 10, so 7 becomes "07" and 12 stays "12". updateTime uses
     * it for hours and minutes.
     */
    private static String pad(int c)
    {
        return (c >= 10) ? String.valueOf(c) : "0" + String.valueOf(c);
    }
	 
	public void setScreen()
	{
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);		
	}
}
