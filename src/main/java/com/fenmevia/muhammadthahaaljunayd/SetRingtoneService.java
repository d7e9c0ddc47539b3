/*
 * Handles each request on the IntentService worker thread. onHandleIntent reads the item, folder
 * and type from the extras, and copyAudio picks a source and writes the copy. The answer goes out
 * through LocalBroadcastManager, so only receivers inside this app see it. Both outcomes carry
 * RINGTONE_TYPE, so a receiver can tell which kind of sound the answer is about.
 */
package com.fenmevia.muhammadthahaaljunayd;

import android.app.IntentService;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sets a track as the ringtone, notification or alarm sound: copies its audio (an asset of the
 * playlist's folder, or its downloaded file) into the shared folder for the type, registers the
 * copy with the media scanner, and makes it the type's default sound. Answers RINGTONE_SET, or
 * ERROR with ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.fenmevia.muhammadthahaaljunayd.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // TYPE_RINGTONE is used when the request names no type.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            File copy = copyAudio(item, folder, type);
            // The scan runs asynchronously with no callback, and the default sound is set from the
            // file URI without waiting for it.
            MediaScannerConnection.scanFile(this, new String[]{copy.getAbsolutePath()}, null, null);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, Uri.fromFile(copy));
            result = new Intent(PREFIX + "RINGTONE_SET");
        } catch (IOException | RuntimeException e) {
            result = new Intent(PREFIX + "ERROR");
            result.putExtra("com.fenmevia.muhammadthahaaljunayd.extra.ERROR_MESSAGE", e.getMessage());
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(PREFIX + "RINGTONE_TYPE", type);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private File copyAudio(AudioItem item, String folder, int type) throws IOException {
        // Notification and alarm types go to their own public folders; every other type value,
        // including TYPE_RINGTONE, uses the ringtones folder.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Cannot create " + dir);
        // Sources are tried in order: a bundled asset, a copy in the audio cache, then a file at
        // the item's own location. The first one that applies is used.
        AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        InputStream in;
        if (item.isAsset()) {
            in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.location : item.location);
        } else if (cache != null && cache.hasFile(item.location)) {
            in = new FileInputStream(cache.getFilePath(item.location));
        } else if (item.isFileAvailable()) {
            in = new FileInputStream(item.location);
        } else {
            throw new IOException(getString(R.string.error_could_not_get_selected_item));
        }
        // The copy takes the last path segment of the location as its name, so a file of that name
        // already in the folder is overwritten.
        String name = item.location.substring(item.location.lastIndexOf('/') + 1);
        File copy = new File(dir, name);
        // Try-with-resources closes both the chosen input and the output even when a read or write
        // fails. Such a failure leaves a partial file and propagates as IOException.
        try (InputStream source = in; OutputStream out = new FileOutputStream(copy)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = source.read(buffer)) != -1) out.write(buffer, 0, n);
        }
        return copy;
    }
}
