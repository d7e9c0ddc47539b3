/*
 * Plain holder for the three tags read from a track; each one is null when the track lacks that
 * tag.
 */
package com.fenmevia.muhammadthahaaljunayd;

/**
 * The tags read from a track's audio.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
}
