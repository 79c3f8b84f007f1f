/*
 * Shows an audio playlist in a RecyclerView and drives a bound AudioService player from it, with a
 * seek bar, play and pause buttons, previous and next buttons, and shuffle and repeat indicators.
 * onStart binds the player and cache services and registers broadcast receivers, and onStop undoes
 * each of these. The playlist is built from resource arrays or loaded and expanded by
 * Audio258624_PlaylistManager. That manager hands playlists over through a static slot and reports
 * back by broadcast, and the receivers install each new playlist and pass it to the player.
 * Shuffle and repeat choices live in shared preferences and are copied onto each new playlist. Row
 * context menus start flows for ringtones, sharing, track info dialogs and the download cache, and
 * these flows keep their state in the pending fields.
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
 * Serves as the click listener for the player control buttons. The list adapter also reports row
 * taps and row context menu creation to it through its two listener interfaces.
 */
public
class Audio258624
extends MivorioActivity
implements   View.OnClickListener
           , AudioListAdapter.ItemClickListener
           , AudioListAdapter.ContextMenuListener
{
    private static boolean initialized = true;

    /**
     * A single checker shared by every instance of this activity. isParentReachable asks it about
     * the key "material" on each call.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Holds the last real swatch color from onToolbarSwatchReady, where -1 means none. It is
     * written only on that path and used to paint the music controls background.
     */
    private int toolbarColor;

    /**
     * Reads the string array resource again on every call, so nothing is cached here.
     */
    @Override
    public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

    @Override
    protected void setContentView() { setContentView(R.layout.audio_main); }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio258624_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * Builds the fixed string "audio_event": "Audio" lower-cased is "audio", and "_event" is
     * appended to it. Callers in this class discard the result.
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    boolean showingTrackInfo;                                                   //!< True if the track info dialog is active
    private View trackInfoView;                                                 //!< The track info dialog view
    int trackInfoScrollY;                                                       //!< The position of the view scroller in the track info dialog

    String trackInfoTitle;                                                      //!< The song title
    String trackInfoAlbum;                                                      //!< The song album
    String trackInfoArtist;                                                     //!< The song artist
    String trackInfoYear;                                                       //!< The song year
    String trackInfoShoutcast;                                                  //!< The shoutcast info
    String trackInfoDescription;                                                //!< The track description

    AudioItem pendingTrackInfoItem;                                             //!< The item for which we are looking up song info
    TrackInfoTask trackInfoTask;                                                //!< The running track info lookup
    /**
     * Compared against an item URI in isNewBadHtml to decide whether a live stream lookup runs. It
     * is saved and restored with the instance state under the key "LastBad7Html".
     */
    volatile String lastBadHtml;

    private boolean playlistExpandable;                                         //!< True if the playlist can be expanded dynamically
    private boolean scrollPending;                                              //!< True if the first track is to be played once the playlist is ready
    private boolean retainingInstance;                                          //!< True if we are retaining the config changes

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * 0xdf<<24 | 0xffffff evaluates to 0xDFFFFFFF, which is white at alpha 223 of 255.
     * applyToolbarColor replaces it once the theme or the toolbar swatch is known.
     */
    private int accentColor = 0xdf<<24 | 0xffffff;
    /**
     * Starts with the same value as accentColor. applyToolbarColor recomputes it from accentColor,
     * and the shuffle and repeat indicators use it while they are off.
     */
    private int inactiveColor = 0xdf<<24 | 0xffffff;

    /**
     * Stays null until onCreateOptionsMenu finds the refresh item, and only when needRefreshAction
     * is set. When it is null, startRefreshAnimation defers instead of expanding the item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh animation is requested before the menu exists. onCreateOptionsMenu uses
     * it to start the deferred animation, and the instance state saves it.
     */
    private boolean startProgressWhenReady;
    /**
     * True when the playlist can be expanded, which makes onCreateOptionsMenu keep the refresh
     * item. It survives rotation through the saved instance state.
     */
    private boolean needRefreshAction;

    /**
     * -1 means unresolved. onCreate fills it from AppName.resolve, and the share paths pass it to
     * AppName.getLabel as their last fallback text.
     */
    int appLabelRes = -1;

    /**
     * The list this screen shows. onServiceConnected may replace it with the service's own
     * instance when both describe the same list, so that they share one current index. Playlist
     * manager broadcasts may also replace it.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheHandle cacheHandle;
    /**
     * -1 means no request is pending. pendingRequestCode holds 1, 2 or 3 from the context menu,
     * and pendingPosition holds the row position of the item the request applies to.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast is reused so that a quick series of mode changes replaces the text on screen
     * instead of queueing several toasts.
     */
    private Toast toast = null;

    /**
     * True if the ringtone type is allowed.
     */
    private boolean ringtoneAllowed = false;

    /**
     * True if the notification sound type is allowed.
     */
    private boolean notificationAllowed = false;

    /**
     * True if the alarm sound type is allowed.
     */
    private boolean alarmAllowed = false;

    /**
     * True if the share sound type is allowed.
     */
    private boolean shareAllowed = true;

    /**
     * Decides in onCreateOptionsMenu whether the share item is pinned to the action bar or
     * removed.
     */
    private boolean showShareAction = true;

    private boolean blinkVisible = false;                      //!< True if the next blink step shows the current time

    private    AudioService        audioService;                   //!< The AudioService that is running the player
    private    AudioCacheService   cacheService;                   //!< The audio cache service
    private    boolean             serviceBound = false;           //!< True if we are bound to the service
    private    boolean             bindRequested = false;          //!< True if binding to the service was requested
    private    boolean             cacheBound;                     //!< True if we are bound to the cache service
    private SetRingtoneReceiver    ringtoneReceiver;               //!< The ringtone handling broadcast receiver
    private AudioServiceReceiver   audioReceiver;                  //!< The audio playback status broadcast receiver
    private PlaylistManagerReceiver playlistReceiver;              //!< The playlist manager receiver
    /**
     * onStop cancels it with interruption and drops the reference, so a run never outlives the
     * visible screen.
     */
    private CacheSyncTask          cacheTask;

    /**
     * Looked up lazily in setTrackTitle. onStop and playTrackAt null it so that the next update
     * looks the view up again and refreshes the title.
     */
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Found again by each updateSeekBar call and nulled in onStop. Code that touches it must
     * therefore tolerate null.
     */
    private SeekBar  seekBar;

    /**
     * Looked up in onCreate, or lazily by updatePlayPauseButtons, whichever runs first.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Created without a looper argument, so it posts to the thread that built the activity.
     * showTrackInfo and onPrepareDialog use it to run dialog work there.
     */
    private final Handler handler = new Handler();

    /**
     * The last text given to setTrackTitle. It is kept even when no title view exists, and it is
     * saved in the instance state so onCreate can restore it.
     */
    private String statusText;
    /**
     * Filled from the default display's rotation in onCreate. It stays -1 if no display is
     * returned.
     */
    private int rotation = -1;

    /**
     * Managed dialog ids for showDialog. onCreateDialog builds the dialogs and onPrepareDialog
     * fills them in.
     */
    protected final static int AUDIO_INFO_DIALOG_ID = 2;
    protected final static int AUDIO_WAIT_DIALOG_ID = 3;

    /**
     * The request code for the system write-settings screen. onActivityResult matches on it to
     * continue a pending ringtone request.
     */
    private static final int EDIT_PREFERENCES_REQUEST_CODE = 50;

    /**
     * These are context menu group ids. onCreateItemContextMenu puts the row index into the item
     * id, so onContextItemSelected reads the action from the group and the row from the id.
     */
    private static final int CM_RINGTONE           = 1;
    private static final int CM_NOTIFICATION_SOUND = 2;
    private static final int CM_ALARM_SOUND        = 3;
    private static final int CM_SHARE              = 4;
    private static final int CM_TRACK_INFO         = 6;

    /**
     * Group ids for cache and transport actions that onContextItemSelected handles. They share the
     * same item-id-as-row convention.
     */
    private static final int CM_DOWNLOAD           = 11;
    private static final int CM_DOWNLOAD_ALWAYS    = 12;
    private static final int CM_CANCEL_DOWNLOAD    = 13;
    private static final int CM_TRACK_PLAY         = 14;
    private static final int CM_TRACK_START        = 15;
    private static final int CM_TRACK_PAUSE        = 16;
    private static final int CM_TRACK_STOP         = 17;
    private static final int CM_TRACK_REWIND       = 18;
    private static final int CM_TRACK_DELETE       = 19;

    /**
     * The connection to the playback service.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        // Runs on each successful bind. It brings the seek bar and blinking in line with the
        // player, reconciles the two playlists and plays any waiting first track.
        @Override
        public final
        void onServiceConnected(ComponentName className, IBinder binder)
        {
            // Unwraps the service from the binder. The cast holds only if AudioService hands back
            // a ServiceBinder from its bind.
            audioService = (AudioService) ((ServiceBinder) binder).service.get();
            serviceBound = true;

            // updateSeekBar needs audioService to judge isPlayingPlaylist, so it can only give a
            // useful result from this point on.
            updateSeekBar();
            // A player that was left paused gets the blinking time again, because onStop stops the
            // blinker.
            if ( audioService.getPlaybackState() == AudioService.PlaybackState.Paused )
            {
                startBlinking();
            }

            // If we are to show a playlist, share it with the service.
            if ( playlist != null && audioService != null )
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A null or empty service playlist falls to the else branch, which makes the
                // service adopt ours.
                if ( servicePlaylist != null && servicePlaylist.size() != 0 )
                {
                    // Taking the service's instance makes the adapter and the player share one
                    // object, so a later index change shows in both.
                    if ( playlist.isSameAs(servicePlaylist) )
                    {
                        // The current playlist is the same; use the service's instance.
                        playlist = servicePlaylist;
                        // Each handover in this class resets trackIndex to 0 and turns autoplay
                        // off. Binding alone therefore never starts playback.
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);

                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if ( adapter != null )
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    // The service has no playlist; force the player to use our playlist.
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // If we need to play the first item, do so.
                if ( scrollPending )
                {
                    playTrackAt(0);
                    scrollPending = false;
                }
            }

            // The indicators are read from preferences again, because the playlist may have
            // changed above.
            shuffleAndRepeatSync();
        }

        @Override
        public final
        void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared. audioService keeps its old reference until onDestroy nulls
            // it.
            serviceBound = false;
        }
    };

    /**
     * The connection to the audio cache service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The cache service comes out of the binder in the same way as the player service.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
            cacheBound = true;

            // Passes the file name under which the cache service saves its state when idle.
            cacheService.saveWhenIdle("Audio258624_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            // The handle is dropped together with the connection, so nothing keeps using a
            // disconnected cache.
            cacheHandle = null;
        }
    };

    private BlinkHandler blinker = new BlinkHandler(new Runnable()     //!< Blinks the current time to show the player paused
    {
        @Override
        public final void run()
        {
            // Each tick flips the visibility and then the flag, so ticks alternate between hidden
            // and shown. The tick rate belongs to BlinkHandler.
            if ( currentTimeView != null )
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reports the playback position once a second while the player is playing.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            // Nothing happens without a bound player or a seek bar, and the chain ends there until
            // updateSeekBar posts this runnable again.
            if ( audioService != null )
            {
                if ( seekBar != null )
                {
                    int position = audioService.getPosition();
                    // A position of -1 is treated as unknown. The bar is still handed that value
                    // while the text shows "0:00".
                    if ( position != -1 )
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // The runnable reschedules itself once a second only while playing. A pause or
                    // stop therefore ends the loop at the next tick.
                    if ( audioService.isPlaying() )
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Updates the audio state.
     */
    public
    class AudioServiceReceiver
    extends BroadcastReceiver
    {
        /**
         * Every broadcast is dropped unless the service is playing this activity's playlist. Other
         * screens' players never change these controls.
         */
        @Override
        public
        void onReceive(android.content.Context context,
                       Intent                   intent)
        {
            String action = intent.getAction();
            if ( isPlayingPlaylist() )
            {
                // valueOf converts the state name back to the enum. A missing extra makes it throw
                // NullPointerException, and an unknown name makes it throw
                // IllegalArgumentException.
                if ( "com.mivorio.dev540217.app739743.broadcast.STATE_CHANGED".equals(action) )
                {
                    String state = intent.getStringExtra("com.mivorio.dev540217.app739743.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev540217.app739743.extra.PLAYER_TYPE", 0);
                    switch ( AudioService.PlaybackState.valueOf(state) )
                    {
                        // The player is loading a track. The title is shown, the pause button
                        // appears, and the time goes back to zero.
                        case Preparing:
                        {
                            if (audioService != null)
                            {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            // Passing true shows pause only if isPlayingPlaylist also holds, which
                            // the check at the top of onReceive already ensured.
                            updatePlayPauseButtons(true);
                            stopBlinking();

                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");

                            break;
                        }

                        // Resets position and buttons and ends blinking. The title is cleared only
                        // when it isn't already the no-track text, so that message stays on
                        // screen.
                        case Stopped:
                        {
                            resetSeekBar();

                            updatePlayPauseButtons(false);
                            stopBlinking();

                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                                setTrackTitle("");

                            break;
                        }

                        // updateSeekBar sets the bar's maximum to the duration and restarts the
                        // once-a-second progress loop.
                        case Playing:
                        {
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();

                            break;
                        }

                        // The pause button hides, play shows, and the current time starts
                        // blinking.
                        case Paused:
                        {
                            updatePlayPauseButtons(false);
                            startBlinking();

                            break;
                        }

                        default:
                        {
                            break;
                        }
                    }

                    // Redraws every row after any state change so that row indicators follow the
                    // player. recyclerView is the one found in onCreate.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else if ( "com.mivorio.dev540217.app739743.broadcast.POSITION_CHANGED".equals(action) )
                {
                    // Jumps the bar and the time text to the position from the broadcast. A
                    // missing extra counts as 0.
                    if ( seekBar != null )
                    {
                        int position = intent.getIntExtra("com.mivorio.dev540217.app739743.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                }
                else if ( "com.mivorio.dev540217.app739743.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) )
                {
                    // A non-empty title is blanked while the player is stopped, unless the status
                    // already shows the no-track text. A null or empty title becomes the no-track
                    // text.
                    String title = intent.getStringExtra("com.mivorio.dev540217.app739743.extra.NOW_PLAYING_TEXT");
                    if (title != null && title.length() != 0)
                    {
                        if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&  statusText != null && !statusText.equals(getString(R.string.no_track)))
                            title = "";
                    }
                    else
                    {
                        title = getString(R.string.no_track);
                    }

                    setTrackTitle(title);
                }
                else if ( !"com.mivorio.dev540217.app739743.broadcast.TRACK_CHANGED".equals(action)
                          && "com.mivorio.dev540217.app739743.broadcast.ERROR".equals(action) )
                {
                    String message = intent.getStringExtra("com.mivorio.dev540217.app739743.extra.ERROR_MESSAGE");
                    if ( message != null )
                    {
                        // The error text replaces the title until the next title update.
                        setTrackTitle(message);
                    }
                }
            }
        }

    } // AudioServiceReceiver

    /**
     * Handles the broadcasts for setting the ringtone.
     */
    public
    class SetRingtoneReceiver
    extends BroadcastReceiver
    {
        @Override
        public
        void onReceive(android.content.Context context,
                       Intent                   intent)
        {
            String action = intent.getAction();
            if ( !"com.mivorio.dev540217.app739743.SetRingtoneService.RINGTONE_SET".equals(action) )
            {
                "com.mivorio.dev540217.app739743.SetRingtoneService.ERROR".equals(action);
            }
        }

    } // SetRingtoneReceiver


    public
    class PlaylistManagerReceiver
    extends BroadcastReceiver
    {
        /**
         * Reacts to the manager's results. Both LOADED and EXPANDED install the manager's current
         * playlist, and NOT_LOADED falls back to expanding from resources.
         */
        @Override
        public
        void onReceive(android.content.Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev540217.app739743.Audio258624.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // This is computed against the old playlist before it is replaced. It is true when
                // the player has no list or already plays the old one, and then the new list takes
                // over the player below.
                boolean isPlaying = audioService != null &&
                                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // The modes are read from preferences first and written onto the loaded list, so
                // the user's stored choice beats whatever the saved file held.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager passes the playlist through this static slot instead of inside the
                // broadcast.
                Playlist playlist = Audio258624_PlaylistManager.getCurrentPlaylist();
                if (playlist != null)
                {
                    Audio258624.this.playlist = playlist;

                    Audio258624.this.playlist.repeatMode = repeatMode;
                    Audio258624.this.playlist.shuffleMode = shuffleMode;

                    // Carries the player's current track over into the new list if the player is
                    // on an equivalent list.
                    syncServicePlaylist(Audio258624.this.playlist);

                    refreshPlaylistView();
                    shuffleAndRepeatSync();
                    // Writes the list back through the manager so that the stored copy carries the
                    // current modes.
                    savePlaylist();

                    // If the player was on the old list or on none, it is pointed at the new one
                    // with trackIndex reset to 0.
                    if ( isPlaying )
                    {
                        audioService.setPlaylist(Audio258624.this.playlist);
                        audioService.trackIndex = 0;
                    }

                    updateSeekBar();

                    // If the player is paused on the playlist, start blinking.
                    if ( audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused )
                    {
                        startBlinking();
                    }
                }
            }
            else if ("com.mivorio.dev540217.app739743.Audio258624.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved list could be loaded, so a new one is built from the resource arrays.
                expandPlaylist();
            }
            else if ("com.mivorio.dev540217.app739743.Audio258624.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same handover as for LOADED. There is no save here because expandPlaylist asks
                // the manager to save after expanding.
                boolean isPlaying = audioService != null &&
                                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Audio258624_PlaylistManager.getCurrentPlaylist();
                if (playlist != null)
                {
                    Audio258624.this.playlist = playlist;

                    Audio258624.this.playlist.repeatMode = repeatMode;
                    Audio258624.this.playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(Audio258624.this.playlist);

                    refreshPlaylistView();
                    shuffleAndRepeatSync();

                    if (isPlaying)
                    {
                        audioService.setPlaylist(Audio258624.this.playlist);
                        audioService.trackIndex = 0;
                    }
                }

                // The spinner stops even when the manager left no playlist, so a failed expansion
                // doesn't leave it turning.
                stopRefreshAnimation();
            }
            else if (!"com.mivorio.dev540217.app739743.Audio258624.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                     && "com.mivorio.dev540217.app739743.Audio258624.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("com.mivorio.dev540217.app739743.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // The status name is turned back into PlaylistStatus. An unknown name makes
                    // valueOf throw.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        // Only an expansion error is acted on, by stopping the refresh spinner.
                        // All other statuses are ignored.
                        case ERROR_EXPANDING:
                        {
                            stopRefreshAnimation();
                            break;
                        }

                        default:
                        {
                            break;
                        }
                    }
                }
            }
        }

    } // PlaylistManagerReceiver


    public
    class AudioCacheServiceReceiver
    extends BroadcastReceiver
    {
        @Override
        public
        void onReceive(android.content.Context context,
                       Intent                   intent)
        {
        }

    } // AudioCacheServiceReceiver


    /**
     * Maps the type codes 1, 2 and 4 to display names for the toasts. ensureStoragePermission
     * turns request code 3 into type 4, and any other type throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type)
    {
        String typeName;
        switch ( type )
        {
            case 1:
                typeName = getString(R.string.ringtone);
                break;

            case 2:
                typeName = getString(R.string.notification_sound);
                break;

            case 4:
                typeName = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return typeName;
    } // getSoundTypeName


    /**
     * Checks, in order, that storage is mounted, a playlist exists, the row has an item, the item
     * is not live, and, for type 1, that the device has telephony. Only then does it start
     * SetRingtoneService with the item, the playlist folder and the type. Each failed check ends
     * in a toast instead.
     */
    private void setSoundFromItem(int position, int ringtoneType)
    {
        // Make sure there is external storage.
        String state = Environment.getExternalStorageState();
        if ( Environment.MEDIA_MOUNTED.equals(state) )
        {

            // Make sure there is a playlist.
            if ( playlist != null )
            {
                // Get the item.
                AudioItem item = null;

                // An invalid row leaves item null, which leads to the could-not-get-item toast.
                if ( playlist.isValidIndex(position) )
                {
                    item = playlist.getItem(position);
                }

                // If there is an item, configure the service and set the ringtone.
                if ( item != null )
                {
                    // A live stream has no fixed file to set as a sound, so it is refused with a
                    // toast that names the sound type.
                    if ( item.type.isLive() )
                    {

                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                                       getSoundTypeName(ringtoneType)),
                                       Toast.LENGTH_LONG).show();
                    }
                    else if ( !hasTelephony() && ringtoneType == 1 )
                    {

                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // The service does the actual work. The folder lets it locate the item's
                        // file.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev540217.app739743.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev540217.app739743.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev540217.app739743.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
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
                // Unable to load the playlist.

                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            // No external storage.

            Toast.makeText(this,
                           getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                           Toast.LENGTH_LONG)
                 .show();
        }
    } // setSoundFromItem


    /**
     * Updates the repeat indicator.
     *
     * @param repeatMode the repeat mode to show
     */
    private
    void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if ( view != null )
        {
            // default falls through into OFF, so any unknown mode shows the plain inactive icon.
            switch ( repeatMode )
            {
                default:
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                // Only ONE_TRACK switches to its own icon. The other two modes share the plain
                // repeat icon.
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                // ALL_TRACKS uses the same drawable as OFF and differs only by tint. The second
                // setColorFilter call replaces the first, so the accent tint is the one that
                // stays.
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    } // updateRepeatIndicator

    private
    void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        // Update the shuffle indicator.
        ImageButton view = (ImageButton) findViewById(R.id.indicator_shuffle);
        if ( view != null )
        {
            // SEQUENTIAL, and any unknown mode, resets the icon and tints it inactive. SHUFFLE
            // keeps the current drawable and only switches to the accent tint.
            switch ( shuffleMode )
            {
                default:
                case SEQUENTIAL:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    } // updateShuffleIndicator

    /**
     * Reads the mode from the shared preferences file, with OFF as the default. Because valueOf
     * either returns a constant or throws on an unknown stored name, the fallback chain below runs
     * only if getSharedPreferences returned null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        // The same named preferences file is used by all four mode getters and setters, so they
        // always agree.
        SharedPreferences storage = getSharedPreferences("com.mivorio.dev540217.app739743.AudioActivity", MODE_PRIVATE);
        if (storage != null)
        {
            String stored = storage.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(stored);
        }

        if (repeatMode == null)
        {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    } // getRepeatMode

    /**
     * Updates the repeat mode, its indicator and the stored preference.
     *
     * @param repeatMode The new repeat mode
     * @param message The message to display in a toast if the mode changed
     */
    private
    void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);

        SharedPreferences storage = getSharedPreferences("com.mivorio.dev540217.app739743.AudioActivity", MODE_PRIVATE);
        if (storage != null)
        {
            SharedPreferences.Editor editor = storage.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // Make sure a message was provided and notify the user that the mode changed.
        if ( message != null && message.length() > 0 )
        {
            showToast(message);
        }
    } // setRepeatMode

    /**
     * Same lookup as getRepeatMode under the key PLAYLIST_MODE, with SEQUENTIAL as the default.
     * The fallback is likewise reached only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences storage = getSharedPreferences("com.mivorio.dev540217.app739743.AudioActivity", MODE_PRIVATE);
        if (storage != null)
        {
            String stored = storage.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(stored);
        }

        if ( shuffleMode == null )
        {
            if ( playlist != null )
                shuffleMode = playlist.shuffleMode;
            else if ( audioService != null )
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    } // getShuffleMode

    /**
     * Updates the shuffle mode, its indicator and the stored preference.
     *
     * @param shuffleMode The new shuffle mode
     * @param message The message to display in a toast if the mode changed
     */
    private
    void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if ( playlist != null )
        {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = audioService != null ?
                                   audioService.getPlaylist() :
                                   null;
        if ( servicePlaylist != null )
        {
            servicePlaylist.shuffleMode = shuffleMode;

            // Example: both lists hold the same three tracks and shuffle is switched on. Only
            // playlist.shuffle() runs, because the second shuffle is skipped when the player's
            // list has the same tracks.
            if ( shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                 (playlist == null || !servicePlaylist.hasSameTracks(playlist)) )
            {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences storage = getSharedPreferences("com.mivorio.dev540217.app739743.AudioActivity", MODE_PRIVATE);
        if (storage != null)
        {
            SharedPreferences.Editor editor = storage.edit();
            if (editor != null)
            {
                // The stored name is what getShuffleMode and onPrepareOptionsMenu read back later.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Make sure a message was provided and notify the user that the mode changed.
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }

    } // setShuffleMode

    /**
     * Updates the shuffle and repeat indicators from the stored modes.
     */
    private
    void shuffleAndRepeatSync()
    {
        // Both modes are read again from preferences, so the indicators show the stored state
        // rather than a cached one.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    } // shuffleAndRepeatSync

    /**
     * Hands the specified playlist to the service, keeping the current track if the
     * service is playing the same playlist.
     */
    private
    void syncServicePlaylist(Playlist newPlaylist)
    {
        // Does nothing without a bound player or a new list.
        if ( audioService != null && newPlaylist != null )
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if ( servicePlaylist != null )
            {
                Playlist.checkState();
                // Compares against the field playlist, which both callers have just set to
                // newPlaylist. When the player's list already matches, the index search is
                // skipped.
                if ( !servicePlaylist.matches(playlist) )
                {
                    // A player on an unrelated list is left alone, and the new list is not handed
                    // to it.
                    if ( !servicePlaylist.isSameAs(newPlaylist) )
                    {
                        return;
                    }

                    // Uses the player's index only if that row really holds the playing track.
                    // Otherwise it looks the playing item up in the new list, first by identity
                    // and then by URI. Example: the player plays index 2 but the list moved it to
                    // 4, so indexOf finds 4.
                    int index = servicePlaylist.getCurrentIndex();
                    if ( index == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem()) )
                    {
                        AudioItem item = audioService.getCurrentItem();
                        if ( item != null )
                        {
                            index = newPlaylist.indexOf(item);
                            if ( index == -1 )
                            {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // An index of -1 or one out of range leaves the new list's own current index
                    // unchanged.
                    if ( newPlaylist.isValidIndex(index) )
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Copies the player's state onto the new list, where savePlaybackPosition later
                // stores it.
                newPlaylist.playerState = audioService.getPlaybackState();
            }

            // The player adopts the new list whenever it has none, or after the index carry-over
            // above.
            audioService.setPlaylist(newPlaylist);
            audioService.trackIndex = 0;
        }
    } // syncServicePlaylist

    /**
     * Asks the playlist manager to expand the playlist.
     */
    private
    void expandPlaylist()
    {
        // Sends the manager an EXPAND request. The new empty playlist is placed in the static slot
        // before startService so the manager finds it, with the same storage key and modes used in
        // onCreate.
        Intent intent = new Intent("com.mivorio.dev540217.app739743.Audio258624.PlaylistManager.action.EXPAND",
                                   null,
                                   getApplicationContext(),
                                   Audio258624_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.storageKey = "Audio258624/playlist_739743_540217_258624";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClass = getClass().getName();
        Audio258624_PlaylistManager.setCurrentPlaylist(builder.build());

        // The manager builds the tracks from these four resource arrays, one entry per track. It
        // saves the result to the named JSON file because SAVE_AFTER_EXPANDING is true.
        intent.putExtra("com.mivorio.dev540217.app739743.PlaylistManager.extra.FILES_RES_ID", R.array.Audio258624_track_files);
        intent.putExtra("com.mivorio.dev540217.app739743.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio258624_track_titles);
        intent.putExtra("com.mivorio.dev540217.app739743.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio258624_track_descriptions);
        intent.putExtra("com.mivorio.dev540217.app739743.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio258624_track_types);
        intent.putExtra("com.mivorio.dev540217.app739743.PlaylistManager.extra.FILENAME", "Audio258624_playlist.json");
        intent.putExtra("com.mivorio.dev540217.app739743.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner runs until an EXPANDED broadcast or an ERROR_EXPANDING status stops it.
        startRefreshAnimation();
    } // expandPlaylist

    /**
     * Creates the adapter the first time, with this activity as both row listeners. Later calls
     * only swap the playlist into the existing adapter. It then restores the saved scroll row and
     * may play the first track.
     */
    private
    void refreshPlaylistView()
    {
        // Update the list adapter.
        if ( recyclerView != null )
        {

            if ( recyclerView.getAdapter() == null )
            {
                recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio258624));
            }
            else
            {
                AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                if ( adapter != null )
                                    {
                                        adapter.setPlaylist(playlist);
                                    }
            }

            // Scroll the playlist to the saved top entry.
            SharedPreferences storage = getPreferences(MODE_PRIVATE);
            if ( storage != null )
            {
                int topEntry = storage.getInt("listIndex", 0);
                if ( layoutManager != null )
                                    {
                                        layoutManager.scrollToPosition(topEntry);
                                    }
            }

            // A waiting first-track play starts only if the player is stopped, or paused on a
            // different list. Example: paused on this same list, so nothing is played and the
            // pause is kept. The flag is cleared in every case.
            if ( scrollPending && playlist != null && audioService != null )
            {
                boolean matched = playlist.isSameAs(audioService.getPlaylist());

                // Need to determine whether to play the song now.

                if ( audioService.isStopped() ||
                     (audioService.isPaused() && !matched) )
                {
                    playTrackAt(0);
                }

                scrollPending = false;
            }
        }
    }

    /**
     * Determines if what is currently playing is the current playlist.
     *
     * @return true if what is currently playing is in the playlist
     *         false if the player is using a different playlist
     */
    private
    boolean isPlayingPlaylist()
    {
        // False while the service is unbound, and also when either playlist is null.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    } // isPlayingPlaylist

    /**
     * Publishes the list through the manager's static slot and asks the manager to write it to the
     * JSON file. The write happens inside the service, not on this thread.
     */
    private void savePlaylist()
    {
        Intent    intent = new Intent("com.mivorio.dev540217.app739743.Audio258624.PlaylistManager.action.SAVE", null, this, Audio258624_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540217.app739743.PlaylistManager.extra.FILENAME", "Audio258624_playlist.json");

        Audio258624_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);

    } // savePlaylist

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, so refreshPlaylistView
     * can scroll back. It also stores the list's player state and current index, and commits
     * synchronously.
     */
    private void savePlaybackPosition()
    {
        if (layoutManager == null) return;

        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == -1)
            index = 0;

        SharedPreferences settings = getPreferences(MODE_PRIVATE);

        if (settings != null)
        {
            SharedPreferences.Editor playlistSettings = settings.edit();

            if (playlistSettings != null)
            {
                playlistSettings.putInt("listIndex", index);
                if (playlist != null)
                {
                    playlistSettings.putString("playerState",  playlist.playerState.name());
                    playlistSettings.putInt   ("currentTrack", playlist.getCurrentIndex());
                }

                playlistSettings.commit();
            }
        }
    }

    /**
     * Stops blinking the current time and makes it visible.
     */
    private
    void stopBlinking()
    {
        // Forces the time view visible, so a pause that ended on a hidden tick doesn't leave the
        // time hidden.
        if ( blinker != null && currentTimeView != null )
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    } // stopBlinking

    /**
     * Starts blinking the current time to show that the player is paused.
     */
    private
    void startBlinking()
    {
        if ( blinker != null )
        {
            blinker.start();
        }
    } // startBlinking

    /**
     * Resets the seek bar and the current time.
     */
    private
    void resetSeekBar()
    {
        // The seek bar is looked up again if onStop cleared it, and the time text is reset even if
        // no bar exists.
        if ( seekBar == null )
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if ( seekBar != null )
        {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    } // resetSeekBar

    /**
     * Updates the seek bar to show the current position and buffering.
     */
    private
    void updateSeekBar()
    {
        // Looked up fresh on every call, because onStop nulls the field and layouts can change.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        // If a valid seek bar was found, animate it based on the position.
        if ( seekBar != null )
        {
            // If the player is not on this page, disable the seek bar.
            if ( audioService != null && isPlayingPlaylist() )
            {
                seekBar.setEnabled(true);

                // If the player has a title, update it, else reset the seek position.
                if ( audioService.hasTrack() )
                {
                    // Make sure the seek bar is set to the duration of the track.

                    seekBar.setMax(audioService.getDuration());

                    // Display the current track title and position
                    if ( titleView == null )
                    {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }

                    int position = audioService.getPosition();
                    if ( position != -1 )
                    {

                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {

                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    // A duration of -1 counts as unknown and shows "0:00".
                    if ( duration != -1 )
                    {
                        setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else
                    {
                        setTotalTimeText("0:00");
                    }

                    // If the player is playing, start reporting the position to the user.
                    if ( audioService.isPlaying() )
                    {
                        // Starts the once-a-second update chain that progressUpdater keeps going
                        // while the player plays.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {

                    seekBar.setProgress(0);
                }

                // Set up the seek bar under the user's control.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                                                   {
                                                       @Override
                                                       public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                                                       {
                                                           // Make sure this isn't a synthesized event and the player is active.
                                                           if ( fromUser && audioService != null )
                                                           {
                                                               if ( isPlayingPlaylist() )
                                                               {
                                                                   audioService.seekTo(progress);
                                                               }

                                                               // Notify the user of the new position.
                                                               setCurrentTimeText(TimeFormatter.format(progress));
                                                           }
                                                       }

                                                       @Override
                                                       public void onStartTrackingTouch(SeekBar seekBar)
                                                       {

                                                       }

                                                       @Override
                                                       public void onStopTrackingTouch(SeekBar seekbar)
                                                       {

                                                       }
                                                   });

                // Update the play and pause buttons based on the playback status.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                // The player is not active on this page; make sure the seek bar is disabled.

                seekBar.setEnabled(false);
            }
        }
    } // updateSeekBar

    /**
     * Fills the track info fields from the specified item and its stream information.
     *
     * @param item              The item to display
     * @param info              The stream information, if any
     */
    private
    void fillTrackInfo(AudioItem item, TrackInfo info)
    {
        // info is compared by identity with TrackInfo.empty(), so only that shared empty instance
        // counts as no information.
        if ( info != null && info != TrackInfo.empty() )
        {
            String separator = System.getProperty("line.separator");
            // Example: item title "Song" with stream title "Live" gives "Song", two line
            // separators, then "Live".
            if ( info.getSongTitle().length() > 0 )
            {
                trackInfoTitle = item.title + separator + separator + info.getSongTitle();
            }
            else
            {
                trackInfoTitle = item.title;
            }

            // Builds five lines: online or offline, current and unique listeners, peak, maximum
            // and bitrate, each formatted by its string resource.
            trackInfoShoutcast = (info.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + separator +
                                 getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator +
                                 getString(R.string.metadata_peak_listeners, info.peakListeners)                             + separator +
                                 getString(R.string.metadata_max_listeners, info.maxListeners)                               + separator +
                                 getString(R.string.metadata_bitrate, info.bitrate);
        }
        else
        {
            // No shoutcast information; show the default.

            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        // These stay empty on every path, so onPrepareDialog hides the artist, album and year
        // sections. The description comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    } // fillTrackInfo

    /**
     * Displays the specified item's track info dialog.
     *
     * @param item              The item to display
     * @param info              The stream information, if any
     */
    void showTrackInfo(final AudioItem item, final TrackInfo info)
    {
        // The lookup has finished, so the references are dropped before the dialog work is posted.
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if ( handler != null )
        {
            // Dialog changes are posted to the activity's handler because lookup callbacks may
            // arrive off the main thread. The scroll resets to the top for a fresh dialog.
            handler.post(new Runnable()
                         {
                             @Override
                             public final
                             void run()
                             {
                                 removeDialog(AUDIO_WAIT_DIALOG_ID);

                                 fillTrackInfo(item, info);
                                 trackInfoScrollY = 0;

                                 showingTrackInfo = true;
                                 showDialog(AUDIO_INFO_DIALOG_ID);

                                 isNewBadHtml(item.uri);
                             }
                         });
        }
    } // showTrackInfo

    /**
     * True for a non-null URI different from the remembered one. onPrepareDialog uses it to decide
     * whether a live stream gets a network lookup.
     */
    private boolean isNewBadHtml(String badHtml)
    {
        return badHtml != null && !badHtml.equals(lastBadHtml);
    }

    private boolean isCachedFileAvailable(String url)
    {
        // Needs a bound cache service and a non-empty URL, and then checks that the file exists at
        // the path the service gives for that URL.
        return cacheService != null && url != null && url.length() > 0 && new File(cacheService.getFilePath(url)).exists();
    }

    @Override
    public final
    void onItemClick(int index)
    {

        // A negative index, such as RecyclerView.NO_POSITION, is ignored.
        if ( index >= 0 )
        {

            playTrackAt(index);

            getEventName();
            getActivityTitleForAnalytics();
        }
    } // onItemClick

    @Override
    public final
    void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        // Every item id is the row index, which onContextItemSelected reads back. The track info
        // entry needs a real item, and each sound option appears only when its allowed flag is
        // set.
        if ( playlist != null && playlist.isValidIndex(index) )
        {
            AudioItem item = playlist.getItem(index);
            if ( item != null )
            {
                menu.setHeaderTitle(item.title);
                menu.add(CM_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone option also needs a phone radio, matching the check in
            // setSoundFromItem.
            if ( ringtoneAllowed && hasTelephony() )
            {
                menu.add(CM_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }

            if ( notificationAllowed )
            {
                menu.add(CM_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if ( alarmAllowed )
            {
                menu.add(CM_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if ( shareAllowed )
            {
                menu.add(CM_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    } // onCreateItemContextMenu


    private
    void showToast(String message)
    {

        // Null or empty messages are ignored. The toast is created once with empty text and then
        // reused for each message.
        if ( message != null && message.length() > 0 )
        {
            if ( toast == null )
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if ( toast != null )
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    protected
    void onToolbarSwatchReady(int swatchColor, int textColor)
    {
        // -1 means no swatch. The controls background keeps its color, but textColor is still
        // applied.
        if ( swatchColor != -1 )
        {
            toolbarColor = swatchColor;
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if ( musicControlsLayout != null )
            {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }

        }

        applyToolbarColor(textColor);
    } // onToolbarSwatchReady

    /**
     * Applies the specified color to the player controls; -1 derives it from the toolbar theme.
     */
    private
    void applyToolbarColor(int color)
    {
        // -1 derives the accent from the primary color of the toolbar theme. If that theme can't
        // be resolved, the previous accent is kept.
        if (color == -1)
        {
            int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (theme != 0)
            {
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
            }
        }
        else
        {
            accentColor = color;
        }

        // The inactive color starts as the accent and is replaced only when the toolbar theme
        // resolves.
        inactiveColor = accentColor;
        int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (theme != 0)
        {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, theme), accentColor);
        }

        // Update the play/pause buttons.
        {
            ImageView view = (ImageView) findViewById(R.id.play);
            if (view != null)
            {
                view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            }

            view = (ImageView) findViewById(R.id.pause);
            if (view != null)
            {
                view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            }
        }

        // Update the current track title.
        {
            TextView view = (TextView) findViewById(R.id.track_title);
            if (view != null)
            {
                view.setTextColor(accentColor);
            }
        }

        // Update the current track time.
        {
            TextView view = (TextView) findViewById(R.id.time_current);
            if (view != null)
            {
                view.setTextColor(accentColor);
            }
        }

        // Update the prev button.
        {
            ImageView view = (ImageView) findViewById(R.id.prev);
            if ( view != null )
            {
                view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            }
        }

        // Update the next button.
        {
            ImageView view = (ImageView) findViewById(R.id.next);
            if ( view != null )
            {
                view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            }
        }

        // Update the shuffle button.
        {
            // Both indicators get the inactive tint here, whatever their mode.
            // shuffleAndRepeatSync repaints them according to their modes.
            ImageView view = (ImageView) findViewById(R.id.indicator_shuffle);
            if ( view != null )
            {
                view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }

        // Update the repeat button.
        {
            ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
            if ( view != null )
            {
                view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }

        // Update the total time.
        {
            TextView view = (TextView) findViewById(R.id.time_total);
            if (view != null)
            {
                view.setTextColor(accentColor);
            }
        }
    } // applyToolbarColor

    @Override
    public
    boolean onOptionsItemSelected(MenuItem item)
    {
        // false passes the item on to the superclass at the end of the method. Shuffle items leave
        // it false on purpose, so the superclass sees them as well.
        boolean rc = false;

        switch ( item.getItemId() )
        {
            case  R.id.share:
            {
                // Share text prefers the service's track title (unless it is the no-track text)
                // plus its URL. Next comes this playlist's current item, and last the label for
                // appLabelRes.
                String description = "";
                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    {
                        description = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri())
                    {
                        if (description.length() > 0)
                            description += " ";

                        description += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    AudioItem audioItem = playlist.getCurrentItem();
                    description = describeItem(audioItem);
                }

                if (description.length() == 0)
                {
                    description = getString(R.string.listening_to, AppName.getLabel(this, appLabelRes));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(intent);

                rc = true;
                break;
            }

            case R.id.stop:
            {
                // Without a bound player nothing is sent, but the item still counts as handled.
                if ( audioService != null )
                {

                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                rc = true;
                break;
            }

            case R.id.refresh:
            {

                // The scroll row is saved first so that refreshPlaylistView can return to it once
                // the expanded list arrives.
                savePlaybackPosition();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                rc = true;
                break;
            }

            case R.id.shuffle_mode_on:
            {

                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);

                rc = false;
                break;
            }

            case R.id.shuffle_mode_off:
            {

                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);

                rc = false;
                break;
            }

            case R.id.repeat_mode_off:
            {

                // Repeat modes change only when a playlist exists. Otherwise rc stays false and
                // the superclass gets the item.
                if ( playlist != null )
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    rc = true;
                }

                break;
            }

            case R.id.repeat_mode_single:
            {

                if ( playlist != null )
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    rc = true;
                }

                break;
            }

            case R.id.repeat_mode_all:
            {

                if ( playlist != null )
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    rc = true;
                }

                break;
            }

            case R.id.goto_current_track:
            {
                // Always shows the no-current-track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                rc = true;
                break;
            }
        }

        if ( !rc )
        {
            rc = super.onOptionsItemSelected(item);
        }

        return rc;
    } // onOptionsItemSelected

    /**
     * Prepares the menu, checking the current shuffle and repeat modes.
     *
     * @param menu              The menu to prepare
     *
     * @return true if the menu is to be displayed, false if it is to be suppressed
     */
    @Override
    public
    boolean onPrepareOptionsMenu( Menu menu)
    {
        // Update the shuffle status.
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if ( shuffleModeItem != null )
        {
            SubMenu shuffleMenu = shuffleModeItem.getSubMenu();
            if ( shuffleMenu != null )
            {
                MenuItem shuffleItem;

                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the shuffle-on item.
                shuffleItem = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                              shuffleMenu.findItem(R.id.shuffle_mode_off) :
                              shuffleMenu.findItem(R.id.shuffle_mode_on);
                if ( shuffleItem != null )
                {
                    shuffleItem.setChecked(true);
                }
            }
        }

        // Update the repeat status.
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if ( repeatModeItem != null )
        {
            SubMenu repeatMenu = repeatModeItem.getSubMenu();
            if ( repeatMenu != null )
            {
                MenuItem repeatItem = null;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch ( repeatMode )
                {
                    // default falls into OFF, so an unknown mode checks the off item.
                    default:
                    case OFF:
                    {
                        repeatItem = repeatMenu.findItem(R.id.repeat_mode_off);
                        break;
                    }

                    case ONE_TRACK:
                    {
                        repeatItem = repeatMenu.findItem(R.id.repeat_mode_single);
                        break;
                    }

                    case ALL_TRACKS:
                    {
                        repeatItem = repeatMenu.findItem(R.id.repeat_mode_all);
                        break;
                    }
                }

                if ( repeatItem != null )
                {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    } // onPrepareOptionsMenu

    @Override
    public
    boolean onContextItemSelected(MenuItem item)
    {
        boolean rc = false;

        // The item id is the row index set in onCreateItemContextMenu. NO_POSITION skips every
        // action, and the item goes to the superclass.
        int index = item.getItemId();
        if ( index != RecyclerView.NO_POSITION )
        {
            switch ( item.getGroupId() )
            {
                // Sound requests first need permission to write system settings, then storage
                // permission. Request codes 1, 2 and 3 stand for ringtone, notification and alarm.
                case CM_RINGTONE:
                {
                    if ( ringtoneAllowed )
                    {
                        if ( canWriteSettings() )
                        {
                            ensureStoragePermission(1, index);
                        }
                        else
                        {
                            requestWriteSettingsPermission(1, index);
                        }
                    }

                    rc = true;
                    break;
                }

                case CM_NOTIFICATION_SOUND:
                {
                    if ( notificationAllowed )
                    {
                        if ( canWriteSettings() )
                        {
                            ensureStoragePermission(2, index);
                        }
                        else
                        {
                            requestWriteSettingsPermission(2, index);
                        }
                    }

                    rc = true;
                    break;
                }

                case CM_ALARM_SOUND:
                {
                    if ( alarmAllowed )
                    {
                        if ( canWriteSettings() )
                        {
                            ensureStoragePermission(3, index);
                        }
                        else
                        {
                            requestWriteSettingsPermission(3, index);
                        }
                    }

                    rc = true;
                    break;
                }

                // Shares describeItem's text for the row as plain text. A missing item or playlist
                // shows a toast and starts nothing.
                case CM_SHARE:
                {
                    if ( shareAllowed )
                    {
                        // Create a message describing the track.
                        String description = "";
                        Intent intent = null;

                        if ( playlist != null )
                        {
                            AudioItem audioItem = playlist.getItem(index);
                            if ( audioItem != null )
                            {
                                description = describeItem(audioItem);
                                if (description.length() == 0)
                                    description = getString(R.string.listening_to, AppName.getLabel(this, appLabelRes));

                                // Share the track.
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, description);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            // Unable to load the playlist.

                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        // If an intent was created, start it.
                        if ( intent != null )
                        {
                            startActivity(intent);
                        }
                    }

                    rc = true;
                    break;
                }

                // The existing comments explain the wait dialog path. rc is true even when no
                // playlist exists.
                case CM_TRACK_INFO:
                {

                    if ( playlist != null )
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if ( audioItem != null )
                        {
                            audioItem.type.isLive();

                            // The lookup starts when the wait dialog is prepared.
                            pendingTrackInfoItem = audioItem;
                            // showDialog leads to onPrepareDialog, which starts the lookup for
                            // pendingTrackInfoItem.
                            showDialog(AUDIO_WAIT_DIALOG_ID);
                        }
                    }

                    rc = true;
                    break;
                }

                // Only downloadable, non-live items are fetched. A bound cache service is called
                // directly; otherwise an intent starts the service. This variant passes autoplay
                // true, while CM_DOWNLOAD_ALWAYS passes false.
                case CM_DOWNLOAD:
                {

                    if ( playlist != null )
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if ( audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive() )
                        {
                            if ( cacheService != null )
                            {
                                cacheService.download(audioItem.uri, false, true);
                            }
                            else
                            {
                                Intent intent = new Intent("com.mivorio.dev540217.app739743.AudioCache.action.DOWNLOAD",
                                                           null,
                                                           getApplicationContext(),
                                                           AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev540217.app739743.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev540217.app739743.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }

                    rc = true;
                    break;
                }

                case CM_DOWNLOAD_ALWAYS:
                {

                    if ( playlist != null )
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if ( audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive() )
                        {
                            if ( cacheService != null )
                            {
                                cacheService.download(audioItem.uri, false, false);
                            }
                            else
                            {
                                Intent intent = new Intent("com.mivorio.dev540217.app739743.AudioCache.action.DOWNLOAD",
                                                           null,
                                                           getApplicationContext(),
                                                           AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev540217.app739743.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev540217.app739743.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }

                    rc = true;
                    break;
                }

                // Cancelling needs a bound cache service. Without one nothing happens, but the
                // item still counts as handled.
                case CM_CANCEL_DOWNLOAD:
                {

                    if ( playlist != null && cacheService != null )
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if ( audioItem != null )
                        {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }

                    rc = true;
                    break;
                }

                // Play and start do the same thing: make the row current and ask the player to
                // play it.
                case CM_TRACK_PLAY:
                {
                    playTrackAt(index);

                    getEventName();
                    getActivityTitleForAnalytics();

                    rc = true;
                    break;
                }

                case CM_TRACK_START:
                {
                    playTrackAt(index);

                    getEventName();
                    getActivityTitleForAnalytics();

                    rc = true;
                    break;
                }

                case CM_TRACK_PAUSE:
                {

                    // Pause and stop act only when the service is on this list and the row is
                    // the current one.
                    if ( audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) &&
                         playlist.isCurrentIndex(index) )
                    {

                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }

                    rc = true;
                    break;
                }

                case CM_TRACK_STOP:
                {

                    if ( audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index) )
                    {

                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }

                    rc = true;
                    break;
                }

                case CM_TRACK_REWIND:
                {

                    if ( audioService != null && playlist != null )
                    {
                        boolean changed;
                        // The seek to 0 happens only when the service plays this list and the row
                        // is the current one. The stored cache progress is reset either way if a cache
                        // service is bound. Rows are redrawn only if something changed.
                        if ( playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index) )
                        {

                            audioService.trackIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if ( cacheService != null )
                            {
                                cacheService.setProgress(playlist.getUri(index), 0);
                            }

                            changed = true;
                        }
                        else if ( cacheService != null )
                        {
                            cacheService.setProgress(playlist.getUri(index), 0);
                            changed = true;
                        }
                        else
                        {
                            changed = false;
                        }

                        if ( changed )
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if ( adapter != null )
                                                {
                                                    adapter.notifyDataSetChanged();
                                                }
                        }
                    }

                    rc = true;
                    break;
                }

                // Removes the row's cached file, directly when the cache service is bound,
                // otherwise by starting it with a DELETE intent.
                case CM_TRACK_DELETE:
                {

                    if ( playlist != null )
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if ( audioItem != null )
                        {
                            if ( cacheService != null )
                            {
                                cacheService.deleteCachedFile(audioItem.uri);
                            }
                            else
                            {
                                Intent intent = new Intent("com.mivorio.dev540217.app739743.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev540217.app739743.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }

                    rc = true;
                    break;
                }
            }
        }

        if ( !rc )
        {
            rc = super.onContextItemSelected(item);
        }

        return rc;
    } // onContextItemSelected

    @Override
    public
    void onCreate(Bundle savedInstanceState)
    {
        // The order matters. The controls are inflated and wired first, then the list is set up,
        // then the saved state is restored, and only then is the playlist loaded, built or
        // awaited.
        super.onCreate(savedInstanceState);

        {
            setToolbarTitle(R.string.Audio258624_activity_title);
        }

        // Create the audio player buttons.
        {
            ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
            if ( stub != null )
            {
                stub.setLayoutResource(R.layout.music_controls);
                // With NO_ID the inflated view keeps the id from its own layout instead of taking
                // one from the stub. A null result hides the stub.
                stub.setInflatedId(View.NO_ID);
                View bar = stub.inflate();

                if ( bar == null )
                {
                    stub.setVisibility(View.GONE);
                }
            }
        }

        // If a play button was found, activate it.
        if ( playButton == null )
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if ( playButton != null )
        {
            playButton.setOnClickListener(this);
        }

        // If a pause button was found, activate it.
        if ( pauseButton == null )
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if ( pauseButton != null )
        {
            pauseButton.setOnClickListener(this);
        }

        // If a previous button was found, activate it.
        {
            ImageButton button = (ImageButton) findViewById(R.id.prev);
            if ( button != null )
                    {
                        button.setOnClickListener(this);
                    }
        }

        // If a next button was found, activate it.
        {
            ImageButton button = (ImageButton) findViewById(R.id.next);
            if ( button != null )
                    {
                        button.setOnClickListener(this);
                    }
        }

        // If a shuffle indicator was found, activate it.
        {
            ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
            if ( button != null )
                    {
                        button.setOnClickListener(this);
                    }
        }

        // If a repeat indicator was found, activate it.
        {
            ImageButton button = (ImageButton) findViewById(R.id.indicator_repeat);
            if ( button != null )
                    {
                        button.setOnClickListener(this);
                    }
        }

        {
            // The layout must contain the recycler, because it is used without a null check. Fixed
            // size lets RecyclerView skip relayout when only the contents change.
            recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
            recyclerView.setHasFixedSize(true);
            layoutManager = new LinearLayoutManager(this);
            recyclerView.setLayoutManager(layoutManager);
        }

        if ( appLabelRes == -1 )
        {
            appLabelRes = AppName.resolve(this);
        }

        boolean restoringTrackInfo = false;
        if ( savedInstanceState != null )
        {
            // Restores the track info dialog state. restoringTrackInfo is true if a lookup was
            // pending or the dialog was showing.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            restoringTrackInfo = pendingTrackInfoItem != null || showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            // The refresh flags survive rotation, so the menu can resume the spinner and keep the
            // refresh item.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        scrollPending = false;

        // If the manager is already loading, a broadcast will deliver the list later. Otherwise
        // this branch either asks the manager for the saved list or builds one right away.
        if ( !Audio258624_PlaylistManager.isLoading(this) )
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio258624_track_types, R.array.Audio258624_track_files);
            if ( playlistExpandable )
            {
                needRefreshAction = true;

                // The maximum age is 86,400,000 ms, which is 24 × 60 × 60 × 1000, one day. It is 0
                // while the track info dialog is showing or being restored.
                loadPlaylist( !showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else
            {
                // A list that can't be expanded comes straight from the resource arrays and is
                // shown at once, with no manager involved.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.storageKey = "Audio258624/playlist_739743_540217_258624";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio258624_track_files, R.array.Audio258624_track_titles, R.array.Audio258624_track_descriptions, R.array.Audio258624_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClass = getClass().getName();
                playlist = resourceBuilder.build();

                refreshPlaylistView();
            }
        }
        else
        {
            // Only a fresh start recomputes expandability. After rotation the restored flags are
            // kept.
            if ( savedInstanceState == null )
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio258624_track_types, R.array.Audio258624_track_files);
                needRefreshAction = playlistExpandable;
            }

            if ( Audio258624_PlaylistManager.isExpanding(this) )
            {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.setupAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if ( display != null )
        {
            rotation = display.getRotation();
        }

        // -1 asks applyToolbarColor to derive the colors from the toolbar theme until a swatch
        // arrives.
        applyToolbarColor(-1);

    } // onCreate

    @Override
    protected
    Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch ( id )
        {

            case AUDIO_INFO_DIALOG_ID:
            {
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its fields and scroller.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                              .setView(trackInfoView)
                              .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                                 {
                                     @Override
                                     public
                                     void onClick(DialogInterface dialog, int which)
                                     {
                                         // Both dismiss paths clear the flag, so the info dialog
                                         // isn't restored after a rotation.
                                         showingTrackInfo = false;
                                     }
                                 })
                              .setOnCancelListener(new DialogInterface.OnCancelListener()
                                 {
                                     @Override
                                     public
                                     void onCancel(DialogInterface dialog)
                                     {
                                         showingTrackInfo = false;
                                     }
                                 })
                              .create();
                break;
            }

            case AUDIO_WAIT_DIALOG_ID:
            {
                final ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling stops the lookup with interruption. Nothing happens if no task is
                // running.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                                             {
                                                 @Override
                                                 public
                                                 void onCancel(DialogInterface dialog)
                                                 {

                                                     // Cancel the async task and clear our reference.
                                                     if ( trackInfoTask != null )
                                                     {
                                                         trackInfoTask.cancel(true);
                                                         trackInfoTask = null;
                                                         pendingTrackInfoItem = null;
                                                         removeDialog(AUDIO_WAIT_DIALOG_ID);
                                                     }
                                                 }
                                             });

                dialog = progress;
                break;
            }

            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    } // onCreateDialog

    @Override
    protected
    void onPrepareDialog(int id, Dialog dialog)
    {
        // Runs on every showDialog, so each info display refreshes its fields and each wait
        // display starts a new lookup.
        super.onPrepareDialog(id, dialog);

        switch ( id )
        {

            case AUDIO_INFO_DIALOG_ID:
            {
                // Each optional section (artist, album, year, stream info, description) is shown
                // with its heading and divider only when its text is non-empty, and hidden
                // otherwise.
                if ( showingTrackInfo && trackInfoView != null )
                {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if ( titleText != null )
                    {
                        if ( trackInfoTitle != null && trackInfoTitle.length() > 0 )
                        {
                            titleText.setText(trackInfoTitle);
                        }
                        else
                        {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine    = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText  = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ( trackInfoArtist != null && trackInfoArtist.length() > 0 )
                    {
                        if ( artistHeading != null )
                        {
                            artistHeading.setVisibility(View.VISIBLE);
                        }

                        if ( artistLine != null )
                        {
                            artistLine.setVisibility(View.VISIBLE);
                        }

                        if ( artistText != null )
                        {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if ( artistHeading != null )
                        {
                            artistHeading.setVisibility(View.GONE);
                        }

                        if ( artistLine != null )
                        {
                            artistLine.setVisibility(View.GONE);
                        }

                        if ( artistText != null )
                        {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine    = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText  = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 )
                    {
                        if ( albumHeading != null )
                        {
                            albumHeading.setVisibility(View.VISIBLE);
                        }

                        if ( albumLine != null )
                        {
                            albumLine.setVisibility(View.VISIBLE);
                        }

                        if ( albumText != null )
                        {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if ( albumHeading != null )
                        {
                            albumHeading.setVisibility(View.GONE);
                        }

                        if ( albumLine != null )
                        {
                            albumLine.setVisibility(View.GONE);
                        }

                        if ( albumText != null )
                        {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine    = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText  = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ( trackInfoYear != null && trackInfoYear.length() > 0 )
                    {
                        if ( yearHeading != null )
                        {
                            yearHeading.setVisibility(View.VISIBLE);
                        }

                        if ( yearLine != null )
                        {
                            yearLine.setVisibility(View.VISIBLE);
                        }

                        if ( yearText != null )
                        {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if ( yearHeading != null )
                        {
                            yearHeading.setVisibility(View.GONE);
                        }

                        if ( yearLine != null )
                        {
                            yearLine.setVisibility(View.GONE);
                        }

                        if ( yearText != null )
                        {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutCastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutCastLine    = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutCastText  = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 )
                    {
                        if ( shoutCastHeading != null )
                        {
                            shoutCastHeading.setVisibility(View.VISIBLE);
                        }

                        if ( shoutCastLine != null )
                        {
                            shoutCastLine.setVisibility(View.VISIBLE);
                        }

                        if ( shoutCastText != null )
                        {
                            shoutCastText.setText(trackInfoShoutcast);
                            shoutCastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if ( shoutCastHeading != null )
                        {
                            shoutCastHeading.setVisibility(View.GONE);
                        }

                        if ( shoutCastLine != null )
                        {
                            shoutCastLine.setVisibility(View.GONE);
                        }

                        if ( shoutCastText != null )
                        {
                            shoutCastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine    = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText  = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ( trackInfoDescription != null && trackInfoDescription.length() > 0 )
                    {
                        if ( descriptionHeading != null )
                        {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }

                        if ( descriptionLine != null )
                        {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }

                        if ( descriptionText != null )
                        {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if ( scrollView != null )
                            {
                                // Scrolling is posted so it runs after layout, when the scroller
                                // knows its content height. It restores the position saved across
                                // rotation.
                                scrollView.post(new Runnable()
                                       {
                                           @Override
                                           public
                                           void run()
                                           {
                                               scrollView.scrollTo(0, trackInfoScrollY);
                                           }
                                       });
                            }
                        }
                    }
                    else
                    {
                        if ( descriptionHeading != null )
                        {
                            descriptionHeading.setVisibility(View.GONE);
                        }

                        if ( descriptionLine != null )
                        {
                            descriptionLine.setVisibility(View.GONE);
                        }

                        if ( descriptionText != null )
                        {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }

                break;
            }

            case AUDIO_WAIT_DIALOG_ID:
            {

                final AudioItem item = pendingTrackInfoItem;
                if ( item != null )
                {
                    // A live item gets a stream lookup only when isNewBadHtml is true for its URI.
                    // Otherwise an empty info is shown directly.
                    if ( item.type.isLive() )
                    {
                        if ( isNewBadHtml(item.uri) )
                        {
                            pendingTrackInfoItem = item;

                            // It's a stream, so look up shoutcast information.

                            AudioItemCallback callback = new AudioItemCallback(this, item);
                            ShoutcastInfoTask infoTask = new ShoutcastInfoTask(callback);
                            trackInfoTask = infoTask;
                            infoTask.execute(item.uri);
                        }
                        else
                        {

                            showTrackInfo(item, TrackInfo.empty());
                        }
                    }
                    else
                    {
                        pendingTrackInfoItem = item;

                        AudioItemLoadedListener listener = new AudioItemLoadedListener(this, item);

                        if ( item.isAsset() )
                        {
                            // Asset tracks are read through a file descriptor from the app's
                            // assets, under the playlist folder when one is set. Example: folder
                            // "music" and URI "a.mp3" open "music/a.mp3".
                            AssetTrackInfoTask infoTask = new AssetTrackInfoTask(listener);
                            trackInfoTask = infoTask;

                            try
                            {
                                String theUri = item.uri;
                                String theFolder = playlist.folder;
                                if ( theFolder != null && !"".equals(theFolder) )
                                {
                                    theUri = theFolder + "/" + theUri;
                                }

                                infoTask.execute(getAssets().openFd(theUri));
                            }
                            catch ( IOException e )
                            {
                                // On an open failure the lookup state is cleared and
                                // AudioItemRunnable is posted in place of the task's result.
                                e.printStackTrace();

                                trackInfoTask = null;
                                pendingTrackInfoItem = null;

                                if ( handler != null )
                                    handler.post(new AudioItemRunnable(this, item));
                            }
                        }
                        else
                        {
                            // Any other item is looked up remotely by its URI.
                            RemoteTrackInfoTask infoTask = new RemoteTrackInfoTask(listener);
                            trackInfoTask = infoTask;

                            infoTask.execute(item.uri);
                        }
                    }
                }
                else
                {
                    // There is no item to look up.
                    if ( handler != null )
                        handler.post(new AudioInfoErrorRunnable(this));
                }

                break;
            }
        }
    } // onPrepareDialog

    @Override
    protected
    void onRestart()
    {
        super.onRestart();

        // Only expandable playlists react here. An EXPANDED status triggers another expansion, and
        // a SAVED status reloads the saved file with a one-day maximum age.
        if ( playlistExpandable )
        {
            AdHelper.resume();

            PlaylistStatus playlistStatus = Audio258624_PlaylistManager.readSavedStatus(this);
            if ( playlistStatus == PlaylistStatus.EXPANDED )
            {
                expandPlaylist();
            }
            else if ( playlistStatus == PlaylistStatus.SAVED )
            {
                loadPlaylist(86400000L);
            }
        }
    } // onRestart

    @Override
    protected
    void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    } // onRestoreInstanceState

    /**
     * Remembers that the instance is being retained across a configuration change.
     */
    @Override
    public
    Object onRetainCustomNonConfigurationInstance()
    {
        // Set when the instance is kept across a configuration change. onPause clears it.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    } // onRetainCustomNonConfigurationInstance


    @Override
    protected
    void onDestroy()
    {
        super.onDestroy();

        // Cancel an asynchronous fetch of track info.
        if ( trackInfoTask != null )
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;

        // Try to ensure that nothing will leak.
        audioService = null;
    } // onDestroy

    @Override
    protected
    void onUserLeaveHint()
    {

    } // onUserLeaveHint

    @Override
    public
    void onBackPressed()
    {
        super.onBackPressed();
    } // onBackPressed

    @Override
    public void onClick(android.view.View v)
    {
        if ( v != null )
        {
            int id = v.getId();
            // Play hands our list to the player and asks it to play the list's current index, or 0
            // without a list.
            if ( id == R.id.play )
            {
                if ( audioService != null )
                {

                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev540217.app739743.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev540217.app739743.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if ( id == R.id.pause )
            {
                if ( audioService != null )
                {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if ( id == R.id.stop )
            {
                if ( audioService != null )
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if ( id == R.id.prev )
            {
                // With the player on this list, previous and next go through the player. Otherwise
                // only the list's cursor moves and the rows are redrawn, without playing anything.
                if ( isPlayingPlaylist() )
                {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if ( id == R.id.next )
            {
                if ( isPlayingPlaylist() )
                {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if ( id == R.id.indicator_shuffle )
            {
                // Toggles between SEQUENTIAL and any other mode, with a toast each time.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,    getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if ( id == R.id.indicator_repeat )
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, and each step shows
                // its own toast.
                switch ( repeatMode )
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,  getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,        getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    } // onClick

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is enabled, the share item is always in the action bar with its icon.
        // Otherwise it is removed from the menu.
        if (showShareAction)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if ( shareItem != null )
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if ( shareItem != null )
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // Keeps the refresh item only for expandable lists. A spinner requested before the menu
        // existed is started now.
        if ( needRefreshAction )
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if ( startProgressWhenReady )
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Finishes through the base class's three-argument form.
        return super.onCreateOptionsMenu(mi, menu, false);
    }

    @Override
    protected
    void onResume()
    {
        super.onResume();

    } // onResume


    @Override
    protected
    void onPause()
    {
        super.onPause();

        // Saving on every pause means the scroll row survives both rotation and leaving the
        // screen.
        savePlaybackPosition();

        retainingInstance = false;
    } // onPause

    @Override
    protected void onStop()
    {
        super.onStop();
        // The blinking stops with the screen; onServiceConnected starts it again for a paused player.
        blinker.stop();

        // Save the playlist for the next time the app runs.
        if ( playlistExpandable && !Audio258624_PlaylistManager.isSaving(this) )
        {
            savePlaylist();
        }

        if ( cacheTask != null )
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A bind still in progress also holds the connection, so it is released too. That keeps a
        // late onServiceConnected off a stopped screen.
        if ( serviceBound || bindRequested )
        {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) { unbindService(cacheConnection); cacheBound = false; }

        // Each receiver is unregistered and nulled, so onStart can register a new one.
        if ( audioReceiver != null )
        {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if ( ringtoneReceiver != null )
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if ( playlistReceiver != null )
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping the views makes the next update look them up again.
        titleView   = null;
        seekBar     = null;

        stopRefreshAnimation();
    } // onStop

    @Override
    protected
    void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the playback service.
        if ( !serviceBound && !bindRequested )
        {
            // Set before bindService so a second onStart doesn't bind again before
            // onServiceConnected arrives.
            bindRequested = true;

            Intent serviceIntent = new Intent("com.mivorio.dev540217.app739743.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev540217.app739743.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // BIND_AUTO_CREATE creates the cache service if it isn't already running.
        if (!cacheBound) bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        // Register the service status receivers.
        if ( audioReceiver == null )
        {
            // The actions listed here are the ones AudioServiceReceiver handles. TRACK_CHANGED is
            // registered but not acted on.
            IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app739743.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev540217.app739743.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev540217.app739743.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev540217.app739743.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev540217.app739743.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if ( audioReceiver != null )
                registerReceiver(audioReceiver, filter);
        }

        if ( ringtoneReceiver == null )
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app739743.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev540217.app739743.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if ( ringtoneReceiver != null )
                registerReceiver(ringtoneReceiver, filter);
        }

        if ( playlistReceiver == null )
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app739743.Audio258624.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev540217.app739743.Audio258624.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev540217.app739743.Audio258624.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev540217.app739743.Audio258624.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev540217.app739743.Audio258624.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if ( playlistReceiver != null )
                registerReceiver(playlistReceiver, filter);
        }

        // If the player hasn't connected yet, this disables the bar. onServiceConnected runs
        // updateSeekBar again.
        updateSeekBar();
    } // onStart

    @Override
    public
    void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);


        // The pending item is saved so onCreate can tell that a lookup was under way.
        if ( pendingTrackInfoItem != null )
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is captured only while the info dialog is showing. Otherwise it
        // isn't saved, and onCreate falls back to 0.
        if ( showingTrackInfo && trackInfoView != null )
        {
            View scrollViewTemp = trackInfoView.findViewById(R.id.scrollview);
            if ( scrollViewTemp != null )
            {
                trackInfoScrollY = scrollViewTemp.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    } // onSaveInstanceState

    @Override
    protected
    void onActivityResult(int requestCode, int resultCode, android.content.Intent data)
    {
        // Returning from the write-settings screen continues a pending sound request if permission
        // was granted. It is cleared otherwise.
        if ( requestCode == EDIT_PREFERENCES_REQUEST_CODE )
        {
            if ( canWriteSettings() )
            {

                if ( pendingRequestCode != -1 && pendingPosition != -1 )
                {
                    ensureStoragePermission(pendingRequestCode, pendingPosition);
                }
            }
            else
            {

                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    } // onActivityResult

    private void requestWriteSettingsPermission(final int requestCode, final int position)
    {
        // The pending fields are set before the dialog opens, so onActivityResult still knows the
        // request and row when the user comes back.
        pendingRequestCode = requestCode;
        pendingPosition = position;
        showPermissionDialog
        (
            getString(R.string.write_settings_permission_request),

            new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_NEGATIVE:
                        {
                            pendingRequestCode = -1;
                            pendingPosition = -1;
                            break;
                        }

                        case DialogInterface.BUTTON_POSITIVE:
                        {
                            // Opens the system screen for this package. Its result returns to
                            // onActivityResult with EDIT_PREFERENCES_REQUEST_CODE.
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev540217.app739743"));
                            startActivityForResult(intent, EDIT_PREFERENCES_REQUEST_CODE);
                            break;
                        }

                        default:
                        {
                            // Any button other than positive or negative also cancels the request.
                            pendingRequestCode = -1;
                            pendingPosition = -1;
                            break;
                        }
                    }
                }
            },

            new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    pendingRequestCode = -1;
                    pendingPosition = -1;
                }
            }
        );
    } // requestWriteSettingsPermission

    /**
     * requestCode is 1, 2 or 3 and position is the row. Both go into the pending fields
     * first, because the permission callback gets only the request code back and must still find
     * the row. If storage permission is already granted, the sound is set at once and the pending
     * state is cleared.
     */
    private void ensureStoragePermission(final int requestCode, final int position)
    {
        pendingRequestCode = requestCode;
        pendingPosition = position;
        if (   android.support.v4.content.ContextCompat.checkSelfPermission
               (
                   this,
                   Manifest.permission.WRITE_EXTERNAL_STORAGE
               )
            != PackageManager.PERMISSION_GRANTED
           )
        {
            // Should we show an explanation?
            if
            (
              ActivityCompat.shouldShowRequestPermissionRationale
              (
                  this,
                  Manifest.permission.WRITE_EXTERNAL_STORAGE
              )
            )
            {
                // Explain why the permission is needed, then request it if the user agrees.
                showPermissionDialog
                (
                    getString(R.string.file_save_permission_request),

                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            switch ( which )
                            {
                                case DialogInterface.BUTTON_NEGATIVE:
                                {
                                    pendingRequestCode = -1;
                                    pendingPosition = -1;
                                    break;
                                }

                                case DialogInterface.BUTTON_POSITIVE:
                                {
                                    // pendingRequestCode still holds the code set on entry,
                                    // because only the negative, default and cancel paths clear
                                    // it.
                                    ActivityCompat.requestPermissions
                                    (
                                        Audio258624.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode
                                    );
                                    break;
                                }

                                default:
                                {
                                    pendingRequestCode = -1;
                                    pendingPosition = -1;
                                    break;
                                }
                            }
                        }
                    },

                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            pendingRequestCode = -1;
                            pendingPosition = -1;
                        }
                    }
                );
            }
            else
            {
                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else
        {
            // Permission is already granted. Request code 3 maps to sound type 4, the alarm, and
            // codes 1 and 2 pass through unchanged.
            switch (requestCode)
            {
                case 1:
                    setSoundFromItem(position, 1);
                    break;

                case 2:
                    setSoundFromItem(position, 2);
                    break;

                case 3:
                    setSoundFromItem(position, 4);
                    break;

                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    } // ensureStoragePermission

    @Override
    public
    void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // Both permission paths end here. The request code comes from ensureStoragePermission, and
        // the row comes from pendingPosition, which must still hold it at this point. A cancelled
        // request arrives with an empty grantResults and sets nothing.
        switch (requestCode)
        {
            case 1:
            {
                // If request is cancelled, the result arrays are empty.
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
                {
                    setSoundFromItem(pendingPosition, 1);
                }

                break;
            }

            case 2:
            {
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
                {
                    setSoundFromItem(pendingPosition, 2);
                }

                break;
            }

            case 3:
            {
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
                {
                    setSoundFromItem(pendingPosition, 4);
                }

                break;
            }

            default:
                // Unknown codes go to the superclass. The pending fields are still cleared
                // afterwards.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingPosition = -1;
    } // onRequestPermissionsResult

    private
    void showPermissionDialog(String                         rationale,
                              DialogInterface.OnClickListener clickListener,
                              DialogInterface.OnCancelListener cancelListener)
    {
        // Both buttons share one listener, which tells them apart by the which argument.
        // Dismissing the dialog goes to the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(rationale)
                                     .setPositiveButton(android.R.string.ok, clickListener)
                                     .setNegativeButton(android.R.string.cancel, clickListener)
                                     .setOnCancelListener(cancelListener)
                                     .create()
                                     .show();
    } // showPermissionDialog

    private boolean canWriteSettings()
    {
        boolean canWrite = true;
        // Before Android M there is no runtime check for writing settings, so the answer is always
        // true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    } // canWriteSettings


    private
    void updatePlayPauseButtons(boolean isPlaying)
    {
        // Pause shows only when the player is playing and on this list. Example: the player plays
        // another screen's list, so play stays visible here.
        boolean isPlayingPlaylist = isPlaying && isPlayingPlaylist();

        // Configure the 'play' button.
        if ( playButton == null )
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if ( playButton != null )
        {
            if ( isPlayingPlaylist )
            {

                playButton.setVisibility(View.GONE);
            }
            else
            {

                playButton.setVisibility(View.VISIBLE);
            }
        }

        // Configure the 'pause' button.
        if ( pauseButton == null )
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if ( pauseButton != null )
        {
            if ( isPlayingPlaylist )
            {

                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {

                pauseButton.setVisibility(View.GONE);
            }
        }
    } // updatePlayPauseButtons

    private
    void playTrackAt(int index)
    {
        // The list's current index is set first, even if nothing can be played afterwards.
        if (playlist != null)
            playlist.setCurrentIndex(index);

        // The item comes from the adapter. Nothing is sent without an adapter item or a bound
        // player.
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // The player is told which row to play. trackIndex and autoplay are reset, as with
            // every handover.
            intent.putExtra("com.mivorio.dev540217.app739743.extra.TRACK_INDEX", index);
            startService(intent);

            // A null titleView lets updateSeekBar refresh the title from the player.
            titleView = null;
            if (!serviceBound)
            {
                // Bind to the service.
                bindRequested = true;
                // If the player isn't bound yet, the same play intent is used to bind.
                // onServiceConnected then syncs the controls.
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateSeekBar();
            }
        }
    } // playTrackAt


    /// Accessors and mutators

    private
    void setTrackTitle(String title)
    {
        // statusText is set even when no view exists, so it still reaches the saved state.
        statusText = title;

        // If there is no title view, try to find one.
        if ( titleView == null )
        {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        // If there is a title view, update it.
        if ( titleView != null )
        {
            titleView.setText(title);
        }
    } // setTrackTitle

    private
    void setTotalTimeText(String time)
    {
        // The view is looked up once and then reused.
        if ( totalTimeView == null )
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if ( totalTimeView != null )
        {
            totalTimeView.setText(time);
        }
    } // setTotalTimeText

    /**
     * Updates the current time text field.
     *
     * @param time the time to display
     */
    private
    void setCurrentTimeText(String time)
    {
        if ( currentTimeView == null )
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if ( currentTimeView != null )
        {
            currentTimeView.setText(time);
        }
    } // setCurrentTimeText


    // Inquiry

    private
    boolean hasTelephony()
    {
        // Without a telephony manager the device is assumed to have telephony. Phone type NONE
        // means no phone radio.
        boolean hasTelephony = true;

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if ( telephonyManager != null )
        {
            int phoneType = telephonyManager.getPhoneType();
            hasTelephony = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }

        return hasTelephony;
    } // hasTelephony

    private
    void loadPlaylist(long maxAge)
    {

        // Asks the manager for the saved JSON playlist. The answer comes back as a LOADED or
        // NOT_LOADED broadcast.
        Intent intent = new Intent("com.mivorio.dev540217.app739743.Audio258624.PlaylistManager.action.LOAD",
                                   null,
                                   this,
                                   Audio258624_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540217.app739743.PlaylistManager.extra.FILENAME", "Audio258624_playlist.json");
        // A saved list older than maxAge milliseconds is expected to be refused by the manager,
        // which then reports NOT_LOADED.
        intent.putExtra("com.mivorio.dev540217.app739743.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);


    } // loadPlaylist

    private
    void startRefreshAnimation()
    {
        // If there is a menu item created, replace it with a progress indicator.

        if ( refreshMenuItem != null )
        {
            // Expanding the refresh item's action view shows the progress indicator.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
        {

            // Flag that we're to start the animation when the options menu is created.
            startProgressWhenReady = true;
        }
    } // startRefreshAnimation

    /**
     * Ends the progress indicator on the refresh action.
     */
    private
    void stopRefreshAnimation()
    {

        if ( refreshMenuItem != null )
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        // Clearing the flag cancels any deferred start as well.
        startProgressWhenReady = false;
    } // stopRefreshAnimation

    /**
     * Builds share text from the title with artist, album and year in parentheses, then the URI if
     * it is shareable, and wraps the whole in the listening_to string. Example: title "Song",
     * artist "Band" and year "1999" give "Song (Band, 1999)". With no title, only the URI is used.
     */
    private String describeItem(AudioItem item)
    {
        String description = "";

        if (item != null)
        {
            String title = item.title;

            // An item with no title and no URL leaves the description empty, but it is still
            // wrapped in listening_to.
            if (title == null || title.length() <= 0)
            {
                // There is no title; use the URL.

                String url = item.uri;
                if (url != null && url.length() > 0)
                {
                    description = item.uri;
                }
            }
            else
            {
                // There is a title, so include any information we have.

                // Get the artist, album, and year, skipping any blank items.
                description = title;

                String artist   = item.artist;
                String album    = item.album;
                String year     = item.year;
                boolean useArtist = artist != null && artist.length() > 0;
                boolean useAlbum  = album  != null && album .length() > 0;
                boolean useYear   = year   != null && year  .length() > 0;
                // Blank parts are skipped and separated by ", ". Example: album "LP" with no
                // artist and no year gives "Song (LP)".
                if ( useArtist || useAlbum || useYear )
                {
                    description += " (";

                    if ( useArtist )
                    {
                        description += artist;

                        if ( useAlbum )
                        {
                            description += ", " + album;
                        }

                        if ( useYear )
                        {
                            description += ", " + year;
                        }
                    }
                    else if ( useAlbum )
                    {
                        description += album;

                        if ( useYear )
                        {
                            description += ", " + year;
                        }
                    }
                    else if ( useYear )
                    {
                        description += year;
                    }

                    description += ")";
                }

                if (item.hasShareableUri())
                {
                    if (description.length() > 0)
                        description += " ";

                    description += item.uri;
                }
            }
        }

        description = getString(R.string.listening_to, description);

        return description;
    } // describeItem

    /**
     * Brings the cache states of the playlist's items in line with the player and the stored files.
     */
    final class CacheSyncTask
    extends AsyncTask
    {
        /**
         * Must be set before execute, because doInBackground reads every field through it without
         * a null check.
         */
        Audio258624 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Runs on a worker thread and walks every row until cancelled. With a player bound, it
            // clears stale downloaded flags, queues automatic downloads, resets play marks on
            // other rows to STOPPED, and marks the current row as streaming, playing or paused.
            // changed records whether any mark changed.
            boolean changed;
            if ( activity.playlist != null && activity.cacheService != null )
            {
                boolean storageAvailable = CacheSettings.isStorageAvailable();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if ( activity.audioService != null )
                {
                    boolean same = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the player isn't on this list, AudioItem.empty() stands in, so no row
                    // counts as current.
                    AudioItem current = same ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for ( int i = 0; i < count && !isCancelled(); i++ )
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if ( item != null )
                        {
                            String url = item.uri;
                            boolean isCurrent = item.isSameTrack(current);
                            if ( activity.cacheService.isCached(url) )
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // A row marked downloaded whose file is gone, or whose storage is
                                // unavailable, loses that mark.
                                if ( cacheItem.downloaded && !(storageAvailable && activity.isCachedFileAvailable(url)) )
                                {
                                    activity.cacheService.setDownloaded(url, false);
                                    changed = true;
                                }

                                CacheItem.Status status = cacheItem.status;
                                if ( autoDownload && status == CacheItem.Status.QUEUED )
                                {
                                    if ( item.isDownloadable() && !item.type.isLive() )
                                    {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                }
                                else if ( (status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) && (!same || !isCurrent) )
                                {
                                    activity.cacheService.setStatus(url, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }

                            if ( same && isCurrent )
                            {
                                if ( activity.audioService.isPlaying() )
                                {
                                    if ( activity.audioService.isStreaming() )
                                    {
                                        activity.cacheService.setStatus(url, CacheItem.Status.STREAMING);
                                        changed = true;
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(url, CacheItem.Status.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if ( activity.audioService.isPaused() )
                                {
                                    activity.cacheService.setStatus(url, CacheItem.Status.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a player only the downloaded flags are checked.
                    int count = activity.playlist.size();
                    changed = false;
                    for ( int i = 0; i < count && !isCancelled(); i++ )
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if ( item != null )
                        {
                            String url = item.uri;
                            if ( activity.cacheService.isCached(url) && activity.cacheService.getItem(url).downloaded
                                 && !(storageAvailable && activity.isCachedFileAvailable(url)) )
                            {
                                activity.cacheService.setDownloaded(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else
            {
                if ( activity.playlist != null )
                {
                    AudioCacheService service = activity.cacheService;
                }

                changed = false;
            }

            // The Boolean goes to onPostExecute, which runs on the main thread.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            // Rows are redrawn only when something changed and the task wasn't cancelled.
            if ( !isCancelled() && changed && activity.recyclerView != null )
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if ( adapter != null )
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    } // CacheSyncTask

} // Audio258624
