/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, seek, download,
 * cancel and delete it through two bound services, an audio player service and an audio cache
 * service. onStart loads the playlist, shows the track at trackIndex, binds both services and
 * registers three local broadcast receivers; onStop saves the cache, unbinds and unregisters. The
 * connection callbacks reconcile this screen's playlist with the player's, and later broadcasts
 * drive the status text, seek bar, buttons and menu entries. Play requests go through
 * startPlayback, which plays a local or cached file, streams, or starts a download.
 */
package com.fenmevia.muhammadthahaaljunayd;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * Detail screen for a single episode. Most fields are lazily found views or service references
 * that stay null until a lookup or a service connection fills them, so nearly every helper checks
 * for null before it uses one.
 */
public class Podcast15797_Episode extends AndromoActivity {
   /**
    * Static, so it is shared by every instance. It gates the download entries in
    * onCreateContextMenu and all three cache entries in onPrepareOptionsMenu.
    */
   private static boolean downloadEnabled = true;
   /**
    * Used by isParentReachable to decide whether the parent screen can be reached.
    */
   private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
   /**
    * Set in onServiceConnected from the binder's reference. It is cleared on disconnect and in
    * onStop, so it is only non-null between a completed bind and the next stop.
    */
   private AudioService audioService = null;
   /**
    * Receivers are created and registered in onStart and unregistered and set to null in onStop.
    * The null check in onStart therefore registers each one once per start/stop cycle.
    */
   private AudioServiceReceiver audioServiceReceiver = null;
   private FileDownloaderReceiver fileDownloaderReceiver = null;
   /**
    * cacheBinding is set before bindService and cacheBound once the connection arrives. onStart
    * binds only when both are false, and onStop clears both, so a bind still in flight is not
    * repeated.
    */
   private boolean cacheBound = false;
   private boolean cacheBinding = false;
   private AudioCacheService cacheService = null;
   private AudioCacheServiceReceiver audioCacheServiceReceiver = null;
   /**
    * Flipped on every blink tick, so successive ticks alternate the current time between shown and
    * hidden.
    */
   private boolean blinkVisible;
   /**
    * Background color from the toolbar swatch, applied to the controls and the episode header.
    */
   private int toolbarColor;
   private LocalBroadcastManager broadcastManager;
   /**
    * Position of this podcast's class in the activity class array, found in onCreate. It stays -1
    * when no entry matches and is passed to ThemeResolver in showTrack.
    */
   int activityIndex = -1;
   /**
    * Index of the shown episode in playlist, or -1 before any track is shown. showTrack changes it
    * only when the playlist has an item at the requested index, and it is saved under "Track"
    * across recreation.
    */
   private int trackIndex = -1;
   /**
    * When false, onCreateOptionsMenu removes the share entry.
    */
   private boolean shareEnabled = true;
   /**
    * Either the instance from Podcast15797_PlaylistManager or, once the audio service is connected
    * with the same list, the service's own object, so the current index and player state read here
    * match the service.
    */
   private Playlist playlist = null;
   /**
    * These four menu items are captured in onCreateOptionsMenu and stay null until the options
    * menu has been built, which is why each visibility update checks them.
    */
   private MenuItem gotoCurrentItem;
   private MenuItem downloadItem;
   private MenuItem cancelDownloadItem;
   private MenuItem deleteItem;
   /**
    * View caches filled on first use. statusText and seekBar are cleared in onStop so the next
    * start looks them up again.
    */
   private TextView statusText;
   private ProgressBar downloadProgress;
   private SeekBar seekBar;
   private TextView currentTimeText;
   private TextView totalTimeText;
   /**
    * Starts as STREAM and is replaced in onStart by the stored preference. The play button and
    * context entry 15 pass it to startPlayback.
    */
   private PlayMode playMode = PlayMode.STREAM;
   /**
    * Runs the delayed restore of the status text after a cached file is deleted.
    */
   private final Handler handler = new Handler();
   private ImageButton playButton;
   private ImageButton pauseButton;
   /**
    * The container around the play and pause buttons. Its click listener is swapped by
    * updatePlayPauseButtons so a tap pauses while playing and plays otherwise.
    */
   private View controlsView;
   /**
    * Same bound and binding pair as for the cache service. onStart binds only when both are false,
    * and startAndBindAudioService binds again only when not yet bound.
    */
   private boolean audioServiceBound;
   private boolean audioServiceBinding;
   /**
    * Starting tint for the controls. applyToolbarTint replaces it with the given color or with the
    * theme's primary color.
    */
   private int toolbarTint = -536870913;
   /**
    * Listeners are kept as single instances so updatePlayPauseButtons can swap them on the
    * controls container without allocating new ones.
    */
   private PlayClickListener playListener = new PlayClickListener();
   private PauseClickListener pauseListener = new PauseClickListener();
   /**
    * Handles the audio service connection. When the screen already has a playlist it decides
    * whether to adopt the service's list or hand its own to the service. Without one it adopts the
    * service's list if that list was created by this player.
    */
   private ServiceConnection audioConnection = new ServiceConnection() {
      // A null from the binder's reference leaves the service unbound, so nothing below runs and
      // audioServiceBound stays false.
      @Override
      public final void onServiceConnected(ComponentName name, IBinder binder) {
         Podcast15797_Episode.this.audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
         if(Podcast15797_Episode.this.audioService == null) {
            return;
         }

         Podcast15797_Episode.this.audioServiceBound = true;
         // Refreshes the seek bar right away, since the live position is only readable once the
         // service is known.
         Podcast15797_Episode.this.refreshProgress();
         if(Podcast15797_Episode.this.playlist != null) {
            Playlist servicePlaylist = Podcast15797_Episode.this.audioService.getPlaylist();
            if(servicePlaylist != null && servicePlaylist.size() != 0) {
               // A matching list is replaced by the service's instance so both share state. A
               // different list is handed to the service only if the service is not Preparing,
               // Playing or Paused, so another episode's ongoing playback is left alone.
               if(Podcast15797_Episode.this.playlist.isSame(servicePlaylist)) {
                  Podcast15797_Episode.this.playlist = servicePlaylist;
               } else if(servicePlaylist.playerState != AudioService.PlayerState.Preparing && servicePlaylist.playerState != AudioService.PlayerState.Playing && servicePlaylist.playerState != AudioService.PlayerState.Paused) {
                  Podcast15797_Episode.this.audioService.setPlaylist(Podcast15797_Episode.this.playlist);
                  // Value 2 is the player type this screen sends in every PLAYER_TYPE extra and
                  // checks in the state broadcast and in the branch below, so it marks the service
                  // as running this player's list.
                  Podcast15797_Episode.this.audioService.playerType = 2;
               }
            } else {
               // The service holds no list or an empty one, so this screen's list is always
               // installed.
               Podcast15797_Episode.this.audioService.setPlaylist(Podcast15797_Episode.this.playlist);
               Podcast15797_Episode.this.audioService.playerType = 2;
            }

            // Rebuilds the options menu so the go-to-current entry reflects the list the service
            // now holds.
            Podcast15797_Episode.this.supportInvalidateOptionsMenu();
            // When the service is paused on the shown track, the current time stops blinking and
            // stays steady.
            if(Podcast15797_Episode.this.audioService != null && Podcast15797_Episode.this.playlist.getCurrentIndex() == Podcast15797_Episode.this.trackIndex && Podcast15797_Episode.this.audioService.getState() == AudioService.PlayerState.Paused) {
               AudioItem currentItem = Podcast15797_Episode.this.playlist.getCurrentItem();
               if(currentItem != null && currentItem.isSameItem(Podcast15797_Episode.this.audioService.getCurrentItem())) {
                  Podcast15797_Episode.this.stopBlinking();
               }
            }

            return;
         }

         // No local playlist: the service's list is adopted only if it is non-empty, of player
         // type 2, and its className equals this class's name or this name contains its
         // classNameSuffix. The screen then shows the service's current track.
         Playlist servicePlaylist = Podcast15797_Episode.this.audioService.getPlaylist();
         if(servicePlaylist != null && servicePlaylist.size() > 0 && Podcast15797_Episode.this.audioService.getPlayerType() == 2) {
            String className = Podcast15797_Episode.this.getClass().getName();
            if(className.equals(servicePlaylist.className) || className.contains(servicePlaylist.classNameSuffix)) {
               Podcast15797_Episode.this.playlist = servicePlaylist;
               Podcast15797_Episode.this.showTrack(Podcast15797_Episode.this.playlist.getCurrentIndex());
            }
         }
      }

      // Marks the service gone. audioServiceBinding is left as it is, so onStart does not rebind
      // until onStop has cleared it.
      @Override
      public final void onServiceDisconnected(ComponentName name) {
         Podcast15797_Episode.this.audioServiceBound = false;
         Podcast15797_Episode.this.audioService = null;
      }
   };
   /**
    * Handles the cache service connection. Once connected it selects the cache files, then
    * refreshes status, saved position and menu entries for the shown track.
    */
   private ServiceConnection cacheConnection = new ServiceConnection() {
      // The service is recorded and cacheBound set before the null check, so a null reference
      // still counts as bound.
      @Override
      public final void onServiceConnected(ComponentName componentName, IBinder binder) {
         Podcast15797_Episode.this.cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
         Podcast15797_Episode.this.cacheBound = true;
         if(cacheService != null) {
            // The shared cache file is selected before the podcast's own file is preloaded. The
            // same two names are used in onStart's already-bound branch and in the LOADED receiver
            // filter.
            cacheService.selectFile("audio_cache.dat");
            cacheService.preload("Podcast15797_cache.dat");
            if(playlist != null) {
               AudioItem item = playlist.getItem(trackIndex);
               if(item != null) {
                  updateCacheStatus(item.location);
                  // The saved position is restored only when the player is not on this very track.
                  // Otherwise refreshProgress already shows the live position and restoring would
                  // overwrite it.
                  if(audioService == null || !playlist.isSame(audioService.getPlaylist()) || audioService.currentIndex != trackIndex) {
                     restoreProgress(item.location);
                  }
               }

               // Menu entries depend on the cache status, which is only readable now.
               updateMenuItems();
            }
         }

      }

      @Override
      public final void onServiceDisconnected(ComponentName componentName) {
         Podcast15797_Episode.this.cacheBound = false;
         Podcast15797_Episode.this.cacheService = null;
      }
   };
   /**
    * Each tick toggles the current time between visible and invisible. INVISIBLE keeps the text's
    * space, so the layout does not shift while blinking.
    */
   private BlinkHelper blinkHelper = new BlinkHelper(new Runnable() {
      @Override
      public final void run() {
         if(Podcast15797_Episode.this.currentTimeText != null) {
            if(Podcast15797_Episode.this.blinkVisible) {
               Podcast15797_Episode.this.currentTimeText.setVisibility(View.VISIBLE);
            } else {
               Podcast15797_Episode.this.currentTimeText.setVisibility(View.INVISIBLE);
            }

            Podcast15797_Episode.this.blinkVisible = !Podcast15797_Episode.this.blinkVisible;
         }

      }
   });
   /**
    * Polls the player once a second. It updates only while the service holds this playlist on the
    * shown track, and it reschedules itself only while the service is playing, so a pause or stop
    * ends the loop.
    */
   private Runnable progressUpdater = new Runnable() {
      @Override
      public final void run() {
         if(Podcast15797_Episode.this.seekBar != null && Podcast15797_Episode.this.audioService != null && (Podcast15797_Episode.this.audioService.isPlaying() || Podcast15797_Episode.this.audioService.isPaused())) {
            if(Podcast15797_Episode.this.playlist != null && Podcast15797_Episode.this.playlist.isSame(Podcast15797_Episode.this.audioService.getPlaylist()) && Podcast15797_Episode.this.audioService.currentIndex == Podcast15797_Episode.this.trackIndex) {
               int position = Podcast15797_Episode.this.audioService.getPosition();
               // A zero or negative position shows "0:00" and an empty bar instead of a formatted
               // time.
               if(position > 0) {
                  Podcast15797_Episode.this.seekBar.setProgress(position);
                  Podcast15797_Episode.this.setCurrentTime(FormatUtils.formatTime(position));
               } else {
                  Podcast15797_Episode.this.seekBar.setProgress(0);
                  Podcast15797_Episode.this.setCurrentTime("0:00");
               }
            }

            if(Podcast15797_Episode.this.audioService.isPlaying()) {
               // Posted on the seek bar, so the callback runs on the UI thread.
               Podcast15797_Episode.this.seekBar.postDelayed(Podcast15797_Episode.this.progressUpdater, 1000L);
            }

         }
      }
   };

