package com.mivorio.dev540217.app739743;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.mivorio.dev540217.app739743.Playlist.PlaylistExpander;
import com.mivorio.dev540217.app739743.Playlist.PlaylistStorage;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles LOAD, EXPAND, SAVE and CANCEL intents one at a time on a worker thread. The status is
 * persisted in shared preferences so other components can query it through the static getters.
 */
public class Audio258625_PlaylistManager extends IntentService
{
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistStorage playlistFile;
	private volatile PlaylistExpander playlistExpander;

	/**
	 * The name is given to the IntentService worker thread.
	 */
	public Audio258625_PlaylistManager() { super("Audio258625_PlaylistManager"); }

	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	/**
	 * Loads a playlist from a file.
	 * 
	 * @param filename the name of the file.
	 * @param maxAge the maximum age of the file in milliseconds.
	 * @return the playlist that was loaded, or null if the file
	 * is out of date, does not exist, or cannot be loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist result = null;
		playlistFile = new PlaylistStorage();
		if (playlistFile != null)
		{
			try
			{
				// The time is taken before loading, so the load time does not count toward the
				// file's age.
				long now = System.currentTimeMillis();
				playlistFile.open(this, filename);
				if (!playlistFile.isCancelled() &&
					!playlistFile.hasFailed())
				{
					long age = now - playlistFile.timestamp;
					// A maxAge of zero or less means no age limit. A negative age, meaning a
					// timestamp in the future, counts as stale. Example: with maxAge 86400000, a
					// file saved 172800000 ms ago is STALE and null is returned.
					if (maxAge <= 0 ||
						(age >= 0 && age <= maxAge))
					{
						result = playlistFile.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				// A file that holds no playlist ends the load with ERROR_LOADING.
				if (playlistFile.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch (FileNotFoundException fnfe) { setStatus(PlaylistStatus.NOT_FOUND); }
			catch (IOException ioe) { ioe.printStackTrace(); setStatus(PlaylistStatus.ERROR_LOADING); }
		}
		return(result);
	}

	/**
	 * Returns the load status for a context wrapper.
	 * @param cw a context wrapper.
	 * @return a PlaylistStatus value.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw)
	{
		// If no status has ever been stored, the result is UNKNOWN.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences("com.mivorio.dev540217.app739743.Audio258625.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains("STATUS"))
			{
				// Names are written only by setStatus via name(). valueOf throws if a stored name
				// no longer matches a constant, so renaming a PlaylistStatus constant affects values
				// already persisted.
				result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return(result);
	}

	/**
	 * Sets the current playlist.
	 * @param playlist the playlist to set as current, or null.
	 */
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

