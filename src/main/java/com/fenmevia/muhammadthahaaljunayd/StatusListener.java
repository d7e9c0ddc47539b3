/*
 * Callback interface that receives each change in a cache entry's status, keyed by the entry's
 * key.
 */
package com.fenmevia.muhammadthahaaljunayd;

/**
 * Told of every status change of a cache entry.
 */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.Status status);
}
