/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a broadcast with CATEGORY_DEFAULT. The latest loaded or expanded
 * playlist is kept in a static field, so EXPAND and SAVE only have something to work on after a
 * LOAD or EXPAND has succeeded. Each step records a PlaylistStatus both in a volatile field and in
 * SharedPreferences, so other components can query progress through readStatus and the is...
 * helpers. Cancel requests are handled in onStartCommand, which runs on the main thread, so they
 * can stop a storage or expander that the worker is still using.
 */
package com.mivorio.dev540217.app739743;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio258622_PlaylistManager extends IntentService {
	/**
	 * SharedPreferences file that holds the persisted status under KEY_STATUS, so the status
	 * outlives this service instance.
	 */
	static final String PREFERENCES_NAME = "com.mivorio.dev540217.app739743.Audio258622.PlaylistManager";

	static final String KEY_STATUS = "STATUS";
	
	/**
	 * Only LOAD, EXPAND and SAVE do work in onHandleIntent; CANCEL takes effect in onStartCommand
	 * before it is queued.
	 */
	static final String ACTION_LOAD = "com.mivorio.dev540217.app739743.Audio258622.PlaylistManager.action.LOAD";
	static final String ACTION_SAVE = "com.mivorio.dev540217.app739743.Audio258622.PlaylistManager.action.SAVE";
	static final String ACTION_EXPAND = "com.mivorio.dev540217.app739743.Audio258622.PlaylistManager.action.EXPAND";
	static final String ACTION_CANCEL = "com.mivorio.dev540217.app739743.Audio258622.PlaylistManager.action.CANCEL";
	static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev540217.app739743.Audio258622.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev540217.app739743.Audio258622.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev540217.app739743.Audio258622.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev540217.app739743.Audio258622.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_ERROR = "com.mivorio.dev540217.app739743.Audio258622.PlaylistManager.broadcast.ERROR";

    static final String EXTRA_FILENAME = "com.mivorio.dev540217.app739743.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev540217.app739743.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev540217.app739743.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    static final String EXTRA_FILES_RES_ID = "com.mivorio.dev540217.app739743.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev540217.app739743.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev540217.app739743.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev540217.app739743.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_STATUS = "com.mivorio.dev540217.app739743.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev540217.app739743.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * The product 86,400,000 is computed in int arithmetic and stays below 2^31, so it does not
	 * overflow before widening to long.
	 */
	static final long DEFAULT_MAX_AGE = 24 * 60 * 60 * 1000; // 1 day in milliseconds
	
	/**
	 * Static so the result survives after IntentService stops the instance once its queue is
	 * empty; LOAD and EXPAND replace it on success, and SAVE writes whatever it holds.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * These fields are volatile because onStartCommand and onDestroy read or write them on the
	 * main thread while onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private volatile Playlist.PlaylistStorage storage = null;
	private volatile Playlist.PlaylistExpander expander = null;
	/**
	 * Set only by a cancel request and never reset, so every later check in this instance sees
	 * cancellation.
	 */
	private volatile boolean cancelled = false;

	public Audio258622_PlaylistManager() {
		super("Audio258622_PlaylistManager");
	}


	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns null unless the file opens cleanly and is fresh enough. The time is taken before
	 * open, so the time open takes is not counted. maxAgeMillis <= 0 accepts any age. With the
	 * default 86,400,000 and a file written 90,000,000 ms earlier, the age is too large, so the
	 * result is STALE and null is returned. A timestamp in the future gives a negative age, which
	 * is also treated as stale.
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAgeMillis) {
		Playlist playlist = null;
		// Stored in the field so that a cancel or onDestroy can mark it cancelled while open is
		// still running.
		storage = new Playlist.PlaylistStorage();
		if (storage != null) {
			try {
				/* Open the file and check if it is fresh enough. */
				long now = System.currentTimeMillis();
				storage.open(this, fileName);
				// If open was cancelled, no status is set here and the status stays LOADING with a
				// null result.
				if (!storage.isCancelled() && !storage.hasFailed()) {
					long age = now - storage.timestamp;
					if (maxAgeMillis <= 0 || age >= 0 && age <= maxAgeMillis) {
						playlist = storage.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				// A file that holds no playlist ends the load with ERROR_LOADING.
				if (storage.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch (FileNotFoundException e) {
				// A missing file gets its own status, which the NOT_LOADED broadcast then carries
				// in EXTRA_STATUS.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}		
		return playlist;
	}
	
	/**
	 * Reads the persisted value, not the instance field, so it works from any context even when
	 * the service is not running; it returns UNKNOWN when nothing has been stored.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(KEY_STATUS)) {
			// valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
			// constant name.
			status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * error starts true and is cleared only after the write and the SAVED broadcast. A null
	 * playlist, a null or empty file name, or an IOException each end in ERROR_SAVING and an error
	 * broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String fileName) {
		boolean error = true;
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			storage = new Playlist.PlaylistStorage(playlist);
			if (storage != null) {
				try {
					storage.write(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					{
						/* Broadcast a message that the playlist has been saved. */
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
						sendBroadcast(broadcastIntent);
					}
					error = false;
				} 
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}
	
	/**
	 * Sets the field first, then commits synchronously, so a readStatus call made after this
	 * returns sees the new value. Callers set the status before broadcasting so receivers can rely
	 * on it.
	 */
	private void setStatus(final PlaylistStatus status) {
		/* Change the current status. */
		this.status = status;
		/* Persist the new status. */
		final SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * EXTRA_STATUS comes from the current field, so callers must call setStatus before this. The
	 * file name and playlist id are added only when they are non-null.
	 */
	private void broadcastError(final String fileName, final String playlistId) {
		/* Broadcast an error indicating that a playlist file parsing or expansion error has occurred. */
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcastIntent);		
	}
	
	static boolean isExpanding(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * All three helpers compare against the persisted status, so they reflect the last setStatus
	 * call made by any instance.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A storage in use during SAVING is left alone, so a write is not marked cancelled while
		// it is in progress.
		if (status != PlaylistStatus.SAVING && storage != null &&
				(storage.isPending() || storage.isRunning())) {
			storage.state = Playlist.PlaylistStorage.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// If the extra is absent, the one-day default applies.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);
				if (fileName != null && !"".equals(fileName)) {
					final Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
					// Cancellation can come from the flag, from the storage being marked cancelled
					// by onStartCommand or onDestroy, or from a cancelled expander. Any of these
					// turns the result into CANCELLED_LOADING.
					if (!cancelled && (storage == null || !storage.isCancelled()) &&
							(expander == null || !expander.isCancelled())) {					
						// When the playlist is null, the status that loadPlaylist left (STALE,
						// NOT_FOUND or ERROR_LOADING) is sent in EXTRA_STATUS.
						if (playlist != null) {
							/* Notify listeners that a playlist file was loaded. */
							if (playlist != null) {
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Assigned before the broadcast so receivers calling
								// getCurrentPlaylist see the new playlist; the status stays FRESH.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
								sendBroadcast(broadcastIntent);
							}
						}
						else {
							/* Notify listeners that a playlist file wasn't loaded. */
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
							sendBroadcast(broadcastIntent);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
				}
				else {
					// A null or empty file name never reaches storage.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null, toExpand = null;
				final String playlistId;
				// Expansion always starts from the stored playlist; without one, the request ends
				// in ERROR_EXPANDING with neither a file name nor an id.
				toExpand = currentPlaylist;
				if (toExpand != null) {
					playlistId = toExpand.id;
					// Each resource id defaults to 0 when absent, so the sender must supply all
					// four arrays.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// An empty name turns saving off, but a null name passes this test and is then
					// rejected inside savePlaylist with ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(fileName) && 
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (!cancelled) {
						if (toExpand != null) {
							final Resources res = getResources();
							if (res != null) {
								// Stored in the field so a cancel can reach it during addTracks or
								// build. The new playlist keeps the id, title, author,
								// description, image and info of the source.
								expander = new Playlist.PlaylistExpander(toExpand.id, toExpand.title);
								if (expander != null) {
									final String[] files = res.getStringArray(filesResId);
									final String[] titles = res.getStringArray(titlesResId);
									final String[] descriptions = res.getStringArray(descriptionsResId);						
									final String[] trackTypes = res.getStringArray(trackTypesResId);										
									expander.author = toExpand.author;
									expander.description = toExpand.description;
									expander.imageUrl = toExpand.imageUrl;
									expander.info = toExpand.info;
									playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, toExpand.id); return;
					}
					
					/* Playlist expansion is complete. */
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						/* Notify listeners that a playlist has been expanded. */
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the loaded one, so a later SAVE
							// writes the expanded version.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(broadcastIntent);
						}
						// Saving runs after the EXPANDED broadcast and overwrites that status with
						// SAVING, then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, fileName);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}			
			}
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again when its inputs are valid; a null current
				// playlist ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, fileName);
			}
			else if (ACTION_CANCEL.equals(action)) {
				/* Cancellation is handled in onStartCommand. */
			}
		}
	}


	/**
	 * Runs on the main thread before the intent is queued, so a cancel acts at once on the storage
	 * or expander in use. The intent is still passed to super, which queues it, and onHandleIntent
	 * then does nothing with it.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) { 
				cancelled = true;
				if (storage != null) {
					storage.state = Playlist.PlaylistStorage.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
