/*
 * Reads tags from an asset descriptor with MediaMetadataRetriever and hands them to a
 * TrackInfoCallback, or null when reading fails.
 */
package com.fenmevia.muhammadthahaaljunayd;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads an asset track's tags through its AssetFileDescriptor.
 */
public class AssetTrackInfoTask extends TrackInfoFetchTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoCallback callback;

    public AssetTrackInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... fds) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first descriptor is used; its offset and length pick the track out of the
            // larger file the descriptor points into.
            retriever.setDataSource(fds[0].getFileDescriptor(), fds[0].getStartOffset(), fds[0].getLength());
            return StreamInfoTask.readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // Runs on success and failure alike: the retriever is released and the descriptor
            // closed here, so the caller must not use the descriptor afterwards.
            try {
                retriever.release();
                fds[0].close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
