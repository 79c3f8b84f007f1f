/*
 * Shows a playlist of audio tracks with a player bar and plays them through a bound AudioService,
 * while a bound AudioCacheService tracks cached downloads. The list is built straight from
 * resource arrays, or, when it is expandable, requested from Audio258625_PlaylistManager;
 * PlaylistManagerReceiver turns that manager's broadcasts into a new playlist field, which
 * syncServicePlaylist hands to the player. onStart binds both services and registers three
 * receivers, and onStop undoes this. Player broadcasts then drive the seek bar, the play and pause
 * buttons and the blinking clock. Shuffle and repeat modes live in shared preferences and are
 * copied onto both the shown list and the service's list.
 */
package com.mivorio.dev540217.app739743;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Rows of the list call back here through AudioListAdapter for taps and context menus, and the
 * player bar's buttons route to onClick. The row index is what links both of these paths to the
 * playlist field.
 */
public class Audio258625 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    /**
     * Request codes shared by requestPermissions, pendingPermissionType and
     * onRequestPermissionsResult. Each one selects a RingtoneManager sound type in setAsSound, so
     * a new sound type needs a new code handled in both switches.
     */
    private static final int STORAGE_PERMISSION_RINGTONE_REQUEST = 1;
    private static final int STORAGE_PERMISSION_NOTIFICATION_SOUND_REQUEST = 2;
    private static final int STORAGE_PERMISSION_ALARM_SOUND_REQUEST = 3;
    /**
     * Request code for the system write-settings screen. onActivityResult matches it and then
     * checks the permission again itself instead of reading the result code.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;
    /**
     * Managed dialog ids. Calling showDialog with DIALOG_GETTING_TRACK_INFO_ID starts a metadata
     * fetch in onPrepareDialog, and the result of that fetch shows DIALOG_TRACK_INFO_ID.
     */
    private static final int DIALOG_TRACK_INFO_ID = 2;
    private static final int DIALOG_GETTING_TRACK_INFO_ID = 3;
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate. If a key is renamed on
     * only one side, the restored value falls back to null, false or 0.
     */
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_KEY = "TrackInfoScrollY";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String START_PROGRESS_KEY = "StartProgressWhenActionReady";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String STATUS_TEXT_KEY = "StatusText";
    private static final String LAST_BAD7_HTML_KEY = "LastBad7Html";
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    /**
     * Keys for the activity's own preferences from getPreferences. savePlaylistState writes all
     * three, and refreshPlaylistAdapter reads LIST_INDEX_KEY to restore the list's scroll
     * position.
     */
    static final String PLAYER_STATE_KEY = "playerState";
    static final String CURRENT_TRACK_INDEX_KEY = "currentTrack";
    static final String LIST_INDEX_KEY = "listIndex";

    /**
     * Static, so one checker serves every instance of this activity, including instances recreated
     * after a configuration change.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    private static boolean enabled = true;

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Lower-casing the literal gives the fixed name "audio_event".
     */
    private static String getEventName() {
        return ("Audio".toLowerCase() + "_event");
    }

    /**
     * The all-ones value marks the label as not yet resolved. onCreate replaces it with
     * AppName.resolve, and the share paths pass it to AppName.getLabel when there is no track text
     * to share.
     */
    int appLabelRes = 0xffffffff;
    private int toolbarColor;

    /**
     * Last text passed to setTrackTitle. It is saved across recreation, and it is compared with
     * the no_track string when the player stops or its now-playing text changes.
     */
    private String statusText;
    /**
     * Created lazily by showToast and then reused, so each new message replaces the text of the
     * same Toast object.
     */
    private Toast toast = null;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * When true, the next call to refreshPlaylistAdapter or onServiceConnected that finds both a
     * playlist and a service starts track 0 and clears the flag. onCreate resets it to false.
     */
    private boolean pendingRefresh;
    /**
     * Whether the options menu keeps its refresh item. It is set for expandable playlists and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    /**
     * Held so the refresh animation can expand or collapse its action view. It is null before the
     * menu exists or when the refresh item was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a request to start the refresh animation that came before refreshMenuItem existed.
     * onCreateOptionsMenu starts the animation when this is true.
     */
    private boolean progressWhenActionReady;
    /**
     * The list shown in the RecyclerView. After onServiceConnected or a manager broadcast, it can
     * be the very object the service plays from.
     */
    private Playlist playlist;
    private AudioCacheService audioCacheService;

    /**
     * Feature switches for the row context menu and the share action. As initialised, only sharing
     * is offered: the ringtone, notification and alarm entries stay hidden, and their group
     * handlers do nothing.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;

    /**
     * Tints for the player bar, recomputed by applyThemeColors. primaryTint colours active
     * controls and secondaryTint colours inactive indicators.
     */
    private int primaryTint = 0xdfffffff;
    private int secondaryTint = 0xdfffffff;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private boolean blinkVisible = false;

    /**
     * Created with no looper argument, so it posts to the thread that builds the activity. The
     * metadata callbacks use it to move dialog work onto that thread.
     */
    private final Handler handler = new Handler();

    /**
     * A value of -1 in both fields means no sound request is pending. Otherwise the pair carries
     * the chosen sound type and row across the settings screen and the permission dialog.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    /**
     * bindingStarted is set when bindService is issued, and serviceBound is set when the
     * connection arrives. onStop unbinds if either is set, and onStart binds only if neither is.
     */
    private boolean bindingStarted = false;
    private boolean serviceBound = false;
    private AudioService audioService;
    private boolean cacheBound;
    private ServiceConnection playerConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder must be a ServiceBinder from this process; its service field yields the
            // AudioService instance, and the cast fails for any other binder type.
            audioService = (AudioService) ((ServiceBinder) service).service.get();
            serviceBound = true;
            updateSeekBar();
            // A paused player shows a blinking clock. onStop stops the blinker, so it is started
            // again here on each reconnect.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                if (progressBlinker != null)
                    progressBlinker.start();

            if ((playlist != null) && (audioService != null)) {
                Playlist oldList = audioService.getPlaylist();
                // An idle service whose list is missing or empty is given this activity's list,
                // without starting playback.
                if ((oldList == null) || (oldList.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(oldList)) {
                    playlist = oldList;
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(oldList);
                    }
                }
                // A refresh requested before the service was bound is carried out now.
                if (pendingRefresh) {
                    playTrackAt(0);
                    pendingRefresh = false;
                }
            }
            // The indicators are read from preferences, which are written on each mode change.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }
        // Only the flag is cleared here; audioService still refers to the old instance until
        // onDestroy.
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Once connected, the cache is asked to write its index to Audio258625_cache.dat when
            // it is idle.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
            cacheBound = true;
            audioCacheService.saveWhenIdle("Audio258625_cache.dat");
        }
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // cacheHandle is dropped together with the connection.
            cacheHandle = null;
        }
    };

    private AudioCacheHandle cacheHandle;

    /**
     * Reconciles the cache service's entries with the rows of the playlist on a background thread,
     * and reports whether any entry changed. activity must be assigned before execute, because
     * doInBackground dereferences it. onPostExecute applies the result, and onStop cancels the
     * task through cacheStateTask.
     */
    static final class CacheStateTask extends AsyncTask<Object, Void, Boolean> {
        Audio258625 activity;
        @Override
        protected final Boolean doInBackground(Object... params) {
            boolean changed = false;
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                // With storage unavailable, the existence check is skipped and fileExists stays
                // false, so each row still marked downloaded is marked not downloaded. With
                // storage available, only entries whose file is missing are marked.
                boolean cleanupCache = CacheSettings.isStorageAvailable();
                boolean queueDownloads = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // playingFromList is true when the service plays this same list. Otherwise the
                    // rows are compared with AudioItem.empty().
                    boolean playingFromList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentTrack = playingFromList? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    // Checking isCancelled on each pass lets the cancel issued in onStop end the
                    // loop early.
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String uri = item.uri;

                        boolean sameTrack = item.isSameTrack(currentTrack);

                        if (activity.audioCacheService.contains(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            if (cacheItem.downloaded) {
                                boolean fileExists = false;
                                if (cleanupCache) {
                                    if ((activity.audioCacheService == null) || (uri == null) || (uri.length() == 0))
                                        fileExists = false;
                                    else {
                                        File file = new File(activity.audioCacheService.getFilePath(uri));
                                        fileExists = file.exists();
                                    }
                                }
                                if (!fileExists) {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                            }
                            CacheItem.Status itemStatus = cacheItem.status;
                            // Queued entries are sent to download only when auto-download is on
                            // and the item is downloadable and not live. Entries shown as playing
                            // or streaming are reset to STOPPED unless they are the service's
                            // current track from this list.
                            if (queueDownloads && (itemStatus == CacheItem.Status.QUEUED)) {
                                if (item.isDownloadable() && !item.type.isLive())
                                    activity.audioCacheService.download(item.uri, false, false);
                            } else if ((itemStatus == CacheItem.Status.PLAYING) || (itemStatus == CacheItem.Status.STREAMING)) {
                                if (!playingFromList || !sameTrack) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // The service's current track then takes its status from the player:
                        // STREAMING or PLAYING while playing, and PAUSED while paused. A stopped
                        // player leaves the status as set above.
                        if (playingFromList && sameTrack) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.Status.STREAMING);
                                    changed = true;
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.Status.PLAYING);
                                    changed = true;
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(uri, CacheItem.Status.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player, only the downloaded-file check runs, and statuses are left
                    // as they are.
                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String uri = item.uri;

                        if (activity.audioCacheService.contains(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            if (cacheItem.downloaded) {
                                boolean fileExists = false;
                                if (cleanupCache) {
                                    if ((activity.audioCacheService == null) || (uri == null) || (uri.length() == 0))
                                        fileExists = false;
                                    else {
                                        File file = new File(activity.audioCacheService.getFilePath(uri));
                                        fileExists = file.exists();
                                    }
                                }
                                if (!fileExists) {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
            }
            return changed;
        }
        @Override
        protected final void onCancelled() {
        }
        @Override
        protected final void onPostExecute(Boolean changed) {
            // After a cancel nothing is touched. Otherwise the adapter rebinds its rows only when
            // doInBackground reported a change.
            if (isCancelled())
                return;
            if (changed && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
    private CacheStateTask cacheStateTask;

    /**
     * Reads the PLAYLIST_MODE preference from the named file that setPlaylistMode writes,
     * defaulting to SEQUENTIAL. valueOf either returns a constant or throws
     * IllegalArgumentException for an unknown name, so the fallback chain below runs only when
     * prefs is null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app739743.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Applies a shuffle mode to both the shown list and the service's list, redraws the indicator,
     * stores the mode, and shows toastMessage when it is non-empty. Menu calls pass null; the
     * indicator button passes a message.
     */
    private void setPlaylistMode(Playlist.ShuffleMode newShuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = newShuffleMode;
            if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist otherPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (otherPlaylist != null) {
            otherPlaylist.shuffleMode = newShuffleMode;
            if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled only when its tracks differ from ours. When it
                // has the same tracks it is left unshuffled, which covers the case where both
                // fields hold the one object just shuffled above.
                boolean different = playlist != null ? !otherPlaylist.hasSameTracks(playlist) : true;
                if (different)
                    otherPlaylist.shuffle();
            }
        }
        updateShuffleIndicator(newShuffleMode);
        // commit writes synchronously, so getShuffleMode reads the new value immediately
        // afterwards.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app739743.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newShuffleMode.name());
                editor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0))
            showToast(toastMessage);
    }

    /**
     * Follows the same scheme as getShuffleMode for the REPEAT_MODE preference, defaulting to OFF;
     * here too the fallback runs only when prefs is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app739743.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * The service takes the mode through its setter, while the shown list's field is set directly.
     * The indicator, the preference and the optional toast follow as in setPlaylistMode.
     */
    private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String toastMessage) {
        if (audioService != null)
            audioService.setRepeatMode(newRepeatMode);
        if (playlist != null)
            playlist.repeatMode = newRepeatMode;
        updateRepeatIndicator(newRepeatMode);
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app739743.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newRepeatMode.name());
                editor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0))
            showToast(toastMessage);
    }

    /**
     * Extras of the SetRingtoneService intent built in setAsSound: the item, the playlist folder
     * and the RingtoneManager sound type.
     */
    static final String AUDIO_ITEM_EXTRA = "com.mivorio.dev540217.app739743.SetRingtoneService.AUDIO_ITEM";
    static final String AUDIO_FOLDER_EXTRA = "com.mivorio.dev540217.app739743.SetRingtoneService.AUDIO_FOLDER";
    static final String RINGTONE_TYPE_EXTRA = "com.mivorio.dev540217.app739743.SetRingtoneService.RINGTONE_TYPE";

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev540217.app739743.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev540217.app739743.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // Hands the given playlist to the audio service, keeping the current track where the lists match.
    private void syncServicePlaylist(Playlist newList) {
        // Nothing happens unless there is both a bound service and a list.
        if ((audioService != null) && (newList != null)) {
            Playlist otherPlayList = audioService.getPlaylist();
            if (otherPlayList != null) {
                // This must run before matches, which compares the service's list with the
                // current playlist field rather than with newList.
                Playlist.checkState();
                // The index recovery below runs only when the service's list does not match the
                // current playlist field. If the service is playing some list other than newList,
                // it keeps that list and the method returns before the hand-over.
                if (!otherPlayList.matches(playlist)) {
                    if (!otherPlayList.isSameAs(newList))
                        return;
                    // The service list's own index is kept when the item there is the service's
                    // current item. Otherwise newList is searched for that item with indexOf, then
                    // with indexOfUri, giving -1 when it is absent. Example: the service plays
                    // track b, found at index 1 of newList, so newList's current index becomes 1.
                    int trackIndex = otherPlayList.getCurrentIndex();
                    if ((trackIndex == -1) || !AudioItem.areSameTrack(otherPlayList.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            trackIndex = newList.indexOf(currentTrack);
                            if (trackIndex == -1)
                                trackIndex = newList.indexOfUri(currentTrack.uri);
                        } else
                            trackIndex = -1;
                    }
                    // isValidIndex stops -1 or an out-of-range index from being set.
                    if (newList.isValidIndex(trackIndex))
                        newList.setCurrentIndex(trackIndex);
                }
                // The list takes the service's playback state, so savePlaylistState can store it
                // later.
                newList.playerState = audioService.getPlaybackState();
            }
            // This hand-over is also reached when the service held no list at all.
            audioService.setPlaylist(newList);
            audioService.trackIndex = 0;
        }
    }

    /**
     * Receives the results of the requests made by loadPlaylist, expandPlaylist and savePlaylist.
     * A loaded or expanded list replaces the playlist field and is handed to the player.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev540217.app739743.Audio258625.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced. It is true when the service has no
                // list or plays the old list, and false without a service; in the true case the
                // service is then given the new list.
                boolean playing = (audioService == null) ? false : ((audioService.getPlaylist() == null) ? true : audioService.getPlaylist().isSameAs(playlist));
                // Modes come from preferences and overwrite whatever modes the loaded list
                // carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newList = Audio258625_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The freshly loaded list is written back through the manager.
                    savePlaylist();
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                    updateSeekBar();
                    // A paused player of this list shows the blinking clock.
                    if ((audioService != null) && isPlayingCurrentPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                            if (progressBlinker != null)
                                progressBlinker.start();
                    }
                }
            } else if ("com.mivorio.dev540217.app739743.Audio258625.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A list that could not be loaded is built anew from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev540217.app739743.Audio258625.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like a load but without saving, because expandPlaylist already asks the
                // manager to save after expanding. The refresh animation ends in either case.
                boolean playing = (audioService == null) ? false : ((audioService.getPlaylist() == null) ? true : audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newList = Audio258625_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.dev540217.app739743.Audio258625.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev540217.app739743.Audio258625.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING is acted on, by stopping the refresh animation. valueOf
                // throws for a status name it does not know.
                String statusString = intent.getStringExtra("com.mivorio.dev540217.app739743.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING: stopRefreshAnimation(); break;
                    }
                }
            }
        }
    }

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Set when the framework asks for a retained instance, and cleared in onPause.
     */
    private boolean retainingInstance;
    /**
     * State of the track info dialog. It is kept in fields and in the bundle so the dialog shows
     * the same text and scroll position after recreation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose metadata is being fetched. It is non-null while the progress dialog is up,
     * and it is saved across recreation.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running fetch task. It is cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;

    /**
     * A uri whose live-stream info request failed with error code -1 or -3; isNewHtml then skips
     * fetching it again. volatile makes a write from a callback thread visible to the main thread.
     */
    volatile String lastBadHtml;

    /**
     * For an expandable list, coming back to the activity re-expands the list if the manager last
     * expanded it. If the manager last saved it, the saved file is reloaded with a maximum age of
     * one day, 24*60*60*1000 ms.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Audio258625_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24*60*60*1000);
            }
        }
    }

    /**
     * Builds share text for an item: the title, then artist, album and year in parentheses joined
     * by commas, then the uri if it is shareable. Example: title Song, artist A, album B and
     * shareable uri u give "Song (A, B) u", wrapped in the listening_to string. An item without a
     * title uses its uri alone and skips the rest, and a null item formats an empty string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        String trackTitle = "";
        String trackArtist = "";
        String trackAlbum = "";
        String trackYear = "";
        if (item != null) {
            trackTitle = item.title;
            if ((trackTitle == null) || (trackTitle.length() == 0))
                trackTitle = (item.uri != null) && (item.uri.length() > 0) ? item.uri : "";
            else {
                trackArtist = item.artist;
                trackAlbum = item.album;
                trackYear = item.year;
                boolean havTrackArtist = (trackArtist != null) && (trackArtist.length() > 0);
                boolean havTrackAlbum = (trackAlbum != null) && (trackAlbum.length() > 0);
                boolean havTrackYear = (trackYear != null) && (trackYear.length() > 0);
                if (havTrackArtist || havTrackAlbum || havTrackYear) {
                    trackTitle += " (";
                    if (havTrackArtist) {
                        trackTitle += trackArtist;
                        if (havTrackAlbum)
                            trackTitle += ", " + trackAlbum;
                        if (havTrackYear)
                            trackTitle += ", " + trackYear;
                    } else if (havTrackAlbum) {
                        trackTitle += trackAlbum;
                        if (havTrackYear)
                            trackTitle += ", " + trackYear;
                    } else if (havTrackYear)
                        trackTitle += trackYear;
                    trackTitle += ")";
                }
                if (item.hasShareableUri()) {
                    if (trackTitle.length() > 0)
                        trackTitle += " ";
                    trackTitle += item.uri;
                }
            }
            nowPlaying = trackTitle;
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Back from the write-settings screen, the permission is checked again. If it is granted, the
     * pending request continues to the storage permission; otherwise the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int result, Intent data) {
        switch (requestCode) {
            case WRITE_SETTINGS_PERMISSION_REQUEST:
                if (canWriteSettings()) {
                    if ((pendingPermissionType != -1) && (pendingTrackIndex != -1))
                        requestStoragePermission(pendingPermissionType, pendingTrackIndex);
                } else {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, result, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Returns false for a null uri and for the uri that last failed, so such a stream gets no new
     * fetch.
     */
    private boolean isNewHtml(String urlString) {
        return (urlString != null) && !(urlString.equals(lastBadHtml));
    }

    /**
     * Called from the live-stream listener. The task fields are cleared at once, and the dialog
     * work is posted to handler.
     */
    void onTrackInfoLoaded(AudioItem item, TrackInfo trackInfo) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null)
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
                    // With no info, or with the empty info object, only the item's title is shown.
                    if ((trackInfo == null) || (trackInfo == TrackInfo.empty())) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String eol = System.getProperty("line.separator");
                        // A song title is appended after a blank line. Example: item title Radio
                        // and song X give Radio, two line separators, then X.
                        if (trackInfo.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + eol + eol + trackInfo.getSongTitle();
                        else
                            trackInfoTitle = item.title;

                        // A non-zero online value reads as online. The remaining lines fill format
                        // strings with the listener counts and the bitrate.
                        String onlineStatus = (trackInfo.online != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        trackInfoShoutcast =
                                onlineStatus + eol +
                                        getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + eol +
                                        getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + eol +
                                        getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + eol +
                                        getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }
                    // Live info has no artist, album or year, so those sections are emptied and
                    // then hidden by onPrepareDialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO_ID);
                    isNewHtml(item.uri);
                }});
    }

    /**
     * Storage key given to both PlaylistBuilder paths: the resource build in onCreate and
     * expandPlaylist.
     */
    private static final String storageKey = "Audio258625/playlist_739743_540217_258625";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio258625_activity_title);
        // Inflates the player bar into the stub. NO_ID leaves the inflated root's own id in place,
        // and a null result hides the stub.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            View controls = musicControls.inflate();
            if (controls == null)
                musicControls.setVisibility(View.GONE);
        }
        // Each player button that is found is routed to onClick; buttons missing from the layout
        // are skipped.
        playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        // The layout must contain R.id.recycler, since it is used here and elsewhere without a
        // null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean hadGettingTrackInfo = false;
        if (appLabelRes == 0xffffffff) {
            appLabelRes = AppName.resolve(this);
        }
        // Restores the dialog and refresh state. hadGettingTrackInfo is true when a fetch was
        // pending or the info dialog was up.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            lastBadHtml = savedInstanceState.getString(LAST_BAD7_HTML_KEY);
            pendingTrackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            hadGettingTrackInfo = pendingTrackInfoItem != null;
            hadGettingTrackInfo = hadGettingTrackInfo || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_KEY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null)
                setTrackTitle(statusText);
            progressWhenActionReady = savedInstanceState.getBoolean(START_PROGRESS_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        }

        pendingRefresh = false;
        // When the manager is neither loading nor expanding, the list is set up here; otherwise
        // the manager's broadcast will deliver it.
        if (!Audio258625_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio258625_track_types, R.array.Audio258625_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A load is requested with a one-day maximum age, or with 0 when a track info
                // dialog is being restored.
                loadPlaylist((!showingTrackInfo && !hadGettingTrackInfo) ? 86400000L : 0L);
            } else {
                // A list that is not expandable is built at once from four resource arrays, with
                // modes taken from preferences.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.storageKey = storageKey;
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Audio258625_track_files,
                        R.array.Audio258625_track_titles,
                        R.array.Audio258625_track_descriptions,
                        R.array.Audio258625_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClass = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // On a fresh start while the manager is busy, expandability is worked out again, and
            // it also decides whether the refresh item is offered. After recreation, both values
            // come from the bundle.
            if (savedInstanceState == null)
                playlistExpandable = needRefreshAction = Playlist.isExpandable(this, R.array.Audio258625_track_types, R.array.Audio258625_track_files);
            if (Audio258625_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
            // Until the manager's broadcast comes, the list it already holds is shown.
            if ((playlist = Audio258625_PlaylistManager.getCurrentPlaylist()) != null)
                refreshPlaylistAdapter();
        }

        // The volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.setupAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();
        // Passing -1 makes applyThemeColors take the toolbar theme's primary colour.
        applyThemeColors(-1);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * A swatch of -1 leaves the bar colour unchanged. textColor goes to applyThemeColors, which
     * treats -1 as a request for the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int textColor) {
        if (swatch != -1) {
            toolbarColor = swatch;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(textColor);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio258625_activity_title);
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    private int rotation = -1;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained; onPause clears the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Each pause stores the first fully visible row and the list's state.
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item goes into the bundle only while a fetch is running.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingTrackInfoItem);
        }
        outState.putString(LAST_BAD7_HTML_KEY, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        // The scroll offset is read from the live dialog so the restored dialog can scroll back to
        // it.
        if (showingTrackInfo && (trackInfoView != null)) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_KEY, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_KEY, progressWhenActionReady);
        outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
            case DIALOG_TRACK_INFO_ID:
                // The inflated view is kept in trackInfoView because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // Both OK and cancel clear showingTrackInfo, so a later save no longer
                            // records the dialog as showing.
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case DIALOG_GETTING_TRACK_INFO_ID:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch with interruption and removes
                // the dialog, so the next showDialog creates and prepares it afresh.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
                        }
                    }});
                return progress;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO_ID:
                // Apart from the title, each of the five sections is hidden together with its
                // heading and rule when its text is null or empty, and shown with the text
                // otherwise. An empty title shows track_has_no_title.
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        if ((trackInfoTitle == null) || (trackInfoTitle.length() == 0))
                            titleTextView.setText(getString(R.string.track_has_no_title));
                        else
                            titleTextView.setText(trackInfoTitle);
                    }
                    View artistLabelView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistSlashView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist == null) || (trackInfoArtist.length() == 0)) {
                        if (artistLabelView != null)
                            artistLabelView.setVisibility(View.GONE);
                        if (artistSlashView != null)
                            artistSlashView.setVisibility(View.GONE);
                        if (artistTextView != null)
                            artistTextView.setVisibility(View.GONE);
                    } else {
                        if (artistLabelView != null)
                            artistLabelView.setVisibility(View.VISIBLE);
                        if (artistSlashView != null)
                            artistSlashView.setVisibility(View.VISIBLE);
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    View albumLabelView = trackInfoView.findViewById(R.id.album_heading);
                    View albumSlashView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum == null) || (trackInfoAlbum.length() == 0)) {
                        if (albumLabelView != null)
                            albumLabelView.setVisibility(View.GONE);
                        if (albumSlashView != null)
                            albumSlashView.setVisibility(View.GONE);
                        if (albumTextView != null)
                            albumTextView.setVisibility(View.GONE);
                    } else {
                        if (albumLabelView != null)
                            albumLabelView.setVisibility(View.VISIBLE);
                        if (albumSlashView != null)
                            albumSlashView.setVisibility(View.VISIBLE);
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    View yearLabelView = trackInfoView.findViewById(R.id.year_heading);
                    View yearSlashView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear == null) || (trackInfoYear.length() == 0)) {
                        if (yearLabelView != null)
                            yearLabelView.setVisibility(View.GONE);
                        if (yearSlashView != null)
                            yearSlashView.setVisibility(View.GONE);
                        if (yearTextView != null)
                            yearTextView.setVisibility(View.GONE);
                    } else {
                        if (yearLabelView != null)
                            yearLabelView.setVisibility(View.VISIBLE);
                        if (yearSlashView != null)
                            yearSlashView.setVisibility(View.VISIBLE);
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    View shoutcastLabelView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastSlashView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() == 0)) {
                        if (shoutcastLabelView != null)
                            shoutcastLabelView.setVisibility(View.GONE);
                        if (shoutcastSlashView != null)
                            shoutcastSlashView.setVisibility(View.GONE);
                        if (shoutcastTextView != null)
                            shoutcastTextView.setVisibility(View.GONE);
                    } else {
                        if (shoutcastLabelView != null)
                            shoutcastLabelView.setVisibility(View.VISIBLE);
                        if (shoutcastSlashView != null)
                            shoutcastSlashView.setVisibility(View.VISIBLE);
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    View descriptionLabelView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionSlashView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription == null) || (trackInfoDescription.length() == 0)) {
                        if (descriptionLabelView != null)
                            descriptionLabelView.setVisibility(View.GONE);
                        if (descriptionSlashView != null)
                            descriptionSlashView.setVisibility(View.GONE);
                        if (descriptionTextView != null)
                            descriptionTextView.setVisibility(View.GONE);
                    } else {
                        if (descriptionLabelView != null)
                            descriptionLabelView.setVisibility(View.VISIBLE);
                        if (descriptionSlashView != null)
                            descriptionSlashView.setVisibility(View.VISIBLE);
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            // The saved scroll is applied in a posted runnable, after the text has
                            // been laid out.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }});
                            }
                        }
                    }
                }
                break;

            // Preparing the progress dialog is what starts the fetch for pendingTrackInfoItem. The
            // dialog is removed when the fetch completes or fails.
            case DIALOG_GETTING_TRACK_INFO_ID:
                AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    // Live items get stream info unless their uri last failed; in that case the
                    // info dialog opens straight away with empty info.
                    if (item.type.isLive()) {
                        if (isNewHtml(item.uri)) {
                            pendingTrackInfoItem = item;
                            AudioCallbacks.ResultListener listener = new AudioCallbacks.ResultListener() {
                                @Override
                                public void onTrackInfo(TrackInfo trackInfo) {
                                    onTrackInfoLoaded(item, trackInfo);
                                }
                                @Override
                                public void onError(String uri, int code) {
                                    // Codes -1 and -3 record the uri in lastBadHtml, so later
                                    // requests for it skip the fetch.
                                    if (code == -1 || code == -3)
                                        lastBadHtml = uri;
                                    trackInfoTask = null;
                                    pendingTrackInfoItem = null;
                                    if (handler != null)
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
                                            }});
                                }
                            };
                            // The task is kept in trackInfoTask so that a dialog cancel and
                            // onDestroy can reach it.
                            ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        } else
                            onTrackInfoLoaded(item, TrackInfo.empty());
                    } else {
                        // Other items get tag metadata. A null metadata shows empty artist, album
                        // and year.
                        pendingTrackInfoItem = item;
                        AudioInfoListener listener = new AudioInfoListener() {
                            @Override
                            public void onMetadata(TrackMetadata metadata) {
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null)
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
                                            trackInfoTitle = item.title;
                                            trackInfoArtist = (metadata == null) ? "" : metadata.artist;
                                            trackInfoAlbum = (metadata == null)  ? "" : metadata.album;
                                            trackInfoYear = (metadata == null) ? "" : metadata.year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO_ID);
                                        }});
                            }
                            public void onError() {
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() { removeDialog(DIALOG_GETTING_TRACK_INFO_ID); }});
                                }
                            }
                        };
                        // Asset tracks are read through an AssetFileDescriptor; remote ones are
                        // read by uri.
                        if (item.isAsset()) {
                            AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                            trackInfoTask = task;
                            try {
                                String file = item.uri;
                                // The playlist folder prefixes the asset path. Example: folder
                                // sounds and uri a.mp3 open sounds/a.mp3.
                                if (playlist != null && playlist.folder != null)
                                    file = (playlist.folder.equals("")) ? file : playlist.folder + "/" + file;
                                AssetFileDescriptor descriptor = getAssets().openFd(file);
                                task.execute(new AssetFileDescriptor[]{descriptor});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
                                        }});
                                }
                            }
                        } else {
                            RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else if (handler != null)
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
                        }});
                break;
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is pinned to the toolbar with its icon when sharing is enabled, and
        // removed from the menu otherwise.
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);
        // The refresh item is kept only when needRefreshAction is set. A request made before the
        // menu existed starts the animation now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenActionReady)
                startRefreshAnimation();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry that matches the stored modes. Any shuffle mode other than
        // SEQUENTIAL checks shuffle_mode_on, and a repeat mode outside the three cases checks
        // repeat_mode_off.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int id = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                shuffleItem = shuffleMenu.findItem(id);
                if (shuffleItem != null)
                    shuffleItem.setChecked(true);
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                int id = -1;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF: id = R.id.repeat_mode_off; break;
                    case ONE_TRACK: id = R.id.repeat_mode_single; break;
                    case ALL_TRACKS: id = R.id.repeat_mode_all; break;
                }
                if (id == -1)
                    id = R.id.repeat_mode_off;
                repeatItem = repeatMenu.findItem(id);
                if (repeatItem != null)
                    repeatItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Repeat changes need a playlist and end the event here. Shuffle changes leave handled
            // false, so super also receives them.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.share: {
                handled = true;
                String trackTitle = "";
                // Share text comes from the shown list's current item when the service has no
                // track. Otherwise it comes from the service's now-playing text, which is skipped
                // when empty or equal to no_track, with a shareable uri appended. When nothing is
                // found, it falls back to the app label.
                if ((audioService == null) || !audioService.hasTrack()) {
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        trackTitle = buildNowPlayingText(currentItem);
                    }
                } else {
                    trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle == null) || (trackTitle.length() == 0) || trackTitle.equals(getString(R.string.no_track)))
                        trackTitle = "";
                    else
                        trackTitle = getString(R.string.listening_to, trackTitle);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.hasShareableUri()) {
                        if (trackTitle.length() > 0)
                            trackTitle += " ";
                        trackTitle += currentItem.uri;
                    }
                }
                if (trackTitle.length() == 0)
                    trackTitle = getString(R.string.listening_to, AppName.getLabel(this, appLabelRes));

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                startActivity(sendIntent);
                break;
            }
            case R.id.refresh:
                {
                // Refresh stores the scroll position and state, then rebuilds the list through the
                // manager.
                savePlaylistState();
                expandPlaylist();
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                // Going to the current track only shows a message here.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    // Stop is sent as an intent addressed to the service's own class.
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Creates the adapter on the first call and later swaps its playlist, then scrolls to the
     * stored row. A pending refresh plays track 0 when the service is stopped, or when it is
     * paused on another list.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio258625));
            } else {
                AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }
            // The stored row comes from savePlaylistState, and is 0 when none was saved.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt(LIST_INDEX_KEY, 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(listIndex);
            }
            if (pendingRefresh && (playlist != null) && (audioService != null)) {
                Playlist otherList = audioService.getPlaylist();
                boolean sameList = playlist.isSameAs(otherList);
                if (audioService.isStopped() || (audioService.isPaused() && !sameList))
                    playTrackAt(0);
                pendingRefresh = false;
            }
        }
    }

    /**
     * Asks the manager to load the saved playlist file if it is younger than maxAge milliseconds.
     * The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent("com.mivorio.dev540217.app739743.Audio258625.PlaylistManager.action.LOAD", null, this, Audio258625_PlaylistManager.class);
                loadIntent.putExtra("com.mivorio.dev540217.app739743.PlaylistManager.extra.FILENAME", "Audio258625_playlist.json");
        loadIntent.putExtra("com.mivorio.dev540217.app739743.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * The manager takes the list from its static current-playlist holder, so setCurrentPlaylist
     * must run before startService.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev540217.app739743.Audio258625.PlaylistManager.action.SAVE", null, Audio258625.this, Audio258625_PlaylistManager.class);
                saveIntent.putExtra("com.mivorio.dev540217.app739743.PlaylistManager.extra.FILENAME", "Audio258625_playlist.json");
        Audio258625_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Puts a new list with this activity's storage key, modes and owner into the manager's holder,
     * and asks the manager to expand it from the resource arrays and save it. The refresh
     * animation started here ends on PLAYLIST_EXPANDED or on an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev540217.app739743.Audio258625.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio258625_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Audio258625.this);
        builder.storageKey = storageKey;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClass = getClass().getName();
        Audio258625_PlaylistManager.setCurrentPlaylist(builder.build());
                expandIntent.putExtra("com.mivorio.dev540217.app739743.PlaylistManager.extra.FILES_RES_ID", R.array.Audio258625_track_files);
                expandIntent.putExtra("com.mivorio.dev540217.app739743.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio258625_track_titles);
                expandIntent.putExtra("com.mivorio.dev540217.app739743.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio258625_track_descriptions);
                expandIntent.putExtra("com.mivorio.dev540217.app739743.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio258625_track_types);
                expandIntent.putExtra("com.mivorio.dev540217.app739743.PlaylistManager.extra.FILENAME", "Audio258625_playlist.json");
                expandIntent.putExtra("com.mivorio.dev540217.app739743.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        startRefreshAnimation();
    }

    private void savePlaylistState() {
        if (layoutManager == null)
            return;

        // NO_POSITION, as with an empty list or no fully visible row, is stored as 0.
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == RecyclerView.NO_POSITION)
            index = 0;
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt(LIST_INDEX_KEY, index);
                if (playlist != null) {
                    // When a list exists, its player state and current index are stored with the
                    // row; commit is synchronous.
                    editor.putString(PLAYER_STATE_KEY, playlist.playerState.name());
                    editor.putInt(CURRENT_TRACK_INDEX_KEY, playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * True only when a service is bound and its list is the same as the shown one.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean playing = false;
        if (audioService != null) {
            playing =
                    (playlist != null) &&
                            playlist.isSameAs(audioService.getPlaylist());
        }
        return playing;
    }

    private void updateSeekBar() {
        // The seek bar is looked up on each call, because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar is enabled only while the service plays this list.
            boolean playingOurList = (audioService != null) && isPlayingCurrentPlaylist();
            if (playingOurList) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // Max is set to the track duration. A position or duration of -1 is shown as
                    // 0:00.
                    seekBar.setMax(audioService.getDuration());
                    // The title is set only when trackTitleView is null, as it is after onStop or
                    // playTrackAt.
                    if (trackTitleView == null)
                        setTrackTitle(audioService.getNowPlayingText());
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // progressUpdater starts only when the player is playing, and then re-posts
                    // itself every 1000 ms.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    seekBar.setProgress(0);
                }
                // User drags seek the player only while it plays this list, but the clock follows
                // the thumb in either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            // True when progress has been changed by human hand
                            if (isPlayingCurrentPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) { }

                    public void onStopTrackingTouch(SeekBar seekBar) { }

                });
                boolean playing = audioService.isPlaying();
                updatePlayPauseButtons(playing);
            } else
                seekBar.setEnabled(false);
        }
    }

    /**
     * Refreshes the bar and clock from the player once a second, and stops re-posting once the
     * player is not playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Each tick flips the clock's visibility. The blinker runs while the player is paused, and on
     * other states it is stopped with the clock made visible.
     */
    private BlinkHandler progressBlinker = new BlinkHandler(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Looks the view up once and caches it; setTotalTimeText below works the same way.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Sets the shown list's index, then plays the adapter's item at that index through the
     * service. Nothing is sent when there is no item or no service.
     */
    private void playTrackAt(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter == null) ? null : adapter.getItem(index);
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
            audioService.setAutoPlay(false);
            // The play intent carries the row index. The same intent binds the service if it is
            // not yet bound; otherwise the bar is refreshed at once.
            Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio258625.this, audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev540217.app739743.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Clearing trackTitleView makes the next updateSeekBar write the new title.
            trackTitleView = null;

            if (!serviceBound) {
                bindingStarted = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else
                updateSeekBar();
        }
    }

    /**
     * Settings.System.canWrite exists from Android M onwards; earlier versions are treated as
     * allowed.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }

    /**
     * OK and Cancel share clickListener, which tells them apart by its which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Stores the request, then asks the user to open the system write-settings page for this
     * package. Declining or cancelling drops the request, and returning from the page continues in
     * onActivityResult.
     */
    private void requestWriteSettingsPermission(int requestType, int trackIndex) {
        pendingPermissionType = requestType;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev540217.app739743"));
                                startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST);
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }});
    }

    /**
     * Stores the request, then checks the storage permission. If it is missing, the permission is
     * requested, after an explanation when the system advises one, and onRequestPermissionsResult
     * finishes the job. If it is already granted, the sound is set at once and the pending pair
     * cleared.
     */
    private void requestStoragePermission(final int requestType, int trackIndex) {
        pendingPermissionType = requestType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch(which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingPermissionType, set above, doubles as the request
                                        // code.
                                        ActivityCompat.requestPermissions(Audio258625.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                        break;
                                    default:
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }});
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            }
        } else {
            switch (requestType) {
                case STORAGE_PERMISSION_RINGTONE_REQUEST: setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE); break;
                case STORAGE_PERMISSION_NOTIFICATION_SOUND_REQUEST: setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION); break;
                case STORAGE_PERMISSION_ALARM_SOUND_REQUEST: setAsSound(trackIndex, RingtoneManager.TYPE_ALARM); break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * The grant result does not carry the row, so the stored pendingTrackIndex is used. The
     * pending pair is cleared after every code, including codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case STORAGE_PERMISSION_RINGTONE_REQUEST:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case STORAGE_PERMISSION_NOTIFICATION_SOUND_REQUEST:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case STORAGE_PERMISSION_ALARM_SOUND_REQUEST:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having phone service.
        return ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Menu entries use the row index as the item id and the action as the group id, which
     * onContextItemSelected reads back. The track info entry is added only for a non-null item.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if ((playlist != null) && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (ringtoneEnabled && hasPhoneService())
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        // The item id is the row index set when the menu was built.
        final int index = item.getItemId();
        if (index != RecyclerView.NO_POSITION) {
            switch (item.getGroupId()) {
                // Groups 14 and 15 both play the row.
                case 14: {
                    playTrackAt(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                }
                case 15: {
                    playTrackAt(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                }
                case 1: {
                    // set as ringtone
                    if (ringtoneEnabled) {
                        // Without write-settings permission, the user is first sent to grant it;
                        // the storage permission follows in either case. The notification and
                        // alarm groups below follow the same path.
                        if (canWriteSettings()) {
                            requestStoragePermission(STORAGE_PERMISSION_RINGTONE_REQUEST, index);
                        } else {
                            requestWriteSettingsPermission(STORAGE_PERMISSION_RINGTONE_REQUEST, index);
                        }
                    }
                    handled = true;
                    break;
                }
                case 2: {
                    // set as notification sound
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(STORAGE_PERMISSION_NOTIFICATION_SOUND_REQUEST, index);
                        } else {
                            requestWriteSettingsPermission(STORAGE_PERMISSION_NOTIFICATION_SOUND_REQUEST, index);
                        }
                    }
                    handled = true;
                    break;
                }
                case 3: {
                    // set as alarm sound
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(STORAGE_PERMISSION_ALARM_SOUND_REQUEST, index);
                        } else {
                            requestWriteSettingsPermission(STORAGE_PERMISSION_ALARM_SOUND_REQUEST, index);
                        }
                    }
                    handled = true;
                    break;
                }
                case 4: {
                    // share
                    if (shareEnabled) {
                        // The share text for the row comes from buildNowPlayingText. An error
                        // toast is shown instead when there is no list or no item.
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem item1 = playlist.getItem(index);
                            if (item1 != null) {
                                String msg = buildNowPlayingText(item1);
                                if (msg.length() == 0)
                                    msg = getString(R.string.listening_to, AppName.getLabel(this, appLabelRes));

                                intent = new Intent();
                                intent.setAction(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, msg);
                            } else
                                Toast.makeText(Audio258625.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(Audio258625.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null)
                            startActivity(intent);
                    }
                    handled = true;
                    break;
                }

                case 11:
                case 12:
                    // download to the cache, with (11) or without (12) autoplay
                    if ((playlist != null)) {
                        AudioItem item1 = playlist.getItem(index);
                        // Only downloadable, non-live items are cached. When no cache service is
                        // bound, the request is sent to it as an intent instead.
                        if ((item1 != null) && item1.isDownloadable() && !item1.type.isLive()) {
                            String uri = item1.uri;
                            boolean autoplay = item.getGroupId() == 11;
                            if (audioCacheService != null)
                                audioCacheService.download(uri, false, autoplay);
                            else {
                                Intent intent = new Intent("com.mivorio.dev540217.app739743.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev540217.app739743.extra.FROM_URI", uri);
                                intent.putExtra("com.mivorio.dev540217.app739743.extra.AUTOPLAY", autoplay);
                                startService(intent);
                            }
                            if (autoplay) {
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    handled = true;
                    break;
                case 13:
                    // cancel download
                    if ((playlist != null) && (audioCacheService != null)) {
                        // Cancelling a download needs the bound cache service; without it nothing
                        // happens.
                        AudioItem item1 = playlist.getItem(index);
                        if (item1 != null) {
                            String uri = item1.uri;
                            audioCacheService.cancelDownload(uri);
                        }
                    }
                    handled = true;
                    break;
                case 18:
                    // reset playback progress
                    if ((audioService != null) && (playlist != null)) {
                        boolean updateList = false;
                        // For the track the service is playing, playback seeks to 0 and the cached
                        // progress is reset. For other rows only the cached progress is reset,
                        // which needs the cache service.
                        boolean playingList = playlist.isSameAs(audioService.getPlaylist());
                        boolean playingTrack = playingList && playlist.isCurrentIndex(index);
                        if (playingTrack) {
                            audioService.trackIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                            updateList = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                            updateList = true;
                        }
                        if (updateList) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    handled = true;
                    break;
                case 19:
                    // delete cached file
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(index);
                        if (item1 != null) {
                            String uri = item1.uri;
                            // Deletion goes to the bound service, or is sent as an intent when the
                            // service is not bound.
                            if (audioCacheService != null)
                                audioCacheService.deleteCachedFile(uri);
                            else
                            {
                                Intent intent = new Intent("com.mivorio.dev540217.app739743.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev540217.app739743.extra.FROM_URI", uri);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                case 16:
                    // pause
                    if ((audioService != null) && (playlist != null)) {
                        // Pause and stop act only on the row the service is currently playing from
                        // this list.
                        if (playlist.isSameAs(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(index)) {
                                audioService.trackIndex = 0;
                                audioService.setAutoPlay(false);
                                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio258625.this, audioService.getClass());
                                startService(pauseIntent);
                            }
                        }
                    }
                    handled = true;
                    break;
                case 17:
                    // stop
                    if ((audioService != null) && (playlist != null)) {
                        if (playlist.isSameAs(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(index)) {
                                audioService.trackIndex = 0;
                                audioService.setAutoPlay(false);
                                Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio258625.this, audioService.getClass());
                                startService(stopIntent);
                            }
                        }
                    }
                    handled = true;
                    break;
                case 6:
                    // track info
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(index);
                        if (item1 != null) {
                            item1.type.isLive();

                            // Showing the progress dialog makes onPrepareDialog start the fetch
                            // for this item.
                            pendingTrackInfoItem = item1;
                            showDialog(DIALOG_GETTING_TRACK_INFO_ID);
                        }
                    }
                    handled = true;
                    break;

                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else
            handled = super.onContextItemSelected(item);
        return handled;
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
        if (index >= 0) {
            playTrackAt(index);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    private void setTrackTitle(String title) {
        // statusText is recorded even when the view is missing, so the text can be saved and shown
        // again after recreation.
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    private void showToast(String message) {
        // Null or empty messages are ignored.
        if ((message != null) && (message.length() > 0)) {
            if (toast == null)
                toast = Toast.makeText(Audio258625.this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Sets a row as a system sound through SetRingtoneService. It first checks that external
     * storage is mounted, that the row exists and is not a live stream, and, for ringtones, that
     * the device has phone service. Each failed check shows a toast, naming the sound type where
     * it applies.
     */
    private void setAsSound(int trackIndex, int ringtoneType) {
        String status = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(status)) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.type.isLive())
                        Toast.makeText(Audio258625.this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    else if (!hasPhoneService() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    else {
                        Intent intent = new Intent(Audio258625.this, SetRingtoneService.class);
                        intent.putExtra(AUDIO_ITEM_EXTRA, item);
                        intent.putExtra(AUDIO_FOLDER_EXTRA, playlist.folder);
                        intent.putExtra(RINGTONE_TYPE_EXTRA, ringtoneType);
                        startService(intent);
                    }
                } else
                    Toast.makeText(Audio258625.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else
                Toast.makeText(Audio258625.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else
            Toast.makeText(Audio258625.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Accepts only the three RingtoneManager types; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        String typeName = null;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeName;
    }

    /**
     * A newColor of -1 takes the toolbar theme's primary colour; any other value is used as it is.
     * secondaryTint is the theme's inactive variant of that colour. Play, pause, prev, next and
     * the three texts get primaryTint, and the shuffle and repeat indicators get secondaryTint.
     */
    private void applyThemeColors(int newColor) {
        if (newColor == -1) {
            int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeId != 0)
                primaryTint = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
        } else
            primaryTint = newColor;
        secondaryTint = primaryTint;
        int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeId != 0)
            secondaryTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), primaryTint);
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(primaryTint, android.graphics.PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(primaryTint, android.graphics.PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(primaryTint);
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(primaryTint);

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(primaryTint, android.graphics.PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(primaryTint, android.graphics.PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(secondaryTint, android.graphics.PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(secondaryTint, android.graphics.PorterDuff.Mode.SRC_IN);

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(primaryTint);
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Playing counts only for this list, and one of play and pause is shown depending on it.
        playing = playing && isPlayingCurrentPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the primary colour; other modes show
     * the shuffle icon in the inactive tint. shuffleMode must not be null, because switching on
     * null throws.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon. ONE_TRACK and ALL_TRACKS end with the primary
     * tint, while OFF and any other mode use the inactive tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(
                            ThemeUtils.resolveColor(this,
                                    R.attr.colorPrimary));
                    indicator.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null)
            switch (view.getId()) {
                // Play hands the shown list to the service and asks it to play the list's current
                // index, or index 0 without a list.
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null, Audio258625.this, audioService.getClass());
                                intent.putExtra("com.mivorio.dev540217.app739743.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                                intent.putExtra("com.mivorio.dev540217.app739743.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, Audio258625.this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, Audio258625.this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.prev:
                    // Prev and next go to the service when it plays this list. Otherwise they only
                    // move the shown list's cursor and redraw the rows.
                    if (isPlayingCurrentPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, Audio258625.this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        } else
                            Toast.makeText(Audio258625.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isPlayingCurrentPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, Audio258625.this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.next(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        } else
                            Toast.makeText(Audio258625.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    else
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    break;

                case R.id.indicator_repeat:
                    // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
                    // toast for each step.
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                    }
                    break;
            }
    }

    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Applies player broadcasts to the bar, the title and the rows, but ignores all of them unless
     * the service plays this list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.mivorio.dev540217.app739743.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev540217.app739743.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev540217.app739743.extra.PLAYER_TYPE", 0);
                    // valueOf throws if the state name is missing or unknown.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        // Preparing shows pause and resets the clock and progress to zero, with
                        // the clock made visible.
                        case Preparing:
                            if (audioService != null)
                                setTrackTitle(audioService.getNowPlayingText());
                            updatePlayPauseButtons(true);

                            if (progressBlinker != null) {
                                if (currentTimeView != null) {
                                    progressBlinker.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (progressBlinker != null) {
                                if (currentTimeView != null) {
                                    progressBlinker.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (progressBlinker != null)
                                progressBlinker.start();
                            break;
                        // Stopped zeroes the bar, and it clears the title unless the title already
                        // shows no_track.
                        case Stopped:
                            if (seekBar == null)
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (progressBlinker != null) {
                                if (currentTimeView != null) {
                                    progressBlinker.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                                setTrackTitle("");
                            break;
                    }
                    // The rows rebind after each state change.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else if ("com.mivorio.dev540217.app739743.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.mivorio.dev540217.app739743.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.mivorio.dev540217.app739743.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("com.mivorio.dev540217.app739743.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes no_track. Other text is blanked while the player is
                    // stopped and the title is not no_track.
                    if ((nowPlaying == null) || (nowPlaying.length() == 0))
                        nowPlaying = getString(R.string.no_track);
                    else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) && (statusText != null) && !statusText.equals(getString(R.string.no_track)))
                        nowPlaying = "";
                    setTrackTitle(nowPlaying);
                } else if ("com.mivorio.dev540217.app739743.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev540217.app739743.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev540217.app739743.extra.ERROR_MESSAGE");
                    if (errorMessage != null)
                        setTrackTitle(errorMessage);
                }
            }
        }
    }

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Binds the player with its START action unless it is already bound or binding, binds the
     * cache, and registers the three receivers. The null checks prevent a second registration if
     * onStart runs again without onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindingStarted) {
            bindingStarted = true;
            Intent intent = new Intent("com.mivorio.dev540217.app739743.audio.action.START", null, this, AudioService.class);
                    intent.putExtra("com.mivorio.dev540217.app739743.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // BIND_AUTO_CREATE creates the cache service if it is not already running.
        if (!cacheBound) bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app739743.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev540217.app739743.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev540217.app739743.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev540217.app739743.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev540217.app739743.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app739743.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev540217.app739743.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app739743.Audio258625.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev540217.app739743.Audio258625.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev540217.app739743.Audio258625.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev540217.app739743.Audio258625.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev540217.app739743.Audio258625.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The blinking stops with the screen; onServiceConnected starts it again for a paused player.
        progressBlinker.stop();

        // An expandable list is saved unless the manager is already saving or expanding.
        if (playlistExpandable)
            if (!Audio258625_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();
        // A running cache task is cancelled with interruption.
        if (cacheStateTask != null) {
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }
        // A bind still in progress is released too; bindingStarted is reset so onStart binds again.
        if (serviceBound || bindingStarted) {
            unbindService(playerConnection);
            serviceBound = false;
            bindingStarted = false;
        }
        if (cacheBound) { unbindService(cacheConnection); cacheBound = false; }
        // Receivers are unregistered and nulled so that onStart registers fresh ones.
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are dropped so the next lookups find the current ones.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Expands the refresh action view when the menu item exists; otherwise the request is
     * remembered for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenActionReady = false;
        } else
            progressWhenActionReady = true;
    }

    /**
     * Collapses the view if it exists and drops any remembered request.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        progressWhenActionReady = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // On destroy, a running fetch is cancelled and the service reference is dropped.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }

}
