/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * dispatching on the intent action in onHandleIntent and answering each with a broadcast (loaded,
 * not loaded, expanded, saved or error). setStatus keeps progress both in the volatile status
 * field and in private shared preferences, so the static readStatus and is... helpers can poll it
 * without a service instance. The static currentPlaylist is the playlist that LOAD and EXPAND
 * replace and SAVE writes out. A CANCEL action is handled in onStartCommand rather than the queue,
 * flagging the storage and expander in use so the running request ends as cancelled.
 */
package com.mivorio.dev540217.app739743;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio258623_PlaylistManager extends IntentService {
	
	/**
	 * Written on the worker thread and also read in onDestroy on the main thread, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL intent on the main thread and checked by the worker after loading and before
	 * expanding.
	 */
	private volatile boolean cancelled;
	/**
	 * Storage of the request in progress, replaced per request so onStartCommand and onDestroy can
	 * cancel whichever one the worker is using; the expander below works the same way.
	 */
	private volatile Playlist.PlaylistStorage playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Shared with the rest of the app through the static accessors; assigned before the LOADED or
	 * EXPANDED broadcast is sent, so receivers can fetch it right away.
	 */
	private static Playlist currentPlaylist;
	
	public Audio258623_PlaylistManager() {
		super("Audio258623_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns a playlist only when the file's stored timestamp is within freshMillis of now; a
	 * freshMillis of zero or less accepts a file of any age.
	 */
	private Playlist loadPlaylist(String fileName, long freshMillis) {
		Playlist loadingPlaylist = null;
		playlistStore = new Playlist.PlaylistStorage();
		if (playlistStore != null) {
			try {
				long currentMillis = System.currentTimeMillis();
				// Read the playlist file
				playlistStore.open(this, fileName);
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
					// Example: with the default one day (86,400,000 ms) and a file written two
					// hours ago, 7,200,000 is in range and the playlist is read; a timestamp ahead
					// of the clock gives a negative gap and counts as stale.
					long timeInBetween = currentMillis - playlistStore.timestamp;
					if (freshMillis <= 0 || (timeInBetween >= 0 && timeInBetween <= freshMillis)) { // not stale
						// Convert to a playlist
						loadingPlaylist = playlistStore.read(this);
						setStatus(PlaylistStatus.FRESH);
					} else { // stale
						setStatus(PlaylistStatus.STALE);
					}
				}
				// A file that holds no playlist ends the load with ERROR_LOADING.
				if (playlistStore.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			} catch (FileNotFoundException e) {
				// File not found
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				// FileNotFoundException is a subclass of IOException, so its catch must stay ahead
				// of this one.
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		// Null on stale, missing, failed or cancelled reads; the status stays LOADING only for a
		// cancelled read.
		return loadingPlaylist;
	}
	
	/**
	 * Returns the status persisted by setStatus, or UNKNOWN when none has been stored yet; it
	 * needs only a context, so any component can call it.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences("com.mivorio.dev540217.app739743.Audio258623.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			if (sharedPrefs.contains("STATUS")) {
				String statusVal = sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusVal);
			}
		}
		return status;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty file name gives ERROR_SAVING; otherwise the playlist is
	 * written and PLAYLIST_SAVED is broadcast with the file name.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		boolean broadcast = true;
		if (playlist != null && fileName != null && !"".equals(fileName)) { // don't save an invalid playlist
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistStorage(playlist);
			if (playlistStore != null) {
				try {
					playlistStore.write(this, fileName);
					setStatus(PlaylistStatus.SAVED);
				} catch (IOException e) {
					e.printStackTrace();
					// Suppresses the saved broadcast, since the error broadcast below already
					// reports this save.
					broadcast = false;
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}
				if (broadcast) {
					// Broadcast the saved playlist
					Intent notifyIntent = new Intent();
					notifyIntent.setAction("com.mivorio.dev540217.app739743.Audio258623.PlaylistManager.broadcast.PLAYLIST_SAVED");
					notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
					notifyIntent.putExtra("com.mivorio.dev540217.app739743.PlaylistManager.extra.FILENAME", fileName);
					sendBroadcast(notifyIntent);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}		
	}
	
	/**
	 * commit writes synchronously, so a readStatus call made right after this sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPrefs = getSharedPreferences("com.mivorio.dev540217.app739743.Audio258623.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The broadcast carries the current status field, so every caller sets the failure status
	 * first; file name and playlist id are added only when non-null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		// Broadcast the error
		Intent notifyIntent = new Intent();
		notifyIntent.setAction("com.mivorio.dev540217.app739743.Audio258623.PlaylistManager.broadcast.ERROR");
		notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
		notifyIntent.putExtra("com.mivorio.dev540217.app739743.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) {
			notifyIntent.putExtra("com.mivorio.dev540217.app739743.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId != null) {
			notifyIntent.putExtra("com.mivorio.dev540217.app739743.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(notifyIntent);
	}
	
	/**
	 * These checks read the persisted value, not the instance field, so they reflect the last
	 * status any service instance stored.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// A store being used for a save is left alone; otherwise a pending or running load is
		// marked cancelled before the service goes away.
		if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
			playlistStore.state = Playlist.PlaylistStorage.LoadState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev540217.app739743.Audio258623.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra("com.mivorio.dev540217.app739743.PlaylistManager.extra.FILENAME");
				// Without this extra, the freshness limit is one day.
				long freshMillis = intent.getLongExtra("com.mivorio.dev540217.app739743.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (fileName != null && !"".equals(fileName)) {
					Playlist playlist = loadPlaylist(fileName, freshMillis);
					// Cancellation is checked first, so a cancelled load reports CANCELLED_LOADING
					// even if a playlist was read.
					if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						// Loading cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (playlist == null) {
						// Broadcast failure
						Intent notifyIntent = new Intent();
						notifyIntent.setAction("com.mivorio.dev540217.app739743.Audio258623.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status is whatever loadPlaylist left, such as STALE, NOT_FOUND or
						// ERROR_LOADING.
						notifyIntent.putExtra("com.mivorio.dev540217.app739743.PlaylistManager.extra.STATUS", status.name());
						notifyIntent.putExtra("com.mivorio.dev540217.app739743.PlaylistManager.extra.FILENAME", fileName);
						sendBroadcast(notifyIntent);
					} else if (playlist != null) {
						// Broadcast the loaded playlist
						Intent notifyIntent = new Intent();
						notifyIntent.setAction("com.mivorio.dev540217.app739743.Audio258623.PlaylistManager.broadcast.PLAYLIST_LOADED");
						notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						notifyIntent.putExtra("com.mivorio.dev540217.app739743.PlaylistManager.extra.FILENAME", fileName);
						sendBroadcast(notifyIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if ("com.mivorio.dev540217.app739743.Audio258623.PlaylistManager.action.EXPAND".equals(action)) {
				// This only works if there's a current playlist.
				setStatus(PlaylistStatus.EXPANDING);
				// Works from a local copy of the reference, so the source stays the same even if
				// currentPlaylist is replaced meanwhile.
				Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist != null) {
					String playlistId = sourcePlaylist.id; // used when broadcasting an error
					// Missing resource id extras default to 0.
					int filesResId = intent.getIntExtra("com.mivorio.dev540217.app739743.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev540217.app739743.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev540217.app739743.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int typesResId = intent.getIntExtra("com.mivorio.dev540217.app739743.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String fileName = intent.getStringExtra("com.mivorio.dev540217.app739743.PlaylistManager.extra.FILENAME"); // file name to use if the user requests a save
					// An empty name turns the save off; a null name passes this check, and
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra("com.mivorio.dev540217.app739743.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist playlist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id); return;
					} else if (sourcePlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expander gets the source's id and title, and below its author,
							// image URL, description and info, before tracks from the four
							// resource string arrays are added.
							playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
							if (playlistExpander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] types = resources.getStringArray(typesResId);
								Playlist.PlaylistExpander expander = playlistExpander;
								expander.author = sourcePlaylist.author;
								expander.imageUrl = sourcePlaylist.imageUrl;
								expander.description = sourcePlaylist.description;
								expander.info = sourcePlaylist.info;
								playlist = expander.addTracks(files, titles, descriptions, types).build();
							}
						}
					}
					// A cancel that arrives during addTracks or build is seen here and takes
					// precedence over a built playlist.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						// Expanding cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Broadcast the expanded playlist
						Intent notifyIntent = new Intent();
						notifyIntent.setAction("com.mivorio.dev540217.app739743.Audio258623.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						notifyIntent.putExtra("com.mivorio.dev540217.app739743.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						sendBroadcast(notifyIntent);
						// The save runs after the EXPANDED broadcast, so receivers hear of the
						// expansion before the save result.
						if (saveAfterExpanding) {
							savePlaylist(playlist, fileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev540217.app739743.Audio258623.PlaylistManager.action.SAVE".equals(action)) {
				// Saves whatever playlist is current; if there is none, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String fileName = intent.getStringExtra("com.mivorio.dev540217.app739743.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, fileName);
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Runs on the main thread outside the worker queue, so it can reach the request in
			// progress; stopSelf then leads to onDestroy.
			if ("com.mivorio.dev540217.app739743.Audio258623.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistStorage.LoadState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still passed on and queued, and onHandleIntent matches no action
		// for it.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
