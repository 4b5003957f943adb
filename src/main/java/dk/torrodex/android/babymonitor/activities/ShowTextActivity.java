/*
 * Shows a headline and an HTML-formatted body, both looked up from string resource ids passed as
 * intent extras. A missing key leaves that part empty, and the close handler only finishes the
 * activity.
 */
package dk.torrodex.android.babymonitor.activities;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import dk.torrodex.android.babymonitor.R;

public class ShowTextActivity extends Activity 
{
	public static final String BUNDLE_KEY_HEADLINE_ID	         					= "HEADLINEID";
	public static final String BUNDLE_KEY_TEXT_ID										= "TEXTID";

	private String headline = "";
	private int headlineId;
	private String text = "";
	private int textId;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);
	    setScreen();  
	    setContentView(R.layout.showtext);
    	
        Bundle extras = getIntent().getExtras();
        // Both extras are string resource ids, not text. getString resolves them, and an invalid
        // id makes getString throw.
        if (extras != null)
        {           
            if (extras.containsKey(BUNDLE_KEY_HEADLINE_ID))
            {
            	headlineId = extras.getInt(BUNDLE_KEY_HEADLINE_ID);
            	headline = getString(headlineId);
            }

            if (extras.containsKey(BUNDLE_KEY_TEXT_ID))
            {
            	textId = extras.getInt(BUNDLE_KEY_TEXT_ID);
            	text = getString(textId);
            }
        }               
	    
		// Show text headline 
		TextView headlineTextView = (TextView) findViewById(R.id.showtext_headline);
		headlineTextView.setText(headline);
				
		// Show text 
		TextView textTextView = (TextView) findViewById(R.id.showtext_text);			
		// The body is parsed as HTML, so the resource text can carry simple markup such as bold or
		// line breaks.
		textTextView.setText(Html.fromHtml(text));		
	}
	  
	public void setScreen()
	{
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}
	
	public void onClickCloseHelp(View v)
	{
		finish();
	}
}
