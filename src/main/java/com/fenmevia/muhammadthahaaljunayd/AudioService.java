/*
 * Owns one MediaPlayer at a time and one Playlist. onStartCommand turns PLAY, PAUSE, STOP, NEXT
 * and PREVIOUS intents into play, resume, pause and stop, which move the state through Preparing,
 * Playing, Paused and Stopped. Every change goes through setState, which mirrors it into the
 * playlist and broadcasts it. A PLAY for a playlist not yet held sends its load intent and waits.
 * onPlaylistLoaded or onPlaylistExpanded then posts the new list to adopt, which plays the pending
 * track or moves the service onto the fresh copy.
 */
package com.fenmevia.muhammadthahaaljunayd;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays a playlist with MediaPlayer: asset tracks from the app's assets under the playlist's
 * folder, a track in the download cache from its file, other tracks from their address. Takes
 * the actions the screens send, moves on at the end of a track by the repeat and shuffle modes,
 * and reports its state, position, title, track and errors as local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Mirrored into playlist.playerState and sent by name in STATE_CHANGED.
     */
    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION = "com.fenmevia.muhammadthahaaljunayd.audio.action.";
    private static final String EXTRA = "com.fenmevia.muhammadthahaaljunayd.extra.";
    private static final String BROADCAST = "com.fenmevia.muhammadthahaaljunayd.broadcast.";
    /**
     * Playlist callbacks are posted here, so adopt touches the service's fields on the main
     * thread, where its lifecycle and player callbacks also run.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Set in onCreate and cleared in onDestroy only if it is still this object, so an older
     * service ending late does not clear a newer one; adopt reads it.
     */
    private static AudioService instance;

    /** Where the next track starts, in milliseconds; used once. */
    public int playbackOffset;
    /**
     * -1 until a track is played, and again after setPlaylist finds the current item missing from
     * a reloaded list.
     */
    public int currentIndex = -1;
    public int playerType;
    private Playlist playlist;
    private PlayerState state = PlayerState.Stopped;
    private MediaPlayer player;
    private boolean prepared;
    private boolean streaming;
    private boolean keepPosition;
    private boolean playlistActive;
    private AudioItem currentItem;
    /**
     * These three hold a PLAY request while its playlist loads; adopt uses them once the list with
     * that id arrives.
     */
    private String pendingPlaylistId;
    private int pendingIndex = -1;
    private int pendingSeek;
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (instance == this) instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // A service still playing a playlist keeps running after the last client unbinds;
        // returning false asks for no onRebind.
        if (!playlistActive) stopSelf();
        return false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is treated as carrying no action, so nothing happens.
        String action = intent != null ? intent.getAction() : null;
        if ((ACTION + "PLAY").equals(action)) {
            // The player type changes only when the intent carries one; otherwise it keeps its
            // last value.
            if (intent.hasExtra(EXTRA + "PLAYER_TYPE")) playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", 0);
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
            int seekTo = intent.getIntExtra(EXTRA + "SEEK_TO", 0);
            String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
            // The podcast's playlist has no load intent: it is held by its manager.
            Playlist podcast = Podcast15797_PlaylistManager.getPlaylist();
            // The podcast's list is taken only without a load intent, when its id matches and the
            // held list is not already that playlist.
            if (loadIntent == null && podcast != null && podcast.id.equals(playlistId) && !podcast.isSame(playlist)) setPlaylist(podcast);
            // A load is needed when the id differs from the held playlist's and a load intent came
            // with it; with no load intent the request falls through and plays from the held
            // playlist.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id)) && loadIntent != null) {
                // The playlist is loaded first; onPlaylistLoaded plays the track.
                pendingPlaylistId = playlistId;
                pendingIndex = index;
                pendingSeek = seekTo;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // With the load intent cancelled nothing plays, and clearing the id keeps a
                    // later load of that list from starting it.
                    pendingPlaylistId = null;
                }
            } else if (state == PlayerState.Paused && (index == -1 || index == currentIndex)
                    && currentItem.isSameItem(playlist != null ? playlist.getItem(currentIndex) : null)) {
                resume();
            } else {
                // Example: PLAY with no TRACK_INDEX on a playlist whose current index is -1 plays
                // index 0; with no playlist the index is -1 and play returns at once.
                play(index != -1 ? index : playlist != null ? Math.max(0, playlist.getCurrentIndex()) : -1, seekTo);
            }
        } else if ((ACTION + "PAUSE").equals(action)) {
            pause();
        } else if ((ACTION + "STOP").equals(action)) {
            playlistActive = false;
            stop();
        } else if ((ACTION + "NEXT").equals(action)) {
            // MANUAL, unlike the AUTOMATIC advance at the end of a track, is passed to
            // Playlist.advance; nothing plays when advance returns false.
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) play(playlist.getCurrentIndex(), 0);
        } else if ((ACTION + "PREVIOUS").equals(action)) {
            if (playlist != null) {
                playlist.previous();
                play(playlist.getCurrentIndex(), 0);
            }
        }
        // The system does not restart the service after killing it.
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        // Only a different object for the same playlist, such as a reloaded copy, has its index
        // moved to the current track. Example: if the track at 2 now sits at 5, both indices
        // become 5. If the track is gone, currentIndex becomes -1 and the playlist's own index is
        // left as it was.
        if (playlist != this.playlist && playlist != null && currentItem != null && playlist.isSame(this.playlist)) {
            int index = playlist.indexOf(currentItem);
            if (index != -1) playlist.setCurrentIndex(index);
            currentIndex = index;
        }
        this.playlist = playlist;
    }

    public void setPlaylistActive(boolean active) {
        playlistActive = active;
    }

    /** When set, a stopped track keeps its position, and the next play starts there. */
    public void setKeepPosition(boolean keep) {
        keepPosition = keep;
    }

    public int getPlayerType() {
        return playerType;
    }

    public PlayerState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    public boolean isPrepared() {
        return prepared;
    }

    /** Playing from a web address rather than from the device. */
    public boolean isStreaming() {
        // False once stopped, even though the flag keeps the last track's value.
        return streaming && state != PlayerState.Stopped;
    }

    public boolean isPlayingFromCache() {
        // Also true for asset and local-file tracks, since only a web address sets streaming.
        return prepared && !streaming;
    }

    /** The current track, or the empty item when there is none. */
    public AudioItem getCurrentItem() {
        return currentItem != null ? currentItem : AudioItem.empty();
    }

    public String getNowPlayingText() {
        return currentItem != null && currentItem.title != null ? currentItem.title : "";
    }

    /** Milliseconds, or -1 before the track is prepared. */
    public int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public void seekTo(int millis) {
        // Calls made before onPrepared are dropped, not queued.
        if (!prepared) return;
        player.seekTo(millis);
        broadcastPosition(millis);
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) playlist.repeatMode = repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    private void play(int index, int seekTo) {
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        // With no item at that index nothing changes, not even the current player.
        if (item == null) return;
        // The old player is released first, so only one MediaPlayer exists at a time and prepared
        // is reset.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentIndex = index;
        currentItem = item;
        playlistActive = true;
        // A seek request overrides the offset; with seekTo 0, an offset kept by stop still
        // applies.
        if (seekTo > 0) playbackOffset = seekTo;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
            // The cache is looked up by the item's location, and a recorded file is used only if
            // it still exists on disk.
            String cached = cache != null && cache.hasFile(item.location) ? cache.getFilePath(item.location) : "";
            streaming = false;
            if (cached.length() > 0 && new File(cached).exists()) {
                player.setDataSource(cached);
            } else if (item.isAsset()) {
                // Asset names are relative to the playlist's folder: folder music and location
                // a.mp3 give music/a.mp3.
                String name = playlist.folder != null && playlist.folder.length() > 0 ? playlist.folder + "/" + item.location : item.location;
                AssetFileDescriptor fd = getAssets().openFd(name);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                // Other tracks are read from their location directly, a file path or a web
                // address; only a web address counts as streaming.
                streaming = item.isRemote();
                player.setDataSource(item.location);
            }
        } catch (IOException e) {
            // On a bad source the service stops and reports the location instead of preparing.
            releasePlayer();
            setState(PlayerState.Stopped);
            broadcastError(getString(R.string.error_message, item.location));
            return;
        }
        // Listeners hear Preparing, then the new title and index, before prepareAsync; onPrepared
        // or onError follows later.
        setState(PlayerState.Preparing);
        Intent changed = broadcast("NOW_PLAYING_TEXT_CHANGED");
        changed.putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText());
        broadcastManager.sendBroadcast(changed);
        Intent track = broadcast("TRACK_CHANGED");
        track.putExtra(EXTRA + "TRACK_INDEX", index);
        broadcastManager.sendBroadcast(track);
        player.prepareAsync();
    }

    private void resume() {
        if (!prepared) return;
        player.start();
        setState(PlayerState.Playing);
    }

    private void pause() {
        if (state != PlayerState.Playing) return;
        player.pause();
        setState(PlayerState.Paused);
        // The position is sent so screens can show where playback paused.
        broadcastPosition(player.getCurrentPosition());
    }

    private void stop() {
        if (state == PlayerState.Stopped) return;
        if (prepared) {
            int position = player.getCurrentPosition();
            // With keepPosition off the offset goes back to 0, so the next play starts at the
            // beginning.
            playbackOffset = keepPosition ? position : 0;
            broadcastPosition(position);
        }
        releasePlayer();
        setState(PlayerState.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // The offset applies to this track only and is then cleared, so later tracks start at 0.
        if (playbackOffset > 0) mp.seekTo(playbackOffset);
        playbackOffset = 0;
        mp.start();
        setState(PlayerState.Playing);
    }

    /** The next track by the repeat and shuffle modes, or a stop at the end of the list. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // AUTOMATIC lets the playlist apply repeat and shuffle; false means the list is done.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.AUTOMATIC)) {
            play(playlist.getCurrentIndex(), 0);
        } else {
            releasePlayer();
            setState(PlayerState.Stopped);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        releasePlayer();
        setState(PlayerState.Stopped);
        broadcastError(getString(R.string.error_message, currentItem != null ? currentItem.location : String.valueOf(what)));
        // Returning true tells MediaPlayer the error is handled, so onCompletion is not called as
        // well.
        return true;
    }

    private void setState(PlayerState newState) {
        state = newState;
        // The playlist carries the state too, so a screen holding only the playlist can read it.
        if (playlist != null) playlist.playerState = newState;
        Intent intent = broadcast("STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", newState.name());
        intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
        // getCurrentItem is never null, so the empty item goes out when nothing has played.
        intent.putExtra(EXTRA + "CURRENT_ITEM", getCurrentItem());
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPosition(int millis) {
        Intent intent = broadcast("POSITION_CHANGED");
        intent.putExtra(EXTRA + "SEEK_POSITION", millis);
        intent.putExtra(EXTRA + "FILE", getCurrentItem().location);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = broadcast("ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
    }

    private static Intent broadcast(String name) {
        Intent intent = new Intent(BROADCAST + name);
        // A receiver's filter must list CATEGORY_DEFAULT to match these intents.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /** A playlist read from its file: a running service on that playlist moves onto it. */
    static void onPlaylistLoaded(final Playlist playlist) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                adopt(playlist);
            }
        });
    }

    /** Called with the expanded playlist: a running service on that playlist moves onto it. */
    static void onPlaylistExpanded(final Playlist playlist) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                adopt(playlist);
            }
        });
    }

    private static void adopt(Playlist fresh) {
        AudioService service = instance;
        if (service == null || fresh == null) return;
        // A pending request wins: the list replaces the held one without remapping, and the saved
        // index and seek are played.
        if (fresh.id != null && fresh.id.equals(service.pendingPlaylistId)) {
            service.pendingPlaylistId = null;
            service.playlist = fresh;
            service.play(service.pendingIndex, service.pendingSeek);
        } else if (fresh.size() > 0 && fresh.isSame(service.playlist)) {
            service.setPlaylist(fresh);
            fresh.playerState = service.state;
        }
    }
}
