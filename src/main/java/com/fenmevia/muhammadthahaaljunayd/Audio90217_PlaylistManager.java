/*
 * Runs playlist jobs one at a time on an IntentService worker thread: loading a playlist file,
 * expanding the current playlist with tracks from string-array resources, and saving it. Each step
 * records a PlaylistStatus in a field and in private SharedPreferences, so static helpers can
 * query progress without the service instance. Results go out as local broadcasts, and loads and
 * expansions also go to AudioService. The resulting playlist is kept in a static field that EXPAND
 * and SAVE work on, so it must be set by a load, expansion or setCurrentPlaylist first.
 */
package com.fenmevia.muhammadthahaaljunayd;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio90217_PlaylistManager extends IntentService
{

    /**
     * Static, so it outlives each service instance and is shared with the static accessors;
     * successful loads and expansions replace it.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * These are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent uses them on the worker thread. cancelRequested is only ever set to true, so
     * for the rest of this instance's life any queued LOAD or EXPAND reports cancellation.
     */
    private volatile boolean cancelRequested;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile PlaylistStatus status;

    public Audio90217_PlaylistManager()
    {
        super("Audio90217_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent("com.fenmevia.muhammadthahaaljunayd.Audio90217.PlaylistManager.action.LOAD", null, context, Audio90217_PlaylistManager.class);
        intent.putExtra("com.fenmevia.muhammadthahaaljunayd.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.fenmevia.muhammadthahaaljunayd.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the read playlist, or null when the file is missing, fails, is cancelled or is too
     * old, with the reason left in status. The loader is kept in a field so onStartCommand and
     * onDestroy can cancel it.
     */
    private Playlist loadFromFile(String filename, long maxAgeMillis)
    {
        playlistLoader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if(playlistLoader != null)
        {
            PlaylistStatus errorStatus;
            try
            {
                long now;
                long age;
                now = System.currentTimeMillis();
                playlistLoader.open(this, filename);
                // A cancelled open returns null without changing status, so the status the caller
                // set stays in place; a failed one records ERROR_LOADING.
                if(playlistLoader.hasFailed())
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                if(!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
                {
                    // Age counts from the time taken before opening; a future timestamp gives a
                    // negative age, rejected unless the limit is non-positive. Example: a one-day
                    // limit and a file saved two hours ago give 7,200,000 ms, which is accepted.
                    age = now - playlistLoader.timestamp;
                    // A non-positive maximum age accepts a playlist of any age.
                    if(maxAgeMillis <= 0L || age >= 0L && age <= maxAgeMillis)
                    {
                        playlist = playlistLoader.read(this);
                        updateStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else
                    {
                        updateStatus(PlaylistStatus.STALE);
                        return null;
                    }
                }
                return playlist;
            }
            catch(FileNotFoundException e)
            {
                // Caught ahead of IOException, its superclass, so a missing file reports NOT_FOUND
                // rather than ERROR_LOADING; after either catch the method returns null.
                errorStatus = PlaylistStatus.NOT_FOUND;
            }
            catch(IOException e)
            {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            updateStatus(errorStatus);
        }
        return playlist;
    }

    /**
     * Reads the status last written by updateStatus in any instance, or UNKNOWN if none is stored.
     * A stored name matching no PlaylistStatus constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences("com.fenmevia.muhammadthahaaljunayd.Audio90217.PlaylistManager", MODE_PRIVATE);
        if(preferences != null && preferences.contains("STATUS"))
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * Every action and broadcast string in this class begins with this prefix.
     */
    public static String getActionPrefix()
    {
        return "com.fenmevia.muhammadthahaaljunayd.Audio90217.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * A null or empty filename is rejected before any write. On success status ends as SAVED and
     * PLAYLIST_SAVED carries the filename; an IOException from write falls through to ERROR_SAVING
     * and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if(playlist == null || filename == null || "".equals(filename))
        {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else
        {
            // SAVING is stored before the write so onDestroy leaves this loader alone instead of
            // cancelling a save part way.
            updateStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if(playlistLoader == null)
                return;
            try
            {
                playlistLoader.write(this, filename);
                updateStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.fenmevia.muhammadthahaaljunayd.Audio90217.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.fenmevia.muhammadthahaaljunayd.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(intent);
                return;
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously, so another component's readStatus right after this sees the new
     * value. Call this before broadcastError, which copies the current status into its intent.
     */
    private void updateStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        SharedPreferences preferences = getSharedPreferences("com.fenmevia.muhammadthahaaljunayd.Audio90217.PlaylistManager", MODE_PRIVATE);
        if(preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null)
            {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status rather than the field because static callers have no
     * service instance; they report whatever was written last, even by a destroyed instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * The STATUS extra comes from the field, so it reports what updateStatus set just before;
     * filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.fenmevia.muhammadthahaaljunayd.Audio90217.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenmevia.muhammadthahaaljunayd.PlaylistManager.extra.STATUS", status.name());
        if(filename != null)
            intent.putExtra("com.fenmevia.muhammadthahaaljunayd.PlaylistManager.extra.FILENAME", filename);
        if(playlistId != null)
            intent.putExtra("com.fenmevia.muhammadthahaaljunayd.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A running read or write is cancelled through the loader's state except while saving, so
        // a write in progress can finish; a pending or running expansion is cancelled too.
        if(status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isReading() || playlistLoader.isWriting()))
            playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
        if(playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
            playlistExpander.cancel();
        super.onDestroy();
    }

    @Override
	protected void onHandleIntent(Intent intent)
    {
        if(intent != null)
        {
            String action = intent.getAction();
            if("com.fenmevia.muhammadthahaaljunayd.Audio90217.PlaylistManager.action.LOAD".equals(action))
            {
                // LOADING is stored before validation so isLoadingOrExpanding reports true for the
                // whole job.
                updateStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.fenmevia.muhammadthahaaljunayd.PlaylistManager.extra.FILENAME");
                // Defaults to one day when the extra is absent; createLoadIntent puts 0 there,
                // which turns off the age check.
                long maxAge = intent.getLongExtra("com.fenmevia.muhammadthahaaljunayd.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if(filename == null || "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist loaded = loadFromFile(filename, maxAge);
                    // Cancellation is tested before the result, so a cancel after a successful
                    // read still reports CANCELLED_LOADING and leaves currentPlaylist unchanged; a
                    // cancelled expander left from an earlier EXPAND also counts.
                    if(cancelRequested || playlistLoader != null && playlistLoader.isCancelled() || playlistExpander != null && playlistExpander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if(loaded != null) {
                        Playlist playlist = loaded;
                        if(playlist  != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.fenmevia.muhammadthahaaljunayd.Audio90217.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before the broadcast so receivers calling getCurrentPlaylist see
                            // the new playlist.
                            currentPlaylist = playlist;
                            broadcast.putExtra("com.fenmevia.muhammadthahaaljunayd.PlaylistManager.extra.FILENAME", filename);
                            broadcast.putExtra("com.fenmevia.muhammadthahaaljunayd.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.fenmevia.muhammadthahaaljunayd.Audio90217.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status left by loadFromFile, such as NOT_FOUND or STALE, as
                        // the reason nothing was loaded.
                        broadcast.putExtra("com.fenmevia.muhammadthahaaljunayd.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("com.fenmevia.muhammadthahaaljunayd.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            } else if("com.fenmevia.muhammadthahaaljunayd.Audio90217.PlaylistManager.action.EXPAND".equals(action)) {
                Playlist playlist;
                int filesResId;
                int titlesResId;
                updateStatus(PlaylistStatus.EXPANDING);
                playlist = getCurrentPlaylist();
                // Expansion works on the current playlist; with none it fails at once.
                if(playlist == null) {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlist.id;
                // Each id defaults to 0, which is not a valid resource, so the intent must carry
                // all four array ids for getStringArray below to succeed.
                filesResId = intent.getIntExtra("com.fenmevia.muhammadthahaaljunayd.PlaylistManager.extra.FILES_RES_ID", 0);
                titlesResId = intent.getIntExtra("com.fenmevia.muhammadthahaaljunayd.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.fenmevia.muhammadthahaaljunayd.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.fenmevia.muhammadthahaaljunayd.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String saveFilename = intent.getStringExtra("com.fenmevia.muhammadthahaaljunayd.PlaylistManager.extra.FILENAME");
                boolean saveAfterExpanding;
                Playlist expanded;
                Resources resources;
                // Saving afterwards needs the flag and a non-empty filename; a null filename still
                // passes here and is then rejected by savePlaylist with ERROR_SAVING.
                if("".equals(saveFilename) || !intent.getBooleanExtra("com.fenmevia.muhammadthahaaljunayd.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
                    saveAfterExpanding = false;
                else
                    saveAfterExpanding = true;
                expanded = null;
                if(cancelRequested) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if(playlist != null && (resources = getResources()) != null)
                {
                    playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                    if(playlistExpander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        // The new playlist keeps the current one's id, title and metadata; only
                        // the tracks come from the arrays, passed as files, titles, descriptions,
                        // types.
                        playlistExpander.creator = playlist.creator;
                        playlistExpander.info = playlist.info;
                        playlistExpander.description = playlist.description;
                        playlistExpander.image = playlist.image;
                        expanded = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
                // When the expander reports cancellation, any built result is discarded and
                // CANCELLED_EXPANDING is reported instead.
                if(playlistExpander == null || !playlistExpander.isCancelled()) {
                    if(expanded != null) {
                        updateStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expanded);
                        if(expanded != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.fenmevia.muhammadthahaaljunayd.Audio90217.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expanded;
                            broadcast.putExtra("com.fenmevia.muhammadthahaaljunayd.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // Saving moves the status on from EXPANDED to SAVING, then SAVED or
                        // ERROR_SAVING.
                        if(saveAfterExpanding)
                            savePlaylist(expanded, saveFilename);
                    } else {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if("com.fenmevia.muhammadthahaaljunayd.Audio90217.PlaylistManager.action.SAVE".equals(action)) {
                updateStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.fenmevia.muhammadthahaaljunayd.PlaylistManager.extra.FILENAME"));
            } else if("com.fenmevia.muhammadthahaaljunayd.Audio90217.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
            }
        }
    }
 
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if(intent != null)
        {
            String action = intent.getAction();
            // CANCEL is handled here on the main thread because onHandleIntent runs intents one at
            // a time, so a cancel queued behind a running job would arrive only after it ended.
            // The running job checks the flag and the loader and expander states; the intent still
            // reaches onHandleIntent, where it does nothing.
            if("com.fenmevia.muhammadthahaaljunayd.Audio90217.PlaylistManager.action.CANCEL".equals(action))
            {
                cancelRequested = true;
                if(playlistLoader != null)
                    playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
                if(playlistExpander != null) 
                    playlistExpander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }


}
