/*
 * Keeps a map of downloaded audio files for each name, and starts the helper services that
 * download, load, save and update those maps, relaying their results as local broadcasts. Every
 * AudioCacheMap is held in a static registry keyed by name; one map is current, held in cache and
 * named by currentFilename, and its status changes stamp lastChangeMillis and are rebroadcast.
 * Work starts through onStartCommand actions or the public methods. startDownload enters the
 * foreground and counts each download it starts; the four inner receivers take the helpers'
 * results, update the current map, settle the pending set and count, and save and leave the
 * foreground when the count reaches zero. savingFilename and loadingFilename name the save or load
 * in flight, and a second request for the same name is dropped until its result arrives.
 */
package com.fenmevia.muhammadthahaaljunayd;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Works both as a started service, through the actions handled in onStartCommand, and as a bound
 * one, through the binder from onBind; the AudioCacheApi reads all go to the current map.
 */
public class AudioCacheService extends Service  implements AudioCacheApi {
    /**
     * Every event this service sends and every helper result it hears goes through this
     * process-local manager, which is obtained in onCreate.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Name of the map held in cache; empty until selectFile picks one. It is the default name for
     * SAVE_CACHE and LOAD_CACHE, and it is stamped on each download so that results can be matched
     * to it.
     */
    private String currentFilename = "";
    /**
     * A name to load once the running save finishes; each saver result loads it and clears it, and
     * loadFile clears it when it starts that name itself.
     */
    private String queuedFilename = "";
    /**
     * Name whose save is in flight, or empty; startSaver skips a second save of that name until a
     * saver broadcast for it clears this field.
     */
    private String savingFilename;
    /**
     * Name whose plain load is in flight, or empty; loadFile skips that name until a loader result
     * clears it. Merge loads started by preload never set it.
     */
    private String loadingFilename;
    /**
     * Maps by name, static so that they outlive a single service instance in the process; created
     * on the first putCacheMap and read by getCacheMap.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Keys whose download result is still awaited; trackDownload creates the set lazily, and it is
     * set back to null once emptied, so isPending treats null as empty.
     */
    private Set<String> pendingDownloads;
    /**
     * Downloads counted while in the foreground: raised by startDownload, lowered by each settled
     * result and clamped at zero, where the service saves and leaves the foreground.
     */
    private int activeDownloads;
    /**
     * Each status change of the current map, and each applied load, stamps lastChangeMillis;
     * hasUnsavedChanges compares it with lastSaveMillis, which takes savingStartedMillis when the
     * saver confirms a save.
     */
    private long lastChangeMillis;
    private long lastSaveMillis;
    private long savingStartedMillis;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Reports deletions that the map performs itself: success broadcasts DELETED, and failure
     * broadcasts ERROR with a message built from the path.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDeleted(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                String message = getString(R.string.unable_to_delete_file, path);
                broadcastErrorMessage(key, message);
            }
        }
    };
    /**
     * Field initialisers run in declaration order, so deleteCallback is already set here; onCreate
     * replaces this map only when it is null or AudioCacheMap.EMPTY.
     */
    AudioCacheMap cache = new AudioCacheMap(deleteCallback);
    private StatusListener statusListener;
    /**
     * Wired into whichever map becomes current. It stamps lastChangeMillis first so
     * hasUnsavedChanges sees the change, then broadcasts STATUS_CHANGE with the status name and
     * key, then informs any outside listener.
     */
    private StatusListener cacheStatusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status status) {
            lastChangeMillis = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.fenmevia.muhammadthahaaljunayd.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.fenmevia.muhammadthahaaljunayd.extra.STATUS", status.name());
            intent.putExtra("com.fenmevia.muhammadthahaaljunayd.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this instance, through which clients call the
        // public methods directly.
        return new ServiceBinder<>(this);
    }

    /**
     * Sets up the notification channel and the current map's listener, then registers the four
     * receivers. Each receiver is created only when its field is null, so it is registered once
     * per instance and unregistered in onDestroy.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist from API 26; the id "audio_cache" is the one
        // getNotificationBuilder uses. Low importance, with lights, vibration and badge off, keeps
        // the download notice quiet.
        if (Build.VERSION.SDK_INT >= 26) {
            CharSequence notificationChannelName = getString(R.string.audio_manager_notification_channel);
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", notificationChannelName, NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(deleteCallback);
        }
        // Attached here rather than in the field initialiser, because cacheStatusListener is
        // declared after cache and would still be null at that point.
        cache.statusListener = cacheStatusListener;
        // Hears the downloader's five outcomes; results for maps other than the current one also
        // arrive here and are told apart by their file name extra.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fenmevia.muhammadthahaaljunayd.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.fenmevia.muhammadthahaaljunayd.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.fenmevia.muhammadthahaaljunayd.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.fenmevia.muhammadthahaaljunayd.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.fenmevia.muhammadthahaaljunayd.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fenmevia.muhammadthahaaljunayd.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.fenmevia.muhammadthahaaljunayd.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.fenmevia.muhammadthahaaljunayd.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fenmevia.muhammadthahaaljunayd.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.fenmevia.muhammadthahaaljunayd.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.fenmevia.muhammadthahaaljunayd.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.fenmevia.muhammadthahaaljunayd.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFilename = "";
            }
        }
        // Hears the updater, which the DOWNLOADED branch of the downloader receiver starts for
        // downloads that belong to a map other than the current one.
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fenmevia.muhammadthahaaljunayd.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.fenmevia.muhammadthahaaljunayd.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.fenmevia.muhammadthahaaljunayd.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent action. START only brings the service up, SET_ITEM and unknown
     * actions do nothing, and every path returns START_NOT_STICKY, so the system does not recreate
     * the service with these intents after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (!action.equals("com.fenmevia.muhammadthahaaljunayd.AudioCache.action.START")) {
            if (action.equals("com.fenmevia.muhammadthahaaljunayd.AudioCache.action.SAVE_CACHE")) {
                String filename = intent.getStringExtra("com.fenmevia.muhammadthahaaljunayd.extra.FILENAME");
                // A missing or empty FILENAME falls back to currentFilename; if both are empty,
                // startSaver later ignores the empty or null name.
                if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
                // With ONLY_IF_CHANGED the save runs only when hasUnsavedChanges is true; without
                // it the save is unconditional. For example, a fresh instance has both stamps at
                // zero, so an ONLY_IF_CHANGED request saves nothing.
                if (!intent.getBooleanExtra("com.fenmevia.muhammadthahaaljunayd.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
                    queueSave(filename);
                }
            } else if (action.equals("com.fenmevia.muhammadthahaaljunayd.AudioCache.action.LOAD_CACHE")) {
                String filename = intent.getStringExtra("com.fenmevia.muhammadthahaaljunayd.extra.FILENAME");
                // Uses FILENAME when it is non-empty, else currentFilename when that is non-empty,
                // else null, which loadFile ignores.
                loadFile((filename == null || filename.length() == 0) ? (currentFilename == null || currentFilename.length() <= 0) ? null : currentFilename : filename);
            } else if (action.equals("com.fenmevia.muhammadthahaaljunayd.AudioCache.action.SET_ITEM")) {
                // nothing to do
            } else if (action.equals("com.fenmevia.muhammadthahaaljunayd.AudioCache.action.DOWNLOAD")) {
                // The download key is the source URI; OVERWRITE and AUTOPLAY default to false, and
                // the autoplay PendingIntent may be absent.
                String key = intent.getStringExtra("com.fenmevia.muhammadthahaaljunayd.extra.FROM_URI");
                boolean overwrite = intent.getBooleanExtra("com.fenmevia.muhammadthahaaljunayd.extra.OVERWRITE", false);
                boolean autoplay = intent.getBooleanExtra("com.fenmevia.muhammadthahaaljunayd.extra.AUTOPLAY", false);
                PendingIntent autoplayIntent = intent.getParcelableExtra("com.fenmevia.muhammadthahaaljunayd.extra.AUTOPLAY_INTENT");
                startDownload(key, overwrite, autoplay, autoplayIntent);
            } else if (action.equals("com.fenmevia.muhammadthahaaljunayd.AudioCache.action.DELETE")) {
                String key = intent.getStringExtra("com.fenmevia.muhammadthahaaljunayd.extra.FROM_URI");
                deleteCachedFile(key);
            }
            return START_NOT_STICKY;
        }
        return START_NOT_STICKY;
    }

    /**
     * Unregisters the receivers first so that no helper result reaches a map being torn down, then
     * saves if changed while cache still holds the current map, and only then detaches the
     * callbacks and drops cache.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Runs before cache is nulled: startSaver needs the map and puts it in the static
        // registry, where it outlives this instance.
        saveIfChanged();
        if (cache != null) {
            // The map may live on in the static registry, so its callbacks into this ending
            // instance are removed.
            cache.statusListener = null;
            cache.deleteCallback = null;
        }
        cache = null;
        super.onDestroy();
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again after all have
     * unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * The API reads fall back to neutral values when cache is null, which happens only after
     * onDestroy: progress -1, status NONE, an empty item, false, or an empty path.
     */
    @Override
    public final int getProgress(String key) {
        if (cache != null) {
            return cache.getProgress(key);
        }
        return -1;
    }

    @Override
    public final CacheItem.Status getStatus(String key) {
        if (cache != null) {
            return cache.getStatus(key);
        }
        return CacheItem.Status.NONE;
    }

    /**
     * The setters write through to the current map and are dropped when there is none.
     */
    public final void setCached(String key, boolean cached) {
        if (cache != null) {
            cache.setCached(key, cached);
        }
    }

    public final void setStatus(String key, CacheItem.Status status) {
        if (cache != null) {
            cache.setStatus(key, status);
        }
    }

    public final void setProgress(String key, int progress) {
        if (cache != null) {
            cache.setProgress(key, progress);
        }
    }

    public final void setProgressWithStatus(String key, int progress, CacheItem.Status status) {
        if (cache != null) {
            cache.setProgressWithStatus(key, progress, status);
        }
    }

    public final CacheItem getItem(String key) {
        if (cache != null) {
            return cache.getItem(key);
        }
        return CacheItem.empty();
    }

    public final boolean contains(String key) {
        if (cache != null) {
            return cache.contains(key);
        }
        return false;
    }

    public final boolean hasFile(String key) {
        if (cache != null) {
            return cache.hasFile(key);
        }
        return false;
    }

    public final String getFilePath(String key) {
        if (cache != null) {
            return cache.getFilePath(key);
        }
        return "";
    }

    /**
     * Loads another saved map in the background so that its entries can be folded into the current
     * one. The loader is told MERGE_AND_DELETE, and its LOADED result goes to the merge branch of
     * AudioCacheLoaderReceiver.
     */
    public final void preload(String filename) {
        if (filename.length() > 0) {
            boolean cached = false;
            // skip files that were marked as not found before
            if (filename.length() > 0) {
                SharedPreferences sharedPreferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (sharedPreferences != null) {
                    // cached becomes true when markNotFound has flagged this name, either after
                    // its map was merged and its file deleted or after the loader found no file;
                    // such names are skipped.
                    cached = sharedPreferences.getBoolean("notfound_" + filename, false);
                }
            }
            // The current name is skipped as well, and the merge branch of the loader receiver
            // ignores it too.
            if (!cached && !filename.equals(currentFilename)) {
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra("com.fenmevia.muhammadthahaaljunayd.extra.FILENAME", filename);
                loaderIntent.putExtra("com.fenmevia.muhammadthahaaljunayd.extra.MERGE_AND_DELETE", true);
                startService(loaderIntent);
            }
        }
    }

    /**
     * Switches the current map to filename. With nothing current yet, a registered map for
     * filename absorbs the unnamed current one. Otherwise the map being left is registered and
     * saved under its own name, and the new map is taken as it is.
     */
    public final void selectFile(String filename) {
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }
                if (currentFilename == null || currentFilename.length() <= 0) {
                    setCurrentFile(filename, true);
                    return;
                }
                // keep and save the map of the file being left
                putCacheMap(currentFilename, cache);
                // queueSave saves cache, which at this point is still the map being left, so this
                // call must come before setCurrentFile replaces it.
                queueSave(currentFilename);
            }
            // Also reached when cache is null; no map is kept or saved in that case.
            setCurrentFile(filename, false);
        }
    }

    /**
     * Returns whether the request was taken, not whether the file is gone. It returns false with
     * no map, no key, no storage, or no file recorded for the key. It returns true when the
     * recorded path is empty (nothing changes), when a deletion was started, or when the entry was
     * reset.
     */
    public final boolean deleteCachedFile(final String key) {
        if (cache == null || key == null || key.length() <= 0 || !StorageUtils.isStorageAvailable() || !cache.hasFile(key)) {
            return false;
        }
        final String path = cache.getFilePath(key);
        if (path == null || path.length() <= 0) {
            return true;
        }
        File file = new File(path);
        if (file.exists()) {
            // Captures the map that is current now, so the asynchronous result updates the entry
            // it came from even if selectFile switches cache before the task ends.
            final AudioCacheMap map = cache;
            new FileDeleteTask(new FileDeleteTask.DeleteListener() {
                @Override
                public void onDeleted(boolean success) {
                    if (success) {
                        map.setCached(key, false);
                        map.setStatus(key, CacheItem.Status.READY);
                        broadcastDeleted(key, path);
                    } else {
                        String message = getString(R.string.unable_to_delete_file, path);
                        broadcastErrorMessage(key, message);
                    }
                }
            }).execute(path);
        } else {
            // The file is already gone, so the entry is reset at once and no DELETED broadcast is
            // sent.
            cache.setCached(key, false);
            cache.setStatus(key, CacheItem.Status.READY);
        }
        return true;
    }

    public final boolean startDownload(String fromUri, boolean autoplay) {
        // Shorthand with no overwrite and no autoplay intent.
        return startDownload(fromUri, false, autoplay, null);
    }

    /**
     * Returns true when the key is already pending, already on disk, or a download was started.
     * Returns false when there is no map, the URI is null or empty, or storage is unavailable.
     */
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(fromUri)) {
            // do not restart downloads that are already in the queue
            return true;
        }
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            // if key exists and the file is complete, do not start the download
            if (!overwrite && cache.hasFile(fromUri)) {
                String overwriteToPath = cache.getFilePath(fromUri);
                File file = new File(overwriteToPath);
                if (file.exists()) {
                    cache.setStatus(fromUri, CacheItem.Status.READY);
                    Intent fileLocalIntent = new Intent();
                    fileLocalIntent.setAction("com.fenmevia.muhammadthahaaljunayd.AudioCache.broadcast.ALREADY_IN_CACHE");
                    fileLocalIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    fileLocalIntent.putExtra("com.fenmevia.muhammadthahaaljunayd.extra.FROM_URI", fromUri);
                    fileLocalIntent.putExtra("com.fenmevia.muhammadthahaaljunayd.extra.TO_PATH", overwriteToPath);
                    broadcastManager.sendBroadcast(fileLocalIntent);
                    return true;
                }
            }
            // if storage is ready, start download
            if (StorageUtils.isStorageAvailable()) {
                // Foreground is entered only for a download that is started, whose result ends it.
                Notification notification = getNotificationBuilder().setContentText("").build();
                // Each started download adds one and each settled result subtracts one, leaving
                // the foreground at zero; with two downloads running, the notification stays until
                // the second one is settled.
                activeDownloads++;
                // This notification id is later updated by progress broadcasts and removed by
                // stopForeground(true).
                startForeground(R.id.audio_download_notification, notification);
                cache.setStatus(fromUri, CacheItem.Status.QUEUED);
                // create path to save the audio file and make sure the directory exists
                File cacheDir = new File(cache.getDirectory());
                cacheDir.mkdirs();
                // The hash is stored before getFilePath is read below for TO_PATH.
                String hash = cache.getHash(fromUri);
                cache.setHash(fromUri, hash);
                // start the file download
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.fenmevia.muhammadthahaaljunayd.extra.FROM_URI", fromUri);
                downloadIntent.putExtra("com.fenmevia.muhammadthahaaljunayd.extra.TO_PATH", cache.getFilePath(fromUri));
                downloadIntent.putExtra("com.fenmevia.muhammadthahaaljunayd.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.fenmevia.muhammadthahaaljunayd.extra.AUTOPLAY", autoplay);
                // FileDownloaderReceiver reads this same extra from downloader broadcasts and
                // compares it with currentFilename to decide whether the result belongs to the
                // current map.
                downloadIntent.putExtra("com.fenmevia.muhammadthahaaljunayd.extra.AUDIO_CACHE_FILENAME", currentFilename);
                downloadIntent.putExtra("com.fenmevia.muhammadthahaaljunayd.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloadIntent.putExtra("com.fenmevia.muhammadthahaaljunayd.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The downloader is always given OVERWRITE false; the overwrite argument only
                // decides whether the shortcut above is skipped.
                downloadIntent.putExtra("com.fenmevia.muhammadthahaaljunayd.extra.OVERWRITE", false);
                // HTML responses are listed as unacceptable for this audio download.
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.fenmevia.muhammadthahaaljunayd.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(downloadIntent);
                // Tracked after the service starts; from then on isPending makes repeated calls
                // for this URI return true without starting a second download.
                trackDownload(fromUri);
                return true;
            }
        }
        return false;
    }

    /**
     * Asks the downloader to cancel only while the key is QUEUED or DOWNLOADING; the CANCELLED
     * branch of FileDownloaderReceiver is where the status and count are settled.
     */
    public final void cancelDownload(String key) {
        if (cache != null && key != null && key.length() > 0) {
            CacheItem.Status status = cache.getStatus(key);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                Intent cancelIntent = new Intent("com.fenmevia.muhammadthahaaljunayd.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.fenmevia.muhammadthahaaljunayd.extra.FROM_URI", key);
                cancelIntent.putExtra("com.fenmevia.muhammadthahaaljunayd.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.fenmevia.muhammadthahaaljunayd.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(cancelIntent);
            }
        }
    }

    /**
     * Makes the registered map for filename current. When none is registered, a new empty map is
     * created, registered and filled through loadFile. merge makes an existing, different
     * registered map absorb the outgoing one first. currentFilename changes last, after cache.
     */
    private void setCurrentFile(String filename, boolean merge) {
        AudioCacheMap cacheMap = getCacheMap(filename);
        if (cacheMap == null) {
            cache = new AudioCacheMap(deleteCallback);
            cache.statusListener = cacheStatusListener;
            putCacheMap(filename, cache);
            loadFile(filename);
        } else {
            // onDestroy clears the callbacks of the map it leaves in the registry, so registered
            // maps are rewired to this instance before use.
            cacheMap.deleteCallback = deleteCallback;
            cacheMap.statusListener = cacheStatusListener;
            if (merge && cache != null && cacheMap != cache) {
                cacheMap.merge(cache);
            }
            cache = cacheMap;
        }
        currentFilename = filename;
    }

    /**
     * For example, getCacheMap("a") is null before any putCacheMap, returns m after
     * putCacheMap("a", m), and is null again after putCacheMap("a", null).
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename == null || filename.length() <= 0 || cacheMaps == null) {
            return null;
        }
        return cacheMaps.get(filename);
    }

    public static void putCacheMap(String filename, AudioCacheMap cacheMap) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        // Created on first use. A null map removes the name instead of being stored, because
        // ConcurrentHashMap rejects null values.
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
        }
        if (cacheMaps != null) {
            if (cacheMap != null) {
                cacheMaps.put(filename, cacheMap);
            } else {
                cacheMaps.remove(filename);
            }
        }
    }

    /**
     * With a live instance the save is done directly. Otherwise the service is started with
     * SAVE_CACHE and ONLY_IF_CHANGED, so a freshly created instance, whose two stamps are both
     * zero, saves nothing.
     */
    static void saveCache(Context context, AudioCacheService audioCache) {
        if (context != null) {
            if (audioCache != null) {
                audioCache.saveIfChanged();
            } else {
                Intent intent = new Intent("com.fenmevia.muhammadthahaaljunayd.AudioCache.action.SAVE_CACHE", null, context.getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.fenmevia.muhammadthahaaljunayd.extra.ONLY_IF_CHANGED", true);
                context.startService(intent);
            }
        }
    }

    /**
     * Saves the current map under currentFilename when a change is newer than the last confirmed
     * save; startSaver ignores the call if currentFilename is empty or already being saved.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            System.currentTimeMillis();
            startSaver(currentFilename, cache);
        }
    }

    /**
     * Whatever the filename, the map saved is the current cache, which startSaver registers under
     * that name.
     */
    private void queueSave(String filename) {
        startSaver(filename, cache);
    }

    /**
     * Flags the name in the private "AudioCacheService" preferences that preload reads. apply
     * updates the in-memory preferences at once and writes to disk in the background.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Starts the loader unless filename is null, empty or already loading. loadingFilename is set
     * before the start, so a second call right after is dropped, and a matching queued name is
     * cleared because this load already covers it.
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.fenmevia.muhammadthahaaljunayd.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);
            if (filename.equals(queuedFilename)) {
                queuedFilename = "";
            }
        }
    }

    /**
     * Skips null or empty names, a null map, and the name already being saved. The intent carries
     * only the filename; the map is put in the static registry under that name before the saver
     * starts.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0 && cacheMap != null && !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            putCacheMap(filename, cacheMap);
            intent.putExtra("com.fenmevia.muhammadthahaaljunayd.extra.FILENAME", filename);
            savingFilename = filename;
            // Taken when the save starts, so changes made while it runs still count as unsaved
            // once the save is confirmed.
            savingStartedMillis = System.currentTimeMillis();
            // Started as a foreground service, which lets it start from the background on API 26
            // and later.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * For example, a change at 1000 and a save started at 1200 and then confirmed give
     * lastSaveMillis 1200, so nothing is unsaved. A change at 1250, even during that save, gives
     * 1250 > 1200, and the next check saves again.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeMillis > lastSaveMillis;
    }

    /**
     * A set, so tracking the same key twice keeps one entry; called when a download starts and
     * again on each DOWNLOADING broadcast.
     */
    private void trackDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(key);
    }

    final boolean isPending(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * Built once and reused, so progress updates change the same builder. It uses the channel
     * onCreate creates, is ongoing, and alerts only once, so repeated progress updates make no new
     * sound.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * A generic ERROR with an empty FILE extra and no message, used when a load fails or a save
     * fails, or when a download error carries no text.
     */
    final void broadcastError() {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.fenmevia.muhammadthahaaljunayd.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.fenmevia.muhammadthahaaljunayd.extra.FILE", "");
        broadcastManager.sendBroadcast(errorIntent);
    }

    final void broadcastErrorMessage(String key, String message) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.fenmevia.muhammadthahaaljunayd.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.fenmevia.muhammadthahaaljunayd.extra.ERROR_MESSAGE", message);
        errorIntent.putExtra("com.fenmevia.muhammadthahaaljunayd.extra.FILE", key);
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * DOWNLOADED, DELETED, LOADED and CANCELLED are this service's own events for listeners on the
     * local broadcast manager; results from the helper services are relayed through them.
     */
    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.fenmevia.muhammadthahaaljunayd.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenmevia.muhammadthahaaljunayd.extra.FROM_URI", key);
        intent.putExtra("com.fenmevia.muhammadthahaaljunayd.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.fenmevia.muhammadthahaaljunayd.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenmevia.muhammadthahaaljunayd.extra.FROM_URI", key);
        intent.putExtra("com.fenmevia.muhammadthahaaljunayd.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.fenmevia.muhammadthahaaljunayd.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenmevia.muhammadthahaaljunayd.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent for a cancelled load or save, named by its file name.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.fenmevia.muhammadthahaaljunayd.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenmevia.muhammadthahaaljunayd.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Applies loader results. A plain load of the current name switches to that name's map, while
     * a MERGE_AND_DELETE load from preload folds another name's map into the current one and
     * removes that name.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fenmevia.muhammadthahaaljunayd.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.fenmevia.muhammadthahaaljunayd.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean resetFlag = false;
                    boolean mergeAndDelete = intent.getBooleanExtra("com.fenmevia.muhammadthahaaljunayd.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // Merging needs a name other than the current one; a merge result for the
                        // current name is ignored here.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
                            boolean success = true;
                            AudioCacheMap cacheMap = getCacheMap(filename);
                            if (cacheMap != null) {
                                if (cacheMap != null) {
                                    cacheMap.deleteCallback = deleteCallback;
                                    cacheMap.statusListener = cacheStatusListener;
                                    // The current map's entries are merged into the loaded map,
                                    // which then becomes current and is registered under
                                    // currentFilename, replacing the old current map there.
                                    if (cacheMap != cache && cache != null) {
                                        cacheMap.merge(cache);
                                    }
                                    cache = cacheMap;
                                    putCacheMap(currentFilename, cache);
                                }
                                // The file of that name in the app's private files directory is
                                // deleted, and the name is flagged so that preload does not load
                                // it again.
                                File file = getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteListener() {
                                        @Override
                                        public void onDeleted(boolean success) {
                                            // do nothing
                                        }
                                    }).execute(path);
                                }
                                markNotFound(AudioCacheService.this, filename);
                                // delete the cache map
                                if (filename != null && filename.length() > 0 && cacheMaps != null) {
                                    // Dropping the registry entry leaves the merged map reachable
                                    // only under currentFilename.
                                    cacheMaps.remove(filename);
                                }
                            } else {
                                // No map was registered for the name, so nothing is merged and no
                                // LOADED is sent.
                                success = false;
                            }
                            if (success) {
                                // Stamping a change makes hasUnsavedChanges true, so the merged
                                // map is written at the next saveIfChanged.
                                lastChangeMillis = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    } else {
                        // A plain load is applied only if its name is still current; after
                        // selectFile has moved on, the result is not applied and loadingFilename
                        // stays as it was.
                        if (filename.equals(currentFilename)) {
                            // merge true makes the loaded map absorb the map that was current
                            // during the load, when the two differ.
                            setCurrentFile(filename, true);
                            if (filename.equals(queuedFilename)) {
                                queuedFilename = "";
                            }
                            lastChangeMillis = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            resetFlag = true;
                        }
                    }
                    // Only an applied plain load clears loadingFilename here.
                    if (resetFlag) {
                        loadingFilename = "";
                    }
                }
            } else if ("com.fenmevia.muhammadthahaaljunayd.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.fenmevia.muhammadthahaaljunayd.extra.FILENAME");
                // Results for a name other than the one loading are ignored, so a stale cancel
                // cannot clear a newer load.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.fenmevia.muhammadthahaaljunayd.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.fenmevia.muhammadthahaaljunayd.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.fenmevia.muhammadthahaaljunayd.extra.MERGE_AND_DELETE", false);
                // A merge preload that finds no file only flags the name so preload skips it; only
                // a plain load of the loading name reports an error.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.fenmevia.muhammadthahaaljunayd.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.fenmevia.muhammadthahaaljunayd.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.fenmevia.muhammadthahaaljunayd.extra.MERGE_AND_DELETE", false);
                // Errors from merge preloads send nothing and leave loadingFilename alone.
                if (!mergeAndDelete && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles results from the updater, which records downloads into maps other than the current
     * one; each outcome settles a pending key the same way the downloader receiver does.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fenmevia.muhammadthahaaljunayd.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.fenmevia.muhammadthahaaljunayd.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.fenmevia.muhammadthahaaljunayd.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.fenmevia.muhammadthahaaljunayd.extra.AUTOPLAY", false);
                    if (autoplay) {
                        // A cancelled PendingIntent is ignored and autoplay is skipped.
                        PendingIntent autoplayIntent = (PendingIntent) intent.getParcelableExtra("com.fenmevia.muhammadthahaaljunayd.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // A key that is still pending was not settled by the downloader receiver, so
                    // the count is lowered here; otherwise only DOWNLOADED is broadcast.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        // At zero, the clamp keeps the count from going negative, the current map
                        // is saved if it changed, and the notification is removed along with the
                        // foreground state.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.fenmevia.muhammadthahaaljunayd.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.fenmevia.muhammadthahaaljunayd.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    // Cancels and errors from the updater only settle the pending set and count;
                    // no status or broadcast is issued.
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.fenmevia.muhammadthahaaljunayd.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.fenmevia.muhammadthahaaljunayd.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles the result of the save named in savingFilename and ignores results for any other
     * name. Each matching outcome clears savingFilename and then loads any queued name, so a load
     * waiting on a save starts only after it.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fenmevia.muhammadthahaaljunayd.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.fenmevia.muhammadthahaaljunayd.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Marks the confirmed save as of its start; a status change after that start
                    // still counts as unsaved.
                    lastSaveMillis = savingStartedMillis;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.fenmevia.muhammadthahaaljunayd.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.fenmevia.muhammadthahaaljunayd.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(savedIntent);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.fenmevia.muhammadthahaaljunayd.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.fenmevia.muhammadthahaaljunayd.extra.FILENAME");
                // A cancelled save leaves lastSaveMillis unchanged, so the changes still count as
                // unsaved and the next saveIfChanged retries.
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.fenmevia.muhammadthahaaljunayd.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.fenmevia.muhammadthahaaljunayd.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // A failed save also leaves lastSaveMillis unchanged and reports only a
                    // generic ERROR.
                    broadcastError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Applies downloader broadcasts. A result counts for this service when its
     * AUDIO_CACHE_FILENAME is the current name or the current map holds the key; DOWNLOADED for
     * another map is also passed on to the updater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFilename = intent.getStringExtra("com.fenmevia.muhammadthahaaljunayd.extra.AUDIO_CACHE_FILENAME");
            // For example, a download started while "a" was current and finishing after
            // selectFile("b") has currentAudioFile false, so only cache.contains(key) lets it
            // update the current map.
            boolean currentAudioFile = audioCacheFilename != null && audioCacheFilename.equals(currentFilename);
            if ("com.fenmevia.muhammadthahaaljunayd.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.fenmevia.muhammadthahaaljunayd.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    boolean updateFlag = currentAudioFile || cache.contains(key);
                    if (updateFlag) {
                        String path = intent.getStringExtra("com.fenmevia.muhammadthahaaljunayd.extra.TO_PATH");
                        cache.setStatus(key, CacheItem.Status.DOWNLOADING);
                        // Puts the key back in the pending set without raising activeDownloads.
                        trackDownload(key);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.fenmevia.muhammadthahaaljunayd.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.fenmevia.muhammadthahaaljunayd.extra.FROM_URI", key);
                        downloadingIntent.putExtra("com.fenmevia.muhammadthahaaljunayd.extra.TO_PATH", path);
                        broadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }
            if ("com.fenmevia.muhammadthahaaljunayd.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.fenmevia.muhammadthahaaljunayd.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    boolean currentAudioFileContains = currentAudioFile || cache.contains(key);
                    if (currentAudioFileContains) {
                        String path = intent.getStringExtra("com.fenmevia.muhammadthahaaljunayd.extra.TO_PATH");
                        cache.setCached(key, true);
                        cache.setStatus(key, CacheItem.Status.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.fenmevia.muhammadthahaaljunayd.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = (PendingIntent) intent.getParcelableExtra("com.fenmevia.muhammadthahaaljunayd.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Read before the key is removed below; after removal isPending would be
                        // false and the count would not be lowered.
                        boolean updatePendingFlag = currentAudioFile || isPending(key);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(key, path);
                        if (updatePendingFlag) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    if (!currentAudioFile) {
                        // record the download in the map file it belongs to
                        String toPath = intent.getStringExtra("com.fenmevia.muhammadthahaaljunayd.extra.TO_PATH");
                        // All four values must be present; the updater gets the downloader's
                        // extras plus the map name, key and path.
                        if (audioCacheFilename != null && !audioCacheFilename.isEmpty() && key != null && !key.isEmpty() && toPath != null && !toPath.isEmpty()) {
                            Intent updaterIntent = new Intent("com.fenmevia.muhammadthahaaljunayd.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.fenmevia.muhammadthahaaljunayd.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                            updaterIntent.putExtra("com.fenmevia.muhammadthahaaljunayd.extra.KEY", key);
                            updaterIntent.putExtra("com.fenmevia.muhammadthahaaljunayd.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            if ("com.fenmevia.muhammadthahaaljunayd.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.fenmevia.muhammadthahaaljunayd.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    boolean updateFlag = currentAudioFile || cache.contains(key);
                    if (updateFlag) {
                        long progress = intent.getLongExtra("com.fenmevia.muhammadthahaaljunayd.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.fenmevia.muhammadthahaaljunayd.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.fenmevia.muhammadthahaaljunayd.extra.TO_PATH");
                        String filename = "";
                        // Only the last path part is shown: "/x/y/a.mp3" gives "a.mp3". With no
                        // '/' the last backslash is used, and with neither the whole path is
                        // shown.
                        if (toPath != null) {
                            int separatorPos = toPath.lastIndexOf('/');
                            if (separatorPos < 0) {
                                separatorPos = toPath.lastIndexOf('\\');
                            }
                            if (separatorPos >= 0) {
                                filename = toPath.substring(separatorPos + 1);
                            } else {
                                filename = toPath;
                            }
                        }
                        // Both sizes are cast to int; when both extras are missing they default to
                        // 0, and setProgress(0, 0, false) shows no bar.
                        Notification notification = AudioCacheService.this.getNotificationBuilder().setContentText(filename).setProgress((int) total, (int) progress, false).build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            if ("com.fenmevia.muhammadthahaaljunayd.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.fenmevia.muhammadthahaaljunayd.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    boolean currentAudioFileContains = currentAudioFile || cache.contains(key);
                    // A pending key is settled even when the current map lacks it.
                    if (currentAudioFileContains || isPending(key)) {
                        // The status is set only for keys of the current map.
                        if (currentAudioFileContains) cache.setStatus(key, CacheItem.Status.CANCELLED);
                        // currentAudioFile alone also lowers the count, even for a key that was
                        // not pending.
                        boolean updatePendingFlag = currentAudioFile || isPending(key);
                        if (updatePendingFlag) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            if ("com.fenmevia.muhammadthahaaljunayd.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.fenmevia.muhammadthahaaljunayd.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    boolean currentAudioFileContains = currentAudioFile || cache.contains(key);
                    if (currentAudioFileContains || isPending(key)) {
                        // As with a cancel, the status is set only in the current map, but the
                        // error is broadcast for any counted key, with the downloader's message
                        // when it has one.
                        if (currentAudioFileContains) cache.setStatus(key, CacheItem.Status.ERROR);
                        String message = intent.getStringExtra("com.fenmevia.muhammadthahaaljunayd.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.fenmevia.muhammadthahaaljunayd.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.fenmevia.muhammadthahaaljunayd.extra.ERROR_MESSAGE", message);
                            errorIntent.putExtra("com.fenmevia.muhammadthahaaljunayd.extra.FILE", key);
                            broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            AudioCacheService.this.broadcastError();
                        }
                        boolean updatePendingFlag = currentAudioFile || isPending(key);
                        if (updatePendingFlag) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }
}
