/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome by broadcast. LOAD reads a named file through Playlist.PlaylistStorage
 * and checks its age; on success the result becomes the static current playlist. EXPAND builds a
 * new playlist from that current one plus string arrays taken from resources, and can then save
 * it, while SAVE writes the current playlist to a file. Each status change is stored in private
 * SharedPreferences, so other components can poll progress through the static helpers. CANCEL is
 * handled in onStartCommand, outside the worker queue, by flagging this instance and cancelling
 * the active store or expander.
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

public class Audio258620_PlaylistManager extends IntentService {

    /**
     * Preferences file and key that setStatus writes and readStatus reads; both must use the same
     * pair for the polling helpers to see progress.
     */
    private static final String PREFS_NAME = "com.mivorio.dev540217.app739743.Audio258620.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    public static final String ACTION_LOAD = "com.mivorio.dev540217.app739743.Audio258620.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.mivorio.dev540217.app739743.Audio258620.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.mivorio.dev540217.app739743.Audio258620.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.mivorio.dev540217.app739743.Audio258620.PlaylistManager.action.CANCEL";

    /**
     * Every broadcast is sent with CATEGORY_DEFAULT; ERROR and PLAYLIST_NOT_LOADED carry the
     * status name in EXTRA_STATUS.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev540217.app739743.Audio258620.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev540217.app739743.Audio258620.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev540217.app739743.Audio258620.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev540217.app739743.Audio258620.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev540217.app739743.Audio258620.PlaylistManager.broadcast.ERROR";

    public static final String EXTRA_FILENAME = "com.mivorio.dev540217.app739743.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev540217.app739743.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev540217.app739743.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev540217.app739743.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev540217.app739743.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev540217.app739743.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev540217.app739743.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.mivorio.dev540217.app739743.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev540217.app739743.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Static, so it outlives a single service instance: LOAD and EXPAND replace it, EXPAND and
     * SAVE read it, and other classes reach it through the package-level accessors.
     */
    private static Playlist currentPlaylist = null;

    /**
     * These fields are volatile because the worker thread writes them while onStartCommand and
     * onDestroy read or change them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistStorage playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a CANCEL request; LOAD checks it after reading and EXPAND checks it before
     * building.
     */
    private volatile boolean cancelled;

    public Audio258620_PlaylistManager() {
        super("Audio258620_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns the playlist only if the store opened without being cancelled or failing and the
     * data is within age. On STALE, NOT_FOUND or ERROR_LOADING (also a failed open) it returns null
     * with that status. A cancelled open also returns null but leaves the status unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;

        playlistStore = new Playlist.PlaylistStorage();
        if (playlistStore != null) {
            try {
                // The time is taken before open, so time spent opening does not count toward the
                // file's age.
                long now = System.currentTimeMillis();
                playlistStore.open(this, filename);
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    long age = now - playlistStore.timestamp;
                    // A maxAgeMillis of zero or less turns the check off. With the default of
                    // 86,400,000 and a timestamp 90,000,000 ms old, age exceeds the limit and the
                    // result is STALE; a timestamp in the future gives a negative age, which also
                    // counts as STALE.
                    if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis)))
                        setStatus(PlaylistStatus.STALE);
                    else {
                        result = playlistStore.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
                // A file that holds no playlist ends the load with ERROR_LOADING.
                if (playlistStore.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, a null filename or an empty filename skips the write and falls through
        // to ERROR_SAVING below.
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistStore = new Playlist.PlaylistStorage(playlist);
            if (playlistStore != null) {
                try {
                    // An IOException from the write also ends at ERROR_SAVING, after the stack
                    // trace is printed.
                    playlistStore.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(intent);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // The error broadcast carries whatever filename was passed in, which may be null.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The broadcast reports the status current at the time of the call, so every caller sets
        // the error status first.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(intent);
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // commit writes before returning, so the stored status is already in place when the
        // broadcast that usually follows is sent.
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor settingsEdit = settings.edit();
            if (settingsEdit != null) {
                settingsEdit.putString(PREF_STATUS, status.name());
                settingsEdit.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; otherwise it converts the name written
     * by setStatus back into the enum.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains(PREF_STATUS))
                result = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * These helpers let callers test for a busy service by reading the stored status, without
     * holding a reference to the service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (Audio258620_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Audio258620_PlaylistManager.readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A store is not marked cancelled while the status is SAVING, so tearing the service down
        // does not flag an in-progress write as cancelled.
        if ((status != PlaylistStatus.SAVING) && (playlistStore != null) && (playlistStore.isPending() || playlistStore.isRunning())) {
            playlistStore.state = Playlist.PlaylistStorage.LoadState.CANCELLED;
        }
        if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread while onHandleIntent may still be working on
            // an earlier intent, so handling CANCEL here lets it reach a job already running.
            if (Audio258620_PlaylistManager.ACTION_CANCEL.equals(action)) {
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

        // CANCEL is still queued by the superclass, but onHandleIntent has no branch for it, so it
        // does nothing there.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default maximum age is 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // After the load returns it checks three sources of cancellation: the service
                    // flag, the store's own state and an expander left from an earlier request.
                    if (!cancelled && ((playlistStore == null) || !playlistStore.isCancelled()) && ((playlistExpander == null) || !playlistExpander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                setCurrentPlaylist(playlist);
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(broadcast);
                            }
                        } else {
                            // A null result reports the status that loadPlaylist left, such as
                            // STALE, NOT_FOUND or ERROR_LOADING, so receivers can tell why the
                            // load failed.
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcast);
                        }
                    } else {
                        // A cancelled load is reported as an error even if a playlist was read,
                        // and the current playlist is not replaced.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = getCurrentPlaylist();
                if (playlist != null) {
                    String playlistId = playlist.id;
                    Playlist resultPlaylist = null;
                    // Each resource id defaults to 0 when the extra is absent.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // "".equals(null) is false, so a missing filename with the save flag set still
                    // gives true; savePlaylist then rejects the null filename and reports
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // A cancel that arrived before this point stops the request before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id); return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander receives the id and title in its constructor; author,
                            // description, image URL and info are copied from the current playlist
                            // below.
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                playlistExpander.author = playlist.author;
                                playlistExpander.description = playlist.description;
                                playlistExpander.imageUrl = playlist.imageUrl;
                                playlistExpander.info = playlist.info;
                                // The four arrays read from resources go to addTracks together,
                                // and build produces the new playlist.
                                resultPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Cancellation during the build takes priority, so any partial result is
                    // dropped and the current playlist is kept.
                    if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (resultPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (resultPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one before the broadcast,
                            // so receivers that call getCurrentPlaylist see the new tracks.
                            setCurrentPlaylist(resultPlaylist);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, resultPlaylist.id);
                            sendBroadcast(broadcast);
                        }
                        // The save runs after the EXPANDED broadcast, so listeners receive
                        // EXPANDED first, followed by either SAVED or an ERROR.
                        if (saveAfterExpanding) {
                            savePlaylist(resultPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // EXPAND needs a playlist already loaded; without one the error broadcast
                    // carries neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself; setting it here first marks the service
                // busy before the filename is checked.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(getCurrentPlaylist(), filename);
            }
        }
    }
}
