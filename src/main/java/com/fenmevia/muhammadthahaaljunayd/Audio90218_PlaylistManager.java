/*
 * Loads, expands and saves playlists on a background worker, recording each stage as a
 * PlaylistStatus in a field and in shared preferences so that static helpers can report progress
 * even when the service is not running. onHandleIntent dispatches by action: LOAD goes through
 * loadPlaylist, EXPAND builds a new playlist from the loaded one plus string-array resources, and
 * SAVE writes the loaded playlist through savePlaylist. Results leave as local broadcasts carrying
 * the file name, playlist id or status. The static loadedPlaylist links the actions, so EXPAND and
 * SAVE need an earlier LOAD or setLoadedPlaylist. A CANCEL request is handled in onStartCommand,
 * which flags the current loader and expander and stops the service.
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

public class Audio90218_PlaylistManager extends IntentService {

	/**
	 * The name given to the superclass names the worker thread; status reads UNKNOWN until the
	 * first setStatus.
	 */
	public Audio90218_PlaylistManager() {
		super("Audio90218_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Written by onStartCommand on the main thread and read by the worker thread, hence volatile;
	 * nothing in this class resets it to false.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader playlistLoader;
	/**
	 * Static so the playlist outlives the service instance, which is destroyed once its intent
	 * queue is empty.
	 */
	private static Playlist loadedPlaylist = null;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Assigned in onCreate; every broadcast below depends on onCreate having run first.
	 */
	private LocalBroadcastManager broadcastManager;
	private volatile PlaylistStatus status;

	/**
	 * A maximum age of 0 makes loadPlaylist skip the age check; an intent without this extra would
	 * instead get the one-day default in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent("com.fenmevia.muhammadthahaaljunayd.Audio90218.PlaylistManager.action.LOAD",
				null, context, Audio90218_PlaylistManager.class);
		intent.putExtra("com.fenmevia.muhammadthahaaljunayd.PlaylistManager.extra.FILENAME", fileName);
		intent.putExtra("com.fenmevia.muhammadthahaaljunayd.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	public static String getActionPrefix() {
		return "com.fenmevia.muhammadthahaaljunayd.Audio90218.PlaylistManager.";
	}

	/**
	 * Reads the persisted status rather than the field, so any component can call it; with no
	 * stored value the result is UNKNOWN.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(
			"com.fenmevia.muhammadthahaaljunayd.Audio90218.PlaylistManager",
			MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS"))
			status = PlaylistStatus.valueOf(preferences.getString("STATUS",
				PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	/**
	 * Returns null when the load is cancelled, fails, is stale or throws, leaving a status that
	 * says which case occurred.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		
		Playlist playlist;
		PlaylistStatus errorStatus;
		playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		
		if (playlistLoader == null) return playlist;
		
		try {	
			// The clock is read before the file is opened, so the time spent opening does not
			// count toward the age.
			long now = System.currentTimeMillis();
			
			playlistLoader.open(Audio90218_PlaylistManager.this, fileName);

			// A cancelled load returns null without changing the status; a failed one records
			// ERROR_LOADING.
			if (playlistLoader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
			if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) return playlist;

			// a maximum age of zero or less accepts a playlist of any age
			long age =  now - playlistLoader.timestamp;
			// Example: with maxAgeMillis of 86,400,000 (one day), a playlist stamped 90,000,000 ms
			// ago is STALE, and a timestamp in the future gives a negative age, which is also
			// STALE.
			if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) 
			{
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			
			playlist = playlistLoader.read(this);
			setStatus(PlaylistStatus.FRESH);
			
			// AudioService hears of the playlist here, before onHandleIntent stores it in
			// loadedPlaylist and sends PLAYLIST_LOADED.
			AudioService.onPlaylistLoaded(playlist);
			
			return playlist;
		} 
		catch (FileNotFoundException e) 
		{
			errorStatus = PlaylistStatus.NOT_FOUND;		
			setStatus(errorStatus);
			
		} 
		catch (IOException e)
		{
			e.printStackTrace();
			errorStatus = PlaylistStatus.ERROR_LOADING;
			setStatus(errorStatus);
		}	
		return playlist;
	}

	/**
	 * A null or empty file name, or a null playlist, skips the write and ends in ERROR_SAVING with
	 * an error broadcast; an IOException from the write takes the same path.
	 */
	private void savePlaylist(Playlist playlistToSave, String fileName) {
		if (playlistToSave != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing playlistLoader makes this writer the one that onDestroy and a cancel
			// request act on.
			playlistLoader = new Playlist.PlaylistLoader(playlistToSave);
			if (playlistLoader == null)
				return;
			try {
				playlistLoader.write(Audio90218_PlaylistManager.this, fileName);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction("com.fenmevia.muhammadthahaaljunayd.Audio90218.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent
						.putExtra(
								"com.fenmevia.muhammadthahaaljunayd.PlaylistManager.extra.FILENAME", fileName);
				broadcastManager.sendBroadcast(intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * commit writes synchronously, so getStatus sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences preferences = getSharedPreferences(
			"com.fenmevia.muhammadthahaaljunayd.Audio90218.PlaylistManager",
			MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS",
						newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * The STATUS extra is taken from the field, so callers set the status before calling this.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.fenmevia.muhammadthahaaljunayd.Audio90218.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.fenmevia.muhammadthahaaljunayd.PlaylistManager.extra.STATUS",
				status.name());
		if (fileName != null)
			intent.putExtra("com.fenmevia.muhammadthahaaljunayd.PlaylistManager.extra.FILENAME", fileName);
		if (playlistId != null)
			intent.putExtra("com.fenmevia.muhammadthahaaljunayd.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Like the other two checks below, this tests the persisted value, not the field of a running
	 * instance.
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is cancelled only while reading or writing and only when the status is not
		// SAVING, so a save in progress runs to completion.
		if (status != PlaylistStatus.SAVING 
					&& playlistLoader != null 
					&& (playlistLoader.isReading() || playlistLoader.isWriting()))
				playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
		
		if (playlistExpander != null 
					&& (playlistExpander.isPending() || playlistExpander.isRunning()))
				playlistExpander.cancel();
		
		super.onDestroy();
	}

	/**
	 * Runs on the worker thread, handling one queued intent at a time.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		Playlist playlist;
		if (intent != null) {
			Resources resources;
			String filename;
	
			String action = intent.getAction();
			if ("com.fenmevia.muhammadthahaaljunayd.Audio90218.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				filename = intent
						.getStringExtra("com.fenmevia.muhammadthahaaljunayd.PlaylistManager.extra.FILENAME");
				// Defaults to one day when the intent has no age extra.
				long maxAgeMillis = intent
						.getLongExtra(
								"com.fenmevia.muhammadthahaaljunayd.PlaylistManager.extra.MAX_AGE_MILLISECS",
								DateUtils.DAY_IN_MILLIS);
				
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				 
				playlist = loadPlaylist(filename, maxAgeMillis);
				// Because && binds tighter than ||, this is true if cancelled is set, the loader
				// was cancelled, or the expander was cancelled. A cancellation wins even when a
				// playlist was read.
				if (cancelled
						|| playlistLoader != null
						&& playlistLoader.isCancelled()
						|| playlistExpander != null
						&& playlistExpander.isCancelled()) 
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					if (playlist != null) 
					{
						Intent broadcast = new Intent();
						broadcast.setAction("com.fenmevia.muhammadthahaaljunayd.Audio90218.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast goes out, so receivers calling
						// getLoadedPlaylist already get the new playlist.
						loadedPlaylist = playlist;
						broadcast.putExtra("com.fenmevia.muhammadthahaaljunayd.PlaylistManager.extra.FILENAME",
								filename);
						broadcast.putExtra("com.fenmevia.muhammadthahaaljunayd.PlaylistManager.extra.PLAYLIST_ID",
								playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
					
				} else {
					// The STATUS extra carries whatever loadPlaylist recorded, such as STALE,
					// NOT_FOUND or ERROR_LOADING.
					Intent broadcast = new Intent();
					broadcast.setAction("com.fenmevia.muhammadthahaaljunayd.Audio90218.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.fenmevia.muhammadthahaaljunayd.PlaylistManager.extra.STATUS",
							status.name());
					broadcast.putExtra("com.fenmevia.muhammadthahaaljunayd.PlaylistManager.extra.FILENAME",
							filename);
					broadcastManager.sendBroadcast(broadcast);
				}
			} 
			else if ("com.fenmevia.muhammadthahaaljunayd.Audio90218.PlaylistManager.action.EXPAND".equals(action)) 
			{
				setStatus(PlaylistStatus.EXPANDING);
				// A local copy, so the branch works on one playlist even if setLoadedPlaylist is
				// called meanwhile.
				Playlist currentPlaylist = loadedPlaylist;
				
				if (currentPlaylist != null)
				{
					String playlistId = currentPlaylist.id;
					Playlist expandedPlaylist = null;
					
					// These ids default to 0, and getStringArray throws
					// Resources.NotFoundException for an id that is not a resource.
					int filesResId = intent
							.getIntExtra(
									"com.fenmevia.muhammadthahaaljunayd.PlaylistManager.extra.FILES_RES_ID",
									0);
					int titlesResId = intent
							.getIntExtra(
									"com.fenmevia.muhammadthahaaljunayd.PlaylistManager.extra.TITLES_RES_ID",
									0);
					int descriptionsResId = intent
							.getIntExtra(
									"com.fenmevia.muhammadthahaaljunayd.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
									0);
					int trackTypesResId = intent
							.getIntExtra(
									"com.fenmevia.muhammadthahaaljunayd.PlaylistManager.extra.TRACK_TYPES_RES_ID",
									0);
					String saveFileName = intent
							.getStringExtra("com.fenmevia.muhammadthahaaljunayd.PlaylistManager.extra.FILENAME");
					boolean saveAfterExpanding = false;
					
					// A null file name passes this test, since "".equals(null) is false;
					// savePlaylist then rejects it with ERROR_SAVING.
					if (! "".equals(saveFileName))
					{
						saveAfterExpanding = intent
								.getBooleanExtra(
										"com.fenmevia.muhammadthahaaljunayd.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
										false);
					}
					
					if (cancelled) 
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} 
					else if (currentPlaylist != null && 
							(resources = getResources()) != null) 
					{		
						playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id,
							currentPlaylist.title);
						if (playlistExpander != null) 
						{
							String files[] = resources.getStringArray(filesResId);
							String titles[] = resources.getStringArray(titlesResId);
							String descriptions[] = resources.getStringArray(descriptionsResId);
							String trackTypes[] = resources
									.getStringArray(trackTypesResId);
							// The expanded playlist keeps the id, title and metadata of the
							// current one and gets the tracks from the resources.
							playlistExpander.description = currentPlaylist.description;
							playlistExpander.date = currentPlaylist.date;
							playlistExpander.creator = currentPlaylist.creator;
							playlistExpander.image = currentPlaylist.image;
							expandedPlaylist = playlistExpander.addTracks(files, titles,
									descriptions, trackTypes).build();
						}
					}
					
					// When the expander is null, no expansion was built, so the code falls through
					// to ERROR_EXPANDING. Otherwise the result counts only if the expander was not
					// cancelled.
					if (playlistExpander == null
							|| !playlistExpander.isCancelled()) 
					{
						if (expandedPlaylist != null) 
						{
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(expandedPlaylist);
							if (expandedPlaylist != null) 
							{
								Intent broadcast = new Intent();
								broadcast.setAction("com.fenmevia.muhammadthahaaljunayd.Audio90218.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// The expanded playlist replaces the loaded one, so a later SAVE
								// writes the expanded version.
								loadedPlaylist = expandedPlaylist;
								broadcast.putExtra("com.fenmevia.muhammadthahaaljunayd.PlaylistManager.extra.PLAYLIST_ID",
										expandedPlaylist.id);
								broadcastManager.sendBroadcast(broadcast);
							}
							if (saveAfterExpanding)
							{
								// The status moves on from EXPANDED to SAVING, then to SAVED or
								// ERROR_SAVING.
								savePlaylist(expandedPlaylist, saveFileName);
							}
						} 
						else 
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					} 
					else 
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
				} 
				else 
				{
					// Reached when no playlist has been loaded or set.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} 
			else if ("com.fenmevia.muhammadthahaaljunayd.Audio90218.PlaylistManager.action.SAVE".equals(action)) 
			{
				setStatus(PlaylistStatus.SAVING);
				// With no loaded playlist, savePlaylist records ERROR_SAVING and broadcasts an
				// error.
				playlist = loadedPlaylist;
				String saveFileName = intent
						.getStringExtra("com.fenmevia.muhammadthahaaljunayd.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, saveFileName);
			} 
			else
			{
				"com.fenmevia.muhammadthahaaljunayd.Audio90218.PlaylistManager.action.CANCEL".equals(action);
			}
		}
		return;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && "com.fenmevia.muhammadthahaaljunayd.Audio90218.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null)
			{
				playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
			if (playlistExpander != null)		
				playlistExpander.cancel();
			
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
