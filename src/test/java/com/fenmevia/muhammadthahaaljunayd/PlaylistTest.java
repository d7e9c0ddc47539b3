/*
 * Unit tests of Playlist on three- or ten-track lists built from parallel arrays. They cover
 * stepping under each repeat mode, shuffle order, lookups and out-of-range indexes, and a round
 * trip through PlaylistLoader's file. Each call to isEqualTo follows a call to the static
 * prepareComparison(), and the tests keep that order.
 */
package com.fenmevia.muhammadthahaaljunayd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private static Playlist threeTracks(String id) {
        // Files, titles, descriptions and types are parallel arrays: index i of each describes
        // track i.
        return new Playlist(id, Playlist.tracksOf(new String[]{"a.wav", "b.wav", "c.wav"},
                new String[]{"A", "B", "C"}, new String[]{"", "", ""}, new String[]{"asset", "asset", "asset"}));
    }

    @Test
    public void advanceFollowsTheRepeatMode() {
        Playlist p = threeTracks("X/list");
        p.setCurrentIndex(2);
        // Index 2 is the last of three; with repeatMode still at its default, an automatic advance
        // at the end fails and keeps the index.
        assertFalse(p.advance(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(2, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK returns true and stays on the same index.
        assertTrue(p.advance(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(2, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps forward from 2 to 0 and, through previous(), back from 0 to 2.
        assertTrue(p.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.previous());
        assertEquals(2, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.OFF;
        p.setCurrentIndex(0);
        assertFalse(p.previous());
        assertEquals(0, p.getCurrentIndex());
    }

    @Test
    public void shuffleVisitsEveryTrackOnceStartingFromTheCurrent() {
        Playlist p = threeTracks("X/list");
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.setCurrentIndex(1);
        p.shuffle();
        Set<Integer> seen = new HashSet<>();
        seen.add(p.getCurrentIndex());
        while (p.advance(Playlist.AdvanceReason.AUTOMATIC)) assertTrue(seen.add(p.getCurrentIndex()));
        assertEquals(3, seen.size());
        Playlist sequential = threeTracks("X/list");
        // Shuffling changes only the play order, so the list still counts as the same as an
        // unshuffled one.
        assertTrue(p.isSame(sequential));
        Playlist.prepareComparison();
        assertTrue(p.isEqualTo(sequential));
    }

    @Test
    public void aPlaylistReadInShuffleModePlaysInAShuffledOrder() throws Exception {
        String[] files = {"0.wav", "1.wav", "2.wav", "3.wav", "4.wav", "5.wav", "6.wav", "7.wav", "8.wav", "9.wav"};
        // Titles reuse the file names and the description and type arrays are empty, so tracksOf
        // must accept arrays shorter than the file list.
        Playlist p = new Playlist("X/list", Playlist.tracksOf(files, files, new String[0], new String[0]));
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.setCurrentIndex(0);
        new Playlist.PlaylistLoader(p).write(Host.app(), "p.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.open(Host.app(), "p.json");
        Playlist read = loader.read(Host.app());
        // Starts at 0 because index 0 was current when the list was written.
        List<Integer> order = new ArrayList<>(Arrays.asList(0));
        while (read.advance(Playlist.AdvanceReason.AUTOMATIC)) order.add(read.getCurrentIndex());
        assertEquals(10, new HashSet<>(order).size());
        // With the first track fixed, a uniform shuffle would produce the sequential order once in
        // 9! = 362880 tries.
        assertNotEquals(Arrays.asList(0, 1, 2, 3, 4, 5, 6, 7, 8, 9), order);
    }

    @Test
    public void comparesAndFindsTracks() {
        Playlist p = threeTracks("X/list");
        Playlist other = threeTracks("Y/list");
        assertFalse(p.isSame(other));
        assertEquals("X", p.folder);
        assertEquals(1, p.indexOfLocation("b.wav"));
        // other is a separate object, so indexOf matches an item by its content rather than by
        // reference.
        assertEquals(2, p.indexOf(other.getItem(2)));
        assertFalse(p.isValidIndex(3));
        assertNull(p.getItem(-1));
        p.setCurrentIndex(7);
        // An index outside 0..2 leaves the current index at -1, and getCurrentItem then returns
        // null.
        assertEquals(-1, p.getCurrentIndex());
        assertNull(p.getCurrentItem());
    }

    @Test
    public void aPlaylistWrittenToItsFileReadsBackTheSame() throws Exception {
        Playlist p = threeTracks("X/list");
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(1);
        new Playlist.PlaylistLoader(p).write(Host.app(), "p.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.open(Host.app(), "p.json");
        // The loader's timestamp must be a wall-clock millisecond time within the last minute.
        assertTrue(System.currentTimeMillis() - loader.timestamp < 60000);
        Playlist read = loader.read(Host.app());
        Playlist.prepareComparison();
        assertTrue(read.isEqualTo(p));
        assertEquals(1, read.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, read.repeatMode);
    }

    @Test(expected = java.io.FileNotFoundException.class)
    public void aMissingPlaylistFileIsNotFound() throws Exception {
        new Playlist.PlaylistLoader().open(Host.app(), "none.json");
    }
}
