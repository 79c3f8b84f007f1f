/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one queued request at a
 * time, and reports each outcome as a broadcast. onHandleIntent dispatches on the intent action.
 * LOAD reads a stored playlist through PlaylistStorage and accepts it only when fresh. EXPAND
 * rebuilds the current playlist with tracks from string-array resources through PlaylistExpander
 * and can then chain a save, and SAVE writes the current playlist. The accepted playlist is kept
 * in a static field shared with the rest of the package, and each status change is persisted to
 * private SharedPreferences so readStatus and its helpers can report progress from any
 * ContextWrapper. CANCEL is acted on in onStartCommand, which runs before the intent is queued, so
 * it can flag the running store or expander while a request is in progress.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio258621_PlaylistManager extends IntentService {

    /**
     * Actions handled by onHandleIntent; CANCEL reaches it too but does its work in
     * onStartCommand.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev540217.app739743.Audio258621.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev540217.app739743.Audio258621.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev540217.app739743.Audio258621.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev540217.app739743.Audio258621.PlaylistManager.action.CANCEL";

    /**
     * Result broadcasts; each one adds the default category, and NOT_LOADED and ERROR carry the
     * status name in EXTRA_STATUS.
     */
    private static final String BCAST_PLAYLIST_LOADED = "com.mivorio.dev540217.app739743.Audio258621.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev540217.app739743.Audio258621.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BCAST_PLAYLIST_EXPANDED = "com.mivorio.dev540217.app739743.Audio258621.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BCAST_PLAYLIST_SAVED = "com.mivorio.dev540217.app739743.Audio258621.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BCAST_ERROR = "com.mivorio.dev540217.app739743.Audio258621.PlaylistManager.broadcast.ERROR";

    /**
     * Keys shared by request intents and result broadcasts; FILENAME names the file to load or
     * save and also the target of a save after expanding.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev540217.app739743.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.mivorio.dev540217.app739743.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev540217.app739743.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev540217.app739743.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev540217.app739743.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev540217.app739743.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev540217.app739743.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev540217.app739743.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev540217.app739743.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * 24 hours: 1000 ms × 60 × 60 × 24 = 86,400,000 ms, used when a LOAD intent gives no max age.
     */
    private static final long PLAYLIST_DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Status is persisted in this private preferences file so other components can query it
     * through readStatus without binding to the service.
     */
    private static final String PREFS_NAME = "com.mivorio.dev540217.app739743.Audio258621.PlaylistManager";
    private static final String STATUS_PREF_KEY = "STATUS";

    /**
     * Volatile because the worker thread writes these while onStartCommand and onDestroy read them
     * on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistStorage playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set by a CANCEL intent and checked by the LOAD and EXPAND handling.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives each service instance; replaced after a successful load or expand and
     * read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets package code supply the playlist that later EXPAND and SAVE requests act on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public Audio258621_PlaylistManager() {
        // The name is given to the IntentService worker thread.
        super("Audio258621_PlaylistManager");
    }

    /**
     * Returns null unless a fresh playlist was read. The reason is left in status: STALE,
     * NOT_FOUND, ERROR_LOADING (also a failed open), or still LOADING if the open was cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist result = null;
        // Stored in the field so a CANCEL or onDestroy on the main thread can mark this store
        // cancelled while open is still running.
        playlistStore = new Playlist.PlaylistStorage();
        if (playlistStore != null) {
            try {
                // Taken before open, so time spent opening does not count toward the playlist's
                // age.
                long now =System.currentTimeMillis();
                playlistStore.open(this, filename);
                if( playlistStore.isCancelled() || playlistStore.hasFailed() ) {
                    ; // do nothing
                } else {
                    // a saved playlist older than maxAgeMilliSecs (or dated in the future) is stale
                    long age = now - playlistStore.timestamp;
                    // Example: with maxAge 86,400,000 and a timestamp 30 hours old, age is
                    // 108,000,000 > maxAge, so the status becomes STALE and nothing is read; a
                    // maxAge of 0 or less turns the age check off.
                    if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = playlistStore.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
                // A file that holds no playlist ends the load with ERROR_LOADING.
                if( playlistStore.hasFailed() )
                    setStatus(PlaylistStatus.ERROR_LOADING);
            } catch (FileNotFoundException fnfe) {
                // Must come before the IOException catch because FileNotFoundException is its
                // subclass.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioex) {
                ioex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Persisted before any reading so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, PLAYLIST_DEFAULT_MAX_AGE_MILLISECS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // Cancellation is checked first, so a cancelled load never replaces
                    // currentPlaylist even when a playlist was read.
                    if (cancelled || (playlistStore != null && playlistStore.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if ( playlist != null ) {
                        if (playlist != null) {
                            Intent bci = new Intent();
                            bci.setAction(BCAST_PLAYLIST_LOADED);
                            bci.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before the broadcast so receivers can fetch the new playlist
                            // with getCurrentPlaylist.
                            currentPlaylist = playlist;

                            bci.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(bci);
                        }
                    } else {
                        Intent bci = new Intent();
                        bci.setAction(BCAST_PLAYLIST_NOT_LOADED);
                        bci.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why nothing was loaded, for example STALE or
                        // NOT_FOUND.
                        bci.putExtra(EXTRA_STATUS, status.name());
                        bci.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(bci);
                    }
                } else {
                    // Reached when the filename extra is missing or empty.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                String playlistId = null;
                Playlist playlist = null;
                Playlist current = getCurrentPlaylist();
                if ( current != null) {
                    playlistId = current.id;

                    // Each array resource id comes from the extras and is 0 when absent.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String saveAfterFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns the save off whatever the flag says; a null filename
                    // passes this test, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfter = !"".equals(saveAfterFilename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // Returns before any expander is built, so currentPlaylist is kept.
                        broadcastError(null, current.id); return;
                    } else {
                        if (current != null) {
                            Resources res = this.getResources();
                            if (res != null) {
                                // The new expander starts from the current playlist's id and
                                // title; assigning the field lets a CANCEL reach it during
                                // addTracks.
                                playlistExpander = new Playlist.PlaylistExpander(current.id, current.title);
                                if (playlistExpander != null) {
                                    String[] files 			= res.getStringArray(filesResId);
                                    String[] titles 		= res.getStringArray(titlesResId);
                                    String[] descriptions 	= res.getStringArray(descriptionsResId);
                                    String[] trackTypes 		= res.getStringArray(trackTypesResId);
                                    // carry the playlist's own details over to the expanded playlist
                                    playlistExpander.author 		= current.author;
                                    playlistExpander.info 	= current.info;
                                    playlistExpander.description 			= current.description;
                                    playlistExpander.imageUrl 			= current.imageUrl;
                                    // addTracks returns the expander, so build yields the new
                                    // playlist in one chain.
                                    playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // A cancel that arrives during the build discards its result and leaves
                    // currentPlaylist unchanged.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent bci = new Intent();
                            bci.setAction(BCAST_PLAYLIST_EXPANDED);
                            bci.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;

                            bci.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(bci);
                        }
                        // The save runs after the EXPANDED broadcast, so the status then moves on
                        // to SAVING and then SAVED or ERROR_SAVING.
                        if( saveAfter ) {
                            savePlaylist(playlist, saveAfterFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Reached when there is no current playlist to expand; the error carries no
                    // id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds; a null playlist goes to the error path in
                // savePlaylist.
                Playlist playlist = getCurrentPlaylist();
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Writes the playlist and broadcasts SAVED; null or empty arguments and write failures all
     * fall through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the field so onDestroy, seeing SAVING status, leaves this store alone.
            playlistStore = new Playlist.PlaylistStorage(playlist);
            if (playlistStore == null) {
                return;
            }
            try {
                playlistStore.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent bci = new Intent();
                bci.setAction(BCAST_PLAYLIST_SAVED);
                bci.addCategory(Intent.CATEGORY_DEFAULT);
                bci.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(bci);
                // Returns so the error steps below run only when the arguments were rejected or
                // write threw.
                return;
            } catch (IOException ioex) {
                ioex.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            final String action = intent.getAction();
            if( ACTION_CANCEL.equals(action) ) {
                cancelled = true;
                if( playlistStore != null ) {
                    playlistStore.state = Playlist.PlaylistStorage.LoadState.CANCELLED;
                }
                if( playlistExpander != null ) {
                    playlistExpander.cancel();
                }
                stopSelf();     // call to stopSelf should still result in onDestroy being called
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Updates the field for broadcasts and onDestroy, then commits synchronously so a readStatus
     * call in another component sees the new value at once.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences( PREFS_NAME
                , Context.MODE_PRIVATE);
        if( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();
            if( editor != null ) {
                editor.putString( STATUS_PREF_KEY, status.name() );
                editor.commit();
            }
        }
    }

    /**
     * Reports the current status field, so each caller sets the status before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent bci = new Intent();
        bci.setAction(BCAST_ERROR);
        bci.addCategory(Intent.CATEGORY_DEFAULT);
        bci.putExtra(EXTRA_STATUS, status.name());
        if( filename != null ) {
            bci.putExtra(EXTRA_FILENAME, filename );
        }
        if( playlistId != null ) {
            bci.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(bci);
    }

    /**
     * Gives UNKNOWN when no status has been stored yet; otherwise the stored name maps back to its
     * PlaylistStatus.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences( PREFS_NAME
                , Context.MODE_PRIVATE);
        if( prefs != null ) {
            if( prefs.contains(STATUS_PREF_KEY)) {
                result = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    /**
     * True while a load or an expand is in progress, going by the last persisted status.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * True while a save or an expand is in progress, since an expand may go on to save.
     */
    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A store writing during SAVING is not cancelled; any other store that is pending or
        // running is marked cancelled.
        if( status == PlaylistStatus.SAVING ) {
            // a save in progress is not cancelled
        } else {
            if( playlistStore != null ) {
                if( playlistStore.isPending() || playlistStore.isRunning() ) {
                    playlistStore.state = Playlist.PlaylistStorage.LoadState.CANCELLED;
                }
            }
        }


        // expanding is cancelled too
        if( playlistExpander != null ) {
            // Only a pending or running expander is cancelled; one that has finished is left as it
            // is.
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }



        // Called last, after the store and expander have been flagged.
        super.onDestroy();

    }
}
