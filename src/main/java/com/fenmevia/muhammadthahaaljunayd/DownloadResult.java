/*
 * Plain field holder for a station's listener counts, stream status, bitrate and current song;
 * empty() always returns the same shared instance, and currentSong is settable only from this
 * package.
 */
package com.fenmevia.muhammadthahaaljunayd;

/**
 * A Shoutcast station's status, as its /7.html page reports it.
 */
public class DownloadResult {
    private static final DownloadResult EMPTY = new DownloadResult();

    public int currentListeners;
    public int streamStatus;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    String currentSong = "";

    /** The one result that stands for no information. */
    public static DownloadResult empty() {
        return EMPTY;
    }

    public String getCurrentSong() {
        return currentSong;
    }
}
