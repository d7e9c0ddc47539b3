/*
 * Holds one cache entry as plain public fields that callers read and set directly, with a Status
 * enum whose constants each carry a string resource so a status can be shown as localized text.
 */
package com.fenmevia.muhammadthahaaljunayd;

import android.content.Context;

/**
 * One track's entry in the download cache: its status, the saved play position, whether its file
 * is downloaded, and that file's name in the cache folder.
 */
public class CacheItem {

    public enum Status {
        NONE(R.string.status_none), READY(R.string.status_ready), QUEUED(R.string.status_queued),
        DOWNLOADING(R.string.status_downloading), DOWNLOADED(R.string.status_downloaded),
        CANCELLED(R.string.status_cancelled), ERROR(R.string.status_error), PLAYING(R.string.status_playing),
        STREAMING(R.string.status_streaming), PAUSED(R.string.status_paused), STOPPED(R.string.status_stopped);

        private final int labelId;

        Status(int labelId) {
            this.labelId = labelId;
        }

        /**
         * Resolves the label through the given Context on every call, so it follows that context's
         * resources and locale.
         */
        public String getLabel(Context context) {
            return context.getString(labelId);
        }
    }

    /**
     * One shared instance is handed out by empty() for every missing key, so no new object is made
     * per lookup.
     */
    private static final CacheItem EMPTY = new CacheItem();

    public Status status = Status.NONE;
    public int progress = -1;
    public boolean cached;
    public String fileName = "";

    /** The entry of a key that the cache does not hold. */
    public static CacheItem empty() {
        return EMPTY;
    }
}
