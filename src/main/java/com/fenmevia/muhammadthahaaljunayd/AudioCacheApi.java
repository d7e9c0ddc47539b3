/*
 * Lets a caller ask a track's download progress and status by its key alone.
 */
package com.fenmevia.muhammadthahaaljunayd;

/**
 * What the download cache tells of one track, by its key.
 */
public interface AudioCacheApi {
    int getProgress(String key);

    CacheItem.Status getStatus(String key);
}
