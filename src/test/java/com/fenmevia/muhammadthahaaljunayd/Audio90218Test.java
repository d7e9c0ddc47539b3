/*
 * Robolectric tests of the Audio90218 screen. One test runs the screen with a bound AudioService:
 * tapping a row plays that track, the controls pause it, and a failing stream stops playback and
 * shows an error. The other runs the screen with its service refused: the controls move the list
 * selection, the repeat and shuffle modes show messages and are saved to preferences, and the
 * share menu builds its text from the current track. Host runs services, tasks and the looper
 * between steps.
 */
package com.fenmevia.muhammadthahaaljunayd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.ColorFilter;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio90218Test {

    /**
     * A fresh Host per test replaces the AsyncTask executor and the media info for that test.
     */
    private final Host host = new Host();

    @After
    public void shutdown() throws Exception {
        host.shutdown();
    }

    @Test
    public void tappingARowPlaysThatTrackAndTheScreenShowsIt() throws Exception {
        // The service is registered before the activity is built, so the screen's bind request
        // finds it.
        AudioService service = host.bindable(AudioService.class, "com.fenmevia.muhammadthahaaljunayd.audio.action.START");
        Audio90218 screen = Robolectric.buildActivity(Audio90218.class).setup().get();
        // Lets the binding, the playlist load and any started services finish before anything is
        // checked.
        host.settle();

        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // The screen's playlist is expected to hold four tracks.
        assertEquals(4, list.getAdapter().getItemCount());
        // Rows only exist after a layout pass. Before it, findViewHolderForAdapterPosition gives
        // null.
        Host.laidOut(list);
        // Row 1 is the track titled "Evening Tone".
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        host.settle();

        assertTrue(service.isPlaying());
        assertEquals("Evening Tone", service.getCurrentItem().title);
        assertEquals("Evening Tone", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        // While playing, the pause button shows and the play button is gone.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

        screen.findViewById(R.id.pause).performClick();
        host.settle();
        assertEquals(AudioService.PlayerState.Paused, service.getState());
        // After a pause, the play button is visible again.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        // A stream nobody answers: the error stays on screen after the player stops.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8765/live"), new IOException("no answer"));
        // Row 2 is the stream whose data source was made to fail on preparation.
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        host.settle();
        assertTrue(service.isStopped());
        // The title shows the failing address after "Error: ".
        assertEquals("Error: http://localhost:8765/live", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
    }

    @Test
    public void withoutTheServiceTheControlsMoveTheListAndSetTheModes() throws Exception {
        // Binding to the service action is refused, so the screen must work without a player.
        shadowOf(Host.app()).declareActionUnbindable("com.fenmevia.muhammadthahaaljunayd.audio.action.START");
        Audio90218 screen = Robolectric.buildActivity(Audio90218.class).setup().get();
        host.settle();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        AudioListAdapter adapter = (AudioListAdapter) list.getAdapter();

        // Three taps reach the screen with no service behind them.
        screen.findViewById(R.id.next).performClick();
        screen.findViewById(R.id.next).performClick();
        screen.findViewById(R.id.prev).performClick();
        assertEquals("Morning Tone", ((AudioItem) adapter.getItem(0)).title);
        Host.laidOut(list);
        // After the taps, row 0 is the one marked active.
        assertTrue(list.findViewHolderForAdapterPosition(0).itemView.isActivated());

        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        ImageView shuffle = (ImageView) screen.findViewById(R.id.indicator_shuffle);
        // The filter is captured before the tap, so the change of colour can be compared.
        ColorFilter off = shuffle.getColorFilter();
        shuffle.performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertNotEquals(off, shuffle.getColorFilter());
        // Both modes are saved under fixed keys in this preferences file.
        android.content.SharedPreferences prefs = screen.getSharedPreferences("com.fenmevia.muhammadthahaaljunayd.AudioActivity", 0);
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));

        assertNotNull(shadowOf(screen).getOptionsMenu().findItem(R.id.goto_current_track));
        shadowOf(screen).clickMenuItem(R.id.share);
        android.content.Intent share = shadowOf(screen).getNextStartedActivity();
        // The share text names the current track.
        assertEquals("Listening to Morning Tone", share.getStringExtra(android.content.Intent.EXTRA_TEXT));
    }
}