	/**
	 * Save a playlist to file.
	 * @param playlist a Playlist object.
	 * @param filename the target file.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean ok = false;
		if (playlist != null &&
			filename != null &&
			!"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new PlaylistStorage(playlist);
			if (playlistFile != null)
			{
				try
				{
					playlistFile.write(this, filename);
					ok = true;
					setStatus(PlaylistStatus.SAVED);
					Intent outgoingIntent = new Intent();
					outgoingIntent.setAction("com.mivorio.dev540217.app739743.Audio258625.PlaylistManager.broadcast.PLAYLIST_SAVED");
					outgoingIntent.addCategory(Intent.CATEGORY_DEFAULT);
					outgoingIntent.putExtra("com.mivorio.dev540217.app739743.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(outgoingIntent);
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		// The status must be set before broadcastError, which copies the current status into the
		// STATUS extra. A null or empty filename, or a null playlist, also ends up here.
		if (!ok) { setStatus(PlaylistStatus.ERROR_SAVING); broadcastError(filename, null); }
	}

	/**
	 * Sets the load status to a specific value and persist it
	 * in shared preferences.
	 * @param status a PlaylistStatus value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app739743.Audio258625.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so the persisted status is already in place before
				// any broadcast that follows.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts an error intent. This indicates that during some
	 * operation, for example load or save, an error occurred.
	 * @param filename the name of the file associated with the operation or null.
	 * @param playlistId the playlist ID associated with the operation or null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent outgoingIntent = new Intent();
		outgoingIntent.setAction("com.mivorio.dev540217.app739743.Audio258625.PlaylistManager.broadcast.ERROR");
		outgoingIntent.addCategory(Intent.CATEGORY_DEFAULT);
		outgoingIntent.putExtra("com.mivorio.dev540217.app739743.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) { outgoingIntent.putExtra("com.mivorio.dev540217.app739743.PlaylistManager.extra.FILENAME", filename); }
		if (playlistId != null) { outgoingIntent.putExtra("com.mivorio.dev540217.app739743.PlaylistManager.extra.PLAYLIST_ID", playlistId); }
		sendBroadcast(outgoingIntent);
	}

	/**
	 * Returns true if the load status for a context wrapper
	 * is expanding.
	 * @param cw a context wrapper.
	 * @return true if expanding.
	 */
	static boolean isExpanding(ContextWrapper cw)
	{
		return(getStatus(cw) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns true if the load status for a context wrapper
	 * is either loading or expanding.
	 * @param cw a context wrapper.
	 * @return true if loading or expanding.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper cw)
	{
		boolean result = false;
		PlaylistStatus status = getStatus(cw);
		if (status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING)
		{
			result = true;
		}
		return(result);
	}

	/**
	 * Returns true if the load status for a context wrapper
	 * is either saving or expanding.
	 * 
	 * @param cw a context wrapper.
	 * @return true if saving or expanding.
	 */
	static boolean isSavingOrExpanding(ContextWrapper cw)
	{
		boolean result = false;
		PlaylistStatus status = getStatus(cw);
		if (status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING)
		{
			result = true;
		}
		return(result);
	}

	/*
	 * Service methods.
	 */

	@Override
	public void onCreate() { super.onCreate(); }

	@Override
	public void onDestroy()
	{
		/*
		 * A file operation is not cancelled while
		 * a save is in progress.
		 */

		if (status != PlaylistStatus.SAVING)
		{
			if (playlistFile != null &&
				(playlistFile.isPending() ||
					playlistFile.isRunning()))
			{
				playlistFile.state = PlaylistStorage.LoadState.CANCELLED;
			}
		}
		if (playlistExpander != null &&
			(playlistExpander.isPending() ||
				playlistExpander.isRunning()))
		{
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if ("com.mivorio.dev540217.app739743.Audio258625.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra("com.mivorio.dev540217.app739743.PlaylistManager.extra.FILENAME");
				// The default age limit is 86400000 ms, which is 24 hours.
				long maxAge = intent.getLongExtra("com.mivorio.dev540217.app739743.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked after loading and wins over a loaded playlist, which
					// is then discarded.
					if (cancelled ||
						(playlistFile != null &&
							playlistFile.isCancelled()) ||
						(playlistExpander != null &&
							playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							Intent outgoingIntent = new Intent();
							outgoingIntent.setAction("com.mivorio.dev540217.app739743.Audio258625.PlaylistManager.broadcast.PLAYLIST_LOADED");
							outgoingIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced before the broadcast, so receivers
							// calling getCurrentPlaylist see the new one.
							currentPlaylist = playlist;
							outgoingIntent.putExtra("com.mivorio.dev540217.app739743.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(outgoingIntent);
						}
					}
					else
					{
						Intent outgoingIntent = new Intent();
						outgoingIntent.setAction("com.mivorio.dev540217.app739743.Audio258625.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						outgoingIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// STATUS tells receivers why nothing was loaded, for example STALE or
						// NOT_FOUND.
						outgoingIntent.putExtra("com.mivorio.dev540217.app739743.PlaylistManager.extra.STATUS", status.name());
						outgoingIntent.putExtra("com.mivorio.dev540217.app739743.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(outgoingIntent);
					}
				}
			}
			else if ("com.mivorio.dev540217.app739743.Audio258625.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;

				/*
				 * There should be a current playlist,
				 * and this is what we'll be building
				 * on top of.
				 */

				Playlist current = currentPlaylist;
				if (current != null)
				{
					// The ID is kept from the source playlist so that error broadcasts name the
					// playlist being expanded.
					String playlistId = current.id;
					// Each resource ID defaults to 0 when its extra is absent.
					int filesId = intent.getIntExtra("com.mivorio.dev540217.app739743.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesId = intent.getIntExtra("com.mivorio.dev540217.app739743.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsId = intent.getIntExtra("com.mivorio.dev540217.app739743.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesId = intent.getIntExtra("com.mivorio.dev540217.app739743.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					String filename = intent.getStringExtra("com.mivorio.dev540217.app739743.PlaylistManager.extra.FILENAME");

					boolean saveAfterExpanding = false;
					// A null filename passes this test. In that case savePlaylist reports
					// ERROR_SAVING.
					if (!"".equals(filename) &&
						intent.getBooleanExtra("com.mivorio.dev540217.app739743.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
					{
						saveAfterExpanding = true;
					}

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id); return;
					}
					else
					{
						if (current != null)
						{
							Resources resources = getResources();
							if (resources != null)
							{
								playlistExpander = new PlaylistExpander(current.id, current.title);
								if (playlistExpander != null)
								{
									String[] files = resources.getStringArray(filesId);
									String[] titles = resources.getStringArray(titlesId);
									String[] descriptions = resources.getStringArray(descriptionsId);
									String[] trackTypes = resources.getStringArray(trackTypesId);

									playlistExpander.author = current.author;
									playlistExpander.description = current.description;
									playlistExpander.imageUrl = current.imageUrl;
									playlistExpander.info = current.info;
									playlist = playlistExpander
										.addTracks(files, titles, descriptions, trackTypes)
										.build();
								}
							}
						}
					}

					// A cancelled expander is reported as cancelled even if build returned a
					// playlist.
					if ((playlistExpander != null &&
						playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null)
						{
							Intent outgoingIntent = new Intent();
							outgoingIntent.setAction("com.mivorio.dev540217.app739743.Audio258625.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							outgoingIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							outgoingIntent.putExtra("com.mivorio.dev540217.app739743.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(outgoingIntent);
						}
						// The save runs only after EXPANDED has been broadcast. The status then
						// moves on to SAVING and SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
						{
							savePlaylist(playlist, filename);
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
					/*
					 * No current playlist to expand.
					 */
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.mivorio.dev540217.app739743.Audio258625.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// If there is no current playlist, savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev540217.app739743.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.mivorio.dev540217.app739743.Audio258625.PlaylistManager.action.CANCEL".equals(action))
			{
				/*
				 * There is nothing to do here - cancelling
				 * is handled in onStartCommand instead.
				 */
			}
		}
	}

	/**
	 * Runs on the main thread as soon as the intent arrives, while onHandleIntent may still be
	 * busy on the worker thread. This is why CANCEL is handled here and why the shared fields are
	 * volatile.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if ("com.mivorio.dev540217.app739743.Audio258625.PlaylistManager.action.CANCEL".equals(action))
			{
				/*
				 * This intent may interrupt another
				 * long-running intent, for example
				 * one to load a playlist file. So we
				 * do the job here before those
				 * intents complete.
				 */

				cancelled = true;

				if (playlistFile != null)
				{
					playlistFile.state = PlaylistStorage.LoadState.CANCELLED;
				}

				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}

				stopSelf();
			}
		}
		// The CANCEL intent is still queued as usual, and onHandleIntent then ignores it.
		return(super.onStartCommand(intent, flags, startId));
	}
}
