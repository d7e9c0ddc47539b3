/*
 * Runs the podcast list and episode screens against a local server that serves an RSS feed and two
 * audio files. AudioService and AudioCacheService are bound through the host. FeedApp swaps the
 * feed address string for the server's, and @Before sets it before any activity starts. The first
 * test streams an episode. The second has an episode take over from a paused audio-screen track
 * and then be downloaded and played. The third uses the download play mode, where the first press
 * only caches the file and the second plays it from the cache.
 */
package com.fenmevia.muhammadthahaaljunayd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
@Config(application = PodcastTest.FeedApp.class)
public class PodcastTest {

    /** The app, with its feed address pointed at the test's server. */
    public static class FeedApp extends Application {
        /**
         * Static because the framework creates the application itself; each test sets it before
         * the first getString call.
         */
        static String feedUrl;

        @Override
        public Resources getResources() {
            Resources base = super.getResources();
            return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                @Override
                public String getString(int id) {
                    // Only the feed address is replaced; every other string id goes to the app's
                    // own resources.
                    return id == R.string.Podcast15797_feed_url ? feedUrl : super.getString(id);
                }
            };
        }
    }

    /**
     * Both episodes are served the same bytes, so only their addresses tell them apart.
     */
    private static final byte[] AUDIO = "RIFF episode audio".getBytes(StandardCharsets.US_ASCII);
    private final Host host = new Host();
    private TestServer server;
    private AudioService player;

    @Before
    public void start() throws Exception {
        // Reports external storage as mounted for the whole test, since the download test writes
        // files.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = new TestServer().serve("/one.mp3", "audio/mpeg", AUDIO).serve("/two.mp3", "audio/mpeg", AUDIO);
        // The second item's duration is given in plain seconds, and the third item's enclosure has
        // no address.
        String feed = "<?xml version=\"1.0\"?><rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\">"
                + "<channel><title>The Show</title>"
                + "<item><title>First</title><description>The first one.</description><pubDate>Mon, 07 Dec 2026 10:00:00 +0000</pubDate>"
                + "<itunes:duration>1:05</itunes:duration><itunes:author>Ann</itunes:author><enclosure url=\"" + server.url("/one.mp3") + "\" type=\"audio/mpeg\"/></item>"
                + "<item><title>Second</title><description>The second one.</description><pubDate>Tue, 08 Dec 2026 10:00:00 +0000</pubDate>"
                + "<itunes:duration>90</itunes:duration><enclosure url=\"" + server.url("/two.mp3") + "\" type=\"audio/mpeg\"/></item>"
                + "<item><title>No audio</title><enclosure type=\"audio/mpeg\"/></item>"
                + "</channel></rss>";
        server.serve("/feed.rss", "application/rss+xml", feed.getBytes(StandardCharsets.UTF_8));
        FeedApp.feedUrl = server.url("/feed.rss");
        player = host.bindable(AudioService.class, "com.fenmevia.muhammadthahaaljunayd.audio.action.START");
        host.bindable(AudioCacheService.class, "com.fenmevia.muhammadthahaaljunayd.AudioCache.action.START");
    }

    @After
    public void stop() throws Exception {
        host.shutdown();
        server.close();
    }

    private Podcast15797_Episode openSecondEpisode() throws Exception {
        Podcast15797 list = Robolectric.buildActivity(Podcast15797.class).setup().get();
        host.settle();
        RecyclerView episodes = (RecyclerView) list.findViewById(R.id.recycler);
        // Two rows, not three: the item without an enclosure address is left out.
        assertEquals(2, episodes.getAdapter().getItemCount());
        // Lays the RecyclerView out so that view holders exist for
        // findViewHolderForAdapterPosition.
        Host.laidOut(episodes);
        episodes.findViewHolderForAdapterPosition(1).itemView.performClick();
        // Robolectric only records the started intent, so it is replayed into a new episode
        // activity by hand.
        Intent open = shadowOf(list).getNextStartedActivity();
        Podcast15797_Episode episode = Robolectric.buildActivity(Podcast15797_Episode.class, open).setup().get();
        host.settle();
        return episode;
    }

    private static String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void theListShowsTheFeedAndAnEpisodeStreams() throws Exception {
        Podcast15797_Episode episode = openSecondEpisode();
        View screen = episode.getWindow().getDecorView();
        assertEquals("Second", text(screen, R.id.title_text));
        // Position 1 in a list of two is shown as "2 of 2".
        assertEquals("2 of 2", text(screen, R.id.track_text));
        assertEquals("The second one.", text(screen, R.id.description_text));
        // The second item's duration of 90 seconds is shown as 1:30.
        assertEquals("1:30", text(screen, R.id.time_total));

        episode.findViewById(R.id.play).performClick();
        host.settle();
        assertTrue(player.isPlaying());
        assertEquals(server.url("/two.mp3"), player.getCurrentItem().location);
        // With no play_mode set, the episode streams from the server address.
        assertTrue(player.isStreaming());
    }

    @Test
    public void theEpisodePlaysInPlaceOfTheAudioListsTrack() throws Exception {
        Audio90218 audio = Robolectric.buildActivity(Audio90218.class).setup().get();
        host.settle();
        // Both screens share the player, so this track is paused before the episode takes over.
        RecyclerView tracks = Host.laidOut((RecyclerView) audio.findViewById(R.id.recycler));
        tracks.findViewHolderForAdapterPosition(1).itemView.performClick();
        host.settle();
        audio.findViewById(R.id.pause).performClick();
        host.settle();
        assertTrue(player.isPaused());

        Podcast15797_Episode episode = openSecondEpisode();
        episode.findViewById(R.id.play).performClick();
        host.settle();
        assertTrue(player.isPlaying());
        assertEquals(server.url("/two.mp3"), player.getCurrentItem().location);

        // Row 1 of the audio list takes the player back from the episode.
        tracks.findViewHolderForAdapterPosition(1).itemView.performClick();
        host.settle();
        assertEquals("Evening Tone", player.getCurrentItem().title);
        episode.onContextItemSelected(new RoboMenuItem(11)); // download and play
        host.settle();
        // After the menu action the same episode address plays, but now from the cache rather than
        // the stream.
        assertTrue(player.isPlayingFromCache());
        assertEquals(server.url("/two.mp3"), player.getCurrentItem().location);
    }

    @Test
    public void inDownloadModeTheEpisodeIsDownloadedAndPlaysFromTheCache() throws Exception {
        // commit() writes at once, so the episode screen reads DOWNLOAD when it starts.
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putString("play_mode", "DOWNLOAD").commit();
        Podcast15797_Episode episode = openSecondEpisode();
        episode.findViewById(R.id.play).performClick();
        host.settle();
        // The cache map is looked up by its file name and lists the episode's address once the
        // download is done.
        AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        assertTrue(cache.hasFile(server.url("/two.mp3")));
        assertEquals("Downloaded", text(episode.getWindow().getDecorView(), R.id.status_text));
        // In this mode the first press only downloads and does not start playback.
        assertFalse(player.isPlaying());
        // The delete option shows once the file is cached.
        assertTrue(shadowOf(episode).getOptionsMenu().findItem(R.id.delete).isVisible());

        episode.findViewById(R.id.play).performClick();
        host.settle();
        assertTrue(player.isPlaying());
        assertTrue(player.isPlayingFromCache());
    }
}
