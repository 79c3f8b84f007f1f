/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a broadcast. It mirrors every status change into shared preferences,
 * so other components can query progress through the static isLoading, isExpanding and isSaving
 * helpers. LOAD reads a stored playlist and accepts it only if its timestamp is within the
 * requested age. EXPAND builds a full playlist from the static current playlist plus four
 * string-array resources, and SAVE writes the current playlist to internal storage. Cancellation
 * arrives on the main thread through onStartCommand and reaches the worker through the volatile
 * cancelRequested flag, the storage object and the expander.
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
 * An [IntentService] subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio258624_PlaylistManager extends IntentService {

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Called when a service request has been received.
     * A cancel request is handled here at once, before any queued work is processed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a CANCEL reaches
        // work already in progress instead of waiting behind it.
        if ((null != intent) && "com.mivorio.dev540217.app739743.Audio258624.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            // onHandleIntent reads this flag after a load returns and before an expansion starts.
            cancelRequested = true;
            if (playlistFile != null) {
                // The worker thread checks this state through isCancelled() once open returns.
                playlistFile.state = Playlist.PlaylistStorage.LoadState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // Stopping the service leads to onDestroy, which cancels any storage or expander work
            // that is still pending or running.
            this.stopSelf();
        }
        // The CANCEL intent is still handed to the superclass and queued, and onHandleIntent then
        // ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Android onDestroy, called when the service is being destroyed.
     * Cancels any playlist loading or expanding that is still in progress.
     */
    @Override
    public void onDestroy() {
        // Loading is interrupted only when the status is not SAVING, because during a save
        // playlistFile holds the storage object used for the write.
        if ((status != PlaylistStatus.SAVING) && (playlistFile != null) && (playlistFile.isPending() || playlistFile.isRunning())) {
            // interrupt playlist loading
            playlistFile.state = Playlist.PlaylistStorage.LoadState.CANCELLED;
        }
        if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Static, so the playlist outlives a single service instance. LOAD and EXPAND replace it,
     * while EXPAND and SAVE read it, and callers reach it through getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public Audio258624_PlaylistManager() {
        // The name given to the superclass names the worker thread. The in-memory status starts as
        // UNKNOWN without calling setStatus, so the persisted status is left as it was.
        super("Audio258624_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Loads a playlist from a private internal file, unless it is older than the given age.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        Playlist loadedPlaylist = null;
        playlistFile = new Playlist.PlaylistStorage();
        if (playlistFile != null) {
            try {
                // The time is taken before open, so time spent opening the file does not count
                // toward the file's age.
                long now = System.currentTimeMillis();
                playlistFile.open(this, fileName);
                // check to see if we need to update the playlist
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    long age = now - playlistFile.timestamp;
                    // A zero or negative maxAgeMillisecs turns off the age check. With the one-day
                    // default of 86,400,000 ms, a file written two hours ago has an age of
                    // 7,200,000 and is read as FRESH. One written 25 hours ago is STALE and yields
                    // null, and so does a timestamp later than now, which gives a negative age.
                    if ((maxAgeMillisecs <= 0) || ((age >= 0) && (age <= maxAgeMillisecs))) {
                        loadedPlaylist = playlistFile.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                // A file that holds no playlist ends the load with ERROR_LOADING.
                if (playlistFile.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
            }
            catch (FileNotFoundException e) {
                // A missing file returns null with NOT_FOUND, and onHandleIntent then reports it
                // in a PLAYLIST_NOT_LOADED broadcast.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    /**
     * Saves the current playlist to a private internal file.
     * @param playlistToSave The playlist to save.
     * @param fileName The name of the file to save to (in internal storage).
     */
    private void savePlaylist(Playlist playlistToSave, String fileName) {
        // A null playlist, a null file name and an empty file name all skip the write and end in
        // ERROR_SAVING.
        boolean notSaved = ((playlistToSave == null) || (fileName == null) || "".equals(fileName));
        if (!notSaved) {
            setStatus(PlaylistStatus.SAVING);
            // The storage object is stored in the shared field while status is SAVING, which stops
            // onDestroy from treating it as a load to cancel.
            playlistFile = new Playlist.PlaylistStorage(playlistToSave);
            if (playlistFile != null) {
                try {
                    playlistFile.write(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction("com.mivorio.dev540217.app739743.Audio258624.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.mivorio.dev540217.app739743.PlaylistManager.extra.FILENAME", fileName);
                    this.sendBroadcast(intent);
                }
                catch (IOException e) {
                    e.printStackTrace();
                    // A failed write joins the invalid-input path, so both end in ERROR_SAVING and
                    // an ERROR broadcast that carries the file name.
                    notSaved = true;
                }
            }
        }
        if (notSaved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * These fields are volatile because the worker thread writes them while onStartCommand and
     * onDestroy read them on the main thread.
     */
    private volatile Playlist.PlaylistStorage playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;

    private volatile PlaylistStatus status;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlistToSet) {
        currentPlaylist = playlistToSet;
    }

    /**
     * Reads the last status that setStatus persisted, so it works without a running service
     * instance. A stored string that is not a constant name makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readSavedStatus(ContextWrapper context) {
        PlaylistStatus savedStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences("com.mivorio.dev540217.app739743.Audio258624.PlaylistManager", Context.MODE_PRIVATE);
        if ((preferences != null) && preferences.contains("STATUS")) {
            savedStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return savedStatus;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus savedStatus = readSavedStatus(context);
        // EXPANDING also counts as loading.
        return ((savedStatus == PlaylistStatus.LOADING) || (savedStatus == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus savedStatus = readSavedStatus(context);
        return (savedStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus savedStatus = readSavedStatus(context);
        // EXPANDING counts as saving too, so during an expansion that may end in a save, both
        // isLoading and isSaving return true.
        return ((savedStatus == PlaylistStatus.SAVING) || (savedStatus == PlaylistStatus.EXPANDING));
    }

    private volatile boolean cancelRequested;

    /**
     * Sets status of the playlist manager.
     * @param newStatus new status
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The in-memory copy feeds the STATUS extra of broadcasts. The preference copy serves
        // readSavedStatus, and commit writes it before setStatus returns.
        status = newStatus;
        // try to update persistent preference
        SharedPreferences sharedPreferences = this.getSharedPreferences("com.mivorio.dev540217.app739743.Audio258624.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends broadcast notification of an error.
     * @param fileName The file that was used to save the playlist, if any.
     * @param playlistId The playlist ID.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev540217.app739743.Audio258624.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The STATUS extra comes from the field, so callers must set the final status before
        // calling this. Every call site here does.
        intent.putExtra("com.mivorio.dev540217.app739743.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) {
            intent.putExtra("com.mivorio.dev540217.app739743.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev540217.app739743.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.sendBroadcast(intent);
    }

    /**
     * Handles commands sent to the [IntentService]. This method is invoked
     * on the worker thread with a request to process. Only one Intent is processed at a time, but
     * the processing happens on a worker thread that runs independently from other application
     * logic. So, if this code takes a long time, it will hold up other requests to the same
     * IntentService, but it will not hold up anything else.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev540217.app739743.Audio258624.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is persisted before the file name is checked, so even a rejected request
                // passes through it.
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra("com.mivorio.dev540217.app739743.PlaylistManager.extra.FILENAME");
                // The default is 24 × 60 × 60 × 1000 = 86,400,000 ms.
                long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev540217.app739743.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000); // one day
                if ((fileName != null) && !"".equals(fileName)) {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
                    // Because && binds tighter than ||, any one of the three conditions marks the
                    // load as cancelled, whatever loadPlaylist returned.
                    if (cancelRequested || (playlistFile != null) && playlistFile.isCancelled() ||
                            (playlistExpander != null) && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else {
                        if (playlist != null) {
                            handleActionLoaded(playlist, fileName);
                        } else {
                            // A null playlist without a cancellation means a STALE, NOT_FOUND or
                            // ERROR_LOADING outcome, and the status set inside loadPlaylist goes
                            // out with the reply.
                            Intent reply = new Intent();
                            reply.setAction("com.mivorio.dev540217.app739743.Audio258624.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            reply.addCategory(Intent.CATEGORY_DEFAULT);
                            reply.putExtra("com.mivorio.dev540217.app739743.PlaylistManager.extra.STATUS", status.name());
                            reply.putExtra("com.mivorio.dev540217.app739743.PlaylistManager.extra.FILENAME", fileName);
                            this.sendBroadcast(reply);
                        }
                    }
                } else {
                    // A null or empty file name fails at once without touching storage.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if ("com.mivorio.dev540217.app739743.Audio258624.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlistToExpand = currentPlaylist; // unexpanded playlist
                if (playlistToExpand != null) {
                    String playlistId = playlistToExpand.id;
                    // Each missing resource id extra defaults to 0, which getStringArray cannot
                    // resolve, so it throws Resources.NotFoundException.
                    int filesResourceId = intent.getIntExtra("com.mivorio.dev540217.app739743.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResourceId = intent.getIntExtra("com.mivorio.dev540217.app739743.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResourceId = intent.getIntExtra("com.mivorio.dev540217.app739743.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResourceId = intent.getIntExtra("com.mivorio.dev540217.app739743.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String fileName = intent.getStringExtra("com.mivorio.dev540217.app739743.PlaylistManager.extra.FILENAME");
                    // A null file name still passes the empty-string test, so the flag can be
                    // true. savePlaylist then rejects the null name with ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(fileName) &&
                                intent.getBooleanExtra("com.mivorio.dev540217.app739743.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist expandedPlaylist;
                    // A cancellation that arrived before the expansion began stops here, before
                    // any resources are read.
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        expandedPlaylist = null;
                        broadcastError(null, playlistToExpand.id); return;
                    } else if (playlistToExpand != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander is published to the shared field before its tracks are
                            // added, so onStartCommand or onDestroy can cancel it while addTracks
                            // runs.
                            playlistExpander = new Playlist.PlaylistExpander(
                                    playlistToExpand.id,
                                    playlistToExpand.title
                            );
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResourceId);
                                String[] titles = resources.getStringArray(titlesResourceId);
                                String[] descriptions = resources.getStringArray(descriptionsResourceId);
                                String[] trackTypes = resources.getStringArray(trackTypesResourceId);
                                // Playlist-level metadata is carried over from the unexpanded
                                // playlist, and only the tracks come from resources.
                                playlistExpander.author = playlistToExpand.author;
                                playlistExpander.info = playlistToExpand.info;
                                playlistExpander.description = playlistToExpand.description;
                                playlistExpander.imageUrl = playlistToExpand.imageUrl;
                                expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            } else {
                                expandedPlaylist = null;
                            }
                        } else {
                            expandedPlaylist = null;
                        }
                    } else {
                        expandedPlaylist = null;
                    }
                    // Cancellation is checked before success, so a cancelled expansion is never
                    // published, even if build returned a playlist.
                    if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            Intent reply = new Intent();
                            reply.setAction("com.mivorio.dev540217.app739743.Audio258624.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            reply.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is replaced before the broadcast goes out, so a
                            // receiver that calls getCurrentPlaylist sees the expanded one.
                            setCurrentPlaylist(expandedPlaylist);
                            reply.putExtra("com.mivorio.dev540217.app739743.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            this.sendBroadcast(reply);
                        }
                        // The save runs after the EXPANDED broadcast, so the persisted status then
                        // moves on to SAVING and ends at SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist to expand, the error broadcast carries neither a
                    // file name nor an ID.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev540217.app739743.Audio258624.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String fileName = intent.getStringExtra("com.mivorio.dev540217.app739743.PlaylistManager.extra.FILENAME");
                // Saves whatever playlist the last load or expansion left current; if there is
                // none, savePlaylist reports ERROR_SAVING.
                final Playlist playlist = getCurrentPlaylist();
                savePlaylist(playlist, fileName);
            } else {
                // Unknown actions and the queued CANCEL intent both end here and do nothing.
                final boolean cancel = "com.mivorio.dev540217.app739743.Audio258624.PlaylistManager.action.CANCEL".equals(action);
                // cancelling is handled in onStartCommand
            }
        }
    }

    private void handleActionLoaded(Playlist playlist, String fileName) {
        if (playlist != null) {
            Intent reply = new Intent();
            reply.setAction("com.mivorio.dev540217.app739743.Audio258624.PlaylistManager.broadcast.PLAYLIST_LOADED");
            reply.addCategory(Intent.CATEGORY_DEFAULT);
            // The loaded playlist becomes current before PLAYLIST_LOADED is sent, so receivers can
            // fetch it right away.
            setCurrentPlaylist(playlist);
            reply.putExtra("com.mivorio.dev540217.app739743.PlaylistManager.extra.FILENAME", fileName);
            this.sendBroadcast(reply);
        }
    }

}
