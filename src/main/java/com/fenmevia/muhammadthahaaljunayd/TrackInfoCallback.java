/*
 * Callback interface for a track's tags; it is called with null when none could be read.
 */
package com.fenmevia.muhammadthahaaljunayd;

/**
 * Receives the tags of a track; null when none could be read.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
