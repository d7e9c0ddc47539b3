/*
 * Handles save requests in turn on IntentService's worker thread. Each request goes foreground
 * with the saving notification and looks up the named map in AudioCacheService. It writes that map
 * to the app's file of the same name, then reports the outcome by local broadcast.
 */
package com.fenmevia.muhammadthahaaljunayd;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes AudioCacheService's map of FILENAME to the app's files and answers SAVED, CANCELLED or
 * ERROR with that FILENAME. Started as a foreground service, it shows the cache's notification.
 */
public class AudioCacheSaver extends IntentService {
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Shared with AudioCacheUpdater, so both show the same notification under the same id.
     */
    static void startForeground(IntentService service) {
        service.startForeground(R.id.audio_cache_save_notification, new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done).setContentTitle(service.getString(R.string.status_saving)).build());
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(this);
        String filename = intent.getStringExtra("com.fenmevia.muhammadthahaaljunayd.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // ERROR stays when no map is registered under that name or when the write fails.
        String result = "ERROR";
        if (cancelled) {
            result = "CANCELLED";
        } else if (map != null) {
            try {
                map.write(getFileStreamPath(filename));
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent("com.fenmevia.muhammadthahaaljunayd.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Only FILENAME is passed back, not the request's other extras.
        broadcast.putExtra("com.fenmevia.muhammadthahaaljunayd.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
