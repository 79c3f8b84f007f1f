package com.mivorio.dev540217.app739743;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.mivorio.dev540217.app739743.Playlist.PlaylistExpander;
import com.mivorio.dev540217.app739743.Playlist.PlaylistStorage;
import com.mivorio.dev540217.app739743.Playlist.PlaylistStorage.LoadState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for managing playlists in a background thread.
 *
 * Supported intent actions:
 *
 *  ACTION_EXPAND
 *  ACTION_LOAD
 *  ACTION_CANCEL
 *  ACTION_SAVE
 */
public class Audio258618_PlaylistManager extends IntentService {

    /**
     * Playlist loader.
     */
    private volatile PlaylistStorage loader;

    /**
     * Playlist expander.
     */
    private volatile PlaylistExpander expander;

    /**
     * Current status of the playlist manager.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Flag indicating that the current operation was cancelled.
     */
    private volatile boolean cancelled;

    /**
     * The name passed to IntentService names the worker thread that runs onHandleIntent, one
     * intent at a time.
     */
    public Audio258618_PlaylistManager() {
        super("Audio258618_PlaylistManager");
    }

    /**
     * Broadcast action indicating that the playlist manager encountered an error.
     */
    public static final String BROADCAST_ERROR = "com.mivorio.dev540217.app739743.Audio258618.PlaylistManager.broadcast.ERROR";