   /**
    * Looks the seek bar up once and reuses it until onStop clears the field.
    */
   private SeekBar getSeekBar() {
      if(this.seekBar == null) {
         this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
      }

      return this.seekBar;
   }

   /**
    * The cache service's status wins unless it is NONE or the service is missing. For example
    * DOWNLOADED with fallback PLAYING gives DOWNLOADED, while no service or NONE with fallback
    * PLAYING gives PLAYING.
    */
   private CacheItem.Status resolveCacheState(String file, CacheItem.Status fallback) {
      CacheItem.Status status;
      if(cacheService != null) {
         status = cacheService.getStatus(file);
      } else {
         status = CacheItem.Status.NONE;
      }

      if(status != CacheItem.Status.NONE) {
         return status;
      }
      return fallback;
   }

   /**
    * A color of -1 takes the primary color of the theme named by toolbar_theme and keeps the
    * previous tint if that theme resource is 0. Any other value is used as is. The tint then goes
    * to the play and pause icons and to five text views.
    */
   private void applyToolbarTint(int color) {
      if(color == -1) {
         int themeRes = ThemeUtils.getThemeResource(this, R.attr.toolbar_theme);
         if(themeRes != 0) {
            this.toolbarTint = ThemeUtils.getPrimaryColor(ThemeUtils.obtainThemeColors(this, themeRes));
         }
      } else {
         this.toolbarTint = color;
      }

      ImageView playView = (ImageView)this.findViewById(R.id.play);
      if(playView != null) {
         // SRC_IN keeps the icon's alpha shape and replaces its color with the tint.
         playView.setColorFilter(this.toolbarTint, PorterDuff.Mode.SRC_IN);
      }

      ImageView pauseView = (ImageView)this.findViewById(R.id.pause);
      if(pauseView != null) {
         pauseView.setColorFilter(this.toolbarTint, PorterDuff.Mode.SRC_IN);
      }

      TextView currentTimeView = (TextView)this.findViewById(R.id.time_current);
      if(currentTimeView != null) {
         currentTimeView.setTextColor(this.toolbarTint);
      }

      TextView statusView = (TextView)this.findViewById(R.id.status_text);
      if(statusView != null) {
         statusView.setTextColor(this.toolbarTint);
      }

      TextView totalTimeView = (TextView)this.findViewById(R.id.time_total);
      if(totalTimeView != null) {
         totalTimeView.setTextColor(this.toolbarTint);
      }

      TextView trackView = (TextView)this.findViewById(R.id.track_text);
      if(trackView != null) {
         trackView.setTextColor(this.toolbarTint);
      }

      TextView dateView = (TextView)this.findViewById(R.id.date_text);
      if(dateView != null) {
         dateView.setTextColor(this.toolbarTint);
      }
   }

   /**
    * startService comes first so the service keeps running after onStop unbinds. Binding happens
    * only when not yet bound. When already bound the connection
    * callback will not fire again, so the progress is refreshed here directly.
    */
   private void startAndBindAudioService(Intent intent) {
      this.startService(intent);
      if(!this.audioServiceBound) {
         this.audioServiceBinding = true;
         this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
      } else {
         this.refreshProgress();
      }

   }

   /**
    * Adds an item in group 0 with order 0 only if no item with that id exists yet, so an id added
    * by more than one branch still appears once.
    */
   private static void addMenuItemIfAbsent(ContextMenu menu, int itemId, int titleRes) {
      if(menu.findItem(itemId) == null) {
         menu.add(0, itemId, 0, titleRes);
      }
   }

   /**
    * STOPPED and READY clear the text, and every other status shows its own label, so an idle or
    * ready file shows no status line.
    */
   private void updateStatusText(CacheItem.Status status) {
      if(this.statusText == null) {
         this.statusText = (TextView)this.findViewById(R.id.status_text);
      }

      if(this.statusText != null) {
         if(status != CacheItem.Status.STOPPED && status != CacheItem.Status.READY) {
            this.statusText.setText(status.getLabel(this));
         } else {
            this.statusText.setText("");
         }
      }

   }

   /**
    * The bar hides itself once progress reaches max. For example, 40 of 100 is shown and 100 of
    * 100 is gone.
    */
   private void updateDownloadProgress(int progress, int max) {
      if(this.downloadProgress == null) {
         this.downloadProgress = (ProgressBar)this.findViewById(R.id.download_progress);
      }

      if(this.downloadProgress != null) {
         // Max is set before progress because ProgressBar clamps progress to the current max.
         // Reversing the order could cut the value down to an older, smaller max.
         this.downloadProgress.setMax(max);
         this.downloadProgress.setProgress(progress);
         this.downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
      }

   }

   /**
    * Maps a player state to buttons, blinking and status. Blinking runs for Playing, Stopped and
    * Preparing, and only Paused stops it. Playing and Stopped let the cache status override the
    * state's own status through resolveCacheState.
    */
   private void updatePlayerState(AudioService.PlayerState state) {
      this.updatePlayPauseButtons(state == AudioService.PlayerState.Playing);
      CacheItem.Status status;
      if(state == AudioService.PlayerState.Playing) {
         this.refreshProgress();
         this.startBlinking();
         // While playing, a cache status such as DOWNLOADING or STREAMING is shown instead of
         // plain PLAYING when the cache reports one.
         status = resolveCacheState(this.getCurrentFile(), CacheItem.Status.PLAYING);
         this.updateStatusText(status);
      } else if(state == AudioService.PlayerState.Paused) {
         this.stopBlinking();
         status = CacheItem.Status.PAUSED;
         this.updateStatusText(status);
      } else if(state == AudioService.PlayerState.Stopped) {
         this.resetSeekBar();
         this.startBlinking();
         status = resolveCacheState(this.getCurrentFile(), CacheItem.Status.STOPPED);
         this.updateStatusText(status);
      } else if(state == AudioService.PlayerState.Preparing) {
         this.startBlinking();
         if(this.playlist != null) {
            AudioItem item = this.playlist.getItem(this.trackIndex);
            // "Buffering" is shown only for a downloadable item whose file the cache does not
            // hold, or when the cache service is missing, since a cached file does not need
            // buffering.
            if(item != null && item.isDownloadable() && (this.cacheService == null || !this.cacheService.hasFile(item.location))) {
               this.setStatusMessage(this.getString(R.string.buffering));
            }
         }
      }

   }

   /**
    * Stores a status for a file, together with the current playback position when the audio
    * service is bound. Without the service the position is -1 and only the status is written. A
    * null file, cache service or playlist skips the write.
    */
   private void saveCacheStatus(String file, CacheItem.Status status) {
      if(file != null && this.cacheService != null && this.playlist != null) {
         int position;
         if(this.audioService != null) {
            position = this.audioService.getPosition();
         } else {
            position = -1;
         }

         if(position != -1) {
            this.cacheService.setProgressWithStatus(file, position, status);
         } else {
            this.cacheService.setStatus(file, status);
         }
      }

   }

