/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread,
 * choosing the work by the intent action in onHandleIntent. A load opens a saved file through
 * PlaylistStorage and checks its age, an expand builds a fuller playlist from the current one plus
 * string-array resources through PlaylistExpander and may then save it, and a save writes the
 * current playlist. Each step records its status both in a volatile field and under the key STATUS
 * in private SharedPreferences, which the static query methods read back, and results are
 * announced by broadcasts. The loaded or expanded playlist is kept in a static field shared
 * through getCurrentPlaylist, while a CANCEL intent is acted on in onStartCommand by flagging the
 * running loader and expander.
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

/**
 * IntentService that loads, expands and saves playlists in the background.
 * The current status is persisted in SharedPreferences
 * so that it can be polled from elsewhere.
 * @see Playlist.PlaylistStorage
 * @see Playlist.PlaylistExpander
 */
public class Audio258617_PlaylistManager extends IntentService {

	/**
	 * Replaced for every load or save so that onDestroy and onStartCommand, which run on the main
	 * thread, can mark the storage operation in progress on the worker thread as cancelled;
	 * volatile so they see the latest instance.
	 */
	private volatile Playlist.PlaylistStorage loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent and only ever set to true, so it stays in effect for the rest of
	 * this service instance's lifetime.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the last status written by setStatus, so broadcasts can fill their STATUS extra
	 * without reading preferences back.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static so the playlist outlives this service instance, which IntentService stops once its
	 * queue is empty; EXPAND and SAVE read it, and a successful load or expansion replaces it.
	 */
	private static Playlist currentPlaylist;
	
