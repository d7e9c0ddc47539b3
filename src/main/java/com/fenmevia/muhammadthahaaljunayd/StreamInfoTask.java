/*
 * Background task that reads artist, album and year tags from a track's address with
 * MediaMetadataRetriever and passes them to the callback on the main thread. Null reaches the
 * callback when the source cannot be opened or carries none of the three tags.
 */
package com.fenmevia.muhammadthahaaljunayd;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads a remote track's tags from its address.
 */
public class StreamInfoTask extends TrackInfoFetchTask<String, TrackInfo> {
    private final TrackInfoCallback callback;

    public StreamInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    /** Artist, album and year; null when the track has none of them. */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // A track with only a year still yields an object, whose artist and album are null.
        return info.artist == null && info.album == null && info.year == null ? null : info;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        // Only the first parameter is read, and further addresses are ignored.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An empty header map is passed, so no extra request headers go out. A missing first
            // parameter also fails inside the try and ends in null.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // Release runs on every path, so the retriever's native resources are freed even after
            // a failure.
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        // Runs on the main thread and passes a null result on as well, so the callback must handle
        // null.
        callback.onTrackInfo(info);
    }
}
