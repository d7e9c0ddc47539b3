/*
 * Two constants with no fields or behavior, which callers switch on.
 */
package com.fenmevia.muhammadthahaaljunayd;

/**
 * How an episode plays: streamed from its address, or downloaded into the cache first.
 */
public enum PlayMode {
    STREAM, DOWNLOAD
}