   /**
    * Starts the shown track. Local or streamed items are played at once. Downloadable items
    * without a file go through the cache: a cached copy plays, STREAM mode plays from the network,
    * and otherwise a download starts. Every play request carries the seek bar position as SEEK_TO.
    */
   private void startPlayback(PlayMode mode) {
      // Nothing happens without a playlist or when trackIndex is not a valid index for it.
      if(this.playlist != null && this.playlist.isValidIndex(this.trackIndex)) {
         // The playlist is installed and marked active on the service before the PLAY intent, so
         // the TRACK_INDEX extra refers to this list.
         if(this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 2;
            this.audioService.setPlaylistActive(true);
         }

         AudioItem item = this.playlist.getItem(this.trackIndex);
         if(item != null) {
            // Items that are neither local nor streamed are routed through the cache. The else
            // branch plays local or streamed items directly.
            if(!item.isLocal() && !item.isStreamed()) {
               if(!item.isFileAvailable() && item.isDownloadable()) {
                  if(this.cacheService == null) {
                     // Cache decisions need the service, so play is refused with a message until
                     // it has connected.
                     Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                     return;
                  }

                  // A cached copy plays directly. The seek position is also stored as the file's
                  // progress, so the saved position matches where playback starts.
                  if(this.cacheService.hasFile(item.location)) {
                     Intent intent = new Intent("com.fenmevia.muhammadthahaaljunayd.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                     intent.putExtra("com.fenmevia.muhammadthahaaljunayd.extra.TRACK_INDEX", this.trackIndex);
                     intent.putExtra("com.fenmevia.muhammadthahaaljunayd.extra.PLAYER_TYPE", 2);
                     int seekPosition = this.getSeekPosition();
                     intent.putExtra("com.fenmevia.muhammadthahaaljunayd.extra.SEEK_TO", seekPosition);
                     this.cacheService.setProgress(item.location, seekPosition);
                     // STREAMING is shown only when the player is already streaming this same
                     // file, otherwise PLAYING.
                     this.updateStatusText(this.audioService != null && this.isCurrentFile(this.audioService.getCurrentItem().location) && this.audioService.isStreaming() ? CacheItem.Status.STREAMING : CacheItem.Status.PLAYING);
                     this.startAndBindAudioService(intent);
                     return;
                  }

                  // STREAM mode plays from the network. The status shows PLAYING only if the
                  // player already plays this file from the cache, otherwise STREAMING.
                  if(mode == PlayMode.STREAM) {
                     Intent intent = new Intent("com.fenmevia.muhammadthahaaljunayd.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                     intent.putExtra("com.fenmevia.muhammadthahaaljunayd.extra.TRACK_INDEX", this.trackIndex);
                     intent.putExtra("com.fenmevia.muhammadthahaaljunayd.extra.PLAYER_TYPE", 2);
                     int seekPosition = this.getSeekPosition();
                     intent.putExtra("com.fenmevia.muhammadthahaaljunayd.extra.SEEK_TO", seekPosition);
                     this.cacheService.setProgress(item.location, seekPosition);
                     this.updateStatusText(this.audioService != null && this.isCurrentFile(this.audioService.getCurrentItem().location) && this.audioService.isPlayingFromCache() ? CacheItem.Status.PLAYING : CacheItem.Status.STREAMING);
                     this.startAndBindAudioService(intent);
                     return;
                  }

                  // Download mode starts a download only when the file is not already queued,
                  // downloading, downloaded or playing, and external storage must be available.
                  if(this.isDownloadable(item.location)) {
                     String file = item.location;
                     if(file != null && file.length() > 0) {
                        if(StorageUtils.isStorageAvailable()) {
                           // The position is saved before the download starts, so a later play of
                           // the cached file resumes where the seek bar was.
                           this.cacheService.setProgress(item.location, this.getSeekPosition());
                           if(!this.cacheService.startDownload(file, true)) {
                              Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                           }
                           return;
                        }

                        Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                     }
                  }
               }
            } else {
               // Local or streamed items skip the cache checks. The cache progress is updated only
               // if the cache service is connected.
               Intent intent = new Intent("com.fenmevia.muhammadthahaaljunayd.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
               intent.putExtra("com.fenmevia.muhammadthahaaljunayd.extra.TRACK_INDEX", this.trackIndex);
               intent.putExtra("com.fenmevia.muhammadthahaaljunayd.extra.PLAYER_TYPE", 2);
               int seekPosition = this.getSeekPosition();
               intent.putExtra("com.fenmevia.muhammadthahaaljunayd.extra.SEEK_TO", seekPosition);
               if(this.cacheService != null) {
                  this.cacheService.setProgress(item.location, seekPosition);
               }
               this.updateStatusText(CacheItem.Status.PLAYING);
               this.startAndBindAudioService(intent);
            }
         }
      }
   }

   /**
    * Exactly one of play and pause is visible, and the container's click does the opposite of the
    * current state: pause while playing, play otherwise. Views are looked up once and cached.
    */
   private void updatePlayPauseButtons(boolean playing) {
      if(this.playButton == null) {
         this.playButton = (ImageButton)this.findViewById(R.id.play);
      }

      if(this.pauseButton == null) {
         this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
      }

      if(this.controlsView == null) {
         this.controlsView = this.findViewById(R.id.buttons);
      }

      if(this.controlsView != null) {
         this.controlsView.setOnClickListener(playing ? this.pauseListener : this.playListener);
      }

      if(this.playButton != null) {
         this.playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
      }

      if(this.pauseButton != null) {
         this.pauseButton.setVisibility(!playing ? View.GONE : View.VISIBLE);
      }

   }

   /**
    * True only when the cache service is connected and the file is not queued, downloading,
    * downloaded or playing. This keeps a second download of the same file from being offered.
    */
   private boolean isDownloadable(String file) {
      if(this.cacheService == null) {
         return false;
      }

      CacheItem.Status status = this.cacheService.getStatus(file);
      return status != CacheItem.Status.QUEUED && status != CacheItem.Status.DOWNLOADING && status != CacheItem.Status.DOWNLOADED && status != CacheItem.Status.PLAYING;
   }

   /**
    * Fills every episode view for the item at index. An index with no item leaves trackIndex and
    * all views unchanged. Afterwards it refreshes cache status, saved position, menus and, when
    * the audio service is bound, the play state.
    */
   private void showTrack(int index) {
      if(this.playlist != null) {
         AudioItem item = this.playlist.getItem(index);
         if(item != null) {
            this.trackIndex = index;
            String title = item.title;
            String description = item.description;
            String dateText = "";
            if(item.date != null && item.date.length() > 0) {
               Date date = DateParser.parse(item.date);
               Date now = new Date();
               if(date != null) {
                  // Relative time is shown with minute resolution, with abbreviated month and
                  // relative units. A date that does not parse is shown as the raw string.
                  dateText = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
               } else {
                  dateText = item.date;
               }
            }

            TextView titleView = (TextView)this.findViewById(R.id.title_text);
            if(titleView != null) {
               titleView.setText(title);
            }

            TextView trackView = (TextView)this.findViewById(R.id.track_text);
            if(this.trackIndex != -1 && this.playlist != null) {
               // The position is one-based. For example trackIndex 2 in a 10-item list passes 3
               // and 10 to the x_of_y string.
               String trackText = this.getString(R.string.x_of_y, this.trackIndex + 1, this.playlist.size());
               if(trackView != null) {
                  trackView.setText(trackText);
                  trackView.setVisibility(View.VISIBLE);
               }
            } else if(trackView != null) {
               trackView.setVisibility(View.GONE);
            }

            TextView dateView = (TextView)this.findViewById(R.id.date_text);
            // An empty date text, from a missing date, hides the date view instead of leaving a
            // blank line.
            if(dateText != null && dateText.length() > 0) {
               if(dateView != null) {
                  dateView.setText(dateText);
                  dateView.setVisibility(View.VISIBLE);
               }
            } else if(dateView != null) {
               dateView.setVisibility(View.GONE);
            }

            TextView descriptionView = (TextView)this.findViewById(R.id.description_text);
            if(descriptionView != null) {
               // A null description shows the no_description string. An empty one is shown as is.
               descriptionView.setText(description == null ? this.getString(R.string.no_description) : description);
            }

            TextView artistHeading = (TextView)this.findViewById(R.id.artist_heading);
            View artistLine = this.findViewById(R.id.artist_line);
            TextView artistView = (TextView)this.findViewById(R.id.artist_text);
            String artist = "";
            if(artist.length() > 0) {
               if(artistHeading != null) {
                  artistHeading.setVisibility(View.VISIBLE);
               }

               if(artistLine != null) {
                  artistLine.setVisibility(View.VISIBLE);
               }

               if(artistView != null) {
                  artistView.setText(artist);
                  artistView.setVisibility(View.VISIBLE);
               }
            } else {
               if(artistHeading != null) {
                  artistHeading.setVisibility(View.GONE);
               }

               if(artistLine != null) {
                  artistLine.setVisibility(View.GONE);
               }

               if(artistView != null) {
                  artistView.setVisibility(View.GONE);
               }
            }

            this.updateCacheStatus(item.location);
            String file = item.location;
            CacheItem.Status cacheStatus;
            if(this.cacheService != null) {
               cacheStatus = this.cacheService.getStatus(file);
            } else {
               cacheStatus = CacheItem.Status.NONE;
            }

            // The download bar stays only while the file is DOWNLOADING, so switching tracks does
            // not leave another file's progress visible.
            if(cacheStatus != CacheItem.Status.DOWNLOADING) {
               this.hideDownloadProgress();
            }

            this.restoreProgress(item.location);
            // item.duration is multiplied by 1000 for the seek bar max, for example 90 gives
            // 90000. A zero or negative duration leaves both total time and max unchanged.
            if(item.duration > 0) {
               this.setTotalTime(FormatUtils.formatDuration(item.duration));
               if(this.getSeekBar() != null) {
                  this.seekBar.setMax(item.duration * 1000);
               }
            }

            this.updateGotoMenuItem();
            this.updateMenuItems();
            // Same state handling as updatePlayerState, but the buttons follow isPlaying directly,
            // since this runs on track display rather than on a state broadcast.
            if(this.audioService != null) {
               this.updatePlayPauseButtons(this.audioService.isPlaying());
               AudioService.PlayerState state = this.audioService.getState();
               CacheItem.Status status;
               if(state == AudioService.PlayerState.Playing) {
                  this.refreshProgress();
                  this.startBlinking();
                  status = resolveCacheState(this.getCurrentFile(), CacheItem.Status.PLAYING);
                  this.updateStatusText(status);
               } else if(state == AudioService.PlayerState.Paused) {
                  this.stopBlinking();
                  status = CacheItem.Status.PAUSED;
                  this.updateStatusText(status);
               } else if(state == AudioService.PlayerState.Stopped) {
                  this.resetSeekBar();
                  this.startBlinking();
                  status = resolveCacheState(this.getCurrentFile(), CacheItem.Status.STOPPED);
                  this.updateStatusText(status);
               } else if(state == AudioService.PlayerState.Preparing) {
                  this.startBlinking();
                  if(this.playlist != null) {
                     AudioItem currentItem = this.playlist.getItem(this.trackIndex);
                     if(currentItem != null && currentItem.isDownloadable() && (this.cacheService == null || !this.cacheService.hasFile(currentItem.location))) {
                        this.setStatusMessage(this.getString(R.string.buffering));
                     }
                  }
               }
            }

            this.getActivityTitleForAnalytics();
            new StringBuilder("Podcast (").append(ThemeResolver.resolve(this, this.activityIndex)).append(")");
         }
      }
   }

   /**
    * True when the bound service holds a list equal to this screen's, whatever track it is on.
    */
   private boolean isPlaylistActive() {
      return this.audioService != null && this.playlist != null && this.playlist.isSame(this.audioService.getPlaylist());
   }

   /**
    * True while the file is QUEUED or DOWNLOADING. This decides the cancel entries. Without the
    * cache service it is false.
    */
   private boolean isDownloadQueued(String file) {
      if(this.cacheService == null) {
         return false;
      }

      CacheItem.Status status = this.cacheService.getStatus(file);
      return status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING;
   }

   /**
    * Stricter than isPlaylistActive: the service must also be on the shown track, so pause, stop
    * and rewind act only on this episode.
    */
   private boolean isCurrentTrackActive() {
      return this.audioService != null && this.playlist != null && this.playlist.isSame(this.audioService.getPlaylist()) && this.audioService.currentIndex == this.trackIndex;
   }

   /**
    * A null or empty name never matches, so a broadcast without a file name cannot update this
    * screen.
    */
   private boolean isCurrentFile(String file) {
      return file != null && file.length() > 0 && file.equals(this.getCurrentFile());
   }

   /**
    * Pauses only when the player is on this playlist and track. The cache status is set to PAUSED
    * first, then a PAUSE action is sent through startService. The buttons update later from the
    * STATE_CHANGED broadcast.
    */
   private void pausePlayback() {
      if(this.audioService != null && this.playlist != null && this.playlist.isSame(this.audioService.getPlaylist()) && this.audioService.currentIndex == this.trackIndex) {
         if(this.cacheService != null) {
            this.cacheService.setStatus(this.getCurrentFile(), CacheItem.Status.PAUSED);
         }

         this.startService(new Intent("com.fenmevia.muhammadthahaaljunayd.audio.action.PAUSE", null, this.getApplicationContext(), AudioService.class));
      }

   }

   /**
    * Shows free text such as "buffering" or a byte count, unlike updateStatusText, which maps a
    * status to its label.
    */
   private void setStatusMessage(String message) {
      if(this.statusText == null) {
         this.statusText = (TextView)this.findViewById(R.id.status_text);
      }

      if(this.statusText != null) {
         this.statusText.setText(message);
      }

   }

   /**
    * Returns 0 when the seek bar cannot be found, so playback then starts from the beginning.
    */
   private int getSeekPosition() {
      if(this.getSeekBar() != null) {
         return this.seekBar.getProgress();
      }

      return 0;
   }

   /**
    * Without the cache service the status line is left unchanged.
    */
   private void updateCacheStatus(String file) {
      if(this.cacheService != null) {
         this.updateStatusText(this.cacheService.getStatus(file));
      }

   }

   /**
    * Returns "" when there is no playlist or no item at trackIndex, so callers get a non-null
    * string.
    */
   private String getCurrentFile() {
      if(this.playlist != null) {
         AudioItem item = this.playlist.getItem(this.trackIndex);
         if(item != null) {
            return item.location;
         }
      }

      return "";
   }

   /**
    * Only a positive saved position is applied, so 0 or a missing entry leaves the seek bar as it
    * was.
    */
   private void restoreProgress(String file) {
      if(this.cacheService != null) {
         int position = this.cacheService.getProgress(file);
         if(position > 0 && this.getSeekBar() != null) {
            this.seekBar.setProgress(position);
            this.setCurrentTime(FormatUtils.formatTime(position));
         }
      }

   }

   /**
    * Hides the download bar regardless of its progress.
    */
   private void hideDownloadProgress() {
      if(this.downloadProgress == null) {
         this.downloadProgress = (ProgressBar)this.findViewById(R.id.download_progress);
      }

      if(this.downloadProgress != null) {
         this.downloadProgress.setVisibility(View.GONE);
      }

   }

   private void setTotalTime(String text) {
      if(this.totalTimeText == null) {
         this.totalTimeText = (TextView)this.findViewById(R.id.time_total);
      }

      if(this.totalTimeText != null) {
         this.totalTimeText.setText(text);
      }

   }

   /**
    * The go-to-current entry shows only when the service is bound, a track is shown, the playlist
    * is active, and the playlist's current index differs from the shown one. The menu is
    * invalidated only when visibility actually changes.
    */
   private void updateGotoMenuItem() {
      if(this.gotoCurrentItem != null) {
         boolean visible = this.gotoCurrentItem.isVisible();
         boolean show = this.audioService != null && this.trackIndex != -1 && this.isPlaylistActive() && !(this.playlist != null && this.playlist.getCurrentIndex() == this.trackIndex);
         if(visible != show) {
            this.gotoCurrentItem.setVisible(show);
            this.supportInvalidateOptionsMenu();
         }
      }

   }

   private void setCurrentTime(String text) {
      if(this.currentTimeText == null) {
         this.currentTimeText = (TextView)this.findViewById(R.id.time_current);
      }

      if(this.currentTimeText != null) {
         this.currentTimeText.setText(text);
      }

   }

   /**
    * Download is offered for a downloadable, uncached file not already in progress, cancel only
    * while it downloads, and delete once it is cached. Without the cache service or a playlist
    * all three entries are hidden. The menu is invalidated once, and only if something changed.
    */
   private void updateMenuItems() {
      boolean changed = false;
      if(this.cacheService != null && this.playlist != null) {
         String file = this.getCurrentFile();
         AudioItem item = this.playlist.getItem(this.trackIndex);
         // Computed once and shared by the download and cancel entries. A file already in the
         // cache is never offered for download.
         boolean downloadable = item != null && item.isDownloadable() && !this.cacheService.hasFile(file);

         if(this.downloadItem != null) {
            boolean show = downloadable && this.isDownloadable(file);
            if(this.downloadItem.isVisible() != show) {
               this.downloadItem.setVisible(show);
               changed = true;
            }
         }

         if(this.cancelDownloadItem != null) {
            // Cancel appears here only while the status is DOWNLOADING.
            boolean show = downloadable && this.cacheService != null && this.cacheService.getStatus(file) == CacheItem.Status.DOWNLOADING;
            if(this.cancelDownloadItem.isVisible() != show) {
               this.cancelDownloadItem.setVisible(show);
               changed = true;
            }
         }

         if(this.deleteItem != null) {
            // Delete depends only on the item being downloadable and the file being in the cache,
            // not on the download state.
            boolean show = item != null && item.isDownloadable() && this.cacheService.hasFile(file);
            if(this.deleteItem.isVisible() != show) {
               this.deleteItem.setVisible(show);
               changed = true;
            }
         }
      } else {
         if(this.downloadItem != null && this.downloadItem.isVisible()) {
            this.downloadItem.setVisible(false);
            changed = true;
         }

         if(this.cancelDownloadItem != null && this.cancelDownloadItem.isVisible()) {
            this.cancelDownloadItem.setVisible(false);
            changed = true;
         }

         if(this.deleteItem != null && this.deleteItem.isVisible()) {
            this.deleteItem.setVisible(false);
            changed = true;
         }
      }

      if(changed) {
         this.supportInvalidateOptionsMenu();
      }

   }

   /**
    * Shows an empty bar and "0:00". The text is set even when the seek bar cannot be found.
    */
   private void resetSeekBar() {
      if(this.getSeekBar() != null) {
         this.seekBar.setProgress(0);
      }

      this.setCurrentTime("0:00");
   }

   /**
    * The seek bar is looked up fresh each time. With the service prepared on the shown track, bar
    * and times come from the player and the one-second updater starts while playing. Otherwise the
    * bar shows the cache's saved position. Nothing runs unless both the seek bar and the audio
    * service exist.
    */
   private void refreshProgress() {
      this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
      if(this.seekBar != null && this.audioService != null) {
         boolean isCurrentTrack = this.playlist != null && this.playlist.isSame(this.audioService.getPlaylist()) && this.audioService.currentIndex == this.trackIndex;

         if(this.audioService.isPrepared() && isCurrentTrack) {
            // The max comes from the player's duration here, rather than from the item's duration
            // as in showTrack.
            this.seekBar.setMax(this.audioService.getDuration());
            int position = this.audioService.getPosition();
            String positionText;
            if(position > 0) {
               this.seekBar.setProgress(position);
               positionText = FormatUtils.formatTime(position);
            } else {
               this.seekBar.setProgress(0);
               positionText = "0:00";
            }

            this.setCurrentTime(positionText);
            int duration = this.audioService.getDuration();
            // A zero or negative duration shows "0:00" for the total.
            this.setTotalTime(duration > 0 ? FormatUtils.formatTime(duration) : "0:00");
            if(this.audioService.isPlaying()) {
               // Starts the self-rescheduling progress loop only while playing.
               this.seekBar.postDelayed(this.progressUpdater, 1000L);
            }
         } else {
            AudioItem item;
            if(this.playlist != null) {
               item = this.playlist.getItem(this.trackIndex);
            } else {
               item = null;
            }

            if(this.cacheService != null && item != null) {
               int cachedPosition = this.cacheService.getProgress(item.location);
               String positionText;
               if(cachedPosition > 0) {
                  this.seekBar.setProgress(cachedPosition);
                  positionText = FormatUtils.formatTime(cachedPosition);
               } else {
                  this.seekBar.setProgress(0);
                  positionText = "0:00";
               }

               this.setCurrentTime(positionText);
            } else {
               // With no cache service or item, the bar is emptied but the time text is left
               // unchanged.
               this.seekBar.setProgress(0);
            }
         }

         // The listener is attached again on every refresh and replaces the previous one.
         this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
               // Only drags by the user act, so updates from the progress loop and broadcasts do
               // not seek the player again. The player seeks only when it is on this track. In
               // every case the new position is saved to the cache so the next play starts there.
               if(fromUser && audioService != null) {
                  if(playlist != null && playlist.isSame(audioService.getPlaylist()) && audioService.currentIndex == trackIndex) {
                     audioService.seekTo(progress);
                  }

                  setCurrentTime(FormatUtils.formatTime(progress));
                  if(cacheService != null) {
                     cacheService.setProgress(getCurrentFile(), progress);
                  }
               }

            }

            @Override
            public final void onStartTrackingTouch(SeekBar bar) {}

            @Override
            public final void onStopTrackingTouch(SeekBar bar) {}
         });
         // The pause button shows only when the player is playing this very track.
         this.updatePlayPauseButtons(this.audioService.isPlaying() && isCurrentTrack);
      }

   }

