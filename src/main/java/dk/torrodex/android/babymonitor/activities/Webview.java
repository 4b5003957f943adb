/*
 * Shows the page whose URL is passed in the URL extra inside a WebView with JavaScript, zoom and
 * cache-first loading turned on. WVClient sends each page start, finish and load error to
 * changeScreen, which switches between a loading panel, the page and an error message. The error
 * flag holds the error screen once a load fails, because later start or finish callbacks skip
 * their screen switch until onResume clears the flag. Back goes through the WebView history before
 * it leaves the activity.
 */
package dk.torrodex.android.babymonitor.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import dk.torrodex.android.babymonitor.R;

/**
 * Shows a web page; links to the app's site load in the current WebView,
 * other links open externally
 */
public class Webview extends Activity 
{	  
	public static final String COMMAND_URL = "URL";
		
	private WebView webview;
	private LinearLayout webviewLoadingLayout;
	private ProgressBar progressBar;
	private TextView infoText;
	
	/**
	 * Stays empty if the URL extra is missing, and that empty value is still passed to loadUrl.
	 */
	private String webViewUrl = "";
	
	private static final int SCREEN_LOADING 		= 1;
	private static final int SCREEN_WEBVIEW 		= 2;
	private static final int SCREEN_ERROR 			= 3;
	
	private WVClient webViewClient;
	
	/**
	 * Set in onReceivedError and cleared only in onResume. While it is true, the page start and
	 * finish callbacks leave the error screen in place.
	 */
	private boolean error = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);
	    
	    setScreen();
	    
	    // Get extras
	    Bundle extras = getIntent().getExtras();
	    if (extras != null)
	    {  
        	if (extras.containsKey(COMMAND_URL))
            	webViewUrl = extras.getString(COMMAND_URL);
        }
	    	    
	    setContentView(R.layout.webview);	    
	   
		// Init webview
	    webview = (WebView) findViewById(R.id.webview);
		infoText = (TextView) findViewById(R.id.WebViewText);
		webviewLoadingLayout = (LinearLayout) findViewById(R.id.webviewlinearlayout);
		progressBar = (ProgressBar)findViewById(R.id.WebViewProgressbar);		
	    
        WebSettings webSettings = webview.getSettings();
        webSettings.setSavePassword(true);
        webSettings.setSaveFormData(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(true);
        // Cached content is used whenever it exists, even if it is old, and the network is used
        // only for pages not in the cache.
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        
		  
		webViewClient = new WVClient();
		webview.setWebViewClient(webViewClient);
		// The client has to be attached before loadUrl, or the first load would not reach
		// WVClient's callbacks.
		webview.loadUrl(webViewUrl);
		webview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);			
	}
	  
	 public boolean shouldOverrideUrlLoading(WebView view, String url) 
	 {
		 Log.d("Webview", "url2: " + url);
	     view.loadUrl(url);
	     return true;
	 }
	 
	 @Override public boolean onKeyDown(int keyCode, KeyEvent event) 
	 {
	     // Back is used for WebView history while there is history. On the first page it falls
	     // through to the default, which closes the activity.
	     if ((keyCode == KeyEvent.KEYCODE_BACK) && webview.canGoBack()) 
	     {
	        webview.goBack();
	        return true;
	     }
	     return super.onKeyDown(keyCode, event);
	 }    
	 
	 /**
	  * Switches between three layouts. The loading panel with spinner and text hides the page, the
	  * page layout hides the panel, and the error layout shows the panel with error text and no
	  * spinner. Any other id changes nothing.
	  */
	 public void changeScreen(int screenID)
	 {
		 if (screenID == SCREEN_LOADING)
		 {
				webviewLoadingLayout.setVisibility(View.VISIBLE);
				webview.setVisibility(View.GONE);
				progressBar.setVisibility(View.VISIBLE);
				infoText.setText(getText(R.string.main_dialog_webview_loading));
		 }
		 else if (screenID == SCREEN_WEBVIEW)
		 {
				webviewLoadingLayout.setVisibility(View.GONE);
				webview.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.VISIBLE);
		 }
		 else if (screenID == SCREEN_ERROR)
		 {
				webviewLoadingLayout.setVisibility(View.VISIBLE);
				webview.setVisibility(View.GONE);
				progressBar.setVisibility(View.VISIBLE);
				infoText.setText(getText(R.string.webbivew_error_text));
				progressBar.setVisibility(View.INVISIBLE);
		 }
	 }
	  
	 private class WVClient extends WebViewClient 
	 {
		 @Override
		 public boolean shouldOverrideUrlLoading(WebView view, String url) 
		 {
			 Log.d("Webview", "url1: " + url);
			 // Only URLs containing this host string stay inside the WebView, and every other URL
			 // is handed to an external app with ACTION_VIEW.
			 if (url.contains("appsite.example"))
			 {
		         view.loadUrl(url);
			 }
			 else
			 {
				 // If no installed app can open the link, the exception is caught and the click
				 // does nothing.
				 Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				 try
				 {
					 startActivity(intent);
				 }
				 catch (ActivityNotFoundException e)
				 {
					 // No app available to open the link; ignore.
				 }
			 }
	         // Returning true in both branches means the WebView never does its own default
	         // loading. Links to the app site are loaded by the explicit loadUrl call above.
	         return true;
		 }
		 
		 @Override
		 public void onPageFinished(WebView view, String url) 
		 {
			 if (!error)
			 {
				 changeScreen(SCREEN_WEBVIEW);
			 }
		 }
		 
		 @Override
		 public void onPageStarted(WebView view, String url, Bitmap favicon)
		 {
			 if (!error)
			 {
			 	changeScreen(SCREEN_LOADING);	
			 }
		 }
		 
		 @Override
		 public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) 
		 {
			 // After this, the error screen stays up even if the WebView still reports the page as
			 // started or finished.
			 error = true;
			 changeScreen(SCREEN_ERROR);
		 }
	 }
	 
	 @Override
	 public void onResume()
	 {
		 super.onResume();
		 // Clearing the flag does not reload anything, so the error screen stays until the next
		 // page start changes it.
		 error = false;
	 }
		  
		public void setScreen()
		{
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
}