    /**
     * Broadcast action indicating that the playlist has been loaded from storage.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev540217.app739743.Audio258618.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /**
     * Broadcast action indicating that the playlist has been expanded.
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev540217.app739743.Audio258618.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Broadcast action indicating that the playlist failed to be loaded from storage.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev540217.app739743.Audio258618.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Broadcast action indicating that the playlist has been saved to storage.
     */
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev540217.app739743.Audio258618.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Action expand playlist and optionally save the expanded playlist to storage.
     * Expanding the playlist requires that the playlist already be loaded into memory.
     * Loading a playlist is done with {@link #ACTION_LOAD}.
     */
    public static final String ACTION_EXPAND = "com.mivorio.dev540217.app739743.Audio258618.PlaylistManager.action.EXPAND";

    /**
     * Action load playlist from storage. If the playlist is too old then it will not be loaded
     * and the broadcast {@link #BROADCAST_PLAYLIST_NOT_LOADED} will be sent.
     */
    public static final String ACTION_LOAD = "com.mivorio.dev540217.app739743.Audio258618.PlaylistManager.action.LOAD";

    /**
     * Action cancel current task.
     */
    public static final String ACTION_CANCEL = "com.mivorio.dev540217.app739743.Audio258618.PlaylistManager.action.CANCEL";

    /**
     * Action save playlist to storage.
     */
    public static final String ACTION_SAVE = "com.mivorio.dev540217.app739743.Audio258618.PlaylistManager.action.SAVE";

    /**
     * Extra that contains the filename of the playlist that is being loaded from/saved to storage.
     */
    public static final String EXTRA_FILENAME = "com.mivorio.dev540217.app739743.PlaylistManager.extra.FILENAME";

    /**
     * Extra that contains the resource id of the string-array that contains
     * the filenames of each of the playlist items.
     */
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev540217.app739743.PlaylistManager.extra.FILES_RES_ID";

    /**
     * Extra that contains the resource id of the string-array that contains
     * the titles of each of the playlist items.
     */
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev540217.app739743.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * Extra that contains the resource id of the string-array that contains
     * the descriptions of each an item in the playlist.
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev540217.app739743.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * Extra that contains the resource id of the string-array that contains
     * the track types of each of the playlist items.
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev540217.app739743.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    
    /**
     * Extra that contains a flag indicating that the playlist should be automatically saved to
     * the file specified in extra {@link #EXTRA_FILENAME} after it is expanded in
     * {@link #ACTION_EXPAND}.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev540217.app739743.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Extra that contains maximum age in milliseconds of a playlist file that is to be loaded into memory.
     * Loading playlist files that are too old is disabled because the file may be too out of date.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev540217.app739743.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Extra that contains the status of the playlist manager.
     * This extra exists on all broadcasts indicating an error occurred.
     */
    public static final String EXTRA_STATUS = "com.mivorio.dev540217.app739743.PlaylistManager.extra.STATUS";

    /**
     * Optional extra that contains the playlist identifier that is related to a broadcast being sent.
     * This extra may exist on all broadcasts indicating an error occurred.
     */
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev540217.app739743.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * The playlist most recently retrieved from storage or loaded into memory.
     * This is the current playlist.
     */
    private static Playlist currentPlaylist;

    /**
     * Get the current playlist.
     * This is the playlist most recently retrieved from storage or loaded into memory.
     * @return the current playlist or null if no playlist is currently in memory.
     */
    static Playlist getCurrentPlaylist() {
        // Static, so the playlist outlives this service instance, which IntentService stops once
        // its queued intents are done. Reads and writes are not synchronized.
        return currentPlaylist;
    }

    /**
     * Set the current playlist.
     * @param playlist the playlist to make current.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // Replaces the playlist that ACTION_EXPAND and ACTION_SAVE work on.
        currentPlaylist = playlist;
    }

    /**
     * Load a playlist from storage.
     *
     * If the playlist was retrieved from storage but is too old then this method will call
     * {@link #setStatus} with {@link PlaylistStatus#STALE} and return null.
     *
     * If the playlist file was succesfully loaded into memory then this method calls
     * {@link #setStatus} with {@link PlaylistStatus#FRESH} and returns a reference
     * to the playlist loaded in memory.
     *
     * If the playlist was not found in storage then this method calls
     * {@link #setStatus} with {@link PlaylistStatus#NOT_FOUND} and returns null.
     *
     * If there was an error load the playlist from storage then this
     * method calls {@link #setStatus} with {@link PlaylistStatus#ERROR_LOADING} and returns null.
     *
     * @param filename a filename containing the playlist contents.
     * @param maxAgeMillisecs defines the maximum age in milliseconds that a playlist
     * can be before it is considered to be too out-of-date to be loaded. If the value
     * is 0 or negative then the playlist age will not be checked.
     * @return the playlist loaded from storage or null.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new PlaylistStorage();
        if (loader != null) {
            try {
                // The clock is read before loading, so the age is measured from when the load
                // started.
                final long currentTime = System.currentTimeMillis();
                loader.open(this, filename);
                // A load that is cancelled without throwing leaves the status unchanged
                // (LOADING when called from onHandleIntent) and returns null.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: currentTime 100000, timestamp 40000 gives an age of 60000 ms, which
                    // is fresh under the one-day default.
                    final long playlistFileAge = (currentTime - loader.timestamp);
                    // With the check on, a negative age (timestamp later than now) also counts as
                    // stale. maxAgeMillisecs <= 0 skips the check entirely.
                    if ((maxAgeMillisecs > 0) && ((playlistFileAge < 0) || (playlistFileAge > maxAgeMillisecs))) {
                        // playlist is too old so ignore it
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
                // A file that holds no playlist ends the load with ERROR_LOADING.
                if (loader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
            } catch (final FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this catch must stay
                // before the general one.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        // Null on stale, not found, error, cancelled or failed loads. The status tells these
        // apart.
        return playlist;
    }

    /**
     * The status is persisted here so the static is...() helpers can read it without a reference
     * to the service instance.
     */
    private static final String PLAYLIST_MANAGER_PREFS_NAME = "com.mivorio.dev540217.app739743.Audio258618.PlaylistManager";

    private static final String PLAYLIST_MANAGER_PREFS_STATUS = "STATUS";

    /**
     * Read the status of the playlist manager.
     *
     * @return the current status of the playlist manager.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // UNKNOWN is returned when no status has ever been stored.
        final SharedPreferences prefs = context.getSharedPreferences(Audio258618_PlaylistManager.PLAYLIST_MANAGER_PREFS_NAME, Context.MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains(PLAYLIST_MANAGER_PREFS_STATUS))) {
            // The stored text must be the name of a PlaylistStatus constant, because valueOf
            // throws otherwise. Renaming a constant affects values already saved.
            status = PlaylistStatus.valueOf(prefs.getString(Audio258618_PlaylistManager.PLAYLIST_MANAGER_PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }        
        return status;
    }

    /**
     * Save the provided playlist to storage.
     *
     * @param playlist the playlist to save.
     * @param filename the filename of the file to write the playlist to.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist or a null or empty filename writes nothing and reports ERROR_SAVING.
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // SAVING must be set before writing, because onDestroy checks it to avoid cancelling a
        // save in progress.
        setStatus(PlaylistStatus.SAVING);
        loader = new PlaylistStorage(playlist);
        if (loader != null) {
            try {
                loader.write(this, filename);
                // SAVED is stored before the broadcast, so receivers that call readStatus see it.
                setStatus(PlaylistStatus.SAVED);
                final Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(intent);
                return;
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }
        // Reached only when the save threw an IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Set the status of the playlist manager and write it to shared preferences.
     *
     * @param status the current status of the playlist manager.
     */
    private void setStatus(final PlaylistStatus status) {
        // The field is updated first because broadcastError and the not-loaded broadcast read it.
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences(Audio258618_PlaylistManager.PLAYLIST_MANAGER_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(Audio258618_PlaylistManager.PLAYLIST_MANAGER_PREFS_STATUS, status.name());
                // commit() writes synchronously, so readStatus sees the new value as soon as this
                // returns.
                edit.commit();
            }
        }
    }


