/*
 * Describes one playlist track and carries it between components as a Parcelable. TrackType says
 * how the track is reached, and the predicates combine it with the location. isRemote looks only
 * at the address, while isAsset and isLocal look only at the type. Two items count as the same
 * track when location and title match.
 */
package com.fenmevia.muhammadthahaaljunayd;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

/**
 * One track of a playlist. Its location is its URI (an asset name under the playlist's folder, a
 * file path or a web address), and also its key in the download cache.
 */
public class AudioItem implements Parcelable {

    /** How a track is reached; the names are the ones the track type arrays use. */
    public enum TrackType {
        ASSET, FILE, REMOTE, LIVE, PLS, M3U;

        public boolean isLive() {
            return this == LIVE;
        }

        /** A remote playlist, expanded into the tracks it lists. */
        public boolean isPlaylist() {
            return this == PLS || this == M3U;
        }

        /** The type a type array names; an unknown name is guessed from the location. */
        public static TrackType of(String name, String location) {
            for (TrackType type : values()) {
                if (type.name().equalsIgnoreCase(name)) return type;
            }
            return isWebAddress(location) ? REMOTE : location != null && location.startsWith("/") ? FILE : ASSET;
        }
    }

    /**
     * One instance, shared by every caller of empty().
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

    public String title;
    public String location;
    public String description;
    public String artist = "";
    public String album = "";
    public String year = "";
    public String date = "";
    /** Seconds; 0 when unknown. */
    public int duration;
    public TrackType trackType;

    public AudioItem(String title, String location, String description, TrackType trackType) {
        this.title = title;
        this.location = location;
        this.description = description;
        this.trackType = trackType;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    static boolean isWebAddress(String location) {
        return location != null && (location.startsWith("http://") || location.startsWith("https://"));
    }

    public boolean isRemote() {
        // Judged by the address alone, so a LIVE, PLS or M3U track with a web address is also
        // remote.
        return isWebAddress(location);
    }

    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    /** On this device: an asset or a file. */
    public boolean isLocal() {
        return trackType == TrackType.ASSET || trackType == TrackType.FILE;
    }

    /** Only ever streamed: a live stream. */
    public boolean isStreamed() {
        return trackType.isLive();
    }

    public boolean isFileAvailable() {
        // Checks the disk on each call, and is false for any type but FILE.
        return trackType == TrackType.FILE && new File(location).exists();
    }

    /** A remote file, which the download cache can hold. */
    public boolean isDownloadable() {
        // Example: an https MP3 of type REMOTE is downloadable; the same address typed LIVE or M3U
        // is not.
        return isRemote() && !trackType.isLive() && !trackType.isPlaylist();
    }

    /** The same track: the same location and title. */
    public boolean isSameItem(AudioItem other) {
        // Description, tags, duration and type are not compared.
        return other != null && equal(location, other.location) && equal(title, other.title);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls count as the same; a null and an item do not.
        return a == null ? b == null : a.isSameItem(b);
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Written in a fixed order that createFromParcel reads back in the same order, so a change
        // to one must be made to the other.
        out.writeString(title);
        out.writeString(location);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(date);
        out.writeInt(duration);
        // The type travels by its enum name and is restored with valueOf.
        out.writeString(trackType.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The constructor gets a null type, which is set last, once the other fields are read.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.date = in.readString();
            item.duration = in.readInt();
            item.trackType = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
