/*
 * Static helpers that report whether external storage is mounted, locate the audio download folder
 * and carry the auto-download flag. Callers should check isStorageAvailable before using
 * getCacheDirectory.
 */
package com.fenmevia.muhammadthahaaljunayd;

import android.os.Environment;

import java.io.File;

/**
 * Where downloads go: the app's folder on external storage, while that is mounted.
 */
public final class StorageUtils {

    /** Set from the podcast preferences: downloads queued earlier are started again. */
    static volatile boolean autoDownloadEnabled;

    private StorageUtils() {
    }

    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Gives the same answer as isStorageAvailable: external storage is used exactly while it is
     * mounted.
     */
    public static boolean useExternalStorage() {
        return isStorageAvailable();
    }

    public static boolean isAutoDownloadEnabled() {
        return autoDownloadEnabled;
    }

    /** The download cache's folder. */
    static File getCacheDirectory() {
        // The path is built under the external storage root whether or not storage is mounted, and
        // the folder is not created here.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + StorageUtils.class.getPackage().getName() + "/cache/audio");
    }
}