	public Audio258617_PlaylistManager() {
		super("Audio258617_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Loads the playlist from its saved file unless the file is stale.
	 * Sets the status accordingly.
	 * @param	filename Name of file to load
	 * @param	maxFileAge The maximum age in milliseconds that the file can be
	 * if loading is going to be attempted, 0 means it should not check age
	 * @return	Playlist loaded from the file, or null
	 */
	private Playlist loadPlaylist(String filename, long maxFileAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistStorage();
		if (loader != null) {
			try {
				// The file age is now minus timestamp. With the default limit of 86,400,000 ms
				// (24h), a file written 25h ago (90,000,000 ms) is STALE. An age below zero also
				// counts as stale.
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				// If open was cancelled, no status is set here and null is returned, so
				// the caller's status stays in place.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Despite its name this is the file's age in milliseconds.
					long fileTimestamp = now - loader.timestamp;
					// A maxFileAge of zero or below skips the age check entirely.
					if (maxFileAge > 0 && (fileTimestamp < 0 || fileTimestamp > maxFileAge)) {
						// File too old to load
						setStatus(PlaylistStatus.STALE);
					} else {
						// Reached only after open neither failed nor was cancelled and the file is
						// not stale.
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				// A file that holds no playlist ends the load with ERROR_LOADING.
				if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			} catch (FileNotFoundException e) {
				// The caller then sends PLAYLIST_NOT_LOADED carrying NOT_FOUND as its status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Uses the same preference file and key as setStatus, so any component can poll the
		// status; a stored string that is not a constant name would make valueOf throw
		// IllegalArgumentException.
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev540217.app739743.Audio258617.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio258617_PlaylistManager.currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename ends as ERROR_SAVING, and the error
		// broadcast carries the filename as given, possibly null.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistStorage(playlist);
			if (loader != null) {
				try {
					loader.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcast = new Intent();
					broadcast.setAction("com.mivorio.dev540217.app739743.Audio258617.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.mivorio.dev540217.app739743.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcast);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}	

	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app739743.Audio258617.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously before returning, so a status query made right after
				// this call sees the new value.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent notLoaded = new Intent();
		notLoaded.setAction("com.mivorio.dev540217.app739743.Audio258617.PlaylistManager.broadcast.ERROR");
		notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
		// Relies on the caller having just called setStatus, so the broadcast carries the failing
		// status.
		notLoaded.putExtra("com.mivorio.dev540217.app739743.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			notLoaded.putExtra("com.mivorio.dev540217.app739743.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			notLoaded.putExtra("com.mivorio.dev540217.app739743.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(notLoaded);
	}
	
	/**
	 * The static queries read the persisted status, so they report the last status written even
	 * when the service is no longer running.
	 */
	static boolean isExpanding(ContextWrapper context) {
		boolean expanding = false;
		PlaylistStatus status = getStatus(context);
		expanding = (status == PlaylistStatus.EXPANDING);
		return expanding;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		boolean loadingOrExpanding = false;
		PlaylistStatus status = getStatus(context);
		loadingOrExpanding = (status == PlaylistStatus.LOADING || 
				status == PlaylistStatus.EXPANDING);
		return loadingOrExpanding;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		boolean savingOrExpanding = false;
		PlaylistStatus status = getStatus(context);
		savingOrExpanding = (status == PlaylistStatus.SAVING || 
				status == PlaylistStatus.EXPANDING);
		return savingOrExpanding;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// While saving, the loader is not marked cancelled on destruction; a load in progress is.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistStorage.LoadState.CANCELLED;
			}		
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev540217.app739743.Audio258617.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev540217.app739743.PlaylistManager.extra.FILENAME");
				// Defaults to 24 hours when the caller gives no limit.
				final long maxFileAge = intent.getLongExtra("com.mivorio.dev540217.app739743.PlaylistManager.extra.MAX_AGE_MILLISECS", 24L * 60L * 60L * 1000L);
				if (filename != null && !"".equals(filename)) {
					Playlist loadedPlaylist = loadPlaylist(filename, maxFileAge);
					// Any cancellation flag yields CANCELLED_LOADING even if a playlist was read,
					// and that playlist is then discarded.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (loadedPlaylist != null) {
							if (loadedPlaylist != null) {
								Intent loaded = new Intent();
								loaded.setAction("com.mivorio.dev540217.app739743.Audio258617.PlaylistManager.broadcast.PLAYLIST_LOADED");
								loaded.addCategory(Intent.CATEGORY_DEFAULT);
								// The current playlist is replaced only when the load succeeded
								// and was not cancelled.
								currentPlaylist = loadedPlaylist;
								loaded.putExtra("com.mivorio.dev540217.app739743.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(loaded);
							}
						} else {
							Intent notLoaded = new Intent();
							notLoaded.setAction("com.mivorio.dev540217.app739743.Audio258617.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
							// Here status is the value loadPlaylist left, such as STALE, NOT_FOUND
							// or ERROR_LOADING.
							notLoaded.putExtra("com.mivorio.dev540217.app739743.PlaylistManager.extra.STATUS", status.name());
							notLoaded.putExtra("com.mivorio.dev540217.app739743.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(notLoaded);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					// A missing or empty filename fails the load before any file is opened.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.mivorio.dev540217.app739743.Audio258617.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Takes a local copy so that a setCurrentPlaylist call during expansion cannot
				// change the template being expanded.
				final Playlist template = currentPlaylist;
				if (template != null) {
					final String playlistId = template.id;
					// Callers must supply all four resource ids, since getStringArray throws
					// Resources.NotFoundException for an id with no resource, such as the default
					// 0.
					final int filesResId = intent.getIntExtra("com.mivorio.dev540217.app739743.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.mivorio.dev540217.app739743.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.mivorio.dev540217.app739743.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.mivorio.dev540217.app739743.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.mivorio.dev540217.app739743.PlaylistManager.extra.FILENAME");
					// A null filename passes this check, so with the flag set savePlaylist is
					// still called and rejects it with ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev540217.app739743.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, template.id); return;
					} else if (template != null) {
						final Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(template.id, template.title);
							if (expander != null) {					
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// Author, description, image URL and info come from the template so the
								// expanded playlist keeps them.
								expander.author = template.author;
								expander.description = template.description;
								expander.imageUrl = template.imageUrl;
								expander.info = template.info;
								// build turns the copied template fields and the added tracks into
								// the new playlist.
								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Cancellation is checked after build through the expander's own flag, which
					// onStartCommand or onDestroy may set while addTracks runs.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev540217.app739743.Audio258617.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast is sent, so receivers calling
							// getCurrentPlaylist get the expanded playlist.
							currentPlaylist = expandedPlaylist;
							broadcast.putExtra("com.mivorio.dev540217.app739743.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							sendBroadcast(broadcast);
						}
						if (saveAfterExpanding) {
							// Runs on the same worker thread after the expanded broadcast, moving
							// the status from EXPANDED to SAVING and then to SAVED or
							// ERROR_SAVING.
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev540217.app739743.Audio258617.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist sets SAVING again, or ERROR_SAVING if there is no current playlist
				// or no filename.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev540217.app739743.PlaylistManager.extra.FILENAME"));
			} else if ("com.mivorio.dev540217.app739743.Audio258617.PlaylistManager.action.CANCEL".equals(action)) {
				// Do nothing
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev540217.app739743.Audio258617.PlaylistManager.action.CANCEL".equals(action)) {
				// Runs on the main thread while onHandleIntent may be busy on the worker thread,
				// so cancellation takes effect at once instead of waiting in the queue; the super
				// call below still queues the intent, whose CANCEL branch does nothing.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistStorage.LoadState.CANCELLED;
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
