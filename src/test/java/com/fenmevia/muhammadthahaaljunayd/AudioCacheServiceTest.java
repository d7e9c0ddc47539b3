/*
 * Robolectric tests of AudioCacheService and FileDownloader against a local TestServer with
 * storage reported as mounted. They check that a download lands as a file and that the saved cache
 * map keeps it across a simulated restart. They also check that an HTML page or a cut-short body
 * ends in ERROR with no file kept. Further tests show that a cancel drops only the running
 * download while the queue continues, and that the foreground state ends with the last download.
 */
package com.fenmevia.muhammadthahaaljunayd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * The exact bytes that every audio route serves and that a finished file must match.
     */
    private static final byte[] AUDIO = "RIFF....WAVEfmt audio bytes".getBytes(StandardCharsets.US_ASCII);
    private Host host = new Host();
    private TestServer server;
    /**
     * Holds the body of the slow route until countDown, keeping that download in progress.
     */
    private final CountDownLatch rest = new CountDownLatch(1);
    private AudioCacheService cache;

    @Before
    public void start() throws Exception {
        // Downloads need mounted external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Four routes: a whole file, a held file, an HTML page and a body that is cut short.
        server = new TestServer().serve("/episode.wav", "audio/wav", AUDIO).serve("/slow.wav", "audio/wav", AUDIO, rest)
                .serve("/page", "text/html", "<html>not audio</html>".getBytes(StandardCharsets.UTF_8))
                .serveCutShort("/cut.wav", "audio/wav", AUDIO);
        cache = selected();
    }

    /**
     * Binds a new service, selects the map file and settles, so the map is loaded before the test
     * uses it.
     */
    private AudioCacheService selected() throws Exception {
        AudioCacheService service = host.bindable(AudioCacheService.class, "com.fenmevia.muhammadthahaaljunayd.AudioCache.action.START");
        service.selectFile("audio_cache.dat");
        host.settle();
        return service;
    }

    @After
    public void stop() throws Exception {
        host.shutdown();
        server.close();
    }

    @Test
    public void aDownloadLandsInTheCacheAndTheSavedMapHoldsIt() throws Exception {
        String url = server.url("/episode.wav");
        assertTrue(cache.startDownload(url, false));
        host.settle();
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getStatus(url));
        assertTrue(cache.hasFile(url));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(cache.getFilePath(url)).toPath()));

        // Shutdown clears the static cache maps, so the new service can only see DOWNLOADED by
        // reading the saved map file back.
        host.shutdown();
        host = new Host();
        cache = selected();
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getStatus(url));
        assertTrue(cache.hasFile(url));

        cache.deleteCachedFile(url);
        host.settle();
        assertFalse(new File(cache.getFilePath(url)).exists());
        assertFalse(cache.hasFile(url));
        // Deleting returns the entry to READY rather than removing it.
        assertEquals(CacheItem.Status.READY, cache.getStatus(url));
    }

    @Test
    public void aPageInPlaceOfAudioOrACutShortBodyEndsInError() throws Exception {
        // The receiver is registered before the download, so the error broadcast is caught.
        List<Intent> errors = Host.heard("com.fenmevia.muhammadthahaaljunayd.AudioCache.broadcast.ERROR");
        String url = server.url("/page");
        cache.startDownload(url, false);
        host.settle();
        assertEquals(CacheItem.Status.ERROR, cache.getStatus(url));
        assertFalse(cache.hasFile(url));
        assertEquals(url, errors.get(0).getStringExtra("com.fenmevia.muhammadthahaaljunayd.extra.FILE"));
        // The error message names the received content type.
        assertTrue(errors.get(0).getStringExtra("com.fenmevia.muhammadthahaaljunayd.extra.ERROR_MESSAGE").contains("text/html"));

        String cut = server.url("/cut.wav");
        cache.startDownload(cut, false);
        host.settle();
        assertEquals(CacheItem.Status.ERROR, cache.getStatus(cut));
        // A body that ends early leaves no partial file behind.
        assertFalse(new File(cache.getFilePath(cut)).exists());
    }

    @Test
    public void aCancelledDownloadIsNotKeptAndTheQueueGoesOn() throws Exception {
        List<Intent> cancels = Host.heard("com.fenmevia.muhammadthahaaljunayd.FileDownloader.broadcast.CANCELLED");
        String url = server.url("/slow.wav");
        String queued = server.url("/episode.wav");
        String last = server.url("/page");
        cache.startDownload(url, false);
        cache.startDownload(queued, false);
        // The downloader is driven by hand: each queued start intent is passed with its own start
        // id, so the test decides when it arrives.
        FileDownloader downloader = Robolectric.setupService(FileDownloader.class);
        downloader.onStartCommand(shadowOf(Host.app()).getNextStartedService(), 0, 1);
        downloader.onStartCommand(shadowOf(Host.app()).getNextStartedService(), 0, 2);
        while (server.hits.get("/slow.wav").get() == 0) Thread.sleep(10);
        host.settle();
        assertEquals(CacheItem.Status.DOWNLOADING, cache.getStatus(url));
        cache.cancelDownload(url);
        // Delivers the cancel intent that cancelDownload queued.
        downloader.onStartCommand(shadowOf(Host.app()).getNextStartedService(), 0, 3);
        // Robolectric does not destroy a service that stopped itself, so the test calls onDestroy
        // as the system would.
        if (shadowOf(downloader).isStoppedBySelf()) downloader.onDestroy(); // as Android would
        cache.startDownload(last, false);
        downloader.onStartCommand(shadowOf(Host.app()).getNextStartedService(), 0, 4);
        rest.countDown();
        // Polls up to 500 times at 10 ms, about five seconds, until the last download, the HTML
        // page, has failed. It runs after the queued one, so the queued one is done by then.
        for (int i = 0; i < 500 && cache.getStatus(last) != CacheItem.Status.ERROR; i++) {
            Thread.sleep(10);
            host.settle();
        }
        assertEquals(CacheItem.Status.CANCELLED, cache.getStatus(url));
        assertFalse(cache.hasFile(url));
        // Exactly one cancel broadcast: only the held download was cancelled.
        assertEquals(1, cancels.size());
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getStatus(queued));

        // A cancel with no extras cancels whatever runs.
        downloader.onStartCommand(new Intent("com.fenmevia.muhammadthahaaljunayd.FileDownloader.action.CANCEL"), 0, 5);
        downloader.onDestroy();
    }

    @Test
    public void theForegroundEndsWithTheLastDownloadAndADeletionOutlivesTheService() throws Exception {
        String url = server.url("/episode.wav");
        cache.startDownload(url, false);
        host.settle();
        // Asking again for a file that is already cached must still end the foreground state.
        cache.startDownload(url, false); // already in the cache
        assertTrue(shadowOf(cache).isForegroundStopped());

        cache.startDownload(server.url("/page"), false);
        // The map is switched before the error arrives, so the error finds no entry for its key
        // and must still end the foreground state.
        cache.selectFile("Podcast15797_cache.dat"); // the error comes for a map without the key
        host.settle();
        assertTrue(shadowOf(cache).isForegroundStopped());

        cache.selectFile("audio_cache.dat");
        host.settle();
        File file = new File(cache.getFilePath(url));
        cache.deleteCachedFile(url);
        // The deletion runs after the service is destroyed; settling lets it finish.
        cache.onDestroy();
        host.settle();
        assertFalse(file.exists());
        // The static map is checked directly, since the service is gone.
        assertFalse(AudioCacheService.getCacheMap("audio_cache.dat").hasFile(url));
    }
}
