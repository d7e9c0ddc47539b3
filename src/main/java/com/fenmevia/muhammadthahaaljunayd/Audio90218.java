/*
 * Shows one fixed list of audio tracks with a control bar, and drives the bound AudioService
 * through start intents while reading its state directly. On start the activity either builds the
 * playlist from four parallel resource arrays or asks Audio90218_PlaylistManager to load or expand
 * a saved JSON file; that service answers by local broadcast and hands the playlist over through a
 * static slot. Local broadcasts from the player then keep the seek bar, title, buttons and list
 * rows in step. Shuffle and repeat choices persist in shared preferences and are copied into both
 * the activity's and the service's playlist. The pendingType/pendingTrack pair and the trackInfo
 * fields carry permission requests and the track-info dialogs across asynchronous steps and
 * activity recreation.
 */
package com.fenmevia.muhammadthahaaljunayd;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio90218 extends AndromoActivity implements AudioListAdapter.EpisodeSelectListener, View.OnClickListener, AudioListAdapter.ContextMenuCreator {
    private static boolean enabled = true;
    /**
     * Static, so every instance shares one checker; isParentReachable is its only user here.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Set only by onToolbarSwatchReady when it gets a real color (not -1), and used there as the
     * background of the music controls bar.
     */
    private int toolbarColor;
    /**
     * -1 means no theme selection yet. onCreate replaces it with ThemeResolver.getSelection, and
     * both share paths pass it to ThemeResolver.getLabel to build fallback share text.
     */
    int themeColor = -1;
    /**
     * Mirror of the text last given to setTrackTitle, kept even when the title view is missing.
     * Callers compare it with the no_track string to decide whether a title may be overwritten or
     * cleared, and it is saved in and restored from the instance state.
     */
    private String statusText;
    /**
     * Ringtone action waiting for a permission answer: 1 ringtone, 2 notification, 3 alarm,
     * matching both the context-menu group ids and the storage-permission request codes. -1 means
     * nothing is pending.
     */
    private int pendingType = -1;
    /**
     * List index of the track that the pending action applies to. It is set together with
     * pendingType and reset to -1 on every outcome, whether granted, denied or cancelled.
     */
    private int pendingTrack = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayMode playMode = PlayMode.STREAM;
    /**
     * Taken from the binder in onServiceConnected and set to null in onDestroy. Almost every use
     * is null-checked because the connection is asynchronous and the activity can run without it.
     */
    private AudioService audioService;

    /**
     * The three receivers are non-null only while registered, from onStart to onStop. The null
     * checks in onStart keep a receiver from being registered twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * A background cache reconciliation run; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    private boolean cacheBound;
    /**
     * Set when cacheConnection connects. The context-menu download and delete actions fall back to
     * start intents for AudioCacheService when this is null.
     */
    private AudioCacheService cacheService;
    /**
     * The control views are found lazily and cached. onStop clears trackTitleView and seekBar so
     * they are looked up again after a restart.
     */
    private ImageButton pauseButton;
    private ImageButton playButton;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Starting value only; applyThemeColor replaces it. The active color tints play, pause,
     * previous, next, the time texts, and shuffle or repeat icons that are switched on.
     */
    private int activeColor = -536870913;
    /**
     * Tint for shuffle and repeat icons that are switched off. applyThemeColor first sets it equal
     * to activeColor, then derives it from the toolbar theme when one exists.
     */
    private int inactiveColor = -536870913;
    /**
     * bound becomes true when the player connection arrives. binding is set as soon as bindService
     * is called, so onStart will not bind again while a connection is still on its way; onStop
     * clears both, but only if bound.
     */
    private boolean bound = false;
    private boolean binding = false;
    /**
     * These flags decide which context-menu entries onCreateContextMenu adds and which ones
     * onContextItemSelected will act on.
     */
    private boolean contextRingtone = true;
    private boolean contextNotification = true;
    private boolean contextAlarm = true;
    private boolean contextShare = true;
    /**
     * When false, onCreateOptionsMenu removes the toolbar share item instead of pinning it.
     */
    private boolean showShareItem = true;
    /**
     * Visibility to apply on the next blink tick; each tick applies it and then inverts it.
     */
    private boolean blinkVisible = false;
    /**
     * While playback is paused, this runnable makes the elapsed-time text flash by flipping its
     * visibility on each tick. stopBlink halts the helper and forces the text visible again, so it
     * is never left hidden.
     */
    private BlinkHelper blinkController = new BlinkHelper(new Runnable() {
        @Override
        public final void run() {
            // The time view is found lazily, so a tick can arrive before it exists.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Created on the main thread together with the activity. Fetch callbacks post their dialog
     * work through it so that dialogs are only touched on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Moves the seek bar and elapsed time forward once a second. It reposts itself on the seek bar
     * only while the service reports playing, so it stops when playback stops and is started again
     * by refreshPlaybackUi.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) return;
            if (seekBar == null) return;
            int pos = audioService.getPosition();
            // getPosition returns -1 when there is no position. In that case the bar is still
            // given -1, which the progress bar clamps to its minimum, and the time text is reset
            // to 0:00.
            if (pos != -1) {
                seekBar.setProgress(pos);
                String timeText = FormatUtils.formatTime(pos);
                setCurrentTimeText(timeText);
            } else {
                seekBar.setProgress(pos);
                setCurrentTimeText("0:00");
            }
            // Rescheduling depends on the live playing state. Once playback pauses or stops, the
            // chain ends after this tick.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };
    /**
     * Created in onCreate. playTrack, the receivers and refreshPlaybackUi call getAdapter on it
     * without a null check, so it must exist before any of them runs.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private int rotation = -1;
    /**
     * The toolbar refresh item, or null when the menu has not been built yet or needRefresh
     * removed it.
     */
    private MenuItem refreshItem;
    /**
     * True when a spinner was asked for but the menu item did not exist yet; onCreateOptionsMenu
     * starts the spinner once the item exists. It is saved across recreation.
     */
    private boolean refreshAnimating;
    /**
     * Whether the refresh menu item is kept. It is true only for expandable playlists.
     */
    private boolean needRefresh;
    /**
     * True when the track arrays need the playlist manager to expand them. It decides between
     * loading a saved file and building the playlist in memory, and it also controls saving in
     * onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * One-shot autoplay requests. autoPlayTrack comes from the AutoPlayTrack intent extra, with -1
     * meaning none. Whichever arrives second, the service connection or the playlist in
     * refreshList, consumes them.
     */
    private boolean autoPlayFirst;
    private int autoPlayTrack = -1;
    /**
     * The activity's playlist. After a connection it may be the very same object as the service's
     * playlist, because onServiceConnected adopts the service copy when isSame matches.
     */
    private Playlist playlist;
    private AudioCacheApi cacheApi;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retaining;
    /**
     * Connection to AudioService. On connect it syncs the UI, reconciles the two playlists, runs
     * any pending autoplay, and shows the persisted shuffle and repeat modes.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds the service through a reference whose get can yield null, so the
            // checks below still guard audioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            bound = true;

            // The UI is refreshed first, because the playlist reconciliation below relies on the
            // seek bar and buttons already matching the service state.
            refreshPlaybackUi();

            // A reconnect to a service that is paused on this playlist restarts the blinking time,
            // which would otherwise show steadily.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getState() == AudioService.PlayerState.Paused) {
                    if (blinkController != null) {
                        blinkController.start();
                    }
                }
            }

            if (playlist != null) {
                if (audioService != null) {
                    Playlist svcList = audioService.getPlaylist();
                    // When the service already holds a non-empty list that isSame matches, the
                    // activity adopts the service's object. That keeps the service's current index
                    // and state, and the adapter is switched to it so the rows show them.
                    if (svcList != null && svcList.size() != 0) {
                        if (playlist.isSame(svcList)) {
                            playlist = svcList;

                            // Before any play request, the service's offset is reset and it is
                            // told not to keep the previous position.
                            audioService.playbackOffset = 0;
                            audioService.setKeepPosition(false);

                            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(svcList);
                            }
                        }
                    } else {
                        // The service has no list or an empty one, so it is given the activity's
                        // playlist.
                        audioService.setPlaylist(playlist);
                        audioService.playbackOffset = 0;
                        audioService.setKeepPosition(false);
                    }

                    // Autoplay runs here because the service has only now become available. An
                    // explicit track wins over autoPlayFirst, and both are cleared so it happens
                    // once; for example, AutoPlayTrack=3 leads to playTrack(3).
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayFirst = false;
                    } else if (autoPlayFirst) {
                        playTrack(0);
                        autoPlayFirst = false;
                    }
                }

            }

            // The icons show the persisted modes, which getShuffleMode and getRepeatMode read from
            // preferences first.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            updateShuffleIcon(shuffleMode);

            Playlist.RepeatMode repeatMode = getRepeatMode();
            updateRepeatIcon(repeatMode);
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            bound = false;
        }
    };
    /**
     * Connection to the cache service. On connect it selects one cache data file by name and
     * preloads another before any cache call is made.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.preload("Audio90218_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // A disconnect clears cacheBound and cacheApi but leaves cacheService holding its last
            // reference.
            cacheBound = false;
            cacheApi = null;
        }
    };

    /**
     * Builds the share text for an item as "title (album, artist, year)", listing only the
     * non-empty parts and appending the location for remote items. Without a title it uses the
     * location alone. The result is always wrapped in the listening_to string; for example, title
     * Intro with only artist Band gives Intro (Band).
     */
    private String getListeningToText(AudioItem item) {
        String st = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                st = title;
                // The parentheses appear only if at least one of the three extra fields is
                // non-empty, and the commas separate only the fields that are present.
                if (hasAlbum || hasArtist || hasYear) {
                    st = title + " (";
                    if (hasAlbum) {
                        st += album;
                        if (hasArtist) st += ", " + artist;
                        if (hasYear) st += ", " + year;
                    } else if (hasArtist) {
                        st += artist;
                        if (hasYear) st += ", " + year;
                    } else if (hasYear) st += year;
                    st += ")";
                }

                // Remote items also carry their location, joined to the text by a single space.
                if (item.isRemote()) {
                    if (st.length() > 0) st += " ";
                    st += item.location;
                }
            } else {
                String path = item.location;
                if (path != null && path.length() > 0) st = item.location;
            }
        }

        st = getString(R.string.listening_to, st);
        return st;
    }

    /**
     * Runs a ringtone, notification or alarm action once storage write permission is granted. The
     * request is recorded first so that the permission callbacks can finish it later.
     */
    private void setMediaItemWithPermission(int type, int trackIndex) {
        pendingType = type;
        pendingTrack = trackIndex;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // This is the case where the user has already refused once: an explanation dialog is
            // shown, and its OK button issues the actual request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // The positive button reuses pendingType as the request code.
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is pendingType (1 to 3), so
                                // onRequestPermissionsResult can tell which sound type to set.
                                ActivityCompat.requestPermissions(Audio90218.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingTrack = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingTrack = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), listener, onCancel);
            } else {
                // As above, the request code equals the action type.
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Types outside 1 to 3 do nothing here, but they still clear the pending pair below.
            switch (type) {
                case 1:
                    setMediaItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setMediaItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setMediaItem(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // The action ran immediately, so there is nothing left to finish in a permission
            // callback.
            pendingType = -1;
            pendingTrack = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist JSON, passing maxAge as the
     * maximum-age extra in milliseconds. The answer comes back as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED to PlaylistManagerReceiver, and the second case leads to expandPlaylist.
     */
    private void requestPlaylistLoad(long maxAge) {
        Intent startIntent = new Intent("com.fenmevia.muhammadthahaaljunayd.Audio90218.PlaylistManager.action.LOAD", null, this, Audio90218_PlaylistManager.class);
        startIntent.putExtra("com.fenmevia.muhammadthahaaljunayd.PlaylistManager.extra.FILENAME", "Audio90218_playlist.json");
        startIntent.putExtra("com.fenmevia.muhammadthahaaljunayd.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(startIntent);
    }

    /**
     * Track whose info dialog 3 is fetching. onPrepareDialog reads it, it is saved as a
     * parcelable, and a restored non-null value makes onCreate treat the info dialog as showing.
     */
    AudioItem gettingTrackInfo;
    /**
     * The running fetch. Cancelling dialog 3 or destroying the activity cancels it.
     */
    TrackInfoFetchTask trackInfoTask;
    /**
     * True while the info dialog 2 is showing. Its OK and cancel handlers clear it, and
     * onPrepareDialog fills the views only while it is set.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Multi-line stream status and listener figures shown as their own section in the info dialog.
     * An empty value hides that section.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog, read from the live view in onSaveInstanceState and
     * reapplied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * A live-stream URL that onPrepareDialog will not query again, routing straight to the basic
     * title and description. Declared volatile, so reads and writes from different threads see the
     * latest value.
     */
    volatile String lastBadUrl;

    /**
     * Fetch callback that turns a download result into the info dialog. It first drops the task
     * references, then on the main thread closes progress dialog 3, fills the text fields and
     * opens dialog 2.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        trackInfoTask = null;
        gettingTrackInfo = null;
        if (handler != null) handler.post(new Runnable() {
            @Override
            public final void run() {
                removeDialog(3); // progress dialog

                // A null or empty result leaves only the item title, and the stream section empty,
                // so the dialog hides it.
                if (result != null && result != DownloadResult.empty()) {
                    String lineTerm = System.getProperty("line.separator");

                    trackInfoTitle = item.title;
                    if (result.getCurrentSong().length() > 0) {
                        // The current song goes below the title after a blank line, made from two
                        // platform line separators.
                        trackInfoTitle += lineTerm + lineTerm + result.getCurrentSong();
                    }

                    // A non-zero streamStatus counts as online; zero counts as offline.
                    String statusText = getString(result.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);

                    // The stream section is five lines: status, current and unique listeners, peak
                    // listeners, maximum listeners, and bitrate, each from a formatted string
                    // resource.
                    trackInfoShoutcast = statusText + lineTerm + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineTerm + getString(R.string.metadata_peak_listeners, result.peakListeners) + lineTerm + getString(R.string.metadata_max_listeners, result.maxListeners) + lineTerm + getString(R.string.metadata_bitrate, result.bitrate);
                } else {
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                }
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";

                trackInfoDescription = item.description;
                // A newly fetched track's info starts scrolled to the top instead of keeping the
                // previous offset.
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2); // info dialog

                shouldFetchInfo(item.location);
            }
        });
    }

    /**
     * Drops the fetch in progress and empties the track-info fields.
     */
    void clearTrackInfo() {
        trackInfoTask = null;
        gettingTrackInfo = null;
        // Every text field becomes empty, so onPrepareDialog hides each optional section and falls
        // back to the track_has_no_title text for the title.
        trackInfoTitle = trackInfoArtist = trackInfoAlbum = trackInfoYear = trackInfoShoutcast = trackInfoDescription = "";
    }

    /**
     * Shows the track-info fields in the dialog's views, once the dialog exists.
     */
    void updateTrackViews() {
        if (trackInfoView == null) return;
        // ids and texts are parallel arrays matched by position, so a new field must be added to
        // both at the same index.
        int[] ids = {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text};
        String[] texts = {trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription};
        for (int i = 0; i < ids.length; i++) ((TextView) trackInfoView.findViewById(ids[i])).setText(texts[i]);
    }

    /**
     * A newly shown track's info is read from its top.
     */
    void refreshTrackDisplay() {
        trackInfoScrollY = 0;
        if (trackInfoView != null) trackInfoView.findViewById(R.id.scrollview).scrollTo(0, 0);
    }

    /**
     * SHUFFLE changes only the tint to the active color and keeps the current drawable. SEQUENTIAL
     * and any other value reset the shuffle drawable and tint it inactive.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's playlist, persists it
     * under PLAYLIST_MODE, updates the icon, and shows the optional toast text.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist svcList = null;
        if (audioService != null) svcList = audioService.getPlaylist();
        if (svcList != null) {
            svcList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    // When the service list already has the same order as the activity list, it is
                    // not shuffled again, so the two lists stay in the same order.
                    if (!svcList.hasSameOrder(playlist)) svcList.shuffle();
                } else {
                    svcList.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the next getShuffleMode reads the new value at
                // once.
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) showToast(toastText);
    }

    /**
     * Chooses the repeat drawable and tint for a mode: OFF and any unknown value use the plain
     * repeat icon in the inactive color, ONE_TRACK uses the repeat-one icon, and ALL_TRACKS uses
     * the plain icon in the active color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {

        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a repeat mode to the service through its setter and to the activity playlist
     * directly, then updates the icon, persists REPEAT_MODE and shows the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {

        if (audioService != null) audioService.setRepeatMode(repeatMode);

        if (playlist != null) playlist.repeatMode = repeatMode;

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) showToast(toastText);
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the which argument. The
     * cancel listener covers the back key and outside taps, so every way out clears the pending
     * state.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {

        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows exactly one of the play and pause buttons. Playing only counts when the service is
     * playing this activity's playlist, so while another list plays, the play button stays
     * visible.
     */
    private void updatePlayButtons(boolean playing) {
        playing = playing && isPlayingCurrentPlaylist();
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False for a null URL or for the URL last stored in lastBadUrl; that decides whether
     * onPrepareDialog queries a live stream or shows basic info.
     */
    private boolean shouldFetchInfo(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * Needed on API 23 and later before sounds can be set. OK opens the system write-settings
     * screen for this package with request code 50, and onActivityResult then continues through
     * the storage-permission step with the saved pending pair.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        pendingType = type;
        pendingTrack = trackIndex;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.fenmevia.muhammadthahaaljunayd"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingType = -1;
                        pendingTrack = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingTrack = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, onCancel);
    }

    /**
     * A single Toast is reused, so quick taps on shuffle or repeat replace the text on screen
     * instead of queuing several toasts.
     */
    private Toast toast = null;

    private void showToast(String text) {

        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Works out the active and inactive tints and applies them to the control bar. -1 means the
     * active color is taken from the toolbar theme's primary color, and the inactive color is then
     * derived from the theme's secondary color.
     */
    private void applyThemeColor(int themeColor) {

        // With -1 and no toolbar theme, activeColor keeps whatever value it had before.
        if (themeColor == -1) {
            int themeRes = ThemeUtils.getThemeResource(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainThemeColors(this, themeRes));
                activeColor = themeColor;
            }
        } else {
            activeColor = themeColor;
        }
        // This default holds when no toolbar theme exists; then the off and on icons share one
        // color.
        inactiveColor = activeColor;

        int themeRes = ThemeUtils.getThemeResource(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainThemeColors(this, themeRes), activeColor);
        }

        ImageView image;
        TextView tv;

        image = (ImageView) findViewById(R.id.play);
        if (image != null) image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        image = (ImageView) findViewById(R.id.pause);
        if (image != null) image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) tv.setTextColor(activeColor);

        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) tv.setTextColor(activeColor);

        image = (ImageView) findViewById(R.id.prev);
        if (image != null) image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        image = (ImageView) findViewById(R.id.next);
        if (image != null) image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        image = (ImageView) findViewById(R.id.indicator_shuffle);
        if (image != null) image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) tv.setTextColor(activeColor);
    }

    /**
     * Starts SetRingtoneService for the chosen track after checks in this order: external storage
     * mounted, playlist present, valid index and item, not a live stream, and for ringtones a
     * phone device. Each failed check shows its own long toast instead.
     */
    private void setMediaItem(int track, int type) {

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                // An out-of-range index leaves item null and ends in the could-not-get-item toast
                // rather than an exception.
                if (playlist.isValidIndex(track)) item = playlist.getItem(track);
                if (item != null) {
                    if (item.trackType.isLive()) {
                        // type here is a RingtoneManager constant, which is what getTypeLabel
                        // expects, unlike the values 1 to 3 of pendingType.
                        String typeName = getTypeLabel(type);
                        String message = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.fenmevia.muhammadthahaaljunayd.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.fenmevia.muhammadthahaaljunayd.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.fenmevia.muhammadthahaaljunayd.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getTypeLabel(type);
            String message = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The total-time view is looked up lazily, so this works whenever the controls exist.
     */
    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) totalTimeView.setText(timeText);
    }

    @Override
    public final void onItemSelected(int itemIndex) {
        // A negative index means no row, so nothing plays.
        if (itemIndex < 0) {
            return;
        }
        playTrack(itemIndex);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Makes a row the current track and asks the service to play it. Nothing is sent unless both
     * the adapter item and the service exist; in that case only the playlist's current index
     * changes.
     */
    private void playTrack(int itemIndex) {
        if (playlist != null) playlist.setCurrentIndex(itemIndex);
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem selItem = null;
        if (adapter != null) {
            selItem = (AudioItem) adapter.getItem(itemIndex);
        }
        if (selItem != null) {
            if (audioService != null) {
                // The service always gets the activity's playlist before the play intent, so
                // TRACK_INDEX refers to this list.
                audioService.setPlaylist(playlist);
                audioService.playbackOffset = 0;

                audioService.setKeepPosition(false);

                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.fenmevia.muhammadthahaaljunayd.extra.TRACK_INDEX", itemIndex);
                this.startService(intent);

                // Clearing the cached title view makes the showTitle test in refreshPlaybackUi
                // true, so the new track's title is written.
                trackTitleView = null;
                if (!bound) {
                    // If the connection is not up yet, binding with the same intent delivers the
                    // UI refresh through onServiceConnected instead of calling it here.
                    binding = true;
                    this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) currentTimeView.setText(timeText);
    }

    /**
     * The group id picks the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info),
     * and the item id carries the list index that onContextItemSelected reads back with getItemId.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int listItemIndex) {
        if (playlist != null) {
            if (playlist.isValidIndex(listItemIndex)) {
                AudioItem item = playlist.getItem(listItemIndex);
                if (item != null) {
                    menu.setHeaderTitle(item.title);

                    // Track info is offered only when the row has an item; otherwise the header
                    // falls back to a generic title.
                    menu.add(6, listItemIndex, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry appears only on devices that isPhoneDevice accepts, matching
                // the refusal in setMediaItem.
                if (contextRingtone && isPhoneDevice())
                    menu.add(1, listItemIndex, 0, R.string.audio_context_menu_ringtone);
                if (contextNotification)
                    menu.add(2, listItemIndex, 0, R.string.audio_context_menu_notification_sound);
                if (contextAlarm)
                    menu.add(3, listItemIndex, 0, R.string.audio_context_menu_alarm_sound);
                if (contextShare)
                    menu.add(4, listItemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Returns audio_event: the lower-cased type name with an _event suffix.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to their label strings. Any other value throws
     * IllegalArgumentException, so callers must pass only those constants.
     */
    private String getTypeLabel(int type) {
        int resId = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio90218_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The possible parent activities come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the material style name.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * statusText is updated even when the view cannot be found, so saved state and the no_track
     * comparisons still see the latest title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) trackTitleView.setText(title);
    }

    /**
     * Rebuilds the playlist from the resource arrays through the playlist manager. A track-less
     * playlist carrying the id, origin, modes and activity class is handed over through the static
     * slot; the four array resource ids go in the intent, and the manager saves the file
     * afterwards.
     */
    private void expandPlaylist() {
        Intent startIntent = new Intent("com.fenmevia.muhammadthahaaljunayd.Audio90218.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio90218_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.playlistId = "Audio90218/playlist_521049_548182_90218";
        builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        // The static hand-off must happen before startService, so the manager finds the template
        // when it handles EXPAND.
        Audio90218_PlaylistManager.setLoadedPlaylist(builder.build());

        startIntent.putExtra("com.fenmevia.muhammadthahaaljunayd.PlaylistManager.extra.FILES_RES_ID", R.array.Audio90218_track_files);
        startIntent.putExtra("com.fenmevia.muhammadthahaaljunayd.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio90218_track_titles);
        startIntent.putExtra("com.fenmevia.muhammadthahaaljunayd.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio90218_track_descriptions);
        startIntent.putExtra("com.fenmevia.muhammadthahaaljunayd.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio90218_track_types);
        startIntent.putExtra("com.fenmevia.muhammadthahaaljunayd.PlaylistManager.extra.FILENAME", "Audio90218_playlist.json");
        startIntent.putExtra("com.fenmevia.muhammadthahaaljunayd.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(startIntent);

        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives in
        // PlaylistManagerReceiver.
        startRefreshAnimation();
    }

    /**
     * Binds the current playlist to the list, creating the adapter on first use, and restores the
     * scroll position saved by savePlaylistState. Then it runs any pending autoplay if the service
     * is already connected.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            RecyclerView.Adapter adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio90218);
            recyclerView.setAdapter(adapter);
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }

        // getPreferences is this activity's private file, separate from getPrefs; it holds only
        // the list position and the player snapshot.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int firstVisibleIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) layoutManager.scrollToPosition(firstVisibleIndex);
        }

        if (playlist != null && audioService != null) {
            // Autoplay must not interrupt: it starts only if the service is stopped, or paused on
            // a different playlist. The request is consumed either way; for example, a service
            // paused on this same list just drops the request.
            if (autoPlayTrack >= 0) {
                boolean same = playlist.isSame(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                boolean same = playlist.isSame(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                    playTrack(0);
                }
            } else {
                // Nothing pending, so the flag clearing below is skipped.
                return;
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Shared file holding PLAYLIST_MODE and REPEAT_MODE. It is separate from getPreferences, which
     * stores only the list position.
     */
    private SharedPreferences getPrefs() {

        return getSharedPreferences("com.fenmevia.muhammadthahaaljunayd.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the persisted repeat mode, defaulting to OFF. valueOf either returns a constant or
     * throws on an unknown name, so the fallbacks below run only if getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeatText = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatText);
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same pattern for shuffle, defaulting to SEQUENTIAL. An unknown stored name makes valueOf
     * throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String shuffleText = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleText);
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Saves the first fully visible row under listIndex, plus the playlist's player state and
     * current index. It does nothing if the layout manager does not exist yet.
     */
    private void savePlaylistState() {

        if (layoutManager != null) {
            int firstVisibleItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, which happens when no row is fully visible, is stored as 0 so
            // refreshList scrolls to the top.
            if (firstVisibleItemIndex == RecyclerView.NO_POSITION) firstVisibleItemIndex = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItemIndex);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Guard for most UI updates: the service must exist and hold a playlist that isSame matches
     * with the activity's own.
     */
    private boolean isPlayingCurrentPlaylist() {

        return audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist());
    }

    /**
     * Below API 23 this returns true without asking the system.
     */
    private boolean canWriteSettings() {
        boolean can = true;
        if (Build.VERSION.SDK_INT >= 23) {
            can = Settings.System.canWrite(this);
        }
        return can;
    }

    // Carries the service's current track and state over to a freshly loaded playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                // Called before the equality and sameness checks below.
                Playlist.prepareComparison();
                if (!svcPlaylist.isEqualTo(playlist)) {
                    // A service list that isSame does not match belongs to another screen, so the
                    // method returns and the service is left untouched.
                    if (!svcPlaylist.isSame(newPlaylist)) {
                        return;
                    }
                    // Resolves where the service's current track lies in the new list: first by
                    // its current index, if that still points at the playing item, then by
                    // searching for the item, then by its location. For example, a track playing
                    // at index 4 that now sits at index 2 gives setCurrentIndex(2).
                    int svcTrackIndex = svcPlaylist.getCurrentIndex();
                    if (svcTrackIndex == -1 || !AudioItem.areSame(svcPlaylist.getItem(svcTrackIndex), audioService.getCurrentItem())) {
                        AudioItem svcItem = audioService.getCurrentItem();
                        if (svcItem != null) {
                            svcTrackIndex = newPlaylist.indexOf(svcItem);
                            if (svcTrackIndex == -1) {
                                svcTrackIndex = newPlaylist.indexOfLocation(svcItem.location);
                            }
                        } else {
                            svcTrackIndex = -1;
                        }
                    }
                    // An index that cannot be resolved (-1) leaves the new playlist's own current
                    // index as it is.
                    if (newPlaylist.isValidIndex(svcTrackIndex)) newPlaylist.setCurrentIndex(svcTrackIndex);
                }
                newPlaylist.playerState = audioService.getState();
            }
            // Reached unless the early return ran. Even with no service playlist, the service
            // takes the new list with its offset reset.
            audioService.setPlaylist(newPlaylist);
            audioService.playbackOffset = 0;
        }
    }

    /**
     * Updates the controls from player broadcasts. Every action is ignored unless the service is
     * playing this activity's playlist, so another screen's playback cannot change this UI.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.fenmevia.muhammadthahaaljunayd.broadcast.STATE_CHANGED".equals(action)) {
                    final String stateName = intent.getStringExtra("com.fenmevia.muhammadthahaaljunayd.extra.STATE");
                    intent.getIntExtra("com.fenmevia.muhammadthahaaljunayd.extra.PLAYER_TYPE", 0);
                    // valueOf throws on a missing or unknown state name.
                    AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                    switch (state) {
                        // A new track is loading: the title is taken from the service, the pause
                        // button is shown, blinking stops, and the time restarts at zero.
                        case Preparing:
                            if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                            updatePlayButtons(true);

                            stopBlink();

                            if (seekBar != null) seekBar.setProgress(0);
                            setCurrentTimeText("0:00");

                            break;

                        case Stopped:
                            if (seekBar == null)
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            if (seekBar != null) seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            updatePlayButtons(false);
                            stopBlink();

                            // The title is blanked only if it still shows something other than the
                            // no_track text.
                            boolean clearTitle = statusText != null && !statusText.equals(getString(R.string.no_track));
                            if (clearTitle) setTrackTitle("");

                            break;

                        case Paused:
                            updatePlayButtons(false);

                            // Paused playback makes the elapsed time flash until playing resumes
                            // or stops.
                            if (blinkController != null) blinkController.start();

                            break;

                        case Playing:
                            // refreshPlaybackUi also restarts the once-a-second progress updater.
                            refreshPlaybackUi();

                            updatePlayButtons(true);
                            stopBlink();

                            break;
                    }

                    // Rows show per-track playback state, so every state change redraws the list.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else if ("com.fenmevia.muhammadthahaaljunayd.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        final int position = intent.getIntExtra("com.fenmevia.muhammadthahaaljunayd.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        String timeText = FormatUtils.formatTime(position);
                        setCurrentTimeText(timeText);
                    }
                } else if ("com.fenmevia.muhammadthahaaljunayd.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.fenmevia.muhammadthahaaljunayd.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes no_track. When the service is stopped and a real title
                    // is showing, the text is blanked instead.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
                        boolean gotTitle = statusText != null && !statusText.equals(getString(R.string.no_track));
                        if (gotTitle) text = "";
                    }
                    setTrackTitle(text);
                } else if (!"com.fenmevia.muhammadthahaaljunayd.broadcast.TRACK_CHANGED".equals(action)
                        && "com.fenmevia.muhammadthahaaljunayd.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.fenmevia.muhammadthahaaljunayd.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fenmevia.muhammadthahaaljunayd.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.fenmevia.muhammadthahaaljunayd.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Takes playlist manager results. LOADED and EXPANDED swap in the new playlist and sync it
     * with the service, NOT_LOADED falls back to expanding, and ERROR stops the spinner if the
     * failure happened while expanding.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.fenmevia.muhammadthahaaljunayd.Audio90218.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Recorded before the swap: whether the service was on this screen's old playlist.
                // It is also true for a service with no playlist, and false when there is no
                // service.
                boolean playlistIsCurrent = audioService != null;
                if (audioService != null) {
                    Playlist svcPlaylist = audioService.getPlaylist();
                    if (svcPlaylist != null) {
                        playlistIsCurrent = svcPlaylist.isSame(playlist);
                    }
                }

                // The modes are read before the swap so that the freshly loaded list takes the
                // user's current choices rather than those stored in the file.
                final Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                final Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio90218_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();

                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    updateShuffleIcon(shuffleMode);

                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    updateRepeatIcon(repeatMode);

                    // Saving right away writes the merged modes and track state back to the JSON
                    // file.
                    savePlaylistToFile();

                    // playlistIsCurrent can only be true when audioService was non-null, so the
                    // service calls here have a target.
                    if (playlistIsCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playbackOffset = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlayerState.Paused) {
                            if (blinkController != null) blinkController.start();
                        }
                    }
                }
            } else if ("com.fenmevia.muhammadthahaaljunayd.Audio90218.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.fenmevia.muhammadthahaaljunayd.Audio90218.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistIsCurrent = audioService != null;
                if (audioService != null) {
                    Playlist svcPlaylist = audioService.getPlaylist();
                    if (svcPlaylist != null) {
                        playlistIsCurrent = svcPlaylist.isSame(playlist);
                    }
                }

                final Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                final Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

                // Same swap as for LOADED, but without saving, because the manager was asked to
                // save after expanding.
                Playlist newPlaylist = Audio90218_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();

                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    updateShuffleIcon(shuffleMode);

                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    updateRepeatIcon(repeatMode);

                    if (playlistIsCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playbackOffset = 0;
                    }
                }

                // The spinner stops even when no playlist was handed over.
                stopRefreshAnimation();
            } else if ("com.fenmevia.muhammadthahaaljunayd.Audio90218.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.fenmevia.muhammadthahaaljunayd.Audio90218.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.fenmevia.muhammadthahaaljunayd.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws on an unknown status name; only an expanding failure needs UI
                    // work.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background pass that matches cache records against files on disk and against the player
     * state. The activity field must be set before execute, because doInBackground dereferences it
     * without a check. It returns a Boolean that tells onPostExecute whether the rows need
     * redrawing.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio90218 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updated = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean useExternalStorage = StorageUtils.useExternalStorage();
                boolean autoDownload = StorageUtils.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSame(activity.audioService.getPlaylist());
                    AudioItem playingTrack = null;
                    if (samePlaylist) {
                        playingTrack = activity.audioService.getCurrentItem();
                    } else {
                        // When the service plays another list, an empty item stands in for the
                        // playing track, so no row here counts as playing.
                        playingTrack = AudioItem.empty();
                    }

                    int limit = activity.playlist.size();
                    for (int i = 0; i < limit; i++) {
                        if (isCancelled()) break;
                        AudioItem listItem = activity.playlist.getItem(i);
                        if (listItem != null) {
                            String uniqueId = listItem.location;
                            boolean isPlayingTrack = listItem.isSameItem(playingTrack);

                            boolean cacheExists = activity.cacheService.contains(uniqueId);
                            if (cacheExists) {
                                CacheItem cacheItem = activity.cacheService.getItem(uniqueId);
                                if (!cacheItem.cached) {
                                    if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                        // found is true only when external storage is in use, a
                                        // file name is recorded, and that file exists. A
                                        // DOWNLOADED record without the cached flag becomes cached
                                        // if the file is there, and goes back to NONE if it is
                                        // not.
                                        boolean found = !useExternalStorage || activity.cacheService == null || (cacheItem.fileName == null || cacheItem.fileName.length() <= 0) ? false : new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                        if (found) {
                                            activity.cacheService.setCached(uniqueId, true);
                                        } else {
                                            activity.cacheService.setStatus(uniqueId, CacheItem.Status.NONE);
                                        }
                                        updated = true;
                                    }
                                } else {
                                    // A record marked cached whose file is gone loses the cached
                                    // flag.
                                    boolean found = !useExternalStorage || activity.cacheService == null || (cacheItem.fileName == null || cacheItem.fileName.length() <= 0) ? false : new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (found == false) {
                                        activity.cacheService.setCached(uniqueId, false);
                                        updated = true;
                                    }
                                }

                                CacheItem.Status status = cacheItem.status;
                                // Queued entries start downloading only when auto-download is on
                                // and the track is downloadable and not live.
                                if (autoDownload && status == CacheItem.Status.QUEUED) {
                                    if (listItem.isDownloadable() && !listItem.trackType.isLive()) {
                                        activity.cacheService.startDownload(listItem.location, false);
                                    }
                                } else if (status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) {
                                    // PLAYING or STREAMING left on any track other than the one
                                    // the service plays on this list is reset to STOPPED.
                                    if (!samePlaylist || !isPlayingTrack) {
                                        activity.cacheService.setStatus(uniqueId, CacheItem.Status.STOPPED);
                                        updated = true;
                                    }
                                }
                            }

                            // The playing track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and unchanged when stopped.
                            if (samePlaylist && isPlayingTrack) {
                                if (activity.audioService.isPlaying()) {
                                    CacheItem.Status trackCacheStatus = null;
                                    if (activity.audioService.isStreaming()) {
                                        trackCacheStatus = CacheItem.Status.STREAMING;
                                    } else {
                                        trackCacheStatus = CacheItem.Status.PLAYING;
                                    }
                                    activity.cacheService.setStatus(uniqueId, trackCacheStatus);
                                    updated = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uniqueId, CacheItem.Status.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {

                    // Without a service, only the file checks run; playback statuses are left
                    // alone.
                    int limit = activity.playlist.size();
                    for (int i = 0; i < limit; i++) {
                        if (isCancelled()) break;
                        AudioItem listItem = activity.playlist.getItem(i);
                        if (listItem != null) {
                            String uniqueId = listItem.location;

                            boolean cacheExists = activity.cacheService.contains(uniqueId);
                            if (cacheExists) {
                                CacheItem cacheItem = activity.cacheService.getItem(uniqueId);
                                if (!cacheItem.cached) {
                                    if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                        boolean found = !useExternalStorage || activity.cacheService == null || (cacheItem.fileName == null || cacheItem.fileName.length() <= 0) ? false : new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                        if (found) {
                                            activity.cacheService.setCached(uniqueId, true);
                                        } else {
                                            activity.cacheService.setStatus(uniqueId, CacheItem.Status.NONE);
                                        }
                                        updated = true;
                                    }
                                } else {
                                    boolean found = !useExternalStorage || activity.cacheService == null || (cacheItem.fileName == null || cacheItem.fileName.length() <= 0) ? false : new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (found == false) {
                                        activity.cacheService.setCached(uniqueId, false);
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return updated;
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean updated = (Boolean) result;
            // Rows are redrawn only if something changed and the task was not cancelled, for
            // example by onStop.
            if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the return from the write-settings screen. If the permission is now
        // granted, the saved action continues to the storage-permission step; otherwise the
        // pending pair is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingTrack != -1) {
                    setMediaItemWithPermission(pendingType, pendingTrack);
                }
            } else {
                pendingType = -1;
                pendingTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control-bar buttons. Play, pause and stop go to the service as start intents.
     * Previous and next go to the service only when it is playing this list, and otherwise just
     * move this playlist's current index and redraw.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // The service gets this playlist first, so the TRACK_INDEX below, the current
                    // index or 0 without a playlist, refers to it.
                    audioService.setPlaylist(playlist);
                    audioService.playbackOffset = 0;

                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra("com.fenmevia.muhammadthahaaljunayd.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.fenmevia.muhammadthahaaljunayd.extra.PLAYER_TYPE", 0);
                    this.startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    this.startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(intent);
                }
            } else if (viewId == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    this.startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    this.startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE based on the persisted
                // mode, with a toast that names the new state.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; for
                // example, a tap while ONE_TRACK is set switches to ALL_TRACKS.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                }
            }
        }
    }

    /**
     * The item id is the list index from onCreateContextMenu, and the group id selects the action.
     * Ids 1 to 3 set sounds through the permission steps, 4 shares, 6 shows track info, and 11 to
     * 19 are download and playback actions; anything else goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 1:
                if (contextRingtone) {
                    // Setting a sound needs two grants in turn: system write-settings, then
                    // storage write. The write-settings screen is shown first when it is missing.
                    if (canWriteSettings()) {
                        setMediaItemWithPermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;

            case 2:
                if (contextNotification) {
                    if (canWriteSettings()) {
                        setMediaItemWithPermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;

            case 3:
                if (contextAlarm) {
                    if (canWriteSettings()) {
                        setMediaItemWithPermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;

            case 4:
                if (contextShare) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audio = playlist.getItem(index);
                        if (audio != null) {
                            String shareBodyText = getListeningToText(audio);
                            // An empty share text falls back to listening_to built with the label
                            // that ThemeResolver gives for themeColor.
                            if (shareBodyText.length() == 0)
                                shareBodyText = getString(R.string.listening_to, ThemeResolver.getLabel(this, themeColor));
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, shareBodyText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            case 6:
                if (playlist != null) {
                    AudioItem audio = playlist.getItem(index);
                    if (audio != null) {
                        audio.trackType.isLive();
                        // gettingTrackInfo must be set before showDialog(3), because
                        // onPrepareDialog reads it to choose and start the fetch.
                        gettingTrackInfo = audio;
                        showDialog(3);
                    }
                }
                break;

            // Download, then play. The play request is wrapped in a PendingIntent together with a
            // reload intent for the playlist file, and the cache service fires it once the
            // download ends. Separate request codes from IdGenerator keep the two PendingIntents
            // from replacing each other.
            case 11:
                if (playlist != null) {
                    AudioItem audio = playlist.getItem(index);
                    if (audio != null && audio.isDownloadable() && !audio.trackType.isLive()) {
                        int reqCode = IdGenerator.next();
                        String title = audio.title;
                        Intent playIntent = new Intent("com.fenmevia.muhammadthahaaljunayd.audio.action.PLAY", null, this, AudioService.class);

                        playIntent.putExtra("com.fenmevia.muhammadthahaaljunayd.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.fenmevia.muhammadthahaaljunayd.extra.PLAYER_TYPE", 0);

                        if (playlist != null) {
                            playIntent.putExtra("com.fenmevia.muhammadthahaaljunayd.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.fenmevia.muhammadthahaaljunayd.extra.PLAYLIST_MANAGER_PREFIX", Audio90218_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.fenmevia.muhammadthahaaljunayd.extra.TITLE", title);
                        }

                        Intent loadPlaylistIntent = Audio90218_PlaylistManager.createLoadIntent(this, "Audio90218_playlist.json");
                        playIntent.putExtra("com.fenmevia.muhammadthahaaljunayd.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));

                        PendingIntent playPendingIntent = PendingIntent.getService(this, reqCode, playIntent, 0);
                        // Without a PendingIntent nothing can start playback after the download,
                        // so the action stops here with a toast and counts as handled.
                        if (playPendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // Uses the bound cache service directly when it exists, and otherwise
                        // sends the same request as a DOWNLOAD start intent carrying the autoplay
                        // extras.
                        if (cacheService != null) {
                            cacheService.startDownload(audio.location, false, true, playPendingIntent);
                        } else {
                            Intent intent = new Intent("com.fenmevia.muhammadthahaaljunayd.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.fenmevia.muhammadthahaaljunayd.extra.FROM_URI", audio.location);
                            intent.putExtra("com.fenmevia.muhammadthahaaljunayd.extra.AUTOPLAY", true);
                            intent.putExtra("com.fenmevia.muhammadthahaaljunayd.extra.AUTOPLAY_INTENT", playPendingIntent);
                            this.startService(intent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

            // Plain download without autoplay, and only for downloadable tracks that are not live
            // streams.
            case 12:
                if (playlist != null) {
                    AudioItem audio = playlist.getItem(index);
                    if (audio != null) {
                        if (audio.isDownloadable() && !audio.trackType.isLive()) {
                            if (cacheService != null) {
                                cacheService.startDownload(audio.location, false);
                            } else {
                                Intent intent = new Intent("com.fenmevia.muhammadthahaaljunayd.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.fenmevia.muhammadthahaaljunayd.extra.FROM_URI", audio.location);
                                intent.putExtra("com.fenmevia.muhammadthahaaljunayd.extra.AUTOPLAY", false);
                                this.startService(intent);
                            }
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; without it, nothing happens.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem audio = playlist.getItem(index);
                    if (audio != null) {
                        cacheService.cancelDownload(audio.location);
                    }
                }
                break;

            case 14:
            case 15:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop (16 and 17) apply only to the row that is the current track of the
            // list the service is playing.
            case 16:
                if (audioService != null && playlist != null) {
                    if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {

                        audioService.playbackOffset = 0;

                        audioService.setKeepPosition(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        this.startService(intent);
                    }
                }
                break;

            case 17:
                if (audioService != null && playlist != null) {
                    if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {

                        audioService.playbackOffset = 0;

                        audioService.setKeepPosition(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        this.startService(intent);
                    }
                }
                break;

            // Restarts a track from zero. If it is the playing track, the service seeks to 0 and
            // the cached progress is reset; otherwise only the cached progress is reset. The list
            // is redrawn if either happened.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean playing = false;

                    boolean isPlayingCurrentList = playlist.isSame(audioService.getPlaylist());
                    if (isPlayingCurrentList && playlist.isCurrentIndex(index)) {
                        audioService.playbackOffset = 0;
                        audioService.setKeepPosition(false);
                        audioService.seekTo(0);

                        if (cacheService != null) cacheService.setProgress(playlist.getLocation(index), 0);

                        playing = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getLocation(index), 0);

                        playing = true;
                    }

                    if (playing) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                break;

            // Deletes the cached file directly through the bound cache service, or otherwise
            // through a DELETE start intent.
            case 19:
                if (playlist != null) {
                    AudioItem audio = playlist.getItem(index);
                    if (audio != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audio.location);
                        } else {
                            Intent intent = new Intent("com.fenmevia.muhammadthahaaljunayd.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.fenmevia.muhammadthahaaljunayd.extra.FROM_URI", audio.location);
                            this.startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Order matters: the control stub is inflated before the buttons are looked up, the recycler
     * view and layout manager exist before refreshList, saved state is restored before the
     * playlist request reads showingTrackInfo, and the theme tint comes last so it covers every
     * inflated control.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio90218_activity_title);

        // The control bar is inflated before the buttons are looked up, because they live in
        // R.layout.music_controls. With View.NO_ID the inflated root keeps its own id.
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);

            stub.setInflatedId(View.NO_ID);

            // If inflation yields nothing, the stub is hidden and the lookups below find no
            // buttons.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        ImageButton imageButton;
        imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) imageButton.setOnClickListener(this);

        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) imageButton.setOnClickListener(this);

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) imageButton.setOnClickListener(this);

        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) imageButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip remeasuring itself when rows change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = ThemeResolver.getSelection(this);
        }

        boolean showingInfoDialog = false;
        // The info dialog counts as showing if dialog 2 was open or a fetch was running; either
        // way the playlist load below uses a maximum age of 0. These keys must match
        // onSaveInstanceState exactly.
        if (savedInstanceState != null) {
            showingInfoDialog = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingInfoDialog;

            lastBadUrl = savedInstanceState.getString("LastBad7Html");

            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null) showingInfoDialog = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");

            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title goes back into the view and into statusText.
            if (statusText != null) setTrackTitle(statusText);

            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no autoplay, and the value is consumed once, either in onServiceConnected
            // or in refreshList.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // If the manager is idle, an expandable list is loaded from its file (the answer arrives
        // through PlaylistManagerReceiver); any other list is built in memory from the four arrays
        // and shown right away.
        if (!Audio90218_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio90218_track_types, R.array.Audio90218_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // The limit drops to 0 while a track-info dialog is showing or pending.
                long maxAge = showingTrackInfo || showingInfoDialog ? 0L : DateUtils.DAY_IN_MILLIS;
                requestPlaylistLoad(maxAge);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.playlistId = "Audio90218/playlist_521049_548182_90218";
                builder = builder.addTracks(this, R.array.Audio90218_track_files, R.array.Audio90218_track_titles, R.array.Audio90218_track_descriptions, R.array.Audio90218_track_types);
                builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.activityClassName = getClass().getName();
                playlist = builder.build();

                refreshList();
            }
        } else {
            // The manager is already busy, and its broadcast will deliver the playlist. On a fresh
            // start, only the expandable and refresh flags are worked out here.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio90218_track_types, R.array.Audio90218_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio90218_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBannerAd(this, adLayout, AdSettings.AdPosition.CONTENT);

        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 makes applyThemeColor take the colors from the toolbar theme; onToolbarSwatchReady
        // applies the real colors later.
        applyThemeColor(-1);
    }

    /**
     * Dialog 2 is the info view. It is inflated once and kept in trackInfoView so onPrepareDialog
     * and updateTrackViews can fill it. Dialog 3 is the indeterminate progress dialog shown while
     * info is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch and removes the dialog,
                        // so a later showDialog(3) builds a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(3); // progress dialog
                        }
                    }
                });
                return pd;
        }
        return super.onCreateDialog(id);
    }

    /**
     * The share item is pinned to the toolbar with its icon. The refresh item stays only when
     * needRefresh is set, and a spinner requested before the menu existed starts now that
     * refreshItem is known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareItem) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) startRefreshAnimation();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBannerAd(this, adLayout, AdSettings.AdPosition.CONTENT);
    }

    /**
     * The fetch is cancelled so that it cannot post dialogs for a destroyed activity.
     */
    @Override
    protected void onDestroy() {

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean handled = true;
        switch (id) {
            case R.id.share: {
                String st = "";
                // Share text comes from the service's now-playing text when it is prepared
                // (skipping no_track), with the remote location added. Otherwise it comes from the
                // playlist's current item, and finally from the fallback label.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        st = getString(R.string.listening_to, title);
                    AudioItem audio = audioService.getCurrentItem();
                    if (audio != null && audio.isRemote()) {
                        if (st.length() > 0) st += " ";
                        st += audio.location;
                    }
                } else if (playlist != null) {
                    int trackIndex = playlist.getCurrentIndex();
                    if (trackIndex != -1) {
                        AudioItem audio = playlist.getCurrentItem();
                        st = getListeningToText(audio);
                    }
                }
                if (st.length() == 0) st = getString(R.string.listening_to, ThemeResolver.getLabel(this, themeColor));
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, st);
                startActivity(intent);
                break;
            }

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.shuffle_mode_off:
                // After applying the mode, handled is left false, so the superclass also processes
                // the item.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                // Repeat items count as handled only when a playlist exists; otherwise they go to
                // the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.refresh:
                // The scroll position is saved first, so refreshList can restore it once the
                // expanded list arrives.
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(intent);
                }
                break;

            default:
                handled = false;
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves list position and player snapshot whenever the screen goes to the background.
        savePlaylistState();
        retaining = false;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields: an empty field hides its heading, divider and
     * text. Dialog 3 starts the fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                View v;
                TextView tv;

                tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null)
                    tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

                v = trackInfoView.findViewById(R.id.artist_heading);
                View v2 = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (v != null) v.setVisibility(View.VISIBLE);
                    if (v2 != null) v2.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v != null) v.setVisibility(View.GONE);
                    if (v2 != null) v2.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }

                v = trackInfoView.findViewById(R.id.album_heading);
                v2 = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (v != null) v.setVisibility(View.VISIBLE);
                    if (v2 != null) v2.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v != null) v.setVisibility(View.GONE);
                    if (v2 != null) v2.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }

                v = trackInfoView.findViewById(R.id.year_heading);
                v2 = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (v != null) v.setVisibility(View.VISIBLE);
                    if (v2 != null) v2.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v != null) v.setVisibility(View.GONE);
                    if (v2 != null) v2.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }

                v = trackInfoView.findViewById(R.id.shoutcast_heading);
                v2 = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (v != null) v.setVisibility(View.VISIBLE);
                    if (v2 != null) v2.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v != null) v.setVisibility(View.GONE);
                    if (v2 != null) v2.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }

                v = trackInfoView.findViewById(R.id.description_heading);
                v2 = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (v != null) v.setVisibility(View.VISIBLE);
                    if (v2 != null) v2.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        // The scroll is posted because scrollTo before layout would have no
                        // effect. Only the description section restores trackInfoScrollY.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (v != null) v.setVisibility(View.GONE);
                    if (v2 != null) v2.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the fetch that later opens dialog 2. Live streams use
            // ShoutcastInfoTask unless their URL is lastBadUrl; that URL goes straight to the title
            // and description. Assets are read by AssetTrackInfoTask, and everything else by
            // StreamInfoTask.
            final AudioItem gettingTrackInfoTemp = gettingTrackInfo;
            // A local copy is kept because the task callbacks take this item while
            // gettingTrackInfo can be cleared elsewhere.
            if (gettingTrackInfoTemp != null) {
                if (gettingTrackInfoTemp.trackType.isLive()) {
                    if (shouldFetchInfo(gettingTrackInfoTemp.location)) {
                        gettingTrackInfo = gettingTrackInfoTemp;
                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(new Audio90218_ShoutcastInfoCallback(this, gettingTrackInfoTemp));
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{gettingTrackInfoTemp.location});
                        return;
                    }
                    handler.post(new Audio90218_ShowBasicTrackInfo(this, gettingTrackInfoTemp));
                    return;
                }
                gettingTrackInfo = gettingTrackInfoTemp;
                TrackInfoCallback callback = new Audio90218_TrackDetailsCallback(this, gettingTrackInfoTemp);
                if (gettingTrackInfoTemp.isAsset()) {
                    AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                    trackInfoTask = assetTask;
                    try {
                        String fileName = gettingTrackInfoTemp.location;
                        // Assets in a playlist folder are opened as folder/name; for example,
                        // folder audio and a.mp3 give audio/a.mp3. playlist must be non-null here.
                        String folder = playlist.folder;
                        if (folder != null && !"".equals(folder)) {
                            fileName = folder + "/" + fileName;
                        }
                        // openFd throws IOException for assets that are missing or stored
                        // compressed, which leads to the failure path below.
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        gettingTrackInfo = null;
                        if (handler != null) {
                            // On failure the task fields are cleared and the failure runnable is
                            // posted to the main thread.
                            handler.post(new Audio90218_TrackInfoFailure(this));
                        }
                    }
                } else {
                    StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                    trackInfoTask = streamInfoTask;
                    streamInfoTask.execute(new String[]{gettingTrackInfoTemp.location});
                }
            } else {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            // Without an item there is nothing to fetch, so only the progress
                            // dialog is removed.
                            removeDialog(3); // progress dialog
                        }
                    });
                }
            }
        }
    }

    /**
     * Checks the submenu entries that match the persisted shuffle and repeat modes each time the
     * menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int showId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem miShow = sub.findItem(showId);
                if (miShow != null) miShow.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int showId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        showId = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        showId = R.id.repeat_mode_single;
                        break;

                    case OFF:
                        showId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem miShow = sub.findItem(showId);
                if (miShow != null) miShow.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the action type 1 to 3 from setMediaItemWithPermission, mapped back
        // to its RingtoneManager type. A denial does nothing, and the pending pair is cleared for
        // every code, including ones passed to the superclass.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setMediaItem(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setMediaItem(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setMediaItem(pendingTrack, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingType = -1;
        pendingTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists are refreshed: EXPANDED status runs another expansion, and SAVED
        // reloads the file with a one-day maximum age.
        if (playlistExpandable) {
            AdLoader.refresh();

            PlaylistStatus status = Audio90218_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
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
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration-change recreation; onPause clears it again.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // These keys are read back in onCreate, so a rename must change both places.
        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        outState.putString("LastBad7Html", lastBadUrl);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while it shows; otherwise the
        // last stored value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds to the player once; a pending or live connection prevents a second bind. It registers
     * the three local receivers if they are missing and syncs the controls. BIND_AUTO_CREATE
     * creates the service if it is not running.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playMode = PodcastPreferences.getPlayMode(this);
        if (!bound && !binding) {
            binding = true;
            Intent streamIntent = new Intent("com.fenmevia.muhammadthahaaljunayd.audio.action.START", null, this, AudioService.class);
            streamIntent.putExtra("com.fenmevia.muhammadthahaaljunayd.extra.PLAYER_TYPE", 0);

            this.bindService(streamIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenmevia.muhammadthahaaljunayd.broadcast.STATE_CHANGED");
            filter.addAction("com.fenmevia.muhammadthahaaljunayd.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fenmevia.muhammadthahaaljunayd.broadcast.POSITION_CHANGED");
            filter.addAction("com.fenmevia.muhammadthahaaljunayd.broadcast.TRACK_CHANGED");
            filter.addAction("com.fenmevia.muhammadthahaaljunayd.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenmevia.muhammadthahaaljunayd.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fenmevia.muhammadthahaaljunayd.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenmevia.muhammadthahaaljunayd.Audio90218.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fenmevia.muhammadthahaaljunayd.Audio90218.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenmevia.muhammadthahaaljunayd.Audio90218.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenmevia.muhammadthahaaljunayd.Audio90218.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenmevia.muhammadthahaaljunayd.Audio90218.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved only when the manager is not already saving or expanding, so its
        // own work is not overtaken.
        if (playlistExpandable && !Audio90218_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding happens only for a live connection, and it clears both flags so that onStart
        // binds again.
        if (bound) {
            this.unbindService(playerConnection);
            bound = false;
            binding = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The views are dropped so they are looked up fresh after a restart.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * The music controls bar takes the toolbar swatch color, and the body text color becomes the
     * active tint (-1 falls back to the theme).
     */
    @Override
    protected void onToolbarSwatchReady(int titleBackgroundColor, int bodyTextColor) {
        if (titleBackgroundColor != -1) {
            this.toolbarColor = titleBackgroundColor;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(bodyTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The static hand-off is set before startService, so the manager saves this exact playlist
     * object.
     */
    private void savePlaylistToFile() {
        Intent startIntent = new Intent("com.fenmevia.muhammadthahaaljunayd.Audio90218.PlaylistManager.action.SAVE", null, this, Audio90218_PlaylistManager.class);
        startIntent.putExtra("com.fenmevia.muhammadthahaaljunayd.PlaylistManager.extra.FILENAME", "Audio90218_playlist.json");

        Audio90218_PlaylistManager.setLoadedPlaylist(playlist);

        startService(startIntent);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A device with no telephony manager counts as a phone; only PHONE_TYPE_NONE, as on a device
     * without phone service, counts as not a phone.
     */
    private boolean isPhoneDevice() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * With a refresh item, a progress bar replaces it and the pending flag is cleared. Without
     * one, the flag asks onCreateOptionsMenu to start the spinner later.
     */
    private void startRefreshAnimation() {
        boolean animate = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, new android.widget.ProgressBar(this));
            animate = false;
        }
        refreshAnimating = animate;
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }

        refreshAnimating = false;
    }

    /**
     * Syncs the seek bar, times, title, buttons and blink with the service. Everything is enabled
     * only when the service is playing this list; otherwise the controls reset to zero and
     * no_track.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            boolean enabled = audioService != null && isPlayingCurrentPlaylist();
            if (enabled) {
                seekBar.setEnabled(true);
                boolean playing = audioService.isPrepared();
                if (playing) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when the view was dropped or still shows nothing
                    // or no_track, so error text or other custom text survives a refresh.
                    boolean showTitle = trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track));
                    if (showTitle) setTrackTitle(audioService.getNowPlayingText());

                    int pos = audioService.getPosition();
                    String timeText = "0:00";
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        timeText = FormatUtils.formatTime(pos);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(timeText);

                    // An unknown duration (-1) shows 0:00.
                    int time = audioService.getDuration();
                    timeText = "0:00";
                    if (time != -1) {
                        timeText = FormatUtils.formatTime(time);
                    }

                    setTotalTimeText(timeText);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                        // Progress changes made by the updater or by broadcasts are ignored, so
                        // only the user's drags seek the service.
                        if (!fromTouch) return;
                        if (audioService == null) return;
                        if (isPlayingCurrentPlaylist()) audioService.seekTo(progress);
                        String timeText = FormatUtils.formatTime(progress);
                        setCurrentTimeText(timeText);
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                // The rows are redrawn so that no row still shows a playing state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Only runs when both exist; the text is made visible because a stopped blink may have left it
     * hidden.
     */
    private void stopBlink() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();

            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
}
