/*
 * Shows one playlist of audio tracks in a RecyclerView with play, pause, previous, next, shuffle
 * and repeat controls, and drives playback through a bound AudioService while an AudioCacheService
 * keeps per-track download and play states. The playlist is built straight from the Audio258618
 * resource arrays, or, when Playlist.isExpandable reports true, obtained from
 * Audio258618_PlaylistManager. That manager is asked by startService intents to load, expand or
 * save the playlist, and it answers with broadcasts handled by PlaylistManagerReceiver. onStart
 * binds both services and registers three receivers, and onStop unbinds and unregisters them.
 * Player broadcasts update the seek bar, time labels, title and play/pause buttons, but only while
 * the service holds the same tracks as this screen. Shuffle and repeat choices are stored in a
 * shared preferences file and read back whenever an indicator, menu or new playlist needs them.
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
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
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
 * The activity is its own click listener for the control buttons and also serves as the adapter's
 * row-click and context-menu listener. AudioListAdapter therefore calls back into onItemClick and
 * onCreateItemContextMenu with a row position. That position is also the playlist index used by
 * every later action.
 */
public class Audio258618 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    /**
     * Name handed to the cache service's saveWhenIdle as soon as the cache connection comes up.
     */
    private final static String CACHE_FILENAME = "Audio258618_cache.dat";
    /**
     * One file name is sent with every load, expand and save request to the playlist manager, so
     * all three operations work on the same stored playlist.
     */
    private final static String PLAYLIST_FILENAME = "Audio258618_playlist.json";

    private static boolean sEnabled;
    static {
        sEnabled = true;
    }
    /**
     * Static and shared by every instance. isParentReachable asks it, with the "material" key,
     * whether a parent screen can be navigated to.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Background color last received in onToolbarSwatchReady, which also paints the music control
     * bar with it.
     */
    private int toolbarColor;
    /**
     * True when the track resource arrays describe a playlist that the manager has to expand. It
     * decides whether onCreate, onRestart and onStop talk to the manager, and it is carried across
     * recreation in the saved state.
     */
    private boolean playlistExpandable;
    /**
     * Last text passed to setStatusText. It is held apart from the view so that it survives
     * recreation and so the receivers can compare it with the no_track string.
     */
    private String statusText;
    /**
     * Set when refresh progress is requested before the options menu has produced refreshMenuItem.
     * onCreateOptionsMenu then starts the progress once the item exists.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the options menu keeps its refresh entry. When it is false, the entry is
     * removed and refreshMenuItem stays null, so startRefreshProgress can only defer.
     */
    private boolean needRefreshAction;
    /**
     * Set while the activity hands over a non-configuration instance, and cleared again in
     * onPause.
     */
    private boolean retainingInstance;

    /**
     * Assigned in onCreate. Several handlers call recyclerView.getAdapter() directly, so they
     * depend on onCreate having run first.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action whose expandable action view serves as the busy indicator. It is null before
     * the menu is built, or when the menu has no refresh entry.
     */
    private MenuItem refreshMenuItem;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Cleared in onStop and again after each playTrackAt. While it is null, updateSeekBar refills
     * the title from the service's now playing text.
     */
    private TextView titleView;
    private View trackInfoView;
    /**
     * Playlist shown in the list. It may or may not be the same object the service holds, so
     * isSameAs is used throughout to tell whether the two describe the same tracks.
     */
    private Playlist playlist;
    private AudioCacheHandle cacheStatusListener;
    /**
     * Cancelled and dropped in onStop, so a refresh never outlives the visible screen.
     */
    private CacheRefreshTask cacheRefreshTask;

    /**
     * These fields hold the contents of the track info dialog (id 2). Keeping them outside the
     * views lets onSaveInstanceState store them and onPrepareDialog refill the views after
     * recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoShoutcast;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched behind the progress dialog (id 3). A non-null value means a
     * fetch is pending. It is saved as a parcelable so a recreated activity knows to restore the
     * dialog.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * Fetch currently running for gettingTrackInfoItem. It is cancelled when the progress dialog
     * is cancelled or the activity is destroyed, and cleared by showTrackInfo when a result
     * arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * True from the moment showTrackInfo opens dialog 2 until its OK button or a cancel closes it.
     * It also gates the scroll capture in onSaveInstanceState.
     */
    boolean showingTrackInfo;
    /**
     * Volatile, so a write made on one thread is seen by the others. isNewHtml compares a live
     * stream uri with it; when they are equal, onPrepareDialog shows empty info instead of
     * starting a ShoutcastInfoTask.
     */
    volatile String lastBadHtml;
    /**
     * When set, the next service connection or list update starts playing row 0, and the flag is
     * then cleared. onCreate resets it to false.
     */
    private boolean pendingPlaylistRefresh;

    /**
     * Stays at -1 until onCreate resolves it through AppName. The share actions use it for the
     * fallback text when no track text is available.
     */
    int appLabelRes = -1;
    /**
     * Tints for the control bar, recomputed by applyControlColors. The shuffle and repeat
     * indicators switch between the two as modes change.
     */
    private int activeColor;
    private int inactiveColor;

    /**
     * Refreshed from PodcastPreferences at every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Record the sound type (1 ringtone, 2 notification, 3 alarm) and the row a permission flow
     * was started for. A value of -1 in both means no request is in flight. Cancelling, denying or
     * completing the flow sets both back to -1.
     */
    private int pendingType = -1;
    private int pendingItemIndex = -1;
    /**
     * Set in onServiceConnected from the binder and nulled in onDestroy. Nearly every use checks
     * it for null first.
     */
    private AudioService audioService;
    /**
     * serviceStarted marks a bind that has been requested but may not be connected yet, which
     * keeps onStart from binding a second time. onStop unbinds if either flag is set, then clears
     * both.
     */
    private boolean serviceBound;
    private boolean serviceStarted;
    /**
     * These flags gate both the context menu entries and their handlers. They start as set by the
     * instance initializer below.
     */
    private boolean ringtoneEnabled;
    private boolean notificationSoundEnabled;
    private boolean alarmSoundEnabled;
    private boolean shareEnabled;
    private boolean shareMenuEnabled;
    /**
     * Visibility that the next blink tick gives the current time label; each tick flips it.
     */
    private boolean blinkOn;
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * Display rotation read in onCreate, -1 until then.
     */
    private int displayRotation;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * One Toast reused by showToast, so quick successive announcements replace each other's text
     * instead of queueing separate toasts.
     */
    private Toast toast;
    /**
     * Created on the thread that constructs the activity, so runnables posted to it run on the
     * main thread. showTrackInfo uses it to move work from fetch callbacks onto the UI.
     */
    private final Handler handler;
    {
        handler = new Handler();
        toast = null;
        // Both tints start at the same value. applyControlColors at the end of onCreate replaces
        // both before any indicator is drawn.
        activeColor = -536870913;
        inactiveColor = -536870913;
        displayRotation = -1;

        serviceBound = false;
        serviceStarted = false;
        ringtoneEnabled = false;
        notificationSoundEnabled = false;
        alarmSoundEnabled = false;
        shareEnabled = true;
        shareMenuEnabled = true;
        blinkOn = false;
    }

    /**
     * Receives the player service after bindService is called from onStart or playTrackAt, then
     * reconciles its playlist with the one on screen.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is cast to ServiceBinder, and the service is read from its service field
            // and kept in audioService for all later calls.
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            audioService = (AudioService)serviceBinder.service.get();
            serviceBound = true;
            // The seek bar is refreshed before the playlist is reconciled, so the bar, time labels
            // and buttons reflect the service as soon as it connects.
            updateSeekBar();
            // A player that is already paused gets the blinking time label straight away, matching
            // what a Paused broadcast would do.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null) {
                if (audioService != null) {
                    Playlist existingPlaylist = audioService.getPlaylist();
                    // If the service already holds a non-empty playlist with the same tracks, the
                    // screen adopts the service's object so that both share one position and one
                    // state. If the service holds nothing, it is given this screen's playlist. A
                    // different non-empty playlist in the service is left untouched.
                    if (existingPlaylist != null && existingPlaylist.size() != 0) {
                        if (playlist.isSameAs(existingPlaylist)) {
                            playlist = existingPlaylist;
                            // Each time a playlist passes between the screen and the service,
                            // trackIndex goes back to 0 and autoplay is turned off. The same pair
                            // appears in the other handover paths.
                            audioService.trackIndex = 0;
                            audioService.setAutoPlay(false);
                            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(existingPlaylist);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                    }
                    // A refresh that was waiting for the service starts row 0 once the playlists
                    // are settled, and then the flag is cleared so it only fires once.
                    if (pendingPlaylistRefresh) {
                        playTrackAt(0);
                        pendingPlaylistRefresh = false;
                    }
                }
            }
            // Indicators are redrawn from the stored modes once the service is known, because the
            // mode getters can fall back to the service.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared here, and audioService keeps its last reference.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            audioCacheService = (AudioCacheService)serviceBinder.service.get();
            cacheServiceBound = true;
            // Once connected, the cache service is told to write its state to CACHE_FILENAME when
            // it becomes idle.
            audioCacheService.saveWhenIdle(CACHE_FILENAME);
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // Nothing is listening for cache status any more once the cache service is gone.
            cacheStatusListener = null;
        }
    };

    /**
     * Each tick flips the current time label between visible and invisible, and BlinkHandler sets
     * the pace. startBlinking and stopBlinking drive it, and stopBlinking always leaves the label
     * visible.
     */
    private BlinkHandler blinkTask = new BlinkHandler(new Runnable() {
        @Override
        public final void run() {
            // The label may not be looked up yet, and then a tick does nothing and keeps blinkOn
            // unchanged.
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Updates the bar and label once a second and reposts itself only while the service reports
     * playing. When playback stops, the chain ends after one more update, and updateSeekBar starts
     * it again later.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            int pos;

            if (audioService != null) {
                if (seekBar != null) {
                    pos = audioService.getPosition();
                    // -1 is the service's signal for "no position", and the label then shows 0:00
                    // instead of a formatted time.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds share text for one item: its title plus an optional parenthesised artist, album and
     * year list, then the item's uri when it is shareable. An item without a title uses its uri
     * alone. For example, title "Song", artist "A", no album and year "1999" give "Song (A,
     * 1999)", and a shareable uri "u" makes it "Song (A, 1999) u". The result is then wrapped in
     * the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String trackString = "";
        if (item != null) {
            trackString = item.title;
            if (trackString != null && trackString.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Parentheses are added only when at least one of the three parts is present.
                // Parts join with ", " in artist, album, year order, so album "B" alone gives
                // "Song (B)".
                if (hasArtist || hasAlbum || hasYear) {
                    StringBuilder metadata = new StringBuilder();
                    metadata.append(trackString);
                    metadata.append(" (");
                    if (hasArtist) {
                        metadata.append(artist);
                        if (hasAlbum) {
                            metadata.append(", ");
                            metadata.append(album);
                        }
                        if (hasYear) {
                            metadata.append(", ");
                            metadata.append(year);
                        }
                    } else if (hasAlbum) {
                        metadata.append(album);
                        if (hasYear) {
                            metadata.append(", ");
                            metadata.append(year);
                        }
                    } else if (hasYear) {
                        metadata.append(year);
                    }
                    metadata.append(")");
                    trackString = metadata.toString();
                }
                // The uri is appended only on the titled path, because the untitled path already
                // uses the uri as the whole text.
                if (item.hasShareableUri()) {
                    if (trackString.length() > 0) {
                        trackString += " ";
                    }
                    trackString += item.uri;
                }
            } else {
                String uri = item.uri;
                // An item with neither a title nor a uri contributes an empty string.
                trackString = (uri != null && uri.length() > 0) ? item.uri : "";
            }
        }
        return getString(R.string.listening_to, trackString);
    }

    /**
     * Second gate after canWriteSettings: setting a sound also needs WRITE_EXTERNAL_STORAGE. The
     * type (1, 2 or 3) is saved together with the row and is also used as the permission request
     * code, so onRequestPermissionsResult can map the answer back to the right sound.
     */
    private void setSoundWithPermission(int type, int itemIndex) {
        pendingType = type;
        pendingItemIndex = itemIndex;
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int permissionCheck = ContextCompat.checkSelfPermission(this, permission);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, a confirm dialog explains the request
            // first. Only its OK button goes on to ask for the permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingItemIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored pendingType is used as the request code, so the
                                // answer is routed exactly as a direct request for that type would
                                // be.
                                ActivityCompat.requestPermissions(Audio258618.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                break;

                            default:
                                pendingType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingItemIndex = -1;
                    }
                };
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, positiveListener, cancelListener);
            } else {
                // No rationale is needed, so the system prompt is shown at once. The pending
                // fields stay set until onRequestPermissionsResult clears them.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // With the permission already granted, the sound is set now. Menu type 3 becomes
            // ringtone type 4, the value getSoundTypeName reads as alarm sound.
            switch (type) {
                case 1:
                    setRingtoneFromItem(itemIndex, 1);
                    break;

                case 2:
                    setRingtoneFromItem(itemIndex, 2);
                    break;

                case 3:
                    setRingtoneFromItem(itemIndex, 4);
                    break;
            }
            // Cleared only on this granted path. The request paths leave them for the permission
            // result.
            pendingType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load PLAYLIST_FILENAME, passing maxAgeMillis for it to
     * apply. The answer comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes
     * PlaylistManagerReceiver fall back to expandPlaylist. Callers here pass 86400000 (24 × 60 ×
     * 60 × 1000, one day) or 0.
     */
    private void loadPlaylistIfStale(long maxAgeMillis) {
        Intent serviceIntent = new Intent("com.mivorio.dev540217.app739743.Audio258618.PlaylistManager.action.LOAD", null, this, Audio258618_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev540217.app739743.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        serviceIntent.putExtra("com.mivorio.dev540217.app739743.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(serviceIntent);
    }

    /**
     * Takes a fetch result, or TrackInfo.empty() or null when nothing was found. It clears the
     * pending fetch at once, then on the handler's thread closes the progress dialog (id 3), fills
     * the dialog fields and opens the info dialog (id 2). Artist, album and year are always
     * blanked here, so onPrepareDialog hides those sections.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo info) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    // The platform line separator builds multi-line text. A known song title is
                    // placed two blank-line breaks below the item title.
                    String newline = System.getProperty("line.separator");
                    // With no info, only the item title is shown and the status block is emptied,
                    // which hides it in the dialog.
                    if (info == null || info == TrackInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // online is an integer flag, and any non-zero value counts as online.
                        boolean isOnline = (info.online != 0);
                        // This local statusText shadows the field of the same name, so building
                        // the info text never changes the title bar's status.
                        StringBuilder statusText = new StringBuilder();
                        statusText.append(isOnline ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline));
                        statusText.append(newline);
                        statusText.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
                        statusText.append(newline);
                        statusText.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
                        statusText.append(newline);
                        statusText.append(getString(R.string.metadata_max_listeners, info.maxListeners));
                        statusText.append(newline);
                        statusText.append(getString(R.string.metadata_bitrate, info.bitrate));
                        trackInfoShoutcast = statusText.toString();
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new dialog always opens scrolled to the top, unlike a restored one, which
                    // keeps the saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * True for any non-null uri other than lastBadHtml. A null uri gives false, so a live item
     * without a uri gets empty info instead of a fetch.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * One listener serves both buttons and must tell them apart by its which argument. Back or a
     * touch outside goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button shows only when playing is true and the service holds this screen's tracks.
     * Playback of another playlist therefore shows play here. Both buttons are looked up once and
     * then cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && this.isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE only changes the tint and keeps the current drawable. SEQUENTIAL and any other mode
     * reload the shuffle icon and apply the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        Drawable shuffleBg;
        ImageButton playControls = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (playControls != null) {
            switch (mode) {
                case SHUFFLE:
                    playControls.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    shuffleBg = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    playControls.setImageDrawable(shuffleBg);
                    playControls.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleBg = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    playControls.setImageDrawable(shuffleBg);
                    playControls.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode both to the screen's playlist and to the service's playlist. The service's
     * playlist is reshuffled only when it does not hold the same tracks as the screen's. That way
     * one playlist object held by both sides is shuffled once, not twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String announcement) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !audioPlaylist.hasSameTracks(playlist))) {
                audioPlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        // The same file and keys are read back by getShuffleMode and getRepeatMode, so a mode
        // chosen here is used for every playlist built later.
        String prefsName = "com.mivorio.dev540217.app739743.AudioActivity";
        SharedPreferences prefs = getSharedPreferences(prefsName, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously before returning.
                prefsEditor.commit();
            }
        }
        // Menu choices pass null and stay silent, while the indicator buttons pass a message that
        // is shown as a toast.
        if (announcement != null && announcement.length() > 0) {
            showToast(announcement);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon in the active tint, ALL_TRACKS uses the plain repeat icon
     * in the active tint, and OFF or any other mode uses the plain icon in the inactive tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        Drawable repeatBg;
        ImageView repeatControls = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatControls != null) {
            switch (mode) {
                case ONE_TRACK:
                    repeatBg = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    repeatControls.setImageDrawable(repeatBg);
                    repeatControls.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatBg = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatControls.setImageDrawable(repeatBg);
                    repeatControls.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatControls.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    repeatBg = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatControls.setImageDrawable(repeatBg);
                    repeatControls.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatBg = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatControls.setImageDrawable(repeatBg);
                    repeatControls.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Unlike shuffle, repeat is pushed to the service through its own setter instead of by editing
     * the service's playlist. The mode is then also stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String announcement) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        String prefsName = "com.mivorio.dev540217.app739743.AudioActivity";
        SharedPreferences prefs = getSharedPreferences(prefsName, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }
        if (announcement != null && announcement.length() > 0) {
            showToast(announcement);
        }
    }

    /**
     * Checks whether a file exists at the path the cache service maps the uri to. The result is
     * false when the cache service is not connected or the uri is null or empty.
     */
    private boolean isCachedFileAvailable(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Explains the need, and on OK opens the system write-settings screen for this package under
     * request code 50. onActivityResult then resumes the stored type and row through
     * setSoundWithPermission if the permission is now granted.
     */
    private void requestWriteSettings(int type, int itemIndex) {
        pendingType = type;
        pendingItemIndex = itemIndex;
        DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingType = -1;
                        pendingItemIndex = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev540217.app739743"));
                        startActivityForResult(intent, 50);
                        break;

                    default:
                        pendingType = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingItemIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), positiveListener, cancelListener);
    }

    // Keeps the player service's playlist and the freshly loaded one pointing at the same track.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // The service's current playlist is not the screen's old one. When it still holds
                // the same tracks as the new playlist, the new playlist takes over the service's
                // position. It keeps the service's current index, or, when that index does not
                // point at the item actually playing, uses the playing item's position in the new
                // list, found by item and then by uri.
                if (!servicePlaylist.matches(playlist)) {
                    // The service is playing an unrelated playlist, so it is left untouched and
                    // nothing is handed over.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's own current index
                    // in place.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied even when the playlists already match. When the
                // service has no playlist, the new one is handed over with its own state.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.trackIndex = 0;
        }
    }

    /**
     * Null or empty messages are ignored. Otherwise the shared toast gets the new text and is
     * shown again.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A color of -1 means "use the primary color of the toolbar theme", and any other value is
     * taken as the active color. The inactive color is derived from the active one through
     * ThemeUtils when the toolbar theme resolves, and equals it otherwise. If -1 is passed and no
     * theme resolves, the previous active color stays.
     */
    private void applyControlColors(int color) {
        if (color == -1) {
            int themeRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeRes));
            }
        } else {
            activeColor = color;
        }
        inactiveColor = activeColor;
        int toolbarThemeRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeRes != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarThemeRes), activeColor);
        }
        // Playback controls, title and times get the active tint, while shuffle and repeat start
        // inactive until updateModeIndicators picks the right tint.
        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }
        TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(activeColor);
        }
        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView)findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(activeColor);
        }
    }

    /**
     * Checks run in order: external storage must be mounted, a playlist must exist, the index must
     * be valid, the item must not be live, and a ringtone (type 1) needs telephony. Each failure
     * shows its own long toast and stops there. For example, a stream chosen as alarm (type 4)
     * gets unable_to_set_live_stream with the alarm sound name.
     */
    private void setRingtoneFromItem(int index, int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The actual setting is done by SetRingtoneService from the item, the
                        // playlist folder and the type. Its outcome comes back as the RINGTONE_SET
                        // or ERROR broadcast.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev540217.app739743.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev540217.app739743.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev540217.app739743.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Moves the screen playlist to the index. It then acts only if the adapter has an item at that
     * row and the service exists: it hands the playlist to the service and starts the play action
     * with the index. titleView is cleared so that updateSeekBar refills the title from the
     * service.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        // The adapter's item for the index, not the playlist's, decides whether anything is
        // played.
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev540217.app739743.extra.TRACK_INDEX", index);
            startService(intent);
            titleView = null;
            if (!serviceBound) {
                serviceStarted = true;
                // Setting serviceStarted stops onStart from binding a second time.
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                // Already bound, so the seek bar can be refreshed at once. Otherwise the
                // connection callback refreshes it.
                updateSeekBar();
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Accepts only the ringtone types 1, 2 and 4 and throws IllegalArgumentException for anything
     * else. Menu type 3 must therefore be turned into 4 before it gets here.
     */
    private String getSoundTypeName(int ringtoneType) {
        String name;
        switch (ringtoneType) {
            case 1:
                name = getString(R.string.ringtone);
                break;
            case 2:
                name = getString(R.string.notification_sound);
                break;
            case 4:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    /**
     * Stores the text in the field before touching the view, so it is kept for saving even when
     * the title view is missing.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Makes a playlist from a bare builder with the stored modes and the playlist storage key, and
     * sets it as the manager's current playlist. It then sends the four resource array ids so the
     * manager builds the tracks from them and saves the result to PLAYLIST_FILENAME. Refresh
     * progress runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev540217.app739743.Audio258618.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio258618_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.storageKey = "Audio258618/playlist_739743_540217_258618";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClass = getClass().getName();
        // The playlist passes through a static field on the manager, not through the intent. It
        // must therefore be set before startService.
        Audio258618_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev540217.app739743.PlaylistManager.extra.FILES_RES_ID", R.array.Audio258618_track_files);
        intent.putExtra("com.mivorio.dev540217.app739743.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio258618_track_titles);
        intent.putExtra("com.mivorio.dev540217.app739743.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio258618_track_descriptions);
        intent.putExtra("com.mivorio.dev540217.app739743.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio258618_track_types);
        intent.putExtra("com.mivorio.dev540217.app739743.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev540217.app739743.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
     * row saved by saveListState. A pending refresh is consumed here as well.
     */
    private void updateListAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio258618));
            } else {
                AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (pendingPlaylistRefresh && playlist != null && audioService != null) {
                boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                // Parsed as isStopped() || (isPaused() && !isCurrent). A stopped player always
                // starts row 0. A paused player starts it only when it is paused on other tracks,
                // so a paused track of this playlist is not replaced.
                if (audioService.isStopped() || audioService.isPaused() && !isCurrent) {
                    playTrackAt(0);
                }
                pendingPlaylistRefresh = false;
            }
        }
    }

    /**
     * The stored REPEAT_MODE name wins and defaults to OFF when absent, and an unknown name makes
     * valueOf throw. The playlist, the service and finally OFF are consulted only if
     * getSharedPreferences returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app739743.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same lookup as getRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app739743.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Stores the first fully visible row together with the playlist's player state and current
     * track in the activity's own preferences. updateListAdapter reads the row back when the list
     * is rebuilt.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example on an empty list, so 0 is stored
            // instead.
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service exists, a playlist exists and the service holds the same tracks.
     * It gates seeking, the receivers and the service-driven prev/next.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 (API 23, M) there is no per-app write-settings grant, so the permission
     * counts as held.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Stops the blinking only when the label is known, and then leaves it visible so it is never
     * stuck hidden.
     */
    private void stopBlinking() {
        if (blinkTask != null && currentTimeView != null) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A missing TelephonyManager counts as telephony being present. Only PHONE_TYPE_NONE means no
     * phone, which blocks setting a ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expanding the refresh action view shows progress. Without the menu item, the request is
     * remembered and replayed by onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * The deferred flag is cleared too, so a later menu build does not restart progress that has
     * already ended.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Puts the bar back to 0 and the label back to 0:00, as used when playback stops.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Looks up the seek bar again on every call. It enables the bar only when the service plays
     * this screen's tracks. It then sets the maximum to the track duration, shows position and
     * total time, starts polling if playing, installs a listener that seeks on user drags, and
     * syncs the buttons. Otherwise the bar is disabled and left as it is.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when the view is not cached yet.
                    // This is why playTrackAt and onStop clear titleView.
                    if (titleView == null) {
                        setStatusText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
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
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags act. Seeking happens only while the service still plays
                        // this playlist, but the label follows the thumb either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The playlist to save passes through the manager's static current playlist, so it is set
     * before the service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev540217.app739743.Audio258618.PlaylistManager.action.SAVE", null, this, Audio258618_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540217.app739743.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio258618_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (blinkTask != null) {
            blinkTask.start();
        }
    }

    /**
     * Indicators show the stored modes, which can differ from the modes of a playlist the service
     * is playing.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Negative positions are ignored, and any other row starts playing at once.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrackAt(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * The group id names the action and the item id carries the row, which onContextItemSelected
     * reads back. Groups: 6 track info, 1 ringtone, 2 notification sound, 3 alarm sound, 4 share.
     * Invalid rows get an empty menu.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone also needs telephony, matching the check in setRingtoneFromItem.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio258618_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Class names of screens treated as parents of this one, read from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettings. If the
     * permission is now held, the stored type and row continue through setSoundWithPermission;
     * otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingItemIndex != -1) {
                    setSoundWithPermission(pendingType, pendingItemIndex);
                }
            } else {
                pendingType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar. Play hands this playlist to the service and plays its current
     * index. Pause and stop go to the service. Prev and next go to the service only when it plays
     * this playlist, and otherwise move the local index and redraw. Shuffle and repeat cycle
     * through their modes with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Without a playlist, index 0 is requested.
                    intent.putExtra("com.mivorio.dev540217.app739743.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev540217.app739743.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Two-way toggle: SEQUENTIAL turns shuffle on, and any other mode turns it off.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, and each step announces the new mode.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Decodes the row's menu choice from the group id, using the item id as row index; an item id
     * of -1 goes to the base class. Groups 1–6 are built in onCreateItemContextMenu. Groups 11–19
     * download, cancel, play, pause, stop, restart or delete a row's cache entry. Any unknown
     * group returns the base class's answer directly.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled;
        if (itemId != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneEnabled) {
                        // When write settings are already allowed, the storage check comes next.
                        // Otherwise the user is first sent to the write-settings screen.
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, itemId);
                            break;
                        }
                        requestWriteSettings(1, itemId);
                    }
                    break;
                case 2:
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, itemId);
                            break;
                        }
                        requestWriteSettings(2, itemId);
                    }
                    break;
                case 3:
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, itemId);
                            break;
                        }
                        requestWriteSettings(3, itemId);
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        Intent intent;
                        if (playlist != null) {
                            AudioItem selected = playlist.getItem(itemId);
                            if (selected != null) {
                                String text = buildNowPlayingText(selected);
                                // Falls back to "listening to" plus the app label when the item's
                                // text is empty.
                                String shareText = text.length() == 0 ? getString(R.string.listening_to, AppName.getLabel(this, appLabelRes)) : text;
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(itemId);
                        if (selected != null) {
                            selected.type.isLive();
                            gettingTrackInfoItem = selected;
                            // Opening dialog 3 makes onPrepareDialog start the fetch for
                            // gettingTrackInfoItem.
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(itemId);
                        // Group 11 downloads with autoplay and group 12 without. Both use the
                        // bound cache service when connected, or else start it with a DOWNLOAD
                        // intent. Live items and items that are not downloadable are skipped.
                        if (selected != null && selected.isDownloadable() && !selected.type.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(selected.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev540217.app739743.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev540217.app739743.extra.FROM_URI", selected.uri);
                                intent.putExtra("com.mivorio.dev540217.app739743.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(itemId);
                        if (selected != null && selected.isDownloadable() && !selected.type.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(selected.uri, false, false);
                                break;
                            }
                            Intent intent = new Intent("com.mivorio.dev540217.app739743.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev540217.app739743.extra.FROM_URI", selected.uri);
                            intent.putExtra("com.mivorio.dev540217.app739743.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                    break;
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem selected = playlist.getItem(itemId);
                        if (selected != null) {
                            // Cancelling needs the connected cache service, and there is no intent
                            // fallback.
                            audioCacheService.cancelDownload(selected.uri);
                        }
                    }
                    break;
                case 14:
                    // Groups 14 and 15 both start the row like a tap does.
                    playTrackAt(itemId);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrackAt(itemId);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause (16) and stop (17) act only when the row is the current track of the
                    // playlist the service holds.
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        // Restart (18). For the service's current track it seeks to 0 and resets
                        // the cached progress. For any other row it only resets the cached
                        // progress. The list is redrawn only if something changed.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.trackIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(itemId), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(itemId);
                        if (selected != null) {
                            if (audioCacheService != null) {
                                // Delete (19) goes through the bound cache service, or through a
                                // DELETE intent when it is not connected.
                                audioCacheService.deleteCachedFile(selected.uri);
                                break;
                            }
                            Intent intent = new Intent("com.mivorio.dev540217.app739743.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev540217.app739743.extra.FROM_URI", selected.uri);
                            startService(intent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setToolbarTitle(R.string.Audio258618_activity_title);
        // The control bar is inflated from the music_controls stub. If inflation returns nothing,
        // the stub is hidden instead.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID lets the inflated root keep the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Rows do not change the RecyclerView's size, which lets it skip relayout when the adapter
        // changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appLabelRes == -1) {
            appLabelRes = AppName.resolve(this);
        }
        boolean restoringTrackInfo;
        // Restores the info dialog state, the status text, the deferred progress and the menu
        // flags saved by onSaveInstanceState.
        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            lastBadHtml = bundle.getString("LastBad7Html");
            gettingTrackInfoItem = bundle.getParcelable("GettingTrackInfo");
            // Counts as restoring when a fetch was pending or the info dialog was open.
            restoringTrackInfo = gettingTrackInfoItem != null ? true : showingTrackInfo;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        pendingPlaylistRefresh = false;
        // While the manager is busy, no new request is made. A recreated screen keeps its saved
        // flags, and a fresh one recomputes them. Progress is shown again if an expansion is under
        // way.
        if (!Audio258618_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio258618_track_types, R.array.Audio258618_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A dialog being restored skips the one-day cache age so the stored playlist is used.
                loadPlaylistIfStale(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // A playlist that needs no expanding is built straight from the resource arrays
                // with the stored modes, and shown without involving the manager.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.storageKey = "Audio258618/playlist_739743_540217_258618";
                Playlist.PlaylistBuilder loaded = builder.fromResources(this, R.array.Audio258618_track_files, R.array.Audio258618_track_titles, R.array.Audio258618_track_descriptions, R.array.Audio258618_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClass = getClass().getName();
                playlist = loaded.build();
                updateListAdapter();
            }
        } else {
            if (bundle == null) {
                // Chained assignment: needRefreshAction gets the same value as playlistExpandable.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio258618_track_types, R.array.Audio258618_track_files);
            }
            if (Audio258618_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        // The volume keys control media volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.setupAds(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        // The rotation is read through the window service's default display.
        Display defaultDisplay = ((WindowManager)getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 selects the toolbar theme's primary color until onToolbarSwatchReady supplies a
        // swatch color.
        applyControlColors(-1);
    }

    /**
     * Builds the two managed dialogs. Id 2 is the track info view, and both OK and cancel clear
     * showingTrackInfo. Id 3 is an indeterminate progress dialog whose cancel stops the running
     * fetch. Other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its children.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            // Cancelling also removes the dialog, so the next showDialog(3) builds
                            // it afresh and onPrepareDialog starts a new fetch.
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Shows share as a permanent action when enabled, or removes it. The refresh entry is kept
     * only when needRefreshAction is set, and a deferred progress request is replayed once that
     * entry exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Finding the refresh item here is what lets startRefreshProgress expand it.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * A running fetch is cancelled and the service reference dropped, so later callbacks find
     * nothing to act on.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
    }

    /**
     * Share builds text from what the service is playing, or else from the screen playlist's
     * current item, and falls back to the app label. Stop goes to the service. Refresh saves the
     * scroll position and re-expands the playlist. The shuffle and repeat submenu items set the
     * mode silently.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.share:
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as a song name.
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    // For example, now playing "Song" with a shareable uri "u" gives the
                    // listening_to text followed by " u".
                    if (current != null && current.hasShareableUri()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                String shareText = text.length() == 0 ? getString(R.string.listening_to, AppName.getLabel(this, appLabelRes)) : text;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                // Returning false here makes the base class also receive the shuffle items.
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                // The repeat choices count as handled only when a playlist exists, and otherwise
                // fall through to the base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The scroll position and player state are written on every pause, so a later onCreate or list
     * update can return to them.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /**
     * For id 2, fills each section of the info view from the stored fields and hides every section
     * that is empty. For id 3, starts the fetch for gettingTrackInfoItem, or posts a runnable when
     * there is no item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        // An empty title is replaced by track_has_no_title, so the title line is
                        // never blank.
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text has been laid
                            // out, because scrolling before that would be limited by the old
                            // content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            AudioItem item = this.gettingTrackInfoItem;
            if (item != null) {
                if (item.type.isLive()) {
                    // A live stream uri equal to lastBadHtml skips the network and shows empty
                    // info at once.
                    if (isNewHtml(item.uri)) {
                        this.gettingTrackInfoItem = item;
                        // Each fetch reports to a listener bound to this activity and the item,
                        // and the listener passes the result to showTrackInfo.
                        Audio258618_TrackInfoResultListener callback = new Audio258618_TrackInfoResultListener(this, item);
                        ShoutcastInfoTask task = new ShoutcastInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackInfo.empty());
                    }
                } else {
                    this.gettingTrackInfoItem = item;
                    Audio258618_AudioInfoResultListener callback = new Audio258618_AudioInfoResultListener(this, item);
                    // Bundled assets are read from a file descriptor; other items are fetched by
                    // RemoteTrackInfoTask.
                    if (item.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            String uri = item.uri;
                            String folder = playlist.folder;
                            // A non-empty folder is joined with a slash, so folder "sounds" and
                            // uri "a.mp3" open "sounds/a.mp3"; a null or empty folder opens the
                            // uri as it stands.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            this.gettingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio258618_ShowTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                // Dialog 3 opened with no item to fetch; Audio258618_UnableToGetInfoRunnable is
                // posted to the handler.
                handler.post(new Audio258618_UnableToGetInfoRunnable(this));
            }
        }
    }

    /**
     * Ticks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is shown. An unrecognised repeat mode ticks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int checkedId;
                switch (mode) {
                    case OFF:
                        checkedId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        checkedId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 are the sound types from setSoundWithPermission, mapped to ringtone
     * types 1, 2 and 4. Only a first result of PERMISSION_GRANTED sets the sound. Whatever the
     * outcome, and for any request code, the pending type and row are cleared afterwards.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Only for an expandable playlist: the manager's stored status decides the next step. EXPANDED
     * re-expands, and SAVED loads with a one-day age limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Audio258618_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks the configuration-change path before the base class builds the retained object.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog and menu state that onCreate restores. The keys must match those read
     * there, including "LastBad7Html". The scroll offset is captured only while the info dialog is
     * shown, so a closed dialog keeps the earlier value.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (gettingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Reads the player type, binds the player service with the START action unless a bind is
     * already pending, and binds the cache service. It then registers the three receivers and
     * refreshes the seek bar.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // serviceStarted is set before binding so that a playTrackAt arriving before the
        // connection does not bind again.
        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            Intent intent = new Intent("com.mivorio.dev540217.app739743.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev540217.app739743.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        // onStop nulls each receiver after unregistering it, so every onStart registers a fresh
        // one.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app739743.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev540217.app739743.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev540217.app739743.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev540217.app739743.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev540217.app739743.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app739743.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev540217.app739743.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app739743.Audio258618.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev540217.app739743.Audio258618.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev540217.app739743.Audio258618.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev540217.app739743.Audio258618.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev540217.app739743.Audio258618.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Called even before the service connects, when it disables the bar until the connection
        // callback refreshes it.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The blinking stops with the screen; onServiceConnected starts it again for a paused player.
        blinkTask.stop();
        // The playlist is saved only when it is expandable and the manager is not already saving
        // or expanding.
        if (playlistExpandable && !Audio258618_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }
        // Unbinding also covers a bind still pending, which is why serviceStarted alone is enough.
        if (serviceBound || serviceStarted) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarted = false;
        }
        if (cacheServiceBound) { unbindService(cacheConnection); cacheServiceBound = false; }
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
        // The cached title view and seek bar are dropped, so the next start looks them up again in
        // the current layout.
        titleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    /**
     * A background of -1 leaves the control bar's color as it is. The foreground color always goes
     * to applyControlColors, where -1 again means the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyControlColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts from SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev540217.app739743.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev540217.app739743.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to the manager's answers. LOADED and EXPANDED adopt the manager's current playlist
     * with the stored modes, sync it to the service and redraw. NOT_LOADED falls back to
     * expanding. ERROR with an ERROR_EXPANDING status stops the refresh progress. SAVED needs no
     * action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean updateService = true;
            String action = intent.getAction();
            if ("com.mivorio.dev540217.app739743.Audio258618.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service is not updated when it is missing, or when it already holds a
                // playlist with other tracks. This also prevents the later setPlaylist call from
                // running on a null service.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                // Modes are read before the playlist field is replaced, because the getters can
                // fall back to the current playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio258618_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateListAdapter();
                    updateModeIndicators();
                    // A freshly loaded playlist is saved back straight away through the manager.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                    updateSeekBar();
                    // A paused player of this playlist starts the blinking label again once the
                    // list is in place.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev540217.app739743.Audio258618.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev540217.app739743.Audio258618.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expanded = Audio258618_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateListAdapter();
                    updateModeIndicators();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }
                // Progress stops whether or not an expanded playlist was available.
                stopRefreshProgress();
            } else if (!"com.mivorio.dev540217.app739743.Audio258618.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev540217.app739743.Audio258618.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev540217.app739743.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus managerStatus = PlaylistStatus.valueOf(status);
                    switch (managerStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {}
    }

    /**
     * Player broadcasts are ignored unless the service holds this screen's tracks. STATE_CHANGED
     * drives the buttons, blinking, seek bar and list redraw. POSITION_CHANGED moves the bar.
     * NOW_PLAYING_TEXT_CHANGED sets the title. ERROR shows its message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.mivorio.dev540217.app739743.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev540217.app739743.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev540217.app739743.extra.PLAYER_TYPE", 0);
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // Preparing shows the new title and the pause button, stops blinking and
                        // zeroes the position.
                        case Preparing:
                            if (audioService != null) {
                                setStatusText(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        // Stopped clears a real title but keeps the no_track placeholder, and
                        // resets the bar.
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setStatusText("");
                            }
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        // Paused shows play and blinks the time label until playback resumes or
                        // stops.
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        default:
                            break;
                    }
                    // Every state change redraws the rows, so each row can show the new state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev540217.app739743.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing position extra counts as 0.
                        int position = intent.getIntExtra("com.mivorio.dev540217.app739743.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev540217.app739743.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("com.mivorio.dev540217.app739743.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes no_track. A non-empty text received while the player
                    // is stopped and a real title is shown is blanked instead, so a stopped player
                    // does not bring back a title.
                    if (nowPlaying != null && nowPlaying.length() != 0) {
                        if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                                && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    } else {
                        nowPlaying = getString(R.string.no_track);
                    }
                    setStatusText(nowPlaying);
                } else if (!"com.mivorio.dev540217.app739743.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev540217.app739743.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev540217.app739743.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setStatusText(errorMessage);
                    }
                }
            }
        }
    }

    // Brings the cache states of the playlist's items in line with the files on disk and the player.
    final class CacheRefreshTask extends AsyncTask {
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            if (playlist != null && audioCacheService != null) {
                boolean storageAvailable = CacheSettings.isStorageAvailable();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (audioService != null) {
                    boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // When the service plays another playlist, the comparison uses
                    // AudioItem.empty(), and any status reset still needs isCurrentPlaylist.
                    AudioItem currentItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    changed = false;
                    // isCancelled is checked for each item, so a cancel from onStop ends the loop
                    // between items.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameTrack(currentItem);
                            if (audioCacheService.contains(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                // A downloaded entry stays downloaded only if storage is available
                                // and its file exists.
                                if (cacheItem.downloaded && !(storageAvailable && isCachedFileAvailable(uri))) {
                                    audioCacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                                CacheItem.Status state = cacheItem.status;
                                if (autoDownload && state == CacheItem.Status.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        audioCacheService.download(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.Status.PLAYING || state == CacheItem.Status.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                                    audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            // Status follows the player: STREAMING or PLAYING while playing,
                            // depending on isStreaming, and PAUSED while paused. A stopped player
                            // leaves the status as it is.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(uri, CacheItem.Status.STREAMING);
                                        changed = true;
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.Status.PLAYING);
                                        changed = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(uri, CacheItem.Status.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    int count = playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (audioCacheService.contains(uri) && audioCacheService.getItem(uri).downloaded && !(storageAvailable && isCachedFileAvailable(uri))) {
                                audioCacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
