/*
 * Robolectric test of the Html33831 screen. It checks that the asset page loads, and that the
 * WebView client sends dial, mail, store and app links to activities while it keeps web links. It
 * also checks that Back steps through the WebView's history instead of closing the screen.
 */
package com.fenmevia.muhammadthahaaljunayd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class Html33831Test {

    @Test
    public void loadsThePageRoutesLinksAndGoesBack() {
        Html33831 screen = Robolectric.setupActivity(Html33831.class);
        WebView webView = (WebView) screen.findViewById(R.id.webView1);
        ShadowWebView shadowWebView = shadowOf(webView);
        // The screen opens its index page from the app's assets.
        assertEquals("file:///android_asset/Html33831/index.html", shadowWebView.getLastLoadedUrl());
        WebViewClient client = shadowWebView.getWebViewClient();

        // True means the client handled the link. The number is stripped to dialable characters
        // and opened with ACTION_DIAL.
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:+1 (555) 123-4567"));
        Intent dial = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+15551234567", dial.getDataString());

        // Other app schemes are opened with ACTION_VIEW and the link as given.
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:info@example.com"));
        Intent mail = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertEquals("mailto:info@example.com", mail.getDataString());

        assertTrue(client.shouldOverrideUrlLoading(webView, "market://details?id=a.b"));
        assertEquals("market://details?id=a.b", shadowOf(screen).getNextStartedActivity().getDataString());

        // An app link opens an app screen, with the link's path passed as the page extra.
        assertTrue(client.shouldOverrideUrlLoading(webView, "andromo://Html33831/page2.html"));
        assertEquals("/page2.html", shadowOf(screen).getNextStartedActivity().getStringExtra("com.fenmevia.muhammadthahaaljunayd.NAVIGATION_PAGE"));

        // A web link returns false, so the WebView loads it itself and no activity starts.
        assertFalse(client.shouldOverrideUrlLoading(webView, "http://localhost:8765/page.html"));
        assertNull(shadowOf(screen).getNextStartedActivity());

        // The engine's history after following the page's link to page2.
        shadowWebView.pushEntryToHistory("file:///android_asset/Html33831/index.html");
        shadowWebView.pushEntryToHistory("file:///android_asset/Html33831/page2.html");
        assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        // Back goes back once in the WebView and the activity keeps running.
        assertEquals(1, shadowWebView.getGoBackInvocations());
        assertFalse(screen.isFinishing());
    }
}
