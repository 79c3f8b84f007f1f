/*
 * Runs an audio list screen. It shows a playlist in a RecyclerView, binds to AudioService for
 * playback and to AudioCacheService for cached files, and mirrors the player's state into a
 * control bar made of buttons, a seek bar and time labels. The playlist is built straight from
 * resource arrays, or, when Playlist.isExpandable says so, it is obtained from
 * Audio258617_PlaylistManager through LOAD, EXPAND and SAVE intents, and the results come back as
 * broadcasts to PlaylistManagerReceiver. Service events arrive as broadcasts to
 * AudioServiceReceiver, which changes the UI only while isPlayingThisPlaylist holds. Shuffle and
 * repeat modes persist in a named SharedPreferences file, and scroll position and current track
 * persist in getPreferences. Binding and receiver registration happen in onStart and are undone in
 * onStop, so the service fields and cached view references are refreshed on every start.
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

public class Audio258617 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
    private static boolean isFirstLaunch = true;
    /**
     * Static, so one checker is shared by every instance of this activity and outlives any single
     * one; isParentReachable passes it this activity and the fixed key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Last text handed to setTrackTitle. It is kept even when the title view is missing, compared
     * against R.string.no_track when a stop or now-playing broadcast arrives, and saved as
     * "StatusText" so onCreate can restore the title after recreation.
     */
    private String statusText;
    /**
     * Assigned when serviceConnection connects and cleared only in onDestroy, so it can still
     * point at the service after onStop unbinds; most callers test it for null rather than testing
     * serviceBound.
     */
    private AudioService audioService;
    /**
     * serviceBinding is raised just before bindService and serviceBound is raised when the
     * connection arrives. onStart binds only while both are false, and onStop unbinds when either
     * is true, so a bind still in flight is also released.
     */
    private boolean serviceBinding;
    private boolean serviceBound;
    /**
     * Set on connect by cacheServiceConnection; cacheServiceBound keeps onStart from binding twice
     * and tells onStop whether unbindService must be called.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * Each receiver field is non-null exactly while that receiver is registered: onStart creates
     * and registers it, and onStop unregisters it and sets the field to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    
    /**
     * Last toolbar colour received through onToolbarSwatchReady; it is used as the music control
     * bar's background.
     */
    private int toolbarColor;
    /**
     * -1 means not resolved yet. onCreate fills it once through AppName.resolve, and both share
     * paths pass it to AppName.getLabel to build the fallback text when there is no track to
     * describe.
     */
    int appLabelRes = -1;

    /**
     * Background pass that reconciles cache records with files and playback; onStop cancels it
     * with interrupt and drops the reference.
     */
    private CacheSyncTask cacheTask;
    /**
     * Root of the track-info dialog layout, inflated in onCreateDialog(2); onPrepareDialog fills
     * it and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Contents of the track-info dialog (id 2). onPrepareDialog reads them each time the dialog is
     * shown, a null or empty string hides that section, and all of them, with the scroll offset,
     * go through the instance state under matching keys.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while the progress dialog (id 3) is up. It is saved as
     * "GettingTrackInfo" so a recreated activity can restart the fetch, and it is cleared when the
     * result is shown, on cancel and in onDestroy.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running fetch task, if any. The progress dialog's cancel listener and onDestroy both
     * cancel it with interrupt and set this to null.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose info fetch reported error code -1 or -3. The listener's
     * onError writes it, while isNewHtml reads it, so it is volatile to make the write visible
     * across threads.
     */
    volatile String lastBadHtml;
    /**
     * True when Playlist.isExpandable says the resource arrays need the playlist manager. It gates
     * saving in onStop and reloading in onRestart, and it survives recreation under
     * "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;
    /**
     * When true, the next onServiceConnected or refreshPlaylistView starts track 0. onCreate
     * resets it to false each time the activity is created.
     */
    private boolean pendingRefresh;
    /**
     * Raised in onRetainCustomNonConfigurationInstance and lowered in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action from the options menu. It is null until onCreateOptionsMenu runs, and also
     * when the menu removed the refresh entry.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh animation that was asked for before the menu item existed;
     * onCreateOptionsMenu starts it once the item is found, and the flag is saved across
     * recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh entry in the options menu; it is set only for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * Sound request code (1, 2 or 3) and list index that are waiting on a permission step. -1 in
     * either field means nothing is pending, and every path that ends or abandons the request puts
     * both back to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Player type read from PodcastPreferences in each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * Single Toast reused by showToast, so a new message replaces the text of the one already
     * shown instead of stacking another.
     */
    private Toast toast = null;
    /**
     * Control tints as ARGB ints. These initial values hold only until applyThemeColors runs at
     * the end of onCreate.
     */
    private int themeColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    /**
     * These flags gate both the context-menu entries and their handlers. With the values set here,
     * only the share and track-info entries are offered.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    private boolean canShare = true;
    private boolean showShareAction = true;
    /**
     * True while the track-info dialog should be visible. It is cleared by the dialog's OK and
     * cancel listeners and saved so onCreate can keep the loaded list from expiring while the
     * dialog is restored.
     */
    boolean showingTrackInfo;
    /**
     * Phase of the elapsed-time blink; blinkTimer flips it on each run.
     */
    private boolean blinkVisible = false;
    /**
     * Created during construction on the main thread, so runnables posted here from task callbacks
     * run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * The list this screen shows. It may be the same object the service holds, after
     * onServiceConnected adopts the service's list, or a separate one; isPlayingThisPlaylist
     * compares the two with isSameAs, not by reference.
     */
    private Playlist playlist;
    /**
     * Display rotation captured at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheHandle cacheInfo;

    /**
     * View references found lazily with findViewById. onStop sets seekBar and trackTitleText back
     * to null, so the next start looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView trackTitleText;
    private ImageButton playButton;
    private ImageButton pauseButton;

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio258617_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Connection to AudioService. On connect it records the service, refreshes the seek bar,
     * restarts the blink for a paused player, reconciles which playlist object both sides use, and
     * redraws the shuffle and repeat indicators.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder carries a reference to the service whose get() yields the instance; the
            // cast relies on the binder coming from AudioService.
            audioService = (AudioService) ((ServiceBinder)service).service.get();
            serviceBound = true;
            // Runs right after audioService is set, so the seek bar can read duration and position
            // and be enabled if the service plays this list.
            updateSeekBar();

            // onStop stops the blink, so a player that is still paused gets its blinking time
            // label back here.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                if (blinkTimer != null)
                {
                    blinkTimer.start();
                }
            }

            // when we bind, the service and activity need to get in sync
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty or missing service list takes this activity's list, positioned at 0 and
                // without autoplay, so binding alone never starts sound.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    //use this class's list because the service doesn't have one
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else
                {
                    //use service's list because it is not empty
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        // Adopting the service's object makes later mode and index changes affect
                        // one shared list. When the lists differ, nothing is synced here, and
                        // isPlayingThisPlaylist stays false, so service broadcasts are ignored.
                        playlist = servicePlaylist;
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);

                        // The adapter is pointed at the adopted object too, so rows render the
                        // state the service actually changes.
                        AudioListAdapter adapter = (AudioListAdapter) trackList.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // A refresh requested before the service was available is carried out now by
                // playing track 0, and then cleared so it runs once.
                if (pendingRefresh)
                {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }

            // Both indicators are drawn from the values stored in preferences, not from either
            // playlist object.
            Playlist.ShuffleMode mode = getShuffleMode();
            updateShuffleIcon(mode);

            Playlist.RepeatMode repeatMode = getRepeatMode();
            updateRepeatIcon(repeatMode);
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag drops; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service. It is bound in onStart and released in onStop.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder)service).service.get();
            cacheServiceBound = true;
            // Called on every connect, which includes each onStart after an onStop, with the same
            // fixed file name.
            audioCacheService.saveWhenIdle("Audio258617_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            // The cache handle belongs to the connected service, so it is discarded with the
            // connection.
            cacheInfo = null;
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Registered in onStart for the five AudioService actions and unregistered in onStop. Every
     * action is ignored unless the service is playing the list this screen shows, so another
     * screen's playback never drives these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (isPlayingThisPlaylist())
            {
                if ("com.mivorio.dev540217.app739743.broadcast.STATE_CHANGED".equals(action))
                {
                    String stateString = intent.getStringExtra("com.mivorio.dev540217.app739743.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev540217.app739743.extra.PLAYER_TYPE", 0);
                    // A missing STATE extra or a name that is not a PlaybackState constant makes
                    // valueOf throw instead of falling to the default branch.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                    switch (state)
                    {
                        // Playing: enable and position the seek bar, show pause, and force the
                        // time label steady, because a blink may have left it invisible.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);

                            if (blinkTimer != null && currentTimeText != null)
                            {
                                //don't blink
                                blinkTimer.stop();
                                currentTimeText.setVisibility(View.VISIBLE);
                            }

                            break;

                        // Paused shows the play button and starts the blink, which marks the
                        // elapsed time as frozen.
                        case Paused:
                            updatePlayPauseButtons(false);

                            if (blinkTimer != null)
                            {
                                //blink the text
                                blinkTimer.start();
                            }
                            break;

                        case Stopped:
                            // seekBar is nulled in onStop, so it is looked up again before being
                            // reset to 0.
                            if (seekBar == null)
                            {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }

                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");

                            updatePlayPauseButtons(false);

                            if (blinkTimer != null && currentTimeText != null)
                            {
                                blinkTimer.stop();
                                currentTimeText.setVisibility(View.VISIBLE);
                            }

                            // The title is blanked on stop unless it already shows the no-track
                            // placeholder, so that placeholder survives a stop.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            {
                                setTrackTitle("");
                            }

                            break;

                        // Preparing already shows pause and the service's now-playing text, and it
                        // resets the position to 0:00 before the real position arrives.
                        case Preparing:
                            if (audioService != null)
                            {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);

                            if (blinkTimer != null && currentTimeText != null)
                            {
                                //don't blink
                                blinkTimer.stop();
                                currentTimeText.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            break;

                        default:
                            break;
                    }

                    // Every state change redraws all rows so per-row play indicators follow the
                    // player; this assumes trackList was found in onCreate.
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.mivorio.dev540217.app739743.broadcast.POSITION_CHANGED".equals(action))
                {
                    // Position updates move the bar and label only while a seek bar exists; the
                    // value goes to TimeFormatter for the label.
                    if (seekBar != null)
                    {
                        int pos = intent.getIntExtra("com.mivorio.dev540217.app739743.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                }
                else if ("com.mivorio.dev540217.app739743.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String text = intent.getStringExtra("com.mivorio.dev540217.app739743.extra.NOW_PLAYING_TEXT");
                    // An empty or missing text becomes the no-track placeholder. A non-empty text
                    // is replaced by "" when the player is stopped and the title is not the
                    // placeholder, which matches the blanking done on Stopped.
                    if (text == null || text.length() == 0)
                    {
                        text = getString(R.string.no_track);
                    }
                    else
                    {
                        if (audioService != null)
                        {
                            AudioService.PlaybackState state = audioService.getPlaybackState();
                            if (state == AudioService.PlaybackState.Stopped)
                            {
                                if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                                {
                                    text = "";
                                }
                            }
                        }
                    }

                    setTrackTitle(text);
                }
                else if ("com.mivorio.dev540217.app739743.broadcast.TRACK_CHANGED".equals(action))
                {
                }
                else if ("com.mivorio.dev540217.app739743.broadcast.ERROR".equals(action))
                {
                    // The error message takes the title slot; an error broadcast without a message
                    // leaves the title unchanged.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev540217.app739743.extra.ERROR_MESSAGE");

                    if (errorMessage != null)
                    {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Worked value: "Audio".toLowerCase() gives "audio", so the result is "audio_event". The
     * callers discard it.
     */
    private static String getAnalyticsEventName()
    {
        return ("Audio".toLowerCase() + "_event");
    }

    /**
     * Builds share text for an item. The title comes first, followed by whichever of artist, album
     * and year are non-empty, in parentheses and separated by commas; a shareable uri is appended
     * after a space; an item without a title falls back to its uri. The result is wrapped in the
     * listening_to string, and a null item passes "" into that format.
     */
    private String getNowPlayingText(AudioItem item)
    {
        String nowPlaying = "";

        if (item != null)
        {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)".
                // Title "Song" with no artist, album or year gives just "Song".
                if (hasArtist || hasAlbum || hasYear)
                {
                    nowPlaying = trackTitle + " (";

                    if (hasArtist)
                    {
                        nowPlaying += artist;

                        if (hasAlbum)
                        {
                            nowPlaying += ", " + album;
                        }

                        if (hasYear)
                        {
                            nowPlaying += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        nowPlaying += album;

                        if (hasYear)
                        {
                            nowPlaying += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        nowPlaying += year;
                    }

                    nowPlaying += ")";
                }
                else
                {
                    nowPlaying = trackTitle;
                }

                // The uri is appended only for items that hasShareableUri accepts, with a space
                // added only when text already precedes it.
                if (item.hasShareableUri())
                {
                    if (nowPlaying.length() > 0)
                    {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            }
            else
            {
                // Without a title the uri alone is used, and it is not appended a second time.
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                {
                    nowPlaying = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * False while the service is unbound or no list is loaded; otherwise true when the service's
     * list isSameAs this screen's list. Every UI update from service broadcasts and every button
     * routed to the service depends on it.
     */
    private boolean isPlayingThisPlaylist()
    {
        boolean result = false;

        if (audioService != null && playlist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            result = playlist.isSameAs(servicePlaylist);
        }

        return result;
    }

    /**
     * The pause button replaces play only when pause is wanted and the service plays this list. In
     * every other case play is shown, so a different list's playback leaves this screen showing
     * play.
     */
    private void updatePlayPauseButtons(boolean wantPause)
    {
        boolean showPause = (wantPause && isPlayingThisPlaylist());

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * False for a null uri and for the uri last recorded as failing, so a stream whose info fetch
     * failed with code -1 or -3 is not fetched again; the track-info dialog then shows only the
     * title.
     */
    private boolean isNewHtml(String html)
    {
        return (html != null && !html.equals(lastBadHtml));
    }

    // true when the cached file for the uri exists on disk
    private boolean isCachedFilePresent(String uri)
    {
        // Needs a bound cache service and a non-empty uri; otherwise the answer is false without
        // touching the disk. The path comes from the service's getFilePath.
        return (audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getFilePath(uri)).exists());
    }

    /**
     * Final step of a live-stream info fetch. The task references are cleared at once, and the
     * dialog work is posted to the UI handler because the callback may arrive from the task. The
     * progress dialog (3) is removed, the fields for dialog 2 are filled, and dialog 2 is shown.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo trackInfo)
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Removing rather than dismissing makes the next showDialog(3) build a fresh
                    // progress dialog.
                    removeDialog(3);

                    // TrackInfo.empty() is compared by reference, so only that exact object counts
                    // as "no info" and any other instance is formatted.
                    if (trackInfo == null || trackInfo == TrackInfo.empty())
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else
                    {
                        // Example: item title "Radio" with song title "Tune" gives "Radio", two
                        // line separators, then "Tune".
                        String sep = System.getProperty("line.separator");
                        if (trackInfo.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = item.title + sep + sep + trackInfo.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }

                        // Five lines: offline when online is 0 and online otherwise, then current
                        // and unique listeners, peak, maximum and bitrate, each from its own
                        // format string.
                        trackInfoShoutcast = (trackInfo.online == 0 ? getString(R.string.metadata_status_offline) : getString(R.string.metadata_status_online)) + sep +
                                getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + sep +
                                getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + sep +
                                getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + sep +
                                getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }

                    // Live streams have no artist, album or year here, so those sections are
                    // hidden when onPrepareDialog runs.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Sets the shuffle mode on the activity list and on the service list, reshuffles when the new
     * mode is SHUFFLE, redraws the indicator, stores the mode, and shows msg when it is non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String msg)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = newMode;

            if (newMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The activity list is reshuffled on every switch to SHUFFLE, including when it
                // already was shuffled.
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = newMode;

            if (newMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The service list is reshuffled only when it does not hold the same tracks as the
                // activity list; with no activity list it is always reshuffled.
                boolean dolist = (playlist != null ? !servicePlaylist.hasSameTracks(playlist) : true);
                if (dolist)
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(newMode);

        // Stored under "PLAYLIST_MODE" in the same file that getShuffleMode reads; commit writes
        // synchronously, so the icons and menu see the new mode at once.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app739743.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }

        // Menu selections pass null and stay silent, while indicator taps pass text and get a
        // toast.
        if (msg != null && msg.length() > 0)
        {
            showToast(msg);
        }
    }

    /**
     * Ignores null or empty text; otherwise it creates the shared Toast once and then only changes
     * its text and shows it again.
     */
    private void showToast(String msg)
    {
        if (msg != null && msg.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * SHUFFLE keeps whatever drawable the button has and tints it with themeColor; SEQUENTIAL and
     * any other value restore the shuffle drawable tinted with secondaryColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton shuffleIcon = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one drawable; OFF and ALL_TRACKS use the plain repeat
     * drawable. Active modes take themeColor and OFF takes secondaryColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null)
        {
            switch (mode)
            {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the repeat mode to the service, when bound, and to the activity list, redraws the
     * indicator, stores it under "REPEAT_MODE", and shows msg when it is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String msg)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(newMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = newMode;
        }

        updateRepeatIcon(newMode);

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app739743.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0)
        {
            showToast(msg);
        }
    }

    /**
     * Both buttons report to okListener, which tells them apart by the which argument;
     * cancelListener covers Back and touches outside the dialog.
     */
    private void showPermissionDialog(String msg, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener)
    {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(msg)
               .setPositiveButton(android.R.string.ok, okListener)
               .setNegativeButton(android.R.string.cancel, okListener)
               .setOnCancelListener(cancelListener)
               .create()
               .show();
    }

    /**
     * Remembers the request, then asks the user to open the system write-settings screen. OK
     * launches it with request code 50, handled in onActivityResult; Cancel, dismissal and any
     * other button put both pending fields back to -1.
     */
    private void requestWriteSettings(int requestCode, int index)
    {
        pendingRequestCode = requestCode;
        pendingItemIndex = index;

        String msg = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The data uri names this package, so the system screen opens on this
                        // app's own toggle.
                        intent.setData(Uri.parse("package:" + "com.mivorio.dev540217.app739743"));
                        startActivityForResult(intent, 50);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;

                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        };

        showPermissionDialog(msg, clickListener, cancelListener);
    }

    /**
     * From API 23 (M) the write-settings grant is checked at run time through
     * Settings.System.canWrite; earlier versions have no run-time check, so the result is true.
     */
    private boolean canWriteSettings()
    {
        boolean result;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            result = Settings.System.canWrite(this);
        }
        else
        {
            result = true;
        }

        return result;
    }

    /**
     * Only a present TelephonyManager that reports PHONE_TYPE_NONE counts as no telephony; a
     * missing manager is treated as having telephony.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * If the refresh item does not exist yet, the request is parked in startProgressWhenReady and
     * onCreateOptionsMenu starts the animation once the item is found.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the parked request too, so a menu created later does not start a finished refresh.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Second permission step for setting a sound; it runs after write-settings is allowed. Request
     * codes 1, 2 and 3 map to sound types 1, 2 and 4. With storage permission already granted, the
     * sound is set now and the pending fields are cleared. Otherwise the request is kept pending,
     * and onRequestPermissionsResult finishes it with pendingItemIndex.
     */
    private void setSoundWithPermission(int requestCode, int index)
    {
        pendingRequestCode = requestCode;
        pendingItemIndex = index;

        // The rationale dialog appears only when shouldShowRequestPermissionRationale says so,
        // which generally means the user refused before; otherwise the system prompt appears
        // directly.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String msg = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // This reads the field rather than the requestCode parameter
                                // because the click arrives later. onRequestPermissionsResult then
                                // receives this same code and takes the item index from
                                // pendingItemIndex, so neither field may be cleared before the
                                // result comes back.
                                ActivityCompat.requestPermissions(Audio258617.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                };

                showPermissionDialog(msg, clickListener, cancelListener);
            }
            else
            {
                // The request code travels as the permission request code, so
                // onRequestPermissionsResult can tell which sound type was meant.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else
        {
            // Example: request code 3 (alarm) sets type 4, and an unknown code does nothing.
            // Either way both pending fields are cleared afterwards.
            switch (requestCode)
            {
                case 1:
                    setRingtoneForItem(index, 1);
                    break;

                case 2:
                    setRingtoneForItem(index, 2);
                    break;

                case 3:
                    setRingtoneForItem(index, 4);
                    break;

                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Sends one list item to SetRingtoneService as a ringtone, notification or alarm sound. It
     * stops with a long toast when external storage is not mounted, when the index is invalid or
     * has no item, when there is no playlist, when the track is live, or when a ringtone (type 1)
     * is asked for on a device without telephony.
     */
    private void setRingtoneForItem(int index, int type)
    {
        // The unmounted-storage message names the sound type through getSoundTypeName, which
        // accepts only 1, 2 and 4.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
        else
        {
            AudioItem item = null;

            if (playlist != null)
            {
                // An index outside the list leaves item null, which leads to the
                // could-not-get-item toast below.
                if (playlist.isValidIndex(index))
                {
                    item = playlist.getItem(index);
                }

                if (item != null)
                {
                    // Live streams have no file to install, so they are refused with a message
                    // that names the sound type.
                    if (item.type.isLive())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && type == 1)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // The service receives the item, the playlist's folder and the type; its
                        // outcome comes back as RINGTONE_SET or ERROR broadcasts to
                        // setRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev540217.app739743.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev540217.app739743.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev540217.app739743.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Background pass over the activity's playlist that brings cache records in line with the
     * files on disk and with the service's playback. It returns whether any record changed, and
     * the list is redrawn only then.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * The owning activity. Its fields are read from the background thread, so it must be set
         * before execute.
         */
        Audio258617 activity;

        @Override
        protected final Object doInBackground(Object[] object)
        {
            // Becomes true whenever a record is written, so onPostExecute can skip a needless
            // redraw.
            boolean hasChanged = false;

            if (activity.playlist != null && activity.audioCacheService != null)
            {
                // Both settings are read once per pass, so a change during the pass takes effect
                // on the next run.
                boolean keepCacheFiles = CacheSettings.isStorageAvailable();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    String uri;
                    // The service's current item counts only when the service plays this same
                    // list; otherwise a placeholder from AudioItem.empty() stands in.
                    boolean serviceControlsThisList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem serviceItem = (serviceControlsThisList ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int count = activity.playlist.size();

                    for (int i = 0; i < count; i++)
                    {
                        // Checked before each item, so cancel(true) from onStop ends the pass at
                        // the next item.
                        if (isCancelled())
                        {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                        {
                            continue;
                        }

                        uri = item.uri;
                        // thisItem is acted on only together with serviceControlsThisList, so the
                        // placeholder's comparison result has no effect when the service plays
                        // another list.
                        boolean thisItem = item.isSameTrack(serviceItem);

                        if (activity.audioCacheService.contains(uri))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                            if (cacheItem.downloaded)
                            {
                                //if keeping cache files and the file for this track does not exist, then mark track as not downloaded
                                int set = (keepCacheFiles && activity.isCachedFilePresent(uri) ? 1 : 0);

                                if (set == 0)
                                {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    hasChanged = true;
                                }
                            }

                            // The status is read from the record fetched before any setDownloaded
                            // call in this iteration.
                            CacheItem.Status status = cacheItem.status;

                            // With auto-download on, queued items that are downloadable and not
                            // live start downloading.
                            if (autoDownload && status == CacheItem.Status.QUEUED)
                            {
                                if (item.isDownloadable() && !item.type.isLive())
                                {
                                    activity.audioCacheService.download(item.uri, false, false);
                                }
                            }
                            else if (status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                            {
                                // A record still marked playing or streaming is reset to STOPPED
                                // unless it is the service's current track in this list.
                                if (!(serviceControlsThisList && thisItem))
                                {
                                    activity.audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                    hasChanged = true;
                                }
                            }
                        }

                        // The current track's record follows the service: STREAMING or PLAYING
                        // while it plays and PAUSED while paused. A stopped service leaves the
                        // record as it is.
                        if (serviceControlsThisList && thisItem)
                        {
                            // if we are currently playing a track, set the status accordingly
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                {
                                    activity.audioCacheService.setStatus(uri, CacheItem.Status.STREAMING);
                                    hasChanged = true;
                                }
                                else
                                {
                                    activity.audioCacheService.setStatus(uri, CacheItem.Status.PLAYING);
                                    hasChanged = true;
                                }
                            }
                            else if (activity.audioService.isPaused())
                            {
                                activity.audioCacheService.setStatus(uri, CacheItem.Status.PAUSED);
                                hasChanged = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a service, only the downloaded flags are checked against the disk;
                    // statuses and auto-download are left alone.
                    int count = activity.playlist.size();
                    String uri;

                    for (int i = 0; i < count; i++)
                    {
                        if (isCancelled())
                        {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                        {
                            continue;
                        }

                        uri = item.uri;

                        if (activity.audioCacheService.contains(uri))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                            if (cacheItem.downloaded)
                            {
                                //if keeping cache files and the file for this track does not exist, then mark track as not downloaded
                                int set = (keepCacheFiles && activity.isCachedFilePresent(uri) ? 1 : 0);

                                if (set == 0)
                                {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    hasChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            else
            {
                if (activity.playlist != null)
                {
                    AudioCacheService service = activity.audioCacheService;
                }
            }

            // The boxed flag is unboxed in onPostExecute.
            return new Boolean(hasChanged);
        }

        /**
         * Runs on the UI thread. A cancelled pass or one that changed nothing leaves the list as
         * drawn.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean boolResult = (Boolean)result;
            boolean changed = boolResult.booleanValue();

            if (!isCancelled() && changed)
            {
                if (activity.trackList != null)
                {
                    RecyclerView.Adapter ra = activity.trackList.getAdapter();
                    if (ra != null)
                    {
                        ra.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    /**
     * Maps sound type 1, 2 or 4 to its display name. Any other value throws
     * IllegalArgumentException, so callers must pass one of those three.
     */
    private String getSoundTypeName(int ringtoneType)
    {
        String name;

        switch (ringtoneType)
        {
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
     * Each run flips the elapsed-time label between visible and invisible. It is started while
     * paused, and stopped, with the label forced visible, on play, prepare and stop; onStop stops
     * it as well.
     */
    private BlinkHandler blinkTimer = new BlinkHandler(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeText != null)
            {
                if (blinkVisible)
                {
                    currentTimeText.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Records the text first, so the saved instance state holds the latest title even when the
     * view cannot be found.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;

        if (trackTitleText == null)
        {
            trackTitleText = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleText != null)
        {
            trackTitleText.setText(text);
        }
    }

    /**
     * Looks up the label lazily on first use; onStop does not clear this reference.
     */
    private void setCurrentTimeText(String text)
    {
        if (currentTimeText == null)
        {
            currentTimeText = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeText != null)
        {
            currentTimeText.setText(text);
        }
    }

    /**
     * Same lazy pattern for the duration label.
     */
    private void setTotalTimeText(String text)
    {
        if (totalTimeText == null)
        {
            totalTimeText = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeText != null)
        {
            totalTimeText.setText(text);
        }
    }

    /**
     * Polls the service for the position, updates the bar and label, and reposts itself on the
     * seek bar every 1000 ms, once per second, only while the service is playing. The chain ends
     * on its own when playback stops, when the service is gone or when seekBar is null.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int newPos = audioService.getPosition();
                    // A position of -1 still goes to the bar as -1, but the label shows "0:00"
                    // instead of a formatted time.
                    if (newPos != -1)
                    {
                        seekBar.setProgress(newPos);
                        setCurrentTimeText(TimeFormatter.format(newPos));
                    }
                    else
                    {
                        seekBar.setProgress(newPos);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Updates the seekbar position
     */
    private void updateSeekBar()
    {
        // Always looks the bar up again, replacing any cached reference, since onStop sets it to
        // null.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            // With no service, or with the service playing another list, the bar is disabled, so a
            // drag cannot seek someone else's track.
            if (audioService == null || !isPlayingThisPlaylist())
            {
                seekBar.setEnabled(false);
            }
            else
            {
                seekBar.setEnabled(true);
                // The bar's maximum is the service duration, so progress and positions share the
                // service's units.
                if (audioService.hasTrack())
                {
                    int max = audioService.getDuration();

                    seekBar.setMax(max);

                    // The title is filled from the service only when the title view is not cached,
                    // which is true after onStop or playTrack sets it to null.
                    if (trackTitleText == null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int newPos = audioService.getPosition();
                    if (newPos != -1)
                    {
                        seekBar.setProgress(newPos);
                        setCurrentTimeText(TimeFormatter.format(newPos));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    // A duration of -1 shows "0:00" in the total label.
                    int total = audioService.getDuration();
                    if (total != -1)
                    {
                        setTotalTimeText(TimeFormatter.format(total));
                    }
                    else
                    {
                        setTotalTimeText("0:00");
                    }

                    // Starts the one-second polling chain when playback is already running.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    // With no track loaded, the bar sits at 0 but stays enabled.
                    seekBar.setProgress(0);
                }

                // The listener is attached again on each call. Only user drags act: they seek the
                // service if it plays this list, and they move the elapsed label in either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int pos, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingThisPlaylist())
                            {
                                audioService.seekTo(pos);
                            }

                            setCurrentTimeText(TimeFormatter.format(pos));
                        }
                    }
                });

                // Play and pause visibility follows whether the service is playing at this moment.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Request code 50 is the return from the write-settings screen. If the grant is now present
     * and a request is pending, the flow continues to the storage-permission step; if not, the
     * pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case 50:
                if (canWriteSettings())
                {
                    // Both fields must be set; a request abandoned earlier leaves them at -1 and
                    // nothing happens.
                    if (pendingRequestCode != -1 && pendingItemIndex != -1)
                    {
                        setSoundWithPermission(pendingRequestCode, pendingItemIndex);
                    }
                }
                else
                {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
                break;

            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Stores scroll position, player state and current track every time the screen leaves the
     * foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePlaylistState();

        retainingInstance = false;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Marks that this instance is being handed over to a configuration change; onPause lowers the
     * flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Builds the screen. The controls are inflated from their stub and wired to this activity,
     * saved state is restored, and the playlist is then loaded through the manager, built from
     * resources, or taken from a manager that is already busy. Volume keys, ads, rotation and
     * colours are set up last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // super.onCreate must have set the content view, since every lookup below relies on it.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio258617_activity_title);

        // The control bar is inflated from its stub; when inflation yields nothing, the stub is
        // hidden.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            int layoutId = R.layout.music_controls;
            stub.setLayoutResource(layoutId);
            // The inflated root keeps the id from its own layout instead of
            // taking one from the stub.
            stub.setInflatedId(View.NO_ID);

            View inflated = stub.inflate();
            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Every control button reports to onClick here, which tells them apart by view id.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton btn = (ImageButton)findViewById(R.id.prev);
        if (btn != null)
        {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton)findViewById(R.id.next);
        if (btn != null)
        {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (btn != null)
        {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton)findViewById(R.id.indicator_repeat);
        if (btn != null)
        {
            btn.setOnClickListener(this);
        }

        // trackList is used without a null check, so the layout must contain the recycler view.
        trackList = (RecyclerView)findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        // Resolved once; the field starts at -1 and is not reset afterwards.
        if (appLabelRes == -1)
        {
            appLabelRes = AppName.resolve(this);
        }

        boolean restoringTrackInfo = false;

        // Restores the dialog contents, title text and refresh flags saved by onSaveInstanceState
        // under the same keys.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // The track info counts as being restored when a fetch was in progress or the dialog
            // was showing.
            restoringTrackInfo = (pendingTrackInfoItem != null ? true : showingTrackInfo);

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The title is restored only when some text was saved.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Recreation never carries a pending refresh over.
        pendingRefresh = false;

        // When the manager is idle, the list source is decided here. When it is already loading or
        // expanding, the screen waits for its broadcast instead of starting another job.
        if (!Audio258617_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Expandable lists go through the manager's LOAD; the others are built directly from
            // the four resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio258617_track_types, R.array.Audio258617_track_files);
            if (playlistExpandable)
            {
                // Expandable lists get a refresh action in the menu.
                needRefreshAction = true;
    
                // load (and update if necessary)
    
                long maxAgeMillis;
    
                if (showingTrackInfo || restoringTrackInfo)
                {
                    //do not expire the list
                    maxAgeMillis = 0L;
                }
                else
                {
                    // 86400000 ms is 24 × 60 × 60 × 1000, one day; a stored list older than that
                    // counts as expired.
                    maxAgeMillis = 86400000L;
                }
    
                loadPlaylist(maxAgeMillis);
            }
            else
            {
                //playlist is for non-expandable lists

                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The same storage key is used by expandPlaylist, so both paths identify the same
                // list.
                builder.storageKey = "Audio258617/playlist_739743_540217_258617";
                builder = builder.fromResources(this, R.array.Audio258617_track_files, R.array.Audio258617_track_titles, R.array.Audio258617_track_descriptions, R.array.Audio258617_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                // The list starts with the shuffle and repeat modes stored in preferences.
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClass = getClass().getName();
                playlist = builder.build();
    
                // Creates or updates the adapter and restores the saved scroll position.
                refreshPlaylistView();
            }
        }
        else
        {
            // A fresh start recomputes expandability; a recreation keeps the flags restored from
            // the saved state.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio258617_track_types, R.array.Audio258617_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion in progress shows the refresh animation, which PLAYLIST_EXPANDED or an
            // expanding error stops.
            if (Audio258617_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
            // Until the manager's broadcast comes, the list it already holds is shown.
            if ((playlist = Audio258617_PlaylistManager.getCurrentPlaylist()) != null)
                refreshPlaylistView();
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        // Ads are placed in the content ad layout through AdHelper.
        AdHelper.setupAds(this, adLayout);

        // Rotation is taken from the default display, once per creation.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // -1 selects colours from the theme; onToolbarSwatchReady can replace them later.
        applyThemeColors(-1);
    }

    /**
     * A toolbar colour of -1 leaves the control bar background alone; the secondary colour is
     * passed on, where -1 again means use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int secondaryColor)
    {
        if (toolbarColor != -1)
        {
            this.toolbarColor = toolbarColor;

            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);

            if (layout != null)
            {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColors(secondaryColor);
    }

    /**
     * Sets themeColor from the argument, or from the toolbar theme's primary colour when it is -1.
     * secondaryColor is derived as the inactive variant of themeColor when a toolbar theme
     * resolves, and equals themeColor when none does. The active controls are then tinted with
     * themeColor and the shuffle and repeat indicators with secondaryColor.
     */
    private void applyThemeColors(int secondaryColor)
    {
        // With -1 and no toolbar theme, themeColor keeps its previous value.
        if (secondaryColor == -1)
        {
            // get the color from the theme
            int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                Context themedContext = ThemeUtils.getThemedContext(this, themeId);
                themeColor = ThemeUtils.getPrimaryColor(themedContext);
            }
        }
        else
        {
            themeColor = secondaryColor;
        }

        // Start from themeColor, so secondaryColor has a value even when no toolbar theme
        // resolves.
        this.secondaryColor = themeColor;

        int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeId != 0)
        {
            Context themedContext = ThemeUtils.getThemedContext(this, themeId);
            this.secondaryColor = ThemeUtils.getInactiveColor(themedContext, themeColor);
        }

        ImageView icon = (ImageView)findViewById(R.id.play);
        if (icon != null)
        {
            icon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView)findViewById(R.id.pause);
        if (icon != null)
        {
            icon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView)findViewById(R.id.track_title);
        if (text != null)
        {
            text.setTextColor(themeColor);
        }

        text = (TextView)findViewById(R.id.time_current);
        if (text != null)
        {
            text.setTextColor(themeColor);
        }

        icon = (ImageView)findViewById(R.id.prev);
        if (icon != null)
        {
            icon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView)findViewById(R.id.next);
        if (icon != null)
        {
            icon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        // These two start in the inactive tint; updateShuffleIcon and updateRepeatIcon then switch
        // them to themeColor for active modes.
        icon = (ImageView)findViewById(R.id.indicator_shuffle);
        if (icon != null)
        {
            icon.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView)findViewById(R.id.indicator_repeat);
        if (icon != null)
        {
            icon.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        text = (TextView)findViewById(R.id.time_total);
        if (text != null)
        {
            text.setTextColor(themeColor);
        }
    }

    /**
     * Reads the player type, binds both services, registers the three receivers, and brings the
     * seek bar up to date. On a first start the service is not connected yet, so the bar stays
     * disabled until onServiceConnected refreshes it.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        // serviceBinding is raised before bindService, so a second start before the connection
        // arrives does not bind twice.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            // The bind intent carries the START action and a player-type extra of 0.
            Intent serviceIntent = new Intent("com.mivorio.dev540217.app739743.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev540217.app739743.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);

        // Registration is skipped while the receiver still exists, which keeps it to once per
        // start.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app739743.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev540217.app739743.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev540217.app739743.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev540217.app739743.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev540217.app739743.broadcast.ERROR");
            // The default category is added to each filter beside its actions.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Audio258617.AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app739743.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev540217.app739743.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Listens for all five manager outcomes: loaded, not loaded, saved, expanded and error.
        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app739743.Audio258617.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev540217.app739743.Audio258617.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev540217.app739743.Audio258617.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev540217.app739743.Audio258617.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev540217.app739743.Audio258617.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Disables the bar while unbound and otherwise syncs it with the service's position and
        // duration.
        updateSeekBar();
    }

    /**
     * Inflates the menu, pins share as an always-visible action or removes it, and keeps refresh
     * only when the list needs it, starting a parked refresh animation once the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // Cleared first, so a menu without the refresh entry leaves no stale item for the
        // animation helpers.
        refreshMenuItem = null;

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            menu.removeItem(R.id.refresh);
        }

        // Delegates to the base class's three-argument overload with the inflater and false.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Runs each time the menu opens, so the checked shuffle and repeat entries always reflect the
     * stored preferences.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the "on" entry.
                int itemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem subItem = subMenu.findItem(itemId);

                if (subItem != null)
                {
                    subItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                // An unknown repeat mode checks "off".
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId;

                switch (repeatMode)
                {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;

                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem subItem = subMenu.findItem(itemId);
                if (subItem != null)
                {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Share, refresh and stop return handled. Repeat entries return handled only with a playlist.
     * The shuffle entries return false, so the base class also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        int itemId = item.getItemId();

        switch (itemId)
        {
            case R.id.share:
                // The finally block marks the share as handled even when building or starting the
                // intent throws; the exception itself still propagates.
                try
                {
                    String nowPlaying = "";

                    // With a loaded service track, the service's now-playing text is used unless
                    // it is the no-track placeholder, and a shareable uri of the current item is
                    // appended.
                    if (audioService != null && audioService.hasTrack())
                    {
                        String trackTitle = audioService.getNowPlayingText();
                        if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                        {
                            nowPlaying = getString(R.string.listening_to, trackTitle);
                        }

                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null && currentItem.hasShareableUri())
                        {
                            if (nowPlaying.length() > 0)
                            {
                                nowPlaying += " ";
                            }
                            nowPlaying += currentItem.uri;
                        }
                    }
                    else
                    {
                        // Without a service track, the playlist's current item, if one is set, is
                        // described through getNowPlayingText.
                        if (playlist != null)
                        {
                            int savedIndex  = playlist.getCurrentIndex();
                            if (savedIndex != -1)
                            {
                                AudioItem current = playlist.getCurrentItem();
                                nowPlaying = getNowPlayingText(current);
                            }
                        }
                    }

                    // With nothing to describe, the text falls back to listening_to with the app
                    // label.
                    if (nowPlaying.length() == 0)
                    {
                        nowPlaying = getString(R.string.listening_to, AppName.getLabel(this, appLabelRes));
                    }

                    // A plain-text ACTION_SEND lets the user choose the app to share with.
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                    startActivity(intent);
                }
                finally
                {
                    handled = true;
                }
                break;

            // Saves the scroll state, then asks the manager to rebuild the list from resources;
            // PLAYLIST_EXPANDED brings the result.
            case R.id.refresh:
            {
                savePlaylistState();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            // Stop goes to the service as an intent rather than a direct call.
            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }

                handled = true;
                break;
            }

            // Selecting from the menu sets the mode without a toast.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // This entry only shows a toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

        }

        return (handled || super.onOptionsItemSelected(item));
    }

    /**
     * Negative indices, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int index)
    {
        if (index >= 0)
        {
            playTrack(index);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds a track's context menu. The group id chooses the action and the item id carries the
     * list index, and onContextItemSelected decodes both. Nothing is added for an invalid index.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        if (playlist != null && playlist.isValidIndex(index))
        {
            AudioItem item = playlist.getItem(index);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                // Group 6 is the track-info entry; it is offered only when the index has an item.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone additionally needs telephony; the other sound types depend only on their
            // flag.
            if (canSetRingtone && hasTelephony())
            {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (canSetNotificationSound)
            {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (canSetAlarmSound)
            {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (canShare)
            {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches control-bar taps. Play gives the whole list to the service. Previous and next go
     * to the service when it plays this list, and otherwise move this list's cursor and redraw.
     * Shuffle toggles, and repeat cycles.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();

            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // The list is given to the service before the play intent, so the intent's
                    // index refers to this list; the index is the list's current one, or 0 without
                    // a list.
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev540217.app739743.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.mivorio.dev540217.app739743.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev)
            {
                // Previous and next need a bound service on this list to go through the service;
                // that check also guarantees audioService is not null here.
                if (isPlayingThisPlaylist())
                {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    // Without service playback only the highlighted position changes; nothing
                    // starts playing.
                    playlist.previous();
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Any mode other than SEQUENTIAL switches to SEQUENTIAL.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Each tap advances one step: OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and
                // ALL_TRACKS back to OFF, with a toast naming the new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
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
     * Decodes a context-menu choice: the item id is the list index and the group id is the action.
     * An index of -1 and unknown groups go to the base class; every handled group returns true
     * even when its conditions blocked the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int index = item.getItemId();
        boolean handled;

        if (index != -1)
        {
            switch (item.getGroupId())
            {
                // Sound types check the write-settings grant first. The break inside the if exits
                // the switch, so requestWriteSettings runs only when that grant is missing, and
                // onActivityResult resumes the flow.
                case 1:
                    if (canSetRingtone)
                    {
                        if (canWriteSettings())
                        {
                            setSoundWithPermission(1, index);
                            break;
                        }
                        requestWriteSettings(1, index);
                    }
                    break;

                case 2:
                    if (canSetNotificationSound)
                    {
                        if (canWriteSettings())
                        {
                            setSoundWithPermission(2, index);
                            break;
                        }
                        requestWriteSettings(2, index);
                    }
                    break;

                case 3:
                    if (canSetAlarmSound)
                    {
                        if (canWriteSettings())
                        {
                            setSoundWithPermission(3, index);
                            break;
                        }
                        requestWriteSettings(3, index);
                    }
                    break;

                // Shares one track's description, or the app label when the description is empty;
                // missing items and a missing playlist end in a toast instead.
                case 4:
                    if (canShare)
                    {
                        Intent intent;
                        if (playlist != null)
                        {
                            AudioItem selected = playlist.getItem(index);
                            if (selected != null)
                            {
                                String nowPlaying = getNowPlayingText(selected);
                                if (nowPlaying.length() == 0)
                                {
                                    nowPlaying = getString(R.string.listening_to, AppName.getLabel(this, appLabelRes));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            intent = null;
                        }

                        if (intent != null)
                        {
                            startActivity(intent);
                        }
                    }
                    break;

                // Records the item and opens the progress dialog; onPrepareDialog(3) starts the
                // actual fetch.
                case 6:
                    if (playlist != null)
                    {
                        AudioItem selected = playlist.getItem(index);
                        if (selected != null)
                        {
                            selected.type.isLive();
                            pendingTrackInfoItem = selected;
                            showDialog(3);
                        }
                    }
                    break;

                // Downloads a downloadable, non-live track with autoplay. When the cache service
                // is not bound, the same request goes as a DOWNLOAD intent with AUTOPLAY true.
                case 11:
                    if (playlist != null)
                    {
                        AudioItem selected = playlist.getItem(index);
                        if (selected != null && selected.isDownloadable() && !selected.type.isLive())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(selected.uri, false, true);
                            }
                            else
                            {
                                // The application context is used for the intent's component.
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

                // Same as group 11 but without autoplay; the bound path breaks out before building
                // the intent.
                case 12:
                    if (playlist != null)
                    {
                        AudioItem selected = playlist.getItem(index);
                        if (selected != null && selected.isDownloadable() && !selected.type.isLive())
                        {
                            if (audioCacheService != null)
                            {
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

                // Cancelling needs the bound cache service; without it nothing happens.
                case 13:
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem selected = playlist.getItem(index);
                        if (selected != null)
                        {
                            audioCacheService.cancelDownload(selected.uri);
                        }
                    }
                    break;

                // Groups 14 and 15 both play the chosen index.
                case 14:
                {
                    playTrack(index);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                case 15:
                {
                    playTrack(index);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                // Pause and stop act only on the service's current track in this list; any other
                // row is ignored.
                case 16:
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;

                // Rewinds a track. The service's current track also seeks to 0; any track with a
                // bound cache service has its stored progress reset; rows are redrawn when
                // something changed.
                case 18:
                    if (audioService != null && playlist != null)
                    {
                        boolean changed;

                        // Only the track the service is actually on can be sought.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                        {
                            audioService.trackIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null)
                            {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                            }

                            changed = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                            changed = true;
                        }
                        else
                        {
                            changed = false;
                        }

                        if (changed)
                        {
                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deletes the cached file directly when bound, or through a DELETE intent to the
                // cache service otherwise.
                case 19:
                    if (playlist != null)
                    {
                        AudioItem selected = playlist.getItem(index);
                        if (selected != null)
                        {
                            if (audioCacheService != null)
                            {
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

            // Reached by every handled group, whether or not its action ran.
            handled = true;
        }
        else
        {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Creates the managed dialogs. Id 2 is the track-info view and id 3 is the progress shown
     * while info loads. The activity reuses each dialog until removeDialog drops it.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            case 2:
                // trackInfoView is replaced with each creation, so onPrepareDialog and
                // onSaveInstanceState read the current dialog's views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface di, int which)
                    {
                        // OK and cancel both end the showing state, so the dialog is not restored
                        // after recreation.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface di)
                    {
                        showingTrackInfo = false;
                    }
                }).create();
                break;

            // Indeterminate progress with a cancel listener; Back cancels the fetch.
            case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling interrupts the task and removes the dialog, so the next fetch gets a
                // fresh one. Nothing happens when no task is recorded.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface di)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Fills dialogs each time they are shown. For id 2 the saved fields go into the views; for id
     * 3 the fetch for pendingTrackInfoItem starts.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == 2)
        {
            // Filling happens only while showingTrackInfo is true and the view exists.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    // A missing title shows the track_has_no_title text.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        titleText.setText(trackInfoTitle);
                    }
                    else
                    {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Each optional section is a heading, a divider and a text, all shown when its
                // string is non-empty and all gone otherwise. Album, year, stream statistics and
                // description repeat this pattern.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }

                // Album section, same rule as artist.
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }

                // Year section, same rule.
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }

                // Stream-statistics section, filled only for live items by showTrackInfo.
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                // The description section also restores the saved scroll offset.
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The scroll is posted because layout has not run yet, and scrollTo before
                        // layout has no content to move.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // restore the saved scroll position once laid out
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3)
        {
            // The item comes from the field, so a fetch saved in instance state restarts after
            // recreation.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null)
            {
                // Live items query the stream for listener statistics; other items read file
                // metadata.
                if (item.type.isLive())
                {
                    // A uri that recently failed skips the network and shows just the title.
                    if (isNewHtml(item.uri))
                    {
                        pendingTrackInfoItem = item;
                        // Success goes to showTrackInfo; error codes -1 and -3 record the uri, so
                        // later requests for it skip the fetch.
                        AudioCallbacks.ResultListener listener = new AudioCallbacks.ResultListener()
                        {
                            @Override
                            public void onTrackInfo(TrackInfo info)
                            {
                                showTrackInfo(item, info);
                            }
                            @Override public void onError(String uri, int code) { if (code == -1 || code == -3) lastBadHtml = uri; }
                        };
                        // The task is stored so cancel and onDestroy can stop it.
                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(listener);
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                    }
                    else
                    {
                        showTrackInfo(item, TrackInfo.empty());
                    }
                }
                else
                {
                    pendingTrackInfoItem = item;
                    // File metadata listener. A null result is replaced by an empty TrackMetadata,
                    // so every field falls back to the item's own title and description.
                    AudioInfoListener listener = new AudioInfoListener()
                    {
                        @Override
                        public void onMetadata(TrackMetadata metadata)
                        { if (metadata == null) metadata = new TrackMetadata(); String title = metadata.title, album = metadata.album, artist = metadata.artist, year = metadata.year, description = metadata.description;
                            // The fetch is over, so the task and item are cleared and the progress
                            // dialog is removed before dialog 2 opens.
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);

                            // An empty title from the metadata falls back to the item's title, and
                            // an empty description falls back to the item's description.
                            trackInfoTitle = (title != null && title.length() > 0 ? title : item.title);
                            trackInfoAlbum = album;
                            trackInfoArtist = artist;
                            trackInfoYear = year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = (description != null && description.length() > 0 ? description : item.description);
                            trackInfoScrollY = 0;

                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    };

                    // Assets are opened as file descriptors for the metadata reader; other items
                    // are fetched by uri.
                    if (item.isAsset())
                    {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                        trackInfoTask = assetTask;
                        try
                        {
                            String uri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Example: folder "tracks" and uri "a.mp3" give "tracks/a.mp3"; a null
                            // or empty folder leaves just "a.mp3".
                            String path = (folder != null && !"".equals(folder) ? folder + "/" + uri : uri);
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        }
                        catch (IOException e)
                        {
                            // A missing asset still opens dialog 2, with title only, posted so it
                            // runs after this preparation returns.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        showTrackInfo(item, TrackInfo.empty());
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        // Non-asset items are read from their uri by RemoteTrackInfoTask.
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }
                }
            }
            else if (handler != null)
            {
                // With no item, such as a progress dialog restored without a saved fetch, the
                // dialog is removed on the next loop pass rather than during preparation.
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Completes a storage-permission request from setSoundWithPermission. A grant sets the sound
     * for pendingItemIndex, and other request codes go to the base class. The pending fields are
     * cleared on every path.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                // An empty grantResults, as when the request is interrupted, counts as not
                // granted.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // The ringtone request codes 1, 2 and 3 become sound types 1, 2 and 4 here,
                    // the same mapping setSoundWithPermission uses. The value passed as the item
                    // index is pendingItemIndex, which holds the list index saved by
                    // setSoundWithPermission or requestWriteSettings.
                    setRingtoneForItem(pendingItemIndex, 1);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneForItem(pendingItemIndex, 2);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneForItem(pendingItemIndex, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared even for foreign request codes, which also drops any sound request still
        // pending.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * The list is handed over through the manager's static slot before the SAVE intent starts, so
     * the manager finds it when the intent arrives.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev540217.app739743.Audio258617.PlaylistManager.action.SAVE", null, this, Audio258617_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540217.app739743.PlaylistManager.extra.FILENAME", "Audio258617_playlist.json");
        Audio258617_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Seeds the manager with an empty list that has this screen's storage key and modes, then
     * sends EXPAND with the four resource array ids, the file name and save-after-expanding.
     * PLAYLIST_EXPANDED brings the result back, and the refresh animation runs until then.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev540217.app739743.Audio258617.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio258617_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.storageKey = "Audio258617/playlist_739743_540217_258617";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClass = getClass().getName();
        Audio258617_PlaylistManager.setCurrentPlaylist(builder.build());

        // These ids must name the same arrays that onCreate builds non-expandable lists from, so
        // both paths describe one list.
        intent.putExtra("com.mivorio.dev540217.app739743.PlaylistManager.extra.FILES_RES_ID", R.array.Audio258617_track_files);
        intent.putExtra("com.mivorio.dev540217.app739743.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio258617_track_titles);
        intent.putExtra("com.mivorio.dev540217.app739743.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio258617_track_descriptions);
        intent.putExtra("com.mivorio.dev540217.app739743.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio258617_track_types);
        intent.putExtra("com.mivorio.dev540217.app739743.PlaylistManager.extra.FILENAME", "Audio258617_playlist.json");
        intent.putExtra("com.mivorio.dev540217.app739743.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Writes the keys that onCreate reads back; each key string here must match the one read
     * there.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The fetch item is written only while a fetch is pending, so onCreate sees null
        // otherwise.
        if (pendingTrackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is captured only while the dialog shows; otherwise the key is absent
        // and onCreate's default of 0 applies.
        if (showingTrackInfo && trackInfoView != null)
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null)
            {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Refresh state survives recreation, so a restored menu can restart an animation that was
        // in progress.
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"com.mivorio.dev540217.app739743.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.mivorio.dev540217.app739743.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies playlist-manager results. LOADED and EXPANDED adopt the manager's list, apply the
     * stored modes, sync the current index with the service and redraw. LOADED also saves and
     * refreshes the seek bar, EXPANDED stops the animation, NOT_LOADED falls back to expanding,
     * and an expanding error stops the animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev540217.app739743.Audio258617.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;

                // Checked before this screen's list is replaced. It is false when the service is
                // unbound or holds a different non-null list; a service without a list counts as
                // equal.
                boolean equalLists = true;

                if (audioService == null)
                {
                    equalLists = false;
                }
                else
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && !servicePlaylist.isSameAs(playlist))
                    {
                        equalLists = false;
                    }
                }

                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();

                // first get the complete playlist
                Playlist tempPlaylist = Audio258617_PlaylistManager.getCurrentPlaylist();

                // A missing manager list leaves the screen unchanged.
                if (tempPlaylist != null)
                {
                    playlist = tempPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Aligns the new list's current index with what the service is playing, and
                    // may hand the list to the service.
                    computeCurrentIndex(playlist);
                    refreshPlaylistView();

                    shuffleMode = getShuffleMode();
                    updateShuffleIcon(shuffleMode);

                    repeatMode = getRepeatMode();
                    updateRepeatIcon(repeatMode);

                    // The adopted list, with its stored modes and synced index, is written back
                    // through the manager.
                    savePlaylist();

                    //now update the audio service's playlist
                    if (equalLists)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }

                    // The seek bar is brought in line with the new list; a paused player on this
                    // list then gets its blink back.
                    updateSeekBar();

                    if (audioService != null && isPlayingThisPlaylist())
                    {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinkTimer != null)
                            {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev540217.app739743.Audio258617.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Nothing stored, or too old to use, so the list is rebuilt from resources.
                expandPlaylist();
            }
            else if ("com.mivorio.dev540217.app739743.Audio258617.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same reconciliation as PLAYLIST_LOADED, without saving here, because the expand
                // request already asked the manager to save after expanding.
                boolean equalLists = true;

                if (audioService == null)
                {
                    equalLists = false;
                }
                else
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && !servicePlaylist.isSameAs(playlist))
                    {
                        equalLists = false;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // first get the complete playlist
                Playlist tempPlaylist = Audio258617_PlaylistManager.getCurrentPlaylist();

                if (tempPlaylist != null)
                {
                    playlist = tempPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    computeCurrentIndex(playlist);
                    refreshPlaylistView();

                    shuffleMode = getShuffleMode();
                    updateShuffleIcon(shuffleMode);

                    repeatMode = getRepeatMode();
                    updateRepeatIcon(repeatMode);

                    // now update the audio service's playlist
                    if (equalLists)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }

                // Runs even when no list came back, so the animation does not spin forever.
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev540217.app739743.Audio258617.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev540217.app739743.Audio258617.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Only ERROR_EXPANDING is acted on; a STATUS value that is not a PlaylistStatus
                // constant makes valueOf throw.
                String statusString = intent.getStringExtra("com.mivorio.dev540217.app739743.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }

        /**
         * Does nothing without a service. When the service has a list that does not match this
         * screen's list, only the same list is processed: its current index is set to the track
         * the service is on, found by the service's saved index, by item, or by uri. The list then
         * takes the service's playback state and is handed to the service at index 0, unless an
         * early return skipped that.
         */
        private void computeCurrentIndex(Playlist checkList)
        {
            if (audioService != null && checkList != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null)
                {
                    Playlist.checkState();

                    if (!servicePlaylist.matches(playlist))
                    {
                        // A different list is left alone, and the service keeps its own list.
                        if (!servicePlaylist.isSameAs(checkList))
                        {
                            return;
                        }

                        // The service's saved index is trusted only when the item at it is the
                        // service's current item; otherwise the current item is searched for.
                        int savedIndex = servicePlaylist.getCurrentIndex();
                        if (savedIndex == -1
                                || !AudioItem.areSameTrack(servicePlaylist.getItem(savedIndex), audioService.getCurrentItem()))
                        {
                            // if indexes are different or current track at index is different, try matching the service's current item
                            AudioItem servicePlaylistItem = audioService.getCurrentItem();
                            if (servicePlaylistItem != null)
                            {
                                // Example: the service saved index 3, but the item at 3 is not its
                                // current track, which now sits at 5 in checkList; indexOf returns
                                // 5. When indexOf finds nothing, indexOfUri is tried.
                                savedIndex = checkList.indexOf(servicePlaylistItem);

                                if (savedIndex == -1)
                                {
                                    savedIndex = checkList.indexOfUri(servicePlaylistItem.uri);
                                }
                            }
                            else
                            {
                                savedIndex = -1;
                            }
                        }

                        // Only a valid index is applied; otherwise the list keeps its own current
                        // index.
                        if (checkList.isValidIndex(savedIndex))
                        {
                            checkList.setCurrentIndex(savedIndex);
                        }
                    }

                    checkList.playerState = audioService.getPlaybackState();
                }

                // Reached whenever a service list exists and was not a different list, and also
                // when the service has no list.
                audioService.setPlaylist(checkList);
                audioService.trackIndex = 0;
            }
        }
    }

    /**
     * Tears down what onStart set up, in this order: stop the blink, save an expandable list if
     * the manager is idle, cancel the cache task, unbind both services, unregister the receivers,
     * drop cached views and stop the refresh animation.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        // The blinking stops with the screen; onServiceConnected starts it again for a paused player.
        blinkTimer.stop();

        // An idle manager is needed so a save does not collide with an expand or a save in
        // progress.
        if (playlistExpandable)
        {
            if (!Audio258617_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A bind still in flight is released too, since bindService was already called for it.
        if (serviceBound || serviceBinding)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) { unbindService(cacheServiceConnection); cacheServiceBound = false; }

        // Each receiver is unregistered at most once, because its field is set to null right
        // after.
        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping these makes the next start look them up again and lets updateSeekBar refill the
        // title.
        trackTitleText = null;

        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Cancels a running info fetch and drops the service reference, so later callbacks find no
     * service.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;

        audioService = null;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Only expandable lists react. A manager left EXPANDED re-expands, and one left SAVED reloads
     * with the one-day maximum age (86400000 ms).
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdHelper.resume();

            // Other manager statuses leave the list as it is.
            PlaylistStatus status = Audio258617_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                long maxAgeMillis = 86400000L;
                loadPlaylist(maxAgeMillis);
            }
        }
    }

    /**
     * Plays one index. The list's cursor moves first; then, when the adapter has an item at that
     * index and the service exists, the list goes to the service and a play intent is sent.
     * Without a binding the play intent is reused to bind, and otherwise the seek bar refreshes.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        // The adapter must hold this same list, since the item checked comes from the adapter
        // while the intent's index refers to playlist.
        AudioListAdapter adapter = (AudioListAdapter)trackList.getAdapter();
        AudioItem item = (adapter != null ? adapter.getItem(index) : null);

        // With no adapter item or no service, only the cursor moved.
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev540217.app739743.extra.TRACK_INDEX", index);
            startService(intent);

            // Cleared so updateSeekBar sets the title from the service for the new track.
            trackTitleText = null;
            // Binding with the play intent reconnects the service, and onServiceConnected then
            // refreshes the seek bar.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateSeekBar();
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Returns the repeat mode stored under "REPEAT_MODE", OFF when none is stored. The playlist,
     * service and OFF fallbacks apply only when getSharedPreferences returns null, because valueOf
     * either returns a constant or throws for an unknown name.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences settings = getSharedPreferences("com.mivorio.dev540217.app739743.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null)
        {
            String repeatName = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatName);
        }

        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same lookup for the shuffle mode under "PLAYLIST_MODE", defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences settings = getSharedPreferences("com.mivorio.dev540217.app739743.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null)
        {
            String shuffleName = settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleName);
        }

        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Supplies the layout that the base class installs; the lookups in onCreate depend on it.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Stores the first fully visible row (0 when none is) in this activity's private preferences,
     * along with the player state and current track when a list exists. refreshPlaylistView reads
     * the row back to restore the scroll.
     */
    private void savePlaylistState()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
            {
                listIndex = 0;
            }

            SharedPreferences settings = getPreferences(MODE_PRIVATE);

            if (settings != null)
            {
                SharedPreferences.Editor editor = settings.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Asks the manager to load the stored list unless it is older than maxAgeMillis; 0 is used
     * while track info is open so the list does not expire. The answer arrives as PLAYLIST_LOADED
     * or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.mivorio.dev540217.app739743.Audio258617.PlaylistManager.action.LOAD", null, this, Audio258617_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540217.app739743.PlaylistManager.extra.FILENAME", "Audio258617_playlist.json");
        intent.putExtra("com.mivorio.dev540217.app739743.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Creates the adapter on first use, with this activity as context and listeners, or gives the
     * existing one the current list. It then scrolls to the saved row and carries out a pending
     * refresh.
     */
    private void refreshPlaylistView()
    {
        if (trackList != null)
        {
            if (trackList.getAdapter() == null)
            {
                trackList.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio258617));
            }
            else
            {
                AudioListAdapter adapter = (AudioListAdapter)trackList.getAdapter();
                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }

            // The saved row defaults to 0 when nothing was stored.
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null)
            {
                int listIndex = settings.getInt("listIndex", 0);

                if (layoutManager != null)
                {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // A pending refresh needs both a list and a service; otherwise it waits for
            // onServiceConnected.
            if (pendingRefresh && playlist != null && audioService != null)
            {
                boolean disrupt = false;

                boolean equalLists = playlist.isSameAs(audioService.getPlaylist());

                // Track 0 starts when the player is stopped, or when it is paused on another list;
                // a playing player, or one paused on this list, is left alone.
                if (audioService.isStopped())
                {
                    disrupt = true;
                }
                else if (audioService.isPaused())
                {
                    if (!equalLists)
                    {
                        disrupt = true;
                    }
                }

                if (disrupt)
                {
                    playTrack(0);
                }

                pendingRefresh = false;
            }
        }
    }
}
