/*
 * Records one finished download in a named cache map and saves that map at once. The map is taken
 * from AudioCacheService, read from its file, or made empty when there is no file. A map found
 * this way is registered, so later requests reuse it. The outcome goes out as a local broadcast
 * that carries all the request's extras.
 */
package com.fenmevia.muhammadthahaaljunayd;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records KEY as downloaded to PATH in the map file AUDIO_CACHE_FILENAME, which
 * need not be the one AudioCacheService has selected, and saves that file. Answers SAVED,
 * CANCELLED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioCacheSaver.startForeground(this);
        String filename = intent.getStringExtra("com.fenmevia.muhammadthahaaljunayd.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.fenmevia.muhammadthahaaljunayd.extra.KEY");
        String path = intent.getStringExtra("com.fenmevia.muhammadthahaaljunayd.extra.PATH");
        // Any other action, and an I/O failure while reading or writing, ends as ERROR.
        String result = "ERROR";
        if (cancelled) {
            result = "CANCELLED";
        } else if ("com.fenmevia.muhammadthahaaljunayd.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            try {
                File file = getFileStreamPath(filename);
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                if (map == null) {
                    try {
                        map = AudioCacheMap.read(file);
                    } catch (FileNotFoundException e) {
                        map = new AudioCacheMap(null);
                    }
                    // Registered before it is changed, so the update is in the shared map even if
                    // the write below fails.
                    AudioCacheService.putCacheMap(filename, map);
                }
                // Only the file's name is kept, because getFilePath rebuilds the path from the
                // cache directory; a PATH outside that directory is not found through getFilePath.
                map.setHash(key, new File(path).getName());
                map.setCached(key, true);
                // setStatus also tells the map's status listener, if one is set.
                map.setStatus(key, CacheItem.Status.DOWNLOADED);
                map.write(file);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent("com.fenmevia.muhammadthahaaljunayd.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
