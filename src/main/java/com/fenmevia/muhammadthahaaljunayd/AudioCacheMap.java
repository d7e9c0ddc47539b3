/*
 * Holds per-key cache state in a ConcurrentHashMap of CacheItem entries. Setters create an entry
 * on first use; getters never do, and return defaults for unknown or null keys. getHash names a
 * key's file, setHash records that name, and getFilePath joins it with the cache directory. write
 * and read store the whole map as one JSON object, which the loader, saver and updater services
 * move between the app's files and AudioCacheService.
 */
package com.fenmevia.muhammadthahaaljunayd;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The download cache's entries, keyed by the track's URI. A downloaded file is named by a hash of
 * its key and lies in the cache folder. Status changes go to the status listener.
 */
public class AudioCacheMap {

    public interface DeleteCallback {
        void onDeleted(String key, String path, boolean success);
    }

    /** A map that holds nothing, for a service that has none of its own yet. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    private final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();
    /**
     * Read once into a local before use, so a listener cleared from another thread between the
     * null check and the call does not cause a failure.
     */
    volatile StatusListener statusListener;
    volatile DeleteCallback deleteCallback;

    public AudioCacheMap(DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    /**
     * Creates and stores an empty CacheItem for a new key; only the setters and read call it, so
     * looking a key up never adds it.
     */
    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * Gives -1 for a null or unknown key, so a missing entry is told apart from progress 0.
     */
    public int getProgress(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item.progress : -1;
    }

    public CacheItem.Status getStatus(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item.status : CacheItem.Status.NONE;
    }

    public CacheItem getItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        // Never null: an unknown key gets CacheItem.empty() instead.
        return item != null ? item : CacheItem.empty();
    }

    public boolean contains(String key) {
        return key != null && items.containsKey(key);
    }

    /** True when the key's file has been downloaded. */
    public boolean hasFile(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        // Needs both the cached flag and a file name; setHash without setCached(true) is not
        // enough.
        return item != null && item.cached && item.fileName.length() > 0;
    }

    public void setCached(String key, boolean cached) {
        if (key != null) entry(key).cached = cached;
    }

    public void setProgress(String key, int progress) {
        if (key != null) entry(key).progress = progress;
    }

    public void setStatus(String key, CacheItem.Status status) {
        if (key == null) return;
        // The status is stored before the listener is called, so a listener reading getStatus sees
        // the new value.
        entry(key).status = status;
        StatusListener listener = statusListener;
        if (listener != null) listener.onStatusChanged(key, status);
    }

    public void setProgressWithStatus(String key, int progress, CacheItem.Status status) {
        // Progress is set first, so the status listener already finds the new progress.
        setProgress(key, progress);
        setStatus(key, status);
    }

    public String getDirectory() {
        return StorageUtils.getCacheDirectory().getAbsolutePath();
    }

    /** The file name for a key: the SHA-1 of the key, with the extension of its path. */
    public String getHash(String key) {
        try {
            // Needs a non-null key. The digest covers the whole key, query and fragment included,
            // so two addresses that differ only in their query get different files.
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(key.getBytes(StandardCharsets.UTF_8));
            String path = key.replaceAll("[?#].*$", "");
            int dot = path.lastIndexOf('.');
            String extension = dot > path.lastIndexOf('/') && path.length() - dot <= 5 ? path.substring(dot) : "";
            // %040x pads the positive digest to 40 hex digits, keeping leading zeros that
            // BigInteger would drop.
            return String.format("%040x", new BigInteger(1, digest)) + extension;
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public void setHash(String key, String hash) {
        if (key != null) entry(key).fileName = hash;
    }

    /** The path of the key's file, or "" when the key has none. */
    public String getFilePath(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        if (item == null || item.fileName.length() == 0) return "";
        return new File(getDirectory(), item.fileName).getAbsolutePath();
    }

    /** Takes in the other map's entries; where both hold a key, the other's entry wins. */
    public void merge(AudioCacheMap other) {
        // The CacheItem objects themselves are put in, not copies, so both maps then share them.
        items.putAll(other.items);
    }

    /** Writes the entries as JSON: key to status, progress, cached and file name. */
    void write(File file) throws IOException {
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String, CacheItem> e : items.entrySet()) {
                CacheItem item = e.getValue();
                // Each entry holds status by enum name, progress, cached and fileName; read
                // expects exactly these names.
                json.put(e.getKey(), new JSONObject().put("status", item.status.name()).put("progress", item.progress)
                        .put("cached", item.cached).put("fileName", item.fileName));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Reads a map written by write; a missing file is a FileNotFoundException. */
    static AudioCacheMap read(File file) throws IOException {
        byte[] data;
        try (InputStream in = new FileInputStream(file)) {
            data = new byte[(int) file.length()];
            int n = 0;
            while (n < data.length) {
                int r = in.read(data, n, data.length - n);
                if (r < 0) break;
                n += r;
            }
        }
        AudioCacheMap map = new AudioCacheMap(null);
        try {
            JSONObject json = new JSONObject(new String(data, StandardCharsets.UTF_8));
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                JSONObject o = json.getJSONObject(key);
                CacheItem item = map.entry(key);
                item.status = CacheItem.Status.valueOf(o.getString("status"));
                item.progress = o.getInt("progress");
                item.cached = o.getBoolean("cached");
                item.fileName = o.getString("fileName");
            }
        } catch (JSONException | IllegalArgumentException e) {
            // Bad JSON, a missing field and an unknown status name all become one IOException,
            // which AudioCacheLoader reports as ERROR.
            throw new IOException("Not a cache map: " + file, e);
        }
        return map;
    }
}
