/*
 * Checks how Market74376 opens the store listing with strict activity checking on. While nothing
 * handles the market scheme, it must fall back to the web address. Once a handler for that scheme
 * exists, it must send the market intent. Both halves share one package manager, so order matters:
 * the browser is registered first, the store handler second, and both stay registered.
 */
package com.fenmevia.muhammadthahaaljunayd;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Market74376Test {

    /**
     * Expected data of the fallback intent, compared as a string against what was started.
     */
    private static final String WEB = "http://play.google.com/store/apps/details?id=com.fenmevia.muhammadthahaaljunayd";

    @Test
    public void opensTheStoreAppAndFallsBackToTheWebAddress() {
        Application app = RuntimeEnvironment.getApplication();
        // With checking on, starting an intent that no registered activity matches throws instead
        // of being recorded, which is what makes the fallback path reachable.
        shadowOf(app).checkActivities(true);
        Activity activity = Robolectric.setupActivity(MainActivity.class);

        // No app takes market:, so the web address opens.
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addDataScheme("http");
        // Implicit intents given to startActivity carry the default category, so a filter without
        // it would not match.
        web.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName("browser", "Browser"));
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(new ComponentName("browser", "Browser"), web);
        new Market74376().runIntent(activity);
        assertEquals(WEB, shadowOf(activity).getNextStartedActivity().getDataString());

        IntentFilter market = new IntentFilter(Intent.ACTION_VIEW);
        market.addDataScheme("market");
        market.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName("store", "Store"));
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(new ComponentName("store", "Store"), market);
        // The browser is still registered here, so this call shows the market handler is chosen
        // when both exist.
        new Market74376().runIntent(activity);
        assertEquals(Uri.parse("market://details?id=com.fenmevia.muhammadthahaaljunayd"),
                shadowOf(activity).getNextStartedActivity().getData());
    }
}
