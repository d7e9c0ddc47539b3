/*
 * Handles each load request in turn on IntentService's worker thread. It reads the named file from
 * the app's files directory and registers the map with AudioCacheService. It then answers with a
 * local broadcast whose action ends in the outcome.
 */
package com.fenmevia.muhammadthahaaljunayd;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache map file from the app's files into AudioCacheService's maps and answers LOADED,
 * FILE_NOT_FOUND, CANCELLED or ERROR with the request's FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * Set when the service is destroyed; a read that finishes after that is not registered.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.fenmevia.muhammadthahaaljunayd.extra.FILENAME");
        String result;
        try {
            AudioCacheMap map = AudioCacheMap.read(getFileStreamPath(filename));
            if (cancelled) {
                result = "CANCELLED";
            } else {
                AudioCacheService.putCacheMap(filename, map);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.fenmevia.muhammadthahaaljunayd.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras are copied, so receivers get every extra of their request back
        // unchanged.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
