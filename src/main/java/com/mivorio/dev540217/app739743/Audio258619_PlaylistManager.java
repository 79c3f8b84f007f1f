/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome by broadcast. Each step writes a status both to the volatile mStatus
 * field and to shared preferences under "STATUS", so other components can poll it through the
 * static query methods without a service instance. A successful load or expansion stores its
 * playlist in a static field, which later EXPAND and SAVE requests read. CANCEL is acted on in
 * onStartCommand on the calling thread, so it can reach a loader or expander already running on
 * the worker thread.
 */
package com.mivorio.dev540217.app739743;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio258619_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives any one service instance while the process lives; it is replaced only
	 * after a successful load or expansion.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Set by CANCEL in onStartCommand and never cleared in this instance, so every later LOAD or
	 * EXPAND handled by it ends as cancelled.
	 */
	private volatile boolean mCancelled;
	/**
	 * These fields are volatile because onStartCommand and onDestroy write or read them on the
	 * main thread while onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistStorage mLoader;
	private volatile Playlist.PlaylistExpander mExpander;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	
	/**
	 * Reads the persisted status rather than mStatus, so it answers correctly from any component
	 * holding a context.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus lastStatus = getStatus(context);
		return lastStatus == PlaylistStatus.LOADING || lastStatus == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus lastStatus = getStatus(context);
		return lastStatus == PlaylistStatus.SAVING || lastStatus == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		final PlaylistStatus lastStatus = getStatus(context);
		return lastStatus == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet; a stored string that is not a constant
	 * name makes valueOf throw.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPref = context.getSharedPreferences("com.mivorio.dev540217.app739743.Audio258619.PlaylistManager", MODE_PRIVATE); 
        if(sharedPref != null && sharedPref.contains("STATUS")) {
			result = PlaylistStatus.valueOf(
					sharedPref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
	}
	
	
	public Audio258619_PlaylistManager() {
		super("Audio258619_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// if the application is just saving the playlist (possibly just expanded)
		// then we need to let all of the loading and saving to take place before shutting down
		if(mStatus != PlaylistStatus.SAVING && mLoader != null && (mLoader.isPending() || mLoader.isRunning())) {
			mLoader.state = Playlist.PlaylistStorage.LoadState.CANCELLED;
		}
		// attempt to cleanup expanding nicely
		if(mExpander != null && (mExpander.isPending() || mExpander.isRunning())) {
			mExpander.cancel();
		}
		
		super.onDestroy();
	}

	private Playlist loadPlaylist(String fileName, long ageMillisecs) {
		Playlist result = null;
		// Published to mLoader before open so a CANCEL or onDestroy arriving mid-load can mark
		// this storage cancelled.
		Playlist.PlaylistStorage storage = mLoader = new Playlist.PlaylistStorage();
		if(storage != null) {
			try {
				long now = System.currentTimeMillis();
				storage.open(this, fileName);
				if(!storage.isCancelled() &&
					!storage.hasFailed()) {
					long diff = now - storage.timestamp;
					// A zero or negative age turns the check off. With the default one-day limit,
					// a file stamped 25 hours earlier gives diff 90000000 > 86400000, so it is
					// STALE and is never read; a timestamp later than now is also treated as
					// stale.
					if(ageMillisecs > 0 && (diff < 0 || diff > ageMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						result = storage.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				// A file that holds no playlist ends the load with ERROR_LOADING.
				if(storage.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch(FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	/**
	 * Succeeds only with a non-null playlist and a non-empty file name; any other input, or an
	 * IOException from write, ends as ERROR_SAVING with an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if(playlist != null &&
			fileName != null &&
			!"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			mLoader = new Playlist.PlaylistStorage(playlist);
			if(mLoader == null) {
				return;
			}
			try {
				mLoader.write(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.mivorio.dev540217.app739743.Audio258619.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.mivorio.dev540217.app739743.PlaylistManager.extra.FILENAME", fileName);
				sendBroadcast(broadcastIntent);
				return;
			}
			catch(IOException e) {
				e.printStackTrace();
			}
		}
		// invalid arguments or a failed save
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
	/**
	 * commit writes synchronously, so the persisted status is already visible to getStatus when
	 * the broadcast that follows is received.
	 */
	private void setStatus(PlaylistStatus status) {
		mStatus = status;
		final SharedPreferences sharedPref = getSharedPreferences("com.mivorio.dev540217.app739743.Audio258619.PlaylistManager", MODE_PRIVATE); 
        if(sharedPref != null) {
			final SharedPreferences.Editor editor = sharedPref.edit();
			if(editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
        }
	}
	
	/**
	 * The error intent carries mStatus, so every caller sets the failure status before calling
	 * this.
	 */
	private void broadcastError(String fileName, String playlistID) {
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.mivorio.dev540217.app739743.Audio258619.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.mivorio.dev540217.app739743.PlaylistManager.extra.STATUS", mStatus.name());
		if(fileName != null) {
			errorIntent.putExtra("com.mivorio.dev540217.app739743.PlaylistManager.extra.FILENAME", fileName);
		}
		if(playlistID != null) {
			errorIntent.putExtra("com.mivorio.dev540217.app739743.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		}
		sendBroadcast(errorIntent);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev540217.app739743.Audio258619.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra("com.mivorio.dev540217.app739743.PlaylistManager.extra.FILENAME");
				// Without the extra, a file older than one day (86400000 ms) counts as stale.
				final long maxAge = intent.getLongExtra("com.mivorio.dev540217.app739743.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (fileName != null && !"".equals(fileName)) {
					Playlist newPlaylist = loadPlaylist(fileName, maxAge);
					
					// Any cancel flag set during the load wins over whatever loadPlaylist
					// returned, including a playlist that was read successfully.
					if (mCancelled || mLoader != null && mLoader.isCancelled() ||
						mExpander != null && mExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					else {
						// Status here is STALE, NOT_FOUND or ERROR_LOADING.
						if (newPlaylist == null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev540217.app739743.Audio258619.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra("com.mivorio.dev540217.app739743.PlaylistManager.extra.STATUS", mStatus.name());
							broadcastIntent.putExtra("com.mivorio.dev540217.app739743.PlaylistManager.extra.FILENAME", fileName);
							sendBroadcast(broadcastIntent);
						} else {
							if(newPlaylist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.mivorio.dev540217.app739743.Audio258619.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

								// save the loaded playlist on success
								setCurrentPlaylist(newPlaylist);
								broadcastIntent.putExtra("com.mivorio.dev540217.app739743.PlaylistManager.extra.FILENAME", fileName);
								sendBroadcast(broadcastIntent);
							}
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			}
			else if ("com.mivorio.dev540217.app739743.Audio258619.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = Audio258619_PlaylistManager.getCurrentPlaylist();
				if(playlist != null) {
					String playlistID = playlist.id;
					// Each ID names a string-array resource; the four arrays are handed together
					// to addTracks.
					int filesResID = intent.getIntExtra("com.mivorio.dev540217.app739743.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResID = intent.getIntExtra("com.mivorio.dev540217.app739743.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResID = intent.getIntExtra("com.mivorio.dev540217.app739743.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResID = intent.getIntExtra("com.mivorio.dev540217.app739743.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String fileName = intent.getStringExtra("com.mivorio.dev540217.app739743.PlaylistManager.extra.FILENAME");
					boolean saveAfterExpanding = false;
					// A missing file name passes this test, since "" does not equal null; the
					// later save then fails with ERROR_SAVING.
					if(!"".equals(fileName) &&
						intent.getBooleanExtra("com.mivorio.dev540217.app739743.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
						saveAfterExpanding = true;
					}

					Playlist newPlaylist = null;
					// Checked before any resources are read, so a cancel that arrived earlier
					// skips the expansion entirely.
					if (mCancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id); return;
					}
					else {
						if (playlist != null) {
							Resources resources = getResources();
							if (resources != null) {
								if(null != (mExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title))){
									String[] files = resources.getStringArray(filesResID);
									String[] titles = resources.getStringArray(titlesResID);									
									String[] descriptions = resources.getStringArray(descriptionsResID);									
									String[] trackTypes = resources.getStringArray(trackTypesResID);									
									// The expander carries over the current playlist's id, title,
									// description, image URL, author and info, so the built
									// playlist keeps them alongside the added tracks.
									Playlist.PlaylistExpander newExpander = mExpander;
									newExpander.description = playlist.description;
									newExpander.imageUrl = playlist.imageUrl;
									newExpander.author = playlist.author;
									newExpander.info = playlist.info;
									newPlaylist = newExpander.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					
					// A cancel that reached the expander while it was building wins over the built
					// result, and currentPlaylist stays unchanged.
					if(mExpander != null && mExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					}
					else {
						if(newPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							if(newPlaylist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.mivorio.dev540217.app739743.Audio258619.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								
								// save the expanded playlist on success
								setCurrentPlaylist(newPlaylist);
								broadcastIntent.putExtra("com.mivorio.dev540217.app739743.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
								sendBroadcast(broadcastIntent);
							}
							// Runs after PLAYLIST_EXPANDED is sent, so the status moves EXPANDED,
							// then SAVING, then SAVED or ERROR_SAVING.
							if(saveAfterExpanding) {
								savePlaylist(newPlaylist, fileName);
							}
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistID);
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.mivorio.dev540217.app739743.Audio258619.PlaylistManager.action.SAVE".equals(action)) {
				// Saves whatever the last load or expansion stored; if none has succeeded in this
				// process the playlist is null and the result is ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String fileName = intent.getStringExtra("com.mivorio.dev540217.app739743.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, fileName);
			}
			else if ("com.mivorio.dev540217.app739743.Audio258619.PlaylistManager.action.CANCEL".equals(action)) {
				// cancel requests are handled in onStartCommand
			}
		}
	}
	
	/**
	 * Runs on the main thread before the intent is queued, which lets CANCEL reach work in
	 * progress that onHandleIntent, being busy, could not. After stopSelf the intent is still
	 * passed to super and queued, and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev540217.app739743.Audio258619.PlaylistManager.action.CANCEL".equals(action)) {
				// capture cancel requests
				mCancelled = true;
				
				// terminate loading or expanding if necessary
				if(mLoader != null) {
					// The state is set directly on the storage rather than through a method,
					// matching how onDestroy stops a load.
					mLoader.state = Playlist.PlaylistStorage.LoadState.CANCELLED;
				}
				if(mExpander != null) {
					mExpander.cancel();
				}
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId); 
	}
}