   /**
    * Stops the blink ticks. The current time keeps whatever visibility the last tick left it with.
    */
   private void stopBlinking() {
      if(this.blinkHelper != null) {
         this.blinkHelper.stop();
      }

   }

   /**
    * Starts only once the current time view has been found, and forces it visible so the first
    * moment after starting does not leave it hidden.
    */
   private void startBlinking() {
      if(this.blinkHelper != null && this.currentTimeText != null) {
         this.blinkHelper.start();
         this.currentTimeText.setVisibility(View.VISIBLE);
      }

   }

   /**
    * Title reported for analytics, the same string used for the toolbar title.
    */
   @Override
   protected String getActivityTitleForAnalytics() {
      return this.getString(R.string.Podcast15797_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Podcast Episode";
   }

   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   /**
    * Parent class names come from the same array that onCreate searches for activityIndex.
    */
   @Override
   public String[] getParentClassNamesArray() {
      return this.getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isDetailActivity() {
      return true;
   }

   @Override
   protected boolean isParentReachable() {
      return parentChecker.isReachable(this, "material");
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   @Override
   public void onBackPressed() {
      this.finish();
      super.onBackPressed();
   }

   /**
    * Ids 11 to 19 match those added in onCreateContextMenu. Most cases return at once. Stream (14)
    * and play (15) break to the shared end, which also reads the analytics title.
    */
   @Override
   public boolean onContextItemSelected(MenuItem menuItem) {
      Intent intent;
      PlayMode mode;
      switch(menuItem.getItemId()) {
         case 11:
            if(this.playlist != null) {
               AudioItem item = this.playlist.getItem(this.trackIndex);
               if(item != null) {
                  // A fresh request code keeps this PendingIntent distinct from earlier ones,
                  // since PendingIntents with equal intents and request codes are reused.
                  int requestCode = IdGenerator.next();
                  PendingIntent playIntent = Podcast15797.createPlayIntent(this, this.playlist, this.trackIndex, item.title, requestCode);
                  // With the cache service connected, the download with autoplay is started
                  // directly. Otherwise the same request goes as a DOWNLOAD intent with AUTOPLAY
                  // and the play intent as extras.
                  if(this.cacheService != null) {
                     this.cacheService.startDownload(this.getCurrentFile(), false, true, playIntent);
                     break;
                  }

                  Intent downloadIntent = new Intent("com.fenmevia.muhammadthahaaljunayd.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                  downloadIntent.putExtra("com.fenmevia.muhammadthahaaljunayd.extra.FROM_URI", this.getCurrentFile());
                  downloadIntent.putExtra("com.fenmevia.muhammadthahaaljunayd.extra.AUTOPLAY", true);
                  downloadIntent.putExtra("com.fenmevia.muhammadthahaaljunayd.extra.AUTOPLAY_INTENT", playIntent);
                  this.startService(downloadIntent);
                  break;
               }
            }

            return true;
         case 12:
            // Plain download: direct call when connected, otherwise a DOWNLOAD intent with
            // AUTOPLAY false.
            if(this.cacheService != null) {
               this.cacheService.startDownload(this.getCurrentFile(), false);
               return true;
            }

            intent = new Intent("com.fenmevia.muhammadthahaaljunayd.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.fenmevia.muhammadthahaaljunayd.extra.FROM_URI", this.getCurrentFile());
            intent.putExtra("com.fenmevia.muhammadthahaaljunayd.extra.AUTOPLAY", false);
            this.startService(intent);
            return true;
         case 13:
            if(this.cacheService != null) {
               this.cacheService.cancelDownload(this.getCurrentFile());
            }

            return true;
         case 14:
            mode = PlayMode.STREAM;
            this.startPlayback(mode);
            break;
         case 15:
            mode = this.playMode;
            this.startPlayback(mode);
            break;
         case 16:
            // Pause acts only when the player is on the shown track.
            if(this.isCurrentTrackActive()) {
               this.pausePlayback();
            }

            return true;
         case 17:
            // Stop is sent only when the player holds this playlist, whichever track it is on.
            if(this.isPlaylistActive()) {
               intent = new Intent("com.fenmevia.muhammadthahaaljunayd.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
               this.startService(intent);
            }

            return true;
         case 18:
            // Rewind seeks the player to 0 and zeroes the saved progress of the playlist's current
            // item, which may differ from the shown one. The seek bar resets only when the shown
            // track is the one playing.
            if(this.isPlaylistActive()) {
               this.audioService.seekTo(0);
               if(this.cacheService != null && this.playlist != null) {
                  AudioItem currentItem = this.playlist.getCurrentItem();
                  if(currentItem != null) {
                     this.cacheService.setProgress(currentItem.location, 0);
                  }
               }

               if(this.getSeekBar() != null && this.isCurrentTrackActive()) {
                  this.seekBar.setProgress(0);
                  this.setCurrentTime("0:00");
                  return true;
               }
            }

            return true;
         case 19:
            // Delete goes directly to the cache service when connected, otherwise as a DELETE
            // intent to the cache service.
            if(this.cacheService != null) {
               this.cacheService.deleteCachedFile(this.getCurrentFile());
               return true;
            }

            intent = new Intent("com.fenmevia.muhammadthahaaljunayd.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.fenmevia.muhammadthahaaljunayd.extra.FROM_URI", this.getCurrentFile());
            this.startService(intent);
            return true;
         default:
            return super.onContextItemSelected(menuItem);
      }

      this.getActivityTitleForAnalytics();
      return true;
   }

   /**
    * Inflates the controls, wires the play and pause buttons and their context menus, finds
    * activityIndex, and restores the track from saved state or the launching intent. Loading the
    * playlist and binding services happen later in onStart.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
      this.setToolbarTitle(R.string.Podcast15797_activity_title);
      ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
      if(stub != null) {
         // Controls come from a ViewStub. If inflating yields nothing, the stub is hidden so no
         // empty space remains.
         stub.setLayoutResource(R.layout.episode_controls);
         // With View.NO_ID the inflated layout keeps its own root id.
         stub.setInflatedId(View.NO_ID);
         if(stub.inflate() == null) {
            stub.setVisibility(View.GONE);
         }
      }

      if(this.playButton == null) {
         this.playButton = (ImageButton)this.findViewById(R.id.play);
      }

      if(this.playButton != null) {
         this.playButton.setOnClickListener(this.playListener);
         // Registering for the context menu makes a long press on play, pause or the container
         // open the menu built in onCreateContextMenu.
         this.registerForContextMenu(this.playButton);
      }

      if(this.pauseButton == null) {
         this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
      }

      if(this.pauseButton != null) {
         this.pauseButton.setOnClickListener(this.pauseListener);
         this.registerForContextMenu(this.pauseButton);
      }

      if(this.controlsView == null) {
         this.controlsView = this.findViewById(R.id.buttons);
      }

      if(this.controlsView != null) {
         this.registerForContextMenu(this.controlsView);
      }

      // Find this podcast's position in the activity class list
      if(this.activityIndex == -1) {
         int[] classArrays = {R.array.activity_000_classes};
         int foundIndex = -1;

         // The label lets the inner match end both loops at once. Each entry is prefixed with the
         // package name and a dot before comparing, so an entry "Podcast15797" matches the full
         // class name. With no match activityIndex stays -1.
         search:
         for(int arrayIndex = 0; arrayIndex < classArrays.length; arrayIndex++) {
            String[] classNames = this.getResources().getStringArray(classArrays[arrayIndex]);
            String prefix = this.getPackageName() + ".";
            for(int classIndex = 0; classIndex < classNames.length; classIndex++) {
               if("com.fenmevia.muhammadthahaaljunayd.Podcast15797".equals(prefix + classNames[classIndex])) {
                  foundIndex = classIndex;
                  break search;
               }
            }
         }

         this.activityIndex = foundIndex;
      }

      if(savedInstanceState != null) {
         // Uses the same "Track" key that onSaveInstanceState writes.
         this.trackIndex = savedInstanceState.getInt("Track");
         if(this.playlist != null && this.trackIndex != -1) {
            this.showTrack(this.trackIndex);
         }
      }

      if(this.playlist != null && this.trackIndex == -1) {
         Intent intent = this.getIntent();
         if(intent != null) {
            // The track comes from the TRACK_INDEX extra, with -1 when the extra is absent.
            int index = intent.getIntExtra("TRACK_INDEX", -1);
            this.playlist = Podcast15797_PlaylistManager.getPlaylist();
            this.showTrack(index);
         }
      }

      AdLoader.loadBannerAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout), AdSettings.AdPosition.CONTENT);
      // The volume keys change media volume on this screen.
      this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
      // -1 makes applyToolbarTint take the theme's color until the toolbar swatch arrives.
      this.applyToolbarTint(-1);
   }

   /**
    * Entries depend on the cache status of the shown file and on the player's state. Nothing
    * beyond the header is added until the cache service is connected and a playlist exists.
    */
   @Override
   public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
      super.onCreateContextMenu(menu, view, menuInfo);
      if(menu == null) {
         return;
      }

      menu.setHeaderTitle(R.string.audio_context_menu_title);
      if(this.cacheService != null && this.playlist != null) {
         AudioItem item = this.playlist.getItem(this.trackIndex);
         // A downloadable file not yet cached gets download, cancel, stream, pause and stop
         // options as its state allows. Cached or non-downloadable items get play, pause and stop
         // below.
         if(item != null && item.isDownloadable() && !this.cacheService.hasFile(this.getCurrentFile())) {
            if(downloadEnabled && this.isDownloadable(this.getCurrentFile())) {
               addMenuItemIfAbsent(menu, 11, R.string.audio_context_menu_download_and_play);
               addMenuItemIfAbsent(menu, 12, R.string.audio_context_menu_download);
            }

            if(this.isDownloadQueued(this.getCurrentFile())) {
               addMenuItemIfAbsent(menu, 13, R.string.audio_context_menu_cancel_download);
            }

            String file = this.getCurrentFile();
            boolean canStream = false;
            if(this.cacheService != null) {
               CacheItem.Status status = this.cacheService.getStatus(file);
               // Stream is offered only when the file is not already streaming, downloading,
               // downloaded, playing or paused.
               if(status != CacheItem.Status.STREAMING && status != CacheItem.Status.DOWNLOADING && status != CacheItem.Status.DOWNLOADED && status != CacheItem.Status.PLAYING && status != CacheItem.Status.PAUSED) {
                  canStream = true;
               }
            }

            if(canStream) {
               addMenuItemIfAbsent(menu, 14, R.string.audio_context_menu_stream);
            }

            if(this.isCurrentTrackActive() && this.audioService.isPlaying()) {
               addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
            }

            if(this.isCurrentTrackActive() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
               addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
            }
         } else if(this.audioService == null) {
            if(!this.isCurrentTrackActive() || !this.audioService.isPlaying()) {
               addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
            }
         } else {
            if(!this.isCurrentTrackActive() || !this.audioService.isPlaying()) {
               addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
            }

            if(this.isCurrentTrackActive() && this.audioService.isPlaying()) {
               addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
            }

            if(this.isCurrentTrackActive() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
               addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
            }
         }

         // Rewind is offered only when the seek bar is past the start.
         if(this.seekBar != null && this.seekBar.getProgress() > 0) {
            addMenuItemIfAbsent(menu, 18, R.string.audio_context_menu_rewind);
         }

         // Delete is offered whenever the file is in the cache, whichever branch ran above.
         if(this.cacheService.hasFile(this.getCurrentFile())) {
            addMenuItemIfAbsent(menu, 19, R.string.audio_context_menu_delete);
         }
      }
   }

   /**
    * Keeps references to the four state-dependent entries so updateMenuItems and
    * onPrepareOptionsMenu can toggle them later. Share stays in the toolbar when enabled and is
    * removed otherwise.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater menuInflater = this.getMenuInflater();
      menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
      this.gotoCurrentItem = menu.findItem(R.id.goto_current_track);
      this.downloadItem = menu.findItem(R.id.download);
      this.cancelDownloadItem = menu.findItem(R.id.cancel_download);
      this.deleteItem = menu.findItem(R.id.delete);
      if(this.shareEnabled) {
         MenuItem shareItem = menu.findItem(R.id.share);
         if(shareItem != null) {
            // SHOW_AS_ACTION_ALWAYS keeps share in the toolbar.
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if(shareItem != null) {
               shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      } else {
         menu.removeItem(R.id.share);
      }

      return super.onCreateOptionsMenu(menuInflater, menu, true);
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      AdLoader.loadBannerAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout), AdSettings.AdPosition.CONTENT);
   }

   @Override
   protected void onDestroy() {
      super.onDestroy();
   }

   /**
    * Stores the new intent so later getIntent calls, such as in onStart, see it. The playlist is
    * refreshed from the manager, and a TRACK_INDEX of -1 leaves the shown track unchanged.
    */
   @Override
   protected void onNewIntent(Intent intent) {
      if(intent != null) {
         this.setIntent(intent);
         Playlist newPlaylist = Podcast15797_PlaylistManager.getPlaylist();
         if(newPlaylist != null) {
            this.playlist = newPlaylist;
         }

         int index = intent.getIntExtra("TRACK_INDEX", -1);
         if(index != -1) {
            this.showTrack(index);
         }
      }

   }

   /**
    * Preferences and share build an intent and break to the shared startActivity. Every other
    * handled entry returns on its own.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem menuItem) {
      Intent intent;
      switch(menuItem.getItemId()) {
         case R.id.cancel_download:
            if(this.cacheService != null) {
               this.cacheService.cancelDownload(this.getCurrentFile());
            }

            return true;
         case R.id.delete: {
            if(this.cacheService != null) {
               this.cacheService.deleteCachedFile(this.getCurrentFile());
               return true;
            }

            Intent deleteIntent = new Intent("com.fenmevia.muhammadthahaaljunayd.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
            deleteIntent.putExtra("com.fenmevia.muhammadthahaaljunayd.extra.FROM_URI", this.getCurrentFile());
            this.startService(deleteIntent);
            return true;
         }
         case R.id.download: {
            if(this.cacheService != null) {
               this.cacheService.startDownload(this.getCurrentFile(), false);
               return true;
            }

            Intent downloadIntent = new Intent("com.fenmevia.muhammadthahaaljunayd.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
            downloadIntent.putExtra("com.fenmevia.muhammadthahaaljunayd.extra.FROM_URI", this.getCurrentFile());
            downloadIntent.putExtra("com.fenmevia.muhammadthahaaljunayd.extra.AUTOPLAY", false);
            this.startService(downloadIntent);
            return true;
         }
         case R.id.goto_current_track: {
            int messageRes;
            if(this.playlist != null) {
               // A current index of -1 means nothing is playing, which is reported with a toast
               // instead of changing the shown track.
               int currentIndex = this.playlist.getCurrentIndex();
               if(currentIndex != -1) {
                  this.showTrack(currentIndex);
                  return true;
               }

               messageRes = R.string.no_current_track;
            } else {
               messageRes = R.string.error_no_playlist;
            }

            Toast.makeText(this, messageRes, Toast.LENGTH_LONG).show();
            return true;
         }
         case R.id.preferences:
            intent = new Intent(this, PodcastPreferences.class);
            break;
         case R.id.rewind:
            if(this.isPlaylistActive()) {
               this.audioService.seekTo(0);
               if(this.cacheService != null && this.playlist != null) {
                  AudioItem currentItem = this.playlist.getCurrentItem();
                  if(currentItem != null) {
                     this.cacheService.setProgress(currentItem.location, 0);
                  }
               }

               if(this.getSeekBar() != null && this.isCurrentTrackActive()) {
                  this.seekBar.setProgress(0);
                  this.setCurrentTime("0:00");
               }
            }

            return true;
         // Builds "title (author, album, date) location" with only the parts that exist. For
         // example, author "A", no album and a parsable date give "T (A, <date>) <location>".
         // Without a playlist the subject stays the screen title, and with no item at trackIndex
         // it becomes empty.
         case R.id.share: {
            String shareText = "";
            String subject = this.getTitle().toString();
            if(this.playlist != null) {
               AudioItem item = this.playlist.getItem(this.trackIndex);
               if(item != null) {
                  String title = item.title;
                  String author = item.artist;
                  String album = item.album;
                  String date = item.date;
                  boolean hasAuthor = author != null && author.length() > 0;
                  boolean hasAlbum = album != null && album.length() > 0;
                  boolean hasDate = date != null && date.length() > 0;
                  if(hasAuthor || hasAlbum || hasDate) {
                     // The parentheses are added only when at least one of author, album or date
                     // is present. A date that does not parse is left out.
                     String details = title + " (";
                     if(hasAuthor) {
                        details = details + author;
                        if(hasAlbum) {
                           details = details + ", " + album;
                        }

                        if(hasDate) {
                           Date parsedDate = DateParser.parse(date);
                           if(parsedDate != null) {
                              // The date is shown with abbreviated names.
                              details = details + ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                           }
                        }
                     } else if(hasAlbum) {
                        details = details + album;
                        if(hasDate) {
                           Date parsedDate = DateParser.parse(date);
                           if(parsedDate != null) {
                              details = details + ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                           }
                        }
                     } else if(hasDate) {
                        Date parsedDate = DateParser.parse(date);
                        if(parsedDate != null) {
                           details = details + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                     }

                     title = details + ")";
                  }

                  shareText = title + " " + item.location;
               }

               // The built text replaces the title as the subject and is wrapped by the
               // listening_to string.
               subject = shareText;
            }

            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, this.getString(R.string.listening_to, subject));
            break;
         }
         case R.id.stop:
            // Stop is sent only when the player holds this playlist.
            if(this.isPlaylistActive()) {
               this.startService(new Intent("com.fenmevia.muhammadthahaaljunayd.audio.action.STOP", null, this.getApplicationContext(), AudioService.class));
            }

            return true;
         default:
            return super.onOptionsItemSelected(menuItem);
      }

      this.startActivity(intent);
      return true;
   }

   @Override
   protected void onPause() {
      super.onPause();
   }

   /**
    * Runs each time the menu is shown. Go-to-current is visible when the player holds this
    * playlist with a current index different from the shown track. The cache entries follow the
    * same rules as updateMenuItems, but are also gated by downloadEnabled, and cancel covers
    * QUEUED as well as DOWNLOADING.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      if(this.gotoCurrentItem != null) {
         if(this.playlist != null && this.audioService != null) {
            boolean samePlaylist = this.playlist.isSame(this.audioService.getPlaylist());
            int currentIndex = this.playlist.getCurrentIndex();
            this.gotoCurrentItem.setVisible(samePlaylist && currentIndex != -1 && currentIndex != this.trackIndex);
         } else {
            this.gotoCurrentItem.setVisible(false);
         }
      }

      if(downloadEnabled && this.cacheService != null && this.playlist != null) {
         String file = this.getCurrentFile();
         AudioItem item = this.playlist.getItem(this.trackIndex);
         boolean downloadable = item != null && item.isDownloadable() && !this.cacheService.hasFile(file);

         if(this.downloadItem != null) {
            this.downloadItem.setVisible(downloadable && this.isDownloadable(file));
         }

         if(this.cancelDownloadItem != null) {
            this.cancelDownloadItem.setVisible(downloadable && this.isDownloadQueued(file));
         }

         if(this.deleteItem != null) {
            this.deleteItem.setVisible(item != null && item.isDownloadable() && this.cacheService.hasFile(file));
         }
      } else {
         if(this.downloadItem != null) {
            this.downloadItem.setVisible(false);
         }

         if(this.cancelDownloadItem != null) {
            this.cancelDownloadItem.setVisible(false);
         }

         if(this.deleteItem != null) {
            this.deleteItem.setVisible(false);
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
   }

   @Override
   protected void onResume() {
      super.onResume();
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      // Saved so onCreate can restore the shown track after recreation.
      outState.putInt("Track", this.trackIndex);
   }

   /**
    * The order matters: the playlist is loaded and the track shown first, so the connection
    * callbacks can compare playlists; then the play mode is read, both services are bound,
    * receivers are registered, and the seek bar is refreshed. Binding is asynchronous, so live
    * values usually arrive later through onServiceConnected.
    */
   @Override
   protected void onStart() {
      super.onStart();
      if(this.playlist == null) {
         this.playlist = Podcast15797_PlaylistManager.getPlaylist();
      }

      if(this.playlist != null) {
         int index;
         // An index kept from saved state or an earlier start wins over the launching intent's
         // TRACK_INDEX.
         if(this.trackIndex != -1) {
            index = this.trackIndex;
            this.showTrack(index);
         } else {
            Intent intent = this.getIntent();
            if(intent != null) {
               index = intent.getIntExtra("TRACK_INDEX", -1);
               if(index != -1) {
                  this.showTrack(index);
               }
            }
         }
      }

      this.playMode = PodcastPreferences.getPlayMode(this);
      // The binding flag is set before bindService, so a second onStart while the first bind is
      // pending does not bind twice.
      if(!this.audioServiceBound && !this.audioServiceBinding) {
         this.audioServiceBinding = true;
         Intent intent = new Intent("com.fenmevia.muhammadthahaaljunayd.audio.action.START", null, this.getApplicationContext(), AudioService.class);
         intent.putExtra("com.fenmevia.muhammadthahaaljunayd.extra.PLAYER_TYPE", 2);
         // Bound without being started. startPlayback starts the service when playback begins.
         this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
      }

      if(!this.cacheBound && !this.cacheBinding) {
         this.cacheBinding = true;
         Intent intent = new Intent("com.fenmevia.muhammadthahaaljunayd.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
         // Started and bound. When already bound the connection callback will not run again, so
         // the cache files are reloaded in the branch below instead.
         this.startService(intent);
         this.bindService(intent, this.cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
      } else if(this.cacheBound && this.cacheService != null) {
         this.cacheService.selectFile("audio_cache.dat");
         this.cacheService.preload("Podcast15797_cache.dat");
      }

      // Receivers are registered with LocalBroadcastManager, so they get only broadcasts sent
      // inside this app's process.
      if(this.audioServiceReceiver == null) {
         IntentFilter filter = new IntentFilter("com.fenmevia.muhammadthahaaljunayd.broadcast.STATE_CHANGED");
         filter.addAction("com.fenmevia.muhammadthahaaljunayd.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.fenmevia.muhammadthahaaljunayd.broadcast.POSITION_CHANGED");
         filter.addAction("com.fenmevia.muhammadthahaaljunayd.broadcast.TRACK_CHANGED");
         filter.addAction("com.fenmevia.muhammadthahaaljunayd.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         this.audioServiceReceiver = new AudioServiceReceiver();
         if(this.audioServiceReceiver != null) {
            this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
         }
      }

      if(this.fileDownloaderReceiver == null) {
         IntentFilter filter = new IntentFilter("com.fenmevia.muhammadthahaaljunayd.FileDownloader.broadcast.DOWNLOADED");
         filter.addAction("com.fenmevia.muhammadthahaaljunayd.FileDownloader.broadcast.PROGRESS");
         filter.addAction("com.fenmevia.muhammadthahaaljunayd.FileDownloader.broadcast.CANCELLED");
         filter.addAction("com.fenmevia.muhammadthahaaljunayd.FileDownloader.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         this.fileDownloaderReceiver = new FileDownloaderReceiver();
         if(this.fileDownloaderReceiver != null) {
            this.broadcastManager.registerReceiver(this.fileDownloaderReceiver, filter);
         }
      }

      if(this.audioCacheServiceReceiver == null) {
         IntentFilter filter = new IntentFilter("com.fenmevia.muhammadthahaaljunayd.AudioCache.broadcast.DOWNLOADED");
         filter.addAction("com.fenmevia.muhammadthahaaljunayd.AudioCache.broadcast.LOADED");
         filter.addAction("com.fenmevia.muhammadthahaaljunayd.AudioCache.broadcast.DOWNLOADING");
         filter.addAction("com.fenmevia.muhammadthahaaljunayd.AudioCache.broadcast.STATUS_CHANGE");
         filter.addAction("com.fenmevia.muhammadthahaaljunayd.AudioCache.broadcast.ALREADY_IN_CACHE");
         filter.addAction("com.fenmevia.muhammadthahaaljunayd.AudioCache.broadcast.DELETED");
         filter.addAction("com.fenmevia.muhammadthahaaljunayd.AudioCache.broadcast.CANCELLED");
         filter.addAction("com.fenmevia.muhammadthahaaljunayd.AudioCache.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         this.audioCacheServiceReceiver = new AudioCacheServiceReceiver();
         if(this.audioCacheServiceReceiver != null) {
            this.broadcastManager.registerReceiver(this.audioCacheServiceReceiver, filter);
         }
      }

      // Shows whatever position is available now. Before the audio service connects this does
      // nothing, and onServiceConnected refreshes again.
      this.refreshProgress();
   }

   /**
    * Saves the cache first, while cacheService is still set, then unbinds both services only if a
    * bind was made or is pending. Receivers are unregistered, and the view caches are cleared so
    * the next start looks them up again.
    */
   @Override
   protected void onStop() {
      super.onStop();
      AudioCacheService.saveCache(this, this.cacheService);
      if(this.audioServiceBound || this.audioServiceBinding) {
         this.unbindService(this.audioConnection);
         this.audioServiceBound = false;
         this.audioServiceBinding = false;
         this.audioService = null;
      }

      if(this.cacheBound || this.cacheBinding) {
         this.unbindService(this.cacheConnection);
         this.cacheBound = false;
         this.cacheBinding = false;
         this.cacheService = null;
      }

      if(this.audioServiceReceiver != null) {
         this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
         this.audioServiceReceiver = null;
      }

      if(this.fileDownloaderReceiver != null) {
         this.broadcastManager.unregisterReceiver(this.fileDownloaderReceiver);
         this.fileDownloaderReceiver = null;
      }

      if(this.audioCacheServiceReceiver != null) {
         this.broadcastManager.unregisterReceiver(this.audioCacheServiceReceiver);
         this.audioCacheServiceReceiver = null;
      }

      this.statusText = null;
      this.seekBar = null;
   }

   /**
    * A background of -1 leaves the control and header backgrounds unchanged. The tint is always
    * passed on, and -1 there means the theme's color.
    */
   @Override
   protected void onToolbarSwatchReady(int backgroundColor, int tintColor) {
      if(backgroundColor != -1) {
         this.toolbarColor = backgroundColor;
         LinearLayout controlsLayout = (LinearLayout)this.findViewById(R.id.music_controls);
         if(controlsLayout != null) {
            controlsLayout.setBackgroundColor(this.toolbarColor);
         }

         LinearLayout headerLayout = (LinearLayout)this.findViewById(R.id.episode_header);
         if(headerLayout != null) {
            headerLayout.setBackgroundColor(this.toolbarColor);
         }
      }

      this.applyToolbarTint(tintColor);
   }

   @Override
   protected void setContentView() {
      this.setContentView(R.layout.audio_episode_main);
   }

   /**
    * Reacts to player broadcasts. State changes are applied only for player type 2 when the
    * playlist's current index is the shown track and the broadcast's item matches that entry. Any
    * other state change resets this screen to the idle look.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if("com.fenmevia.muhammadthahaaljunayd.broadcast.STATE_CHANGED".equals(action)) {
            String state = intent.getStringExtra("com.fenmevia.muhammadthahaaljunayd.extra.STATE");
            int playerType = intent.getIntExtra("com.fenmevia.muhammadthahaaljunayd.extra.PLAYER_TYPE", 0);
            AudioItem currentItem = (AudioItem)intent.getParcelableExtra("com.fenmevia.muhammadthahaaljunayd.extra.CURRENT_ITEM");
            if(playerType == 2 && playlist != null && currentItem != null && playlist.getCurrentIndex() == trackIndex && currentItem.isSameItem(playlist.getCurrentItem())) {
               // The STATE extra must name a PlayerState constant, since Enum.valueOf throws for
               // anything else.
               updatePlayerState(AudioService.PlayerState.valueOf(state));
               if(AudioService.PlayerState.valueOf(state) == AudioService.PlayerState.Playing) {
                  updateGotoMenuItem();
               }
            } else {
               resetSeekBar();
               // Another player or track is active, so this screen shows an empty bar, the play
               // button and a blinking time.
               updatePlayPauseButtons(false);
               startBlinking();
            }

            return;
         }

         if("com.fenmevia.muhammadthahaaljunayd.broadcast.POSITION_CHANGED".equals(action)) {
            String file = intent.getStringExtra("com.fenmevia.muhammadthahaaljunayd.extra.FILE");
            // Positions for other files are ignored. For the shown file the bar and time update
            // and the position is saved as its cache progress.
            if(isCurrentFile(file)) {
               int position = intent.getIntExtra("com.fenmevia.muhammadthahaaljunayd.extra.SEEK_POSITION", 0);
               if(getSeekBar() != null) {
                  seekBar.setProgress(position);
                  setCurrentTime(FormatUtils.formatTime(position));
               }

               if(cacheService != null) {
                  cacheService.setProgress(file, position);
               }
            }

            return;
         }

         // NOW_PLAYING_TEXT_CHANGED is received but ignored. The remaining actions are track
         // changes and errors.
         if(!"com.fenmevia.muhammadthahaaljunayd.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            if("com.fenmevia.muhammadthahaaljunayd.broadcast.TRACK_CHANGED".equals(action)) {
               int index = intent.getIntExtra("com.fenmevia.muhammadthahaaljunayd.extra.TRACK_INDEX", -1);
               // A track change is shown only when it differs from the one already displayed.
               if(index != trackIndex) {
                  showTrack(index);
               }

               return;
            }

            // Player errors are shown only while the audio service is bound.
            if("com.fenmevia.muhammadthahaaljunayd.broadcast.ERROR".equals(action) && audioService != null) {
               updateStatusText(CacheItem.Status.ERROR);
            }
         }
      }
   }

   private final class PauseClickListener implements View.OnClickListener {
      @Override
      public final void onClick(View view) {
         Podcast15797_Episode.this.pausePlayback();
      }
   }

   private final class PlayClickListener implements View.OnClickListener {
      @Override
      public final void onClick(View view) {
         // Plays with the stored play mode and reads the analytics title afterwards.
         Podcast15797_Episode.this.startPlayback(Podcast15797_Episode.this.playMode);
         Podcast15797_Episode.this.getActivityTitleForAnalytics();
      }
   }

   /**
    * Reacts to downloader broadcasts for the shown file only. Each one updates the status line and
    * the menu entries.
    */
   public class FileDownloaderReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if("com.fenmevia.muhammadthahaaljunayd.FileDownloader.broadcast.PROGRESS".equals(action)) {
            String file = intent.getStringExtra("com.fenmevia.muhammadthahaaljunayd.extra.FROM_URI");
            if(file != null && file.length() > 0 && file.equals(getCurrentFile())) {
               long progressBytes = intent.getLongExtra("com.fenmevia.muhammadthahaaljunayd.extra.PROGRESS_BYTES", 0L);
               long totalBytes = intent.getLongExtra("com.fenmevia.muhammadthahaaljunayd.extra.TOTAL_BYTES", 0L);
               // With a known total the text shows "x of y" and the bar moves. Both byte counts
               // pass through toProgressValue before reaching the int-based ProgressBar. An
               // unknown total, 0 or less, shows only the bytes received and leaves the bar as it
               // is.
               if(totalBytes > 0L) {
                  setStatusMessage(FormatUtils.formatProgressOfTotal(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                  updateDownloadProgress(FormatUtils.toProgressValue(progressBytes), FormatUtils.toProgressValue(totalBytes));
               } else {
                  setStatusMessage(FormatUtils.formatProgress(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
               }

               updateMenuItems();
            }

            return;
         }

         if("com.fenmevia.muhammadthahaaljunayd.FileDownloader.broadcast.CANCELLED".equals(action)) {
            String file = intent.getStringExtra("com.fenmevia.muhammadthahaaljunayd.extra.FROM_URI");
            if(file != null && file.length() > 0 && file.equals(getCurrentFile())) {
               updateStatusText(CacheItem.Status.CANCELLED);
               hideDownloadProgress();
               updateMenuItems();
            }

            return;
         }

         if("com.fenmevia.muhammadthahaaljunayd.FileDownloader.broadcast.ERROR".equals(action)) {
            String file = intent.getStringExtra("com.fenmevia.muhammadthahaaljunayd.extra.FROM_URI");
            if(file != null && file.length() > 0 && file.equals(getCurrentFile())) {
               // A non-empty error message is shown inside error_message. Without one the generic
               // ERROR label is used.
               String error = intent.getStringExtra("com.fenmevia.muhammadthahaaljunayd.extra.ERROR_MESSAGE");
               if(error != null && error.length() > 0) {
                  setStatusMessage(context.getString(R.string.error_message, error));
               } else {
                  updateStatusText(CacheItem.Status.ERROR);
               }

               hideDownloadProgress();
               updateMenuItems();
            }
         }

      }
   }

   /**
    * Reacts to cache service broadcasts. LOADED refreshes menus for either cache file. DOWNLOADED
    * and ALREADY_IN_CACHE share the tail block. The other actions apply only when their file is
    * the shown one.
    */
   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if("com.fenmevia.muhammadthahaaljunayd.AudioCache.broadcast.LOADED".equals(action)) {
            String fileName = intent.getStringExtra("com.fenmevia.muhammadthahaaljunayd.extra.FILENAME");
            if(fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast15797_cache.dat"))) {
               Podcast15797_Episode.this.updateMenuItems();
            }

            return;
         }

         if("com.fenmevia.muhammadthahaaljunayd.AudioCache.broadcast.DOWNLOADING".equals(action)) {
            String file = intent.getStringExtra("com.fenmevia.muhammadthahaaljunayd.extra.FROM_URI");
            if(file != null && file.length() > 0 && file.equals(getCurrentFile())) {
               updateMenuItems();
            }

            return;
         }

         // Only the two "file is now cached" actions skip this block and reach the tail.
         if(!"com.fenmevia.muhammadthahaaljunayd.AudioCache.broadcast.DOWNLOADED".equals(action) && !"com.fenmevia.muhammadthahaaljunayd.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
            if("com.fenmevia.muhammadthahaaljunayd.AudioCache.broadcast.DELETED".equals(action)) {
               String file = intent.getStringExtra("com.fenmevia.muhammadthahaaljunayd.extra.FROM_URI");
               if(file != null && file.length() > 0 && file.equals(getCurrentFile())) {
                  setStatusMessage(context.getString(R.string.status_deleted));
                  // The "deleted" text stays for 4.5 seconds. Then the status is rebuilt from the
                  // player, PLAYING or PAUSED, or else from the cache status, and the menus are
                  // refreshed.
                  if(handler != null) {
                     // Restore the normal status text after the "deleted" message has been shown
                     handler.postDelayed(new Runnable() {
                        @Override
                        public final void run() {
                           if(audioService != null) {
                              if(audioService.isPlaying()) {
                                 updateStatusText(CacheItem.Status.PLAYING);
                              } else if(audioService.isPaused()) {
                                 updateStatusText(CacheItem.Status.PAUSED);
                              } else if(cacheService != null) {
                                 updateStatusText(cacheService.getStatus(getCurrentFile()));
                              }
                           } else if(cacheService != null) {
                              updateStatusText(cacheService.getStatus(getCurrentFile()));
                           }

                           updateMenuItems();
                        }
                     }, 4500L);
                  }

                  Toast.makeText(Podcast15797_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
               }

               return;
            }

            if("com.fenmevia.muhammadthahaaljunayd.AudioCache.broadcast.CANCELLED".equals(action)) {
               String file = intent.getStringExtra("com.fenmevia.muhammadthahaaljunayd.extra.FROM_URI");
               if(file != null && file.length() > 0 && file.equals(getCurrentFile())) {
                  updateStatusText(CacheItem.Status.CANCELLED);
                  updateMenuItems();
               }

               return;
            }

            if("com.fenmevia.muhammadthahaaljunayd.AudioCache.broadcast.ERROR".equals(action)) {
               String file = intent.getStringExtra("com.fenmevia.muhammadthahaaljunayd.extra.FROM_URI");
               if(file != null && file.length() > 0 && file.equals(getCurrentFile())) {
                  String error = intent.getStringExtra("com.fenmevia.muhammadthahaaljunayd.extra.ERROR_MESSAGE");
                  if(error != null && error.length() > 0) {
                     setStatusMessage(context.getString(R.string.error_message, error));
                  } else {
                     updateStatusText(CacheItem.Status.ERROR);
                  }

                  updateMenuItems();
               }

               return;
            }

            if("com.fenmevia.muhammadthahaaljunayd.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
               // STATUS_CHANGE carries the file under FILE, not FROM_URI as the other cache
               // actions do. Its STATUS must name a CacheItem.Status constant for valueOf.
               String file = intent.getStringExtra("com.fenmevia.muhammadthahaaljunayd.extra.FILE");
               if(file != null && file.length() > 0 && file.equals(getCurrentFile())) {
                  String statusName = intent.getStringExtra("com.fenmevia.muhammadthahaaljunayd.extra.STATUS");
                  if(statusName != null) {
                     updateStatusText(CacheItem.Status.valueOf(statusName));
                     updateMenuItems();
                  }
               }
            }

            return;
         }

         // The shown file is now cached: the download bar hides, menus switch to delete, and the
         // status is saved as DOWNLOADED together with the player's position when it is bound.
         String file = intent.getStringExtra("com.fenmevia.muhammadthahaaljunayd.extra.FROM_URI");
         if(file != null && file.length() > 0 && file.equals(getCurrentFile())) {
            hideDownloadProgress();
            updateMenuItems();
            updateStatusText(CacheItem.Status.DOWNLOADED);
            saveCacheStatus(file, CacheItem.Status.DOWNLOADED);
         }

      }
   }
}
