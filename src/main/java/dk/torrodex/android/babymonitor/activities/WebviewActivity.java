/*
 * Shows one web page inside a WebView, with the drawer and toolbar from BaseActivity; the address
 * arrives in the launching Intent's extra under COMMAND_URL. onCreate reads the address,
 * configures the WebView and hands page events to the inner WVClient, which uses changeScreen to
 * switch between a loading panel, the page and an error panel. The shared error flag keeps the
 * error panel in place until onResume clears it. WVClient keeps links to the app's own domain in
 * the view and passes other links to outside apps. The same address decides which drawer item is
 * highlighted and what the toolbar title says.
 */
package dk.torrodex.android.babymonitor.activities;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import java.util.Locale;

import dk.torrodex.android.babymonitor.R;
import dk.torrodex.android.babymonitor.services.Analytics;
import dk.torrodex.android.babymonitor.services.AnalyticsImpl;
import dk.torrodex.android.babymonitor.utils.Utils;

public class WebviewActivity extends BaseActivity {

    private static final String TAG = WebviewActivity.class.getSimpleName();

    public static final String COMMAND_URL = "URL";
    /**
     * Stays empty when the Intent carries no URL extra; getString can also return null for a
     * null-valued extra, which is why the drawer and title lookups check for null.
     */
    private String webViewUrl = "";
    private WebView webview;
    private WVClient webViewClient;
    private TextView infoText;
    private LinearLayout webviewLoadingLayout;
    private ProgressBar progressBar;
    private Toolbar mToolBar;

    private static final int SCREEN_LOADING = 1;
    private static final int SCREEN_WEBVIEW = 2;
    private static final int SCREEN_ERROR = 3;

    /**
     * Set by onReceivedError and cleared in onResume; while true, page start and finish events
     * leave the error panel showing.
     */
    private boolean error = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Analytics analytics = new AnalyticsImpl();
        analytics.init(this, getString(R.string.analytics_id));
        analytics.logEvent(this, "Show webview activity");

        // Must run before setContentView, because Android rejects requestWindowFeature once
        // content has been set.
        setScreen();

        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey(COMMAND_URL)) {
            webViewUrl = extras.getString(COMMAND_URL);
        }

        setContentView(R.layout.activity_webview);

        mToolBar = findViewById(R.id.toolbar);
        mToolBar.setTitle("");

        onCreateNavigationAndToolbar(true);

        webview = findViewById(R.id.webview);
        infoText = findViewById(R.id.WebViewText);
        webviewLoadingLayout = findViewById(R.id.webviewlinearlayout);
        progressBar = findViewById(R.id.WebViewProgressbar);

        WebSettings webSettings = webview.getSettings();
        webSettings.setSaveFormData(false);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(true);
        // LOAD_CACHE_ELSE_NETWORK serves any cached copy, even an expired one, and goes to the
        // network only when nothing is cached.
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webViewClient = new WVClient();
        webview.setWebViewClient(webViewClient);
        webview.loadUrl(webViewUrl);
        webview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key first walks back through the WebView history; only when no history is left
        // does it fall through to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webview.canGoBack()) {
            webview.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Takes one of the SCREEN_ constants, and any other value leaves the views unchanged; loading
     * and error share the panel with the info text, while the page state hides that panel.
     */
    public void changeScreen(final int screen) {
        if (screen == SCREEN_LOADING) {
            webviewLoadingLayout.setVisibility(View.VISIBLE);
            webview.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            infoText.setText(getText(R.string.main_dialog_webview_loading));
        } else if (screen == SCREEN_WEBVIEW) {
            webviewLoadingLayout.setVisibility(View.GONE);
            webview.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
        } else if (screen == SCREEN_ERROR) {
            webviewLoadingLayout.setVisibility(View.VISIBLE);
            webview.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            infoText.setText(getText(R.string.webbivew_error_text));
            progressBar.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A failure from an earlier visit is forgotten when the activity returns, so later page
        // events may update the screen again.
        error = false;
        syncNavigationAndToolbar();
    }

    @Override
    public void setScreen() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    protected int getSelfNavDrawerItem() {
        // Example: a URL equal to url_fact, ignoring case, highlights menuBabyFacts; a URL that
        // contains the image link, with #uniquekey# replaced by the value from Utils.getUniqueKey,
        // highlights menuImages; anything else, such as the social URL, also ends at menuImages.
        if (webViewUrl != null && webViewUrl.equalsIgnoreCase(getString(R.string.url_fact))) {
            return R.id.menuBabyFacts;
        } else if (webViewUrl != null && webViewUrl.contains(getString(R.string.url_image_generic_link).replaceAll("#uniquekey#", Utils.getUniqueKey(this)))) {
            return R.id.menuImages;
        }

        //this is the social screen, but we don't show in the navigation screen

        return R.id.menuImages;
    }

    @Override
    protected String getToolbarTitle() {
        // Uses the same matching as getSelfNavDrawerItem plus a check for the social URL; an
        // address that matches none of them gives an empty title.
        if (webViewUrl != null && webViewUrl.equalsIgnoreCase(getString(R.string.url_fact))) {
            return getString(R.string.main_grid_fact);
        } else if (webViewUrl != null && webViewUrl.contains(getString(R.string.url_image_generic_link).replaceAll("#uniquekey#", Utils.getUniqueKey(this)))) {
            return getString(R.string.main_grid_images);
        } else if (webViewUrl != null && webViewUrl.equalsIgnoreCase(getString(R.string.url_social))) {
            return getString(R.string.main_grid_social);
        }

        return "";
    }

    @Override
    public void purchaseUpdated(boolean purchased) {

    }

    private class WVClient extends WebViewClient {

        /**
         * Lower-casing with Locale.ROOT keeps the comparison independent of the phone's language;
         * a subdomain matches only through the leading dot, so a host that merely ends in the same
         * letters goes outside.
         */
        private boolean isOwnSite(Uri uri) {
            String host = uri.getHost();
            if (host == null) {
                return false;
            }
            host = host.toLowerCase(Locale.ROOT);
            return host.equals("nursery-app.example") || host.endsWith(".nursery-app.example");
        }

        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.d("Webview", "url1: " + url);

            //keep links of the own site inside the webview, open everything else externally
            if (isOwnSite(Uri.parse(url))) {
                webview.loadUrl(url);
                return false;
            } else {
                Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                    startActivity(myIntent);
                } catch (ActivityNotFoundException e) {
                    // No app available to open the link; ignore.
                }
                return true;
            }
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // The version check guards the request methods; below it the link is neither loaded
            // nor opened, because returning true still tells the WebView not to load it.
            if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                Log.d("Webview", "url1: " + request.getUrl());

                if (isOwnSite(request.getUrl())) {
                    webview.loadUrl(request.getUrl().toString());
                    return false;
                } else {
                    Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(request.getUrl().toString()));
                    try {
                        startActivity(myIntent);
                    } catch (ActivityNotFoundException e) {
                        // No app available to open the link; ignore.
                    }
                }
            }
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // While error is set, finishing a load does not reveal the page, so a failed load
            // keeps the error panel.
            if (!error) {
                changeScreen(SCREEN_WEBVIEW);
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (!error) {
                changeScreen(SCREEN_LOADING);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // The flag is set first so that page events arriving after the failure cannot replace
            // the error panel.
            error = true;
            changeScreen(SCREEN_ERROR);
        }
    }
}
