/*
 * Robolectric tests of AudioService driven through start intents with a two-track asset playlist.
 * Host reports every track as 3000 ms long, so idling the looper for 3100 ms plays one track to
 * its end. The tests check how the repeat mode picks the next track, and that pause, resume, next
 * and stop keep or release the player's state.
 */
package com.fenmevia.muhammadthahaaljunayd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private final Host host = new Host();
    private final AudioService service = Robolectric.setupService(AudioService.class);
    /**
     * Parallel arrays, one entry per track, with the file names first and the titles second.
     */
    private final Playlist playlist = new Playlist("Audio90218/test", Playlist.tracksOf(new String[]{"track1.wav", "track2.wav"},
            new String[]{"One", "Two"}, new String[]{"", ""}, new String[]{"asset", "asset"}));

    @After
    public void shutdown() throws Exception {
        service.onDestroy();
        host.shutdown();
    }

    /**
     * An index of -1 sends no TRACK_INDEX extra, and every intent uses start id 1.
     */
    private void send(String action, int index) throws Exception {
        Intent intent = new Intent("com.fenmevia.muhammadthahaaljunayd.audio.action." + action);
        if (index != -1) intent.putExtra("com.fenmevia.muhammadthahaaljunayd.extra.TRACK_INDEX", index);
        service.onStartCommand(intent, 0, 1);
        host.settle();
    }

    private void playToTheEnd() throws Exception {
        // 3100 ms passes the 3000 ms duration that Host gives every track.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        host.settle();
    }

    @Test
    public void atTheEndOfATrackItMovesOnByTheRepeatMode() throws Exception {
        service.setPlaylist(playlist);
        send("PLAY", 0);
        assertTrue(service.isPlaying());
        playToTheEnd();
        // With the default mode the end of track 0 moves on to track 1.
        assertEquals(1, service.currentIndex);
        assertTrue(service.isPlaying());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playToTheEnd();
        // ONE_TRACK replays track 1 instead of moving on.
        assertEquals(1, service.currentIndex);
        assertTrue(service.isPlaying());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playToTheEnd();
        // ALL_TRACKS wraps around from the last track, 1, to the first, 0.
        assertEquals(0, service.currentIndex);

        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playToTheEnd();
        // With OFF, track 0 plays into track 1, and the end of track 1 stops playback.
        playToTheEnd();
        assertTrue(service.isStopped());
        // After stopping, the playlist still points at the last track played.
        assertEquals(1, playlist.getCurrentIndex());
    }

    @Test
    public void pauseResumesWhereItWasAndStopReleasesTheTrack() throws Exception {
        service.setPlaylist(playlist);
        send("PLAY", 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        send("PAUSE", -1);
        assertTrue(service.isPaused());
        int position = service.getPosition();
        // One second of play means a position of at least 1000 ms.
        assertTrue(position >= 1000);
        send("PLAY", 1);
        assertTrue(service.isPlaying());
        // Playing the paused track resumes within 500 ms of where it paused instead of restarting.
        assertTrue(service.getPosition() >= position && service.getPosition() < position + 500);
        send("NEXT", -1);
        // NEXT on the last track leaves the index at 1 and keeps playing.
        assertTrue(service.isPlaying() && service.currentIndex == 1);
        send("STOP", -1);
        assertTrue(service.isStopped());
        assertFalse(service.isPrepared());
        // Stop releases the track, so the position reads -1.
        assertEquals(-1, service.getPosition());
    }
}
