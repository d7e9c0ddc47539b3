/*
 * Starts the main activity and checks the four rows of its list in order. It clicks each row and
 * inspects the intent that the click started. It then checks that the archive screen's home button
 * leads back to the main activity and closes the archive.
 */
package com.fenmevia.muhammadthahaaljunayd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void listsTheFourEntriesAndEachOpensWhatItNames() {
        MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(4, list.getCount());
        assertEquals("Audio", list.getItemAtPosition(0));
        assertEquals("Podcast", list.getItemAtPosition(1));
        assertEquals("HTML Archive", list.getItemAtPosition(2));
        assertEquals("Store", list.getItemAtPosition(3));

        // Rows 0 to 2 open screens of this package by class name; row 3 is checked on its own
        // because it starts a VIEW intent instead.
        String[] screens = {"Audio90218", "Podcast15797", "Html33831"};
        for (int i = 0; i < screens.length; i++) {
            // performItemClick takes a null view here; the listener receives position i and id i.
            list.performItemClick(null, i, i);
            // getNextStartedActivity removes the intent it returns, so each loop pass sees only
            // the intent its own click started.
            Intent started = shadowOf(launcher).getNextStartedActivity();
            assertEquals(launcher.getPackageName() + "." + screens[i], started.getComponent().getClassName());
        }
        list.performItemClick(null, 3, 3);
        Intent store = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.fenmevia.muhammadthahaaljunayd", store.getDataString());

        Html33831 archive = Robolectric.setupActivity(Html33831.class);
        shadowOf(archive).clickMenuItem(android.R.id.home);
        assertEquals(MainActivity.class.getName(), shadowOf(archive).getNextStartedActivity().getComponent().getClassName());
        // The up action must both start the main activity and finish the archive, so both are
        // asserted.
        assertTrue(archive.isFinishing());
    }
}
