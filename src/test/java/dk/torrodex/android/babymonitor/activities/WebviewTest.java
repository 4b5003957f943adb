/*
 * Tests the older Webview activity, which takes its start page from the COMMAND_URL extra and has
 * its WebViewClient driven directly through the shadow. At the end it checks in passing that
 * DonationActivity survives setup without finishing.
 */
package dk.torrodex.android.babymonitor.activities;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import dk.torrodex.android.babymonitor.R;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The legacy web view and the donation screen. */
@RunWith(RobolectricTestRunner.class)
public class WebviewTest {

    @Test
    public void loadsTheGivenPageKeepsOwnSiteLinksOpensOthersOutsideAndShowsErrors() {
        String facts = "https://www.nursery-app.example/facts";
        Webview screen = Robolectric.buildActivity(Webview.class, new Intent().putExtra(Webview.COMMAND_URL, facts)).setup().get();
        WebView web = screen.findViewById(R.id.webview);
        assertEquals(facts, shadowOf(web).getLastLoadedUrl());

        WebViewClient client = shadowOf(web).getWebViewClient();
        // Unlike WebviewActivity, this client returns true for a link it keeps inside, yet still
        // loads that link into the same view.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://www.appsite.example/sleep"));
        assertEquals("https://www.appsite.example/sleep", shadowOf(web).getLastLoadedUrl());
        // A foreign link is also consumed, but by starting an outside activity whose data string
        // is the unchanged URL.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://elsewhere.example/"));
        assertEquals("https://elsewhere.example/", shadowOf(screen).getNextStartedActivity().getDataString());

        // Here the error arrives with no onPageStarted before it, and the error screen still shows
        // once onPageFinished runs.
        client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "", facts);
        client.onPageFinished(web, facts);
        assertEquals(View.GONE, web.getVisibility());
        assertEquals(screen.getString(R.string.webbivew_error_text), ((TextView) screen.findViewById(R.id.WebViewText)).getText().toString());

        // This only checks that the donation screen does not finish itself during setup.
        assertFalse(Robolectric.buildActivity(DonationActivity.class).setup().get().isFinishing());
    }
}
