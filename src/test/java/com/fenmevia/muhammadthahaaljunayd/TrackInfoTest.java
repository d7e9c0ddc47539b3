/*
 * Checks the track information dialog of the Audio90218 screen for a live track and for an asset
 * track. screenWith writes a two-track playlist to the file the screen loads, binds the audio
 * service and starts the screen. trackInfo then picks the menu entry for one track and returns the
 * newest dialog. The live tests point the stream at a local server whose /7.html page the screen
 * fetches and parses. The asset test feeds tag values to Robolectric's metadata retriever.
 */
package com.fenmevia.muhammadthahaaljunayd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private final Host host = new Host();

    @After
    public void shutdown() throws Exception {
        host.shutdown();
    }

    /** The audio screen, on a saved playlist of an asset track and a live stream. */
    private Audio90218 screenWith(String liveUrl) throws Exception {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Host.app());
        // Index 0 of this playlist is the asset track and index 1 the live track, which the tests
        // pass to trackInfo.
        builder.playlistId = "Audio90218/playlist_521049_548182_90218";
        builder.addTrack(new AudioItem("Morning Tone", "track1.wav", "A tone.", AudioItem.TrackType.ASSET));
        builder.addTrack(new AudioItem("Live Radio", liveUrl, "The station.", AudioItem.TrackType.LIVE));
        new Playlist.PlaylistLoader(builder.build()).write(Host.app(), "Audio90218_playlist.json");
        host.bindable(AudioService.class, "com.fenmevia.muhammadthahaaljunayd.audio.action.START");
        Audio90218 screen = Robolectric.buildActivity(Audio90218.class).setup().get();
        host.settle();
        return screen;
    }

    private Dialog trackInfo(Audio90218 screen, int index) throws Exception {
        RoboMenuItem item = new RoboMenuItem(index);
        // The item id is the track index and the group is the one this test uses for track
        // information.
        item.setGroupId(6);
        screen.onContextItemSelected(item);
        host.settle();
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void aLiveTrackShowsTheStationsListeners() throws Exception {
        // Worked example from the expected text: 5 appears as listeners, 9 as peak, 100 as
        // maximum, 3 as unique, 128 as bitrate, and the last field as the current title.
        byte[] page = "<html><body>5,1,9,100,3,128,Evening News</body></html>".getBytes(StandardCharsets.UTF_8);
        // Only /7.html is served while the live address ends in /live, so the test relies on the
        // screen requesting that page from the station's host.
        try (TestServer station = new TestServer().serve("/7.html", "text/html", page)) {
            Dialog info = trackInfo(screenWith(station.url("/live")), 1);
            assertTrue(info.isShowing());
            assertEquals("Live Radio\n\nEvening News", text(info, R.id.title_text));
            assertEquals("Stream is online\nListeners: 5 (3 unique)\nPeak listeners: 9\nMaximum listeners: 100\nBitrate: 128 kbps",
                    text(info, R.id.shoutcast_text));
        }
    }

    @Test
    public void aPageNotInTheStatusFormIsNotFetchedAgain() throws Exception {
        byte[] page = "<html><body>no status here</body></html>".getBytes(StandardCharsets.UTF_8);
        try (TestServer station = new TestServer().serve("/7.html", "text/html", page)) {
            Audio90218 screen = screenWith(station.url("/live"));
            trackInfo(screen, 1);
            // A page without the status fields marks the live address as bad on the screen.
            assertEquals(station.url("/live"), screen.lastBadUrl);
            trackInfo(screen, 1);
            // One hit after two opens shows that the second open used lastBadUrl instead of
            // fetching again.
            assertEquals(1, station.hits.get("/7.html").get());
            // The info dialog shows these fields (Robolectric prepares a managed dialog only once).
            assertTrue(screen.showingTrackInfo);
            assertEquals("Live Radio", screen.trackInfoTitle);
            assertEquals("The station.", screen.trackInfoDescription);
            // No status text is set for a page that did not parse.
            assertEquals("", screen.trackInfoShoutcast);
        }
    }

    @Test
    public void anAssetTrackShowsItsTags() throws Exception {
        // Every file descriptor the retriever receives maps to one key, so metadata registered
        // under that key is found when the asset track is opened.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset track");
        DataSource source = DataSource.toDataSource("asset track");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        // Only track 0, the asset, is asked for here.
        Dialog info = trackInfo(screenWith("http://127.0.0.1:9/live"), 0);
        assertEquals("The Artist", text(info, R.id.artist_text));
        assertEquals("The Album", text(info, R.id.album_text));
        assertEquals("2024", text(info, R.id.year_text));
    }
}