    /**
     * Broadcast an error.
     *
     * @param filename the filename of the playlist file related to the error.
     * This may be null if a filename is not pertinent.
     * @param playlistId the identifier of the playlist related to the error.
     * This may be null if the playlist does not have an identifier.
     */
    private void broadcastError(final String filename, final String playlistId) {
        // EXTRA_STATUS comes from the status field, so each caller must call setStatus before
        // broadcasting.
        final Intent error = new Intent();
        error.setAction(Audio258618_PlaylistManager.BROADCAST_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra(Audio258618_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null) {
            error.putExtra(Audio258618_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            error.putExtra(Audio258618_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(error);
    }

    /**
     * Is the playlist currently being expanded?
     *
     * @return true if the playlist is currently being expanded.
     */
    static boolean isExpanding(final ContextWrapper context) {
        // Reads the persisted value, which keeps the last status written even after the service
        // has stopped.
        return (Audio258618_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Is the playlist currently being loaded from storage or expanded?
     *
     * @return true if the playlist is currently being loaded or expanded.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus currentStatus = Audio258618_PlaylistManager.readStatus(context);
        return ((currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING));
    }

    /**
     * Is the playlist currently being saved to storage or expanded?
     *
     * @return true if the playlist is currently being saved or expanded.
     */
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus currentStatus = Audio258618_PlaylistManager.readStatus(context);
        return ((currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish. A pending or running load or expansion is
        // cancelled.
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) && ((loader.isPending()) || (loader.isRunning()))) {
                loader.state = LoadState.CANCELLED;
            }
        }
        if ((expander != null) && ((expander.isPending()) || (expander.isRunning()))) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();

            if (Audio258618_PlaylistManager.ACTION_LOAD.equals(action)) {

                Playlist playlist = null;

                // Stored before any work, so isLoadingOrExpanding reports true while loading.
                setStatus(PlaylistStatus.LOADING);
                // The max age default below is 24 × 60 × 60 × 1000 = 86400000 ms. Passing 0 or
                // less disables the age check.
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if ((filename != null) && (!"".equals(filename))) {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // The cancelled flag is set by onStartCommand on the main thread. When it is
                    // set, a playlist that did load is discarded.
                    if ((cancelled)
                        || ((loader != null) && loader.isCancelled())
                        || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            final Intent loaded = new Intent();
                            loaded.setAction(Audio258618_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                            loaded.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist changes only on a successful load, and before the
                            // broadcast, so receivers can read it.
                            currentPlaylist = playlist;
                            loaded.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(loaded);
                        }
                    } else {
                        // EXTRA_STATUS here is STALE, NOT_FOUND, ERROR_LOADING, or LOADING after a
                        // silent cancel or failure.
                        final Intent notLoaded = new Intent();
                        notLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoaded.putExtra(EXTRA_STATUS, status.name());
                        notLoaded.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(notLoaded);
                    }
                } else {
                    // A missing or empty filename.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (Audio258618_PlaylistManager.ACTION_EXPAND.equals(action)) {
                Playlist playlist = null;
                Resources res = null;
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the in-memory playlist, so ACTION_LOAD or setCurrentPlaylist
                // must run first.
                playlist = currentPlaylist;
                if (playlist != null) {
                    // The id is kept because playlist may be set to null below but is still needed
                    // for the error broadcast.
                    final String playlistId = playlist.id;
                    // All four resource ids are needed. A missing extra gives 0, which
                    // getStringArray cannot resolve.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty string turns saving off here. savePlaylist itself rejects a
                    // null filename.
                    final boolean canSaveFile = (!"".equals(filename));
                    final boolean saveAfterExpanding = (intent.getBooleanExtra(Audio258618_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false) && (canSaveFile));
                    // A cancel that arrived before expansion starts skips the work.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        playlist = null; return;
                    } else {
                        if ((playlist != null) && ((res = getResources()) != null)) {
                            // The expander receives id and title here. The other playlist fields
                            // are copied onto it before addTracks.
                            expander = new PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.author = playlist.author;
                                expander.imageUrl = playlist.imageUrl;
                                expander.description = playlist.description;
                                expander.info = playlist.info;
                                // The expanded result replaces the loaded playlist.
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    }

                    // Cancellation during expansion wins over any result build returned.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (playlist != null) {
                            final Intent expanded = new Intent();
                            expanded.setAction(Audio258618_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                            expanded.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist becomes current before the broadcast, so a
                            // later ACTION_SAVE writes the expanded version.
                            currentPlaylist = playlist;
                            expanded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(expanded);
                        }

                        // The save runs after the EXPANDED broadcast, so receivers see EXPANDED
                        // before SAVED or an error. The status then moves on to SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // There is no current playlist to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (Audio258618_PlaylistManager.ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current, loaded or expanded.
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(playlist, filename);
            } else if (Audio258618_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
            
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (Audio258618_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // This runs on the main thread before the intent is queued, so cancellation
                // reaches the task already running on the worker thread.
                cancelled = true;
                if (loader != null) {
                    loader.state = LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf leads to onDestroy, which cancels pending or running load and expansion
                // work.
                stopSelf();
            }
        }
        // The super call queues the intent, so ACTION_CANCEL also reaches onHandleIntent, where it
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

}
