/*
 * Tests WebviewActivity as it is reached from the setup screen's drawer. open() builds
 * AudioMonitorSetupActivity, lets DrawerTesting.pick turn a menu item into the intent that item
 * starts, and builds the web view activity from that intent. The tests then read the WebView
 * shadow for the loaded URL and call its WebViewClient callbacks directly. They check which links
 * stay inside the view, which leave as ACTION_VIEW intents, and what the error screen shows.
 */
package dk.torrodex.android.babymonitor.activities;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import dk.torrodex.android.babymonitor.R;
import dk.torrodex.android.babymonitor.utils.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The facts and images pages from the drawer, the own-site rule and the error screen. */
@RunWith(RobolectricTestRunner.class)
public class WebviewActivityTest {

    /**
     * The web view activity gets only the intent the drawer item produced, so its page and title
     * must both come from that intent.
     */
    private static WebviewActivity open(int drawerItem) {
        AudioMonitorSetupActivity setup = Robolectric.buildActivity(AudioMonitorSetupActivity.class).setup().get();
        return Robolectric.buildActivity(WebviewActivity.class, DrawerTesting.pick(setup, drawerItem)).setup().get();
    }

    @Test
    public void factsFromTheDrawerKeepOwnLinksInsideOpenOthersOutsideAndShowTheErrorScreen() {
        WebviewActivity facts = open(R.id.menuBabyFacts);
        WebView webView = facts.findViewById(R.id.webview);
        assertEquals(facts.getString(R.string.url_fact), shadowOf(webView).getLastLoadedUrl());
        assertEquals(facts.getString(R.string.main_grid_fact), facts.getSupportActionBar().getTitle());

        WebViewClient client = shadowOf(webView).getWebViewClient();
        String ownLink = facts.getString(R.string.url_social);
        // Returning false, with the link left as the last loaded URL, means own-site pages stay in
        // this WebView.
        assertFalse(client.shouldOverrideUrlLoading(webView, ownLink));
        assertEquals(ownLink, shadowOf(webView).getLastLoadedUrl());
        // A foreign link is consumed by the client (true) and handed on as an ACTION_VIEW intent
        // carrying the exact URI.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://elsewhere.example/page"));
        Intent outside = shadowOf(facts).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals(Uri.parse("https://elsewhere.example/page"), outside.getData());

        // The callbacks are replayed in the order a real load fires them (started, error,
        // finished), and the screen is checked only after the finish.
        client.onPageStarted(webView, ownLink, null);
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", ownLink);
        client.onPageFinished(webView, ownLink);
        // The error text replaces the page, and the WebView is hidden with GONE rather than left
        // blank.
        assertEquals(facts.getString(R.string.webbivew_error_text), ((TextView) facts.findViewById(R.id.WebViewText)).getText().toString());
        assertEquals(View.GONE, webView.getVisibility());
    }

    @Test
    public void imagesFromTheDrawerLoadTheKeyedPageUnderItsTitle() {
        WebviewActivity images = open(R.id.menuImages);
        // The images URL is a template: its literal #uniquekey# placeholder is replaced with this
        // device's key from Utils.getUniqueKey.
        String url = images.getString(R.string.url_image_generic_link).replace("#uniquekey#", Utils.getUniqueKey(images));
        assertEquals(url, shadowOf((WebView) images.findViewById(R.id.webview)).getLastLoadedUrl());
        assertEquals(images.getString(R.string.main_grid_images), images.getSupportActionBar().getTitle());
    }

    @Test
    public void ownSiteIsTheDomainAndItsSubdomainsOnly() {
        WebviewActivity facts = open(R.id.menuBabyFacts);
        WebView webView = facts.findViewById(R.id.webview);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // The host match ignores case and accepts both the bare domain and its www subdomain.
        for (String inside : new String[]{"https://nursery-app.example/a", "http://WWW.Nursery-App.example/b"}) {
            assertFalse(inside, client.shouldOverrideUrlLoading(webView, inside));
        }
        // Each outside case defeats a loose match: a longer host that ends in the domain text, the
        // domain as the prefix of another host, the domain only in the query, and a mailto scheme
        // carrying it after the @.
        for (String outside : new String[]{"https://evilnursery-app.example/", "https://nursery-app.example.evil.test/",
                "https://elsewhere.test/?nursery-app.example", "mailto:info@nursery-app.example"}) {
            assertTrue(outside, client.shouldOverrideUrlLoading(webView, outside));
            // Each refused URL must start its own outside intent, and they are read off in order.
            assertEquals(Uri.parse(outside), shadowOf(facts).getNextStartedActivity().getData());
        }
        // Nothing was started beyond the four refused URLs.
        assertNull(shadowOf(facts).getNextStartedActivity());
    }
}
