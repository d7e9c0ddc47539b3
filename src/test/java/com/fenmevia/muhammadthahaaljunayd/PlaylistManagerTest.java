/*
 * Drives the Audio90218 playlist manager service through its load, save, expand and cancel
 * actions, and checks the broadcasts it sends and the playlist it leaves behind. Actions go in as
 * intents named with PREFIX, with extras named with EXTRA. Replies are collected into received,
 * and last() settles the host before reading the newest one. The expand test feeds the manager its
 * track arrays through an overridden Resources. It then checks that the bound audio player ends up
 * holding the expanded playlist, for this manager and for the older Audio90217 one.
 */
package com.fenmevia.muhammadthahaaljunayd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Intent;
import android.content.res.Resources;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Action and broadcast names carry the Audio90218 segment while extra keys do not, so the two
     * prefixes are kept apart.
     */
    private static final String PREFIX = "com.fenmevia.muhammadthahaaljunayd.Audio90218.PlaylistManager.";
    private static final String EXTRA = "com.fenmevia.muhammadthahaaljunayd.PlaylistManager.extra.";
    private List<Intent> received;
    private final Host host = new Host();

    @Before
    public void listen() {
        // Registered before each test, so broadcasts caused by the test's first request already
        // land in received.
        received = Host.heard(PREFIX + "broadcast.PLAYLIST_LOADED", PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
                PREFIX + "broadcast.PLAYLIST_EXPANDED", PREFIX + "broadcast.PLAYLIST_SAVED", PREFIX + "broadcast.ERROR");
    }

    @After
    public void stop() throws Exception {
        host.shutdown();
    }

    /**
     * Throws IndexOutOfBoundsException if nothing has been broadcast yet, which fails the test
     * where a reply was expected.
     */
    private Intent last() throws Exception {
        host.settle();
        return received.get(received.size() - 1);
    }

    private static void request(String action, long maxAge) {
        Intent intent = new Intent(PREFIX + "action." + action, null, Host.app(), Audio90218_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", "test_playlist.json");
        // Age limit in milliseconds, checked against how old the saved file is.
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        Host.app().startService(intent);
    }

    private static Playlist.PlaylistBuilder builder() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Host.app());
        // The part before the slash becomes the playlist's folder, as PlaylistTest checks with
        // "X/list".
        builder.playlistId = "Audio90218/test";
        return builder;
    }

    @Test
    public void loadsAFreshFileAndRefusesAStaleOrMissingOne() throws Exception {
        // Nothing has been saved yet in this test, so the first load reports NOT_FOUND.
        request("LOAD", 60000);
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", last().getAction());
        assertEquals("NOT_FOUND", last().getStringExtra(EXTRA + "STATUS"));

        Audio90218_PlaylistManager.setLoadedPlaylist(builder().addTracks(Host.app(), R.array.Audio90218_track_files,
                R.array.Audio90218_track_titles, R.array.Audio90218_track_descriptions, R.array.Audio90218_track_types).build());
        Host.app().startService(new Intent(PREFIX + "action.SAVE", null, Host.app(), Audio90218_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", "test_playlist.json"));
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", last().getAction());
        assertEquals(PlaylistStatus.SAVED, Audio90218_PlaylistManager.getStatus(Host.app()));

        // Clearing the held playlist means the next load's result can only come from the saved
        // file.
        Audio90218_PlaylistManager.setLoadedPlaylist(null);
        request("LOAD", 60000);
        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", last().getAction());
        assertEquals(4, Audio90218_PlaylistManager.getLoadedPlaylist().size());

        // Sleeping 5 ms makes the file at least 5 ms old, so the next load's 1 ms limit is surely
        // exceeded and the reply is STALE.
        Thread.sleep(5);
        request("LOAD", 1);
        assertEquals("STALE", last().getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandsARemotePlsIntoItsStreams() throws Exception {
        AudioService player = host.bindable(AudioService.class, "com.fenmevia.muhammadthahaaljunayd.audio.action.START");
        String pls = "[playlist]\nNumberOfEntries=2\nFile1=http://127.0.0.1:9/one\nTitle1=One\nFile2=http://127.0.0.1:9/two\nTitle2=Two\n";
        try (TestServer server = new TestServer().serve("/station.pls", "audio/x-scpls", pls.getBytes(StandardCharsets.UTF_8))) {
            Map<Integer, String[]> arrays = new HashMap<>();
            // Three inputs: an asset, a PLS the server answers with two entries, and a PLS path
            // with no server context, which gets a 404.
            arrays.put(R.array.Audio90218_track_files, new String[]{"track1.wav", server.url("/station.pls"), server.url("/missing.pls")});
            arrays.put(R.array.Audio90218_track_titles, new String[]{"T", "Station", "Gone"});
            arrays.put(R.array.Audio90218_track_descriptions, new String[]{"", "", ""});
            arrays.put(R.array.Audio90218_track_types, new String[]{"asset", "pls", "pls"});
            Audio90218_PlaylistManager manager = new Audio90218_PlaylistManager() {
                @Override
                public Resources getResources() {
                    return withArrays(super.getResources(), arrays);
                }
            };
            Intent intent = new Intent(PREFIX + "action.EXPAND", null, Host.app(), Audio90218_PlaylistManager.class);
            intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio90218_track_files);
            intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio90218_track_titles);
            intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio90218_track_descriptions);
            intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio90218_track_types);
            Audio90218_PlaylistManager.setLoadedPlaylist(builder().build());
            // The player gets the same playlist object the manager holds, so the equality check
            // further down shows that the expansion reached it.
            player.setPlaylist(Audio90218_PlaylistManager.getLoadedPlaylist());
            // create() attaches the service to its context, and onHandleIntent is then called
            // directly so the work runs on the test thread.
            ServiceController.of(manager, intent).create();
            manager.onHandleIntent(intent);
            assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", last().getAction());
        }
        Playlist expanded = Audio90218_PlaylistManager.getLoadedPlaylist();
        // Worked result: the asset stays at 0, the station's two entries become 1 and 2 as LIVE
        // tracks, and the unreachable PLS stays at 3 with its PLS type, which gives four.
        assertEquals(4, expanded.size());
        assertEquals("One", expanded.getItem(1).title);
        assertEquals("http://127.0.0.1:9/two", expanded.getItem(2).location);
        assertEquals(AudioItem.TrackType.LIVE, expanded.getItem(2).trackType);
        assertEquals(AudioItem.TrackType.PLS, expanded.getItem(3).trackType);
        assertEquals(PlaylistStatus.EXPANDED, Audio90218_PlaylistManager.getStatus(Host.app()));
        assertEquals(expanded, player.getPlaylist());

        // The older manager hands its expansion to the player too.
        Audio90217_PlaylistManager older = new Audio90217_PlaylistManager() {
            @Override
            public Resources getResources() {
                // Only id 0 has an entry; the string array for any other id comes back null.
                return withArrays(super.getResources(), Collections.singletonMap(0, new String[]{"track1.wav"}));
            }
        };
        Audio90217_PlaylistManager.setCurrentPlaylist(builder().build());
        player.setPlaylist(Audio90217_PlaylistManager.getCurrentPlaylist());
        ServiceController.of(older, null).create();
        older.onHandleIntent(new Intent(Audio90217_PlaylistManager.getActionPrefix() + "action.EXPAND"));
        host.settle();
        // Size 1 shows that the player now holds the older manager's result in place of the
        // four-track list it had.
        assertEquals(1, player.getPlaylist().size());
    }

    private static Resources withArrays(Resources base, Map<Integer, String[]> arrays) {
        return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                // Ids missing from the map return null here, whereas the real Resources throws for
                // an unknown id.
                return arrays.get(id);
            }
        };
    }

    @Test
    public void cancelStopsAnExpansion() throws Exception {
        Audio90218_PlaylistManager manager = Robolectric.setupService(Audio90218_PlaylistManager.class);
        // CANCEL goes through onStartCommand before EXPAND is handled, so the expansion finds the
        // cancel already set.
        manager.onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 1);
        Audio90218_PlaylistManager.setLoadedPlaylist(builder().build());
        manager.onHandleIntent(new Intent(PREFIX + "action.EXPAND"));
        // Called only to settle the host; its value is ignored, and it fails if nothing was
        // broadcast.
        last();
        assertEquals(PREFIX + "broadcast.ERROR", received.get(0).getAction());
        assertEquals("CANCELLED_EXPANDING", received.get(0).getStringExtra(EXTRA + "STATUS"));
        // Besides the error coming first, no EXPANDED broadcast may appear anywhere in the list.
        for (Intent intent : received) assertNotEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", intent.getAction());
    }
}
