/*
 * Shows a fixed list of audio tracks in a RecyclerView and drives a bound AudioService for
 * playback and an AudioCacheService for downloads. It also lets the user set a track as ringtone,
 * notification or alarm sound through SetRingtoneService, after a chain of permission steps. The
 * playlist is built straight from resource arrays, unless Playlist.isExpandable says otherwise;
 * then Audio258622_PlaylistManager loads, expands and saves it and answers by broadcasts that
 * PlaylistManagerReceiver handles. onStart binds both services and registers three receivers, and
 * onStop unbinds and unregisters them again. The service connection reconciles the activity's
 * playlist with the one the service already holds. Playback state reaches the controls through
 * AudioServiceReceiver broadcasts and a one-second seekUpdater loop, while shuffle and repeat
 * modes live in a shared preferences file and are pushed to both playlists.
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
import android.support.v7.app.AlertDialog;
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
 * Activity which displays a list of audio files and shows and allows user to set ringtone
 */
public class Audio258622 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
    /**
     * True when Playlist.isExpandable says the track resource arrays must be expanded by the
     * playlist manager instead of read directly. It decides whether onStop saves the playlist and
     * whether onRestart reloads or re-expands it, and it is saved and restored across recreation
     * so a rebuilt activity does not recompute it while the manager is still busy.
     */
    private boolean playlistExpandable;

    /**
     * Uri of the last live stream whose info fetch ended with error code -1 or -3. hasNewHtml
     * compares against it so the same uri is not fetched again. Volatile, so a write made from the
     * fetch task's error callback is visible to whichever thread later reads it. Saved and
     * restored with the instance state.
     */
    volatile String lastBadHtml;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it from
     * task callbacks run on the main thread, where dialogs and views may be touched.
     */
    private final Handler handler = new Handler();
    /**
     * Item whose track info is being fetched. It is set when the track-info menu entry is chosen
     * and read by onPrepareDialog for DIALOG_PROGRESS. It is cleared when a result arrives or the
     * fetch is cancelled, and it is saved in onSaveInstanceState so a recreated activity can start
     * the fetch again when the progress dialog is restored.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The fetch task that is running, kept so that cancelling the progress dialog and onDestroy
     * can cancel it; null when no fetch runs.
     */
    TrackInfoTask trackInfoTask;

    /**
     * When true, the next service connection, or refreshList with a connected service, starts
     * playback at track 0; onCreate always resets it to false.
     */
    private boolean reloadPending;
    /**
     * Set when the system asks for a non-configuration instance and reset in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Whether the options menu keeps its refresh item. Only expandable playlists need it, since
     * refreshing means running the expansion again.
     */
    private boolean needRefreshAction;
    /**
     * Refresh menu item whose action view is expanded as a progress indicator while the playlist
     * expands. It is null before the menu exists or after the item was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a showRefreshAction request made before refreshMenuItem existed, so
     * onCreateOptionsMenu can replay it. Saved across recreation.
     */
    private boolean progressOnActionReady;
    /**
     * True while the track-info dialog is open. onPrepareDialog fills the dialog only while it is
     * set, and both the OK button and cancel reset it.
     */
    boolean showingTrackInfo;
    /**
     * Texts for the track-info dialog's sections. A null or empty value hides that section's
     * heading, divider and text view.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the dialog's scroll view. It is captured in onSaveInstanceState
     * and reapplied after the description text is set, and new results reset it to 0.
     */
    int trackInfoScrollY;

    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int rotation = -1;

    /**
     * Resource id found by AppName.resolve in onCreate and used for the app label in fallback
     * share text; -1 means not resolved yet.
     */
    int appLabelRes = -1;

    /**
     * The activity's own playlist. It is replaced by the service's instance when both describe the
     * same list, and by the manager's playlist after a load or expansion.
     */
    private Playlist playlist;
    /**
     * Set in onServiceConnected and cleared only in onDestroy, so it survives onStop. Most
     * playback actions do nothing while it is null.
     */
    private AudioService audioService;

    /**
     * Bound cache service. When it is null, download and delete actions fall back to sending
     * intents to AudioCacheService with startService.
     */
    private AudioCacheService audioCacheService;
    private AudioCacheHandle cacheHandle;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Background task that reconciles cache records with the playlist; onStop cancels it and
     * clears the field.
     */
    private CacheStatusTask cacheStatusTask;

    /**
     * Storage key given to each Playlist built in this class, both the one built from resources
     * and the one seeded for expansion.
     */
    private static final String PLAYLIST_RESOURCE = "Audio258622/playlist_739743_540217_258622";

    /**
     * Request code for the system write-settings screen; onActivityResult continues the tone flow
     * when it returns.
     */
    private static final int REQUEST_CODE_RINGTONE_WRITE_SETTINGS = 50;
    /**
     * Request codes kept in pendingRequestCodeA; each one picks the RingtoneManager type that
     * setAsRingtone receives once storage permission is granted.
     */
    private static final int REQUEST_CODE_RINGTONE_SAVE_FILE = 1;
    private static final int REQUEST_CODE_NOTIFICATION_SAVE_FILE = 2;
    private static final int REQUEST_CODE_ALARM_SAVE_FILE = 3;

    /**
     * Context menu group ids. Each menu entry uses the row position as its item id, so
     * onContextItemSelected reads the action from the group and the track from the id.
     */
    private static final int GROUP_SET_RINGTONE = 1;
    private static final int GROUP_SET_NOTIFICATION = 2;
    private static final int GROUP_SET_ALARM = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;
    private static final int GROUP_PLAY = 14;
    private static final int GROUP_RESUME = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_RESET = 18;
    private static final int GROUP_DOWNLOAD = 11;
    private static final int GROUP_DOWNLOAD_NO_AUTOPLAY = 12;
    private static final int GROUP_STOP_DOWNLOAD = 13;
    private static final int GROUP_DELETE_CACHE_FILE = 19;

    /**
     * Managed dialog ids, built in onCreateDialog and filled in onPrepareDialog each time they are
     * shown.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    /**
     * State of the tone permission flow: A holds the REQUEST_CODE_* value for the tone type and B
     * the list position, both -1 when nothing is pending. They carry the request across the
     * confirmation dialog, the settings screen and the permission callback, which deliver their
     * answers asynchronously.
     */
    private int pendingRequestCodeA = -1;
    private int pendingRequestCodeB = -1;

    /**
     * Last swatch color from onToolbarSwatchReady, also used as the control bar's background.
     */
    private int toolbarColor;

    private static boolean initialized = true;

    /**
     * Read again from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A single toast reused by showToast, so each new message only changes the text of the same
     * toast.
     */
    private Toast toast = null;

    /**
     * Tint for the controls and for switched-on indicators, with inactiveColor used for
     * switched-off ones. applyToolbarTheme replaces both values in onCreate and again when the
     * toolbar swatch is ready.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives. onStart checks both so it does not bind twice, and onStop unbinds if either is set,
     * then clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Switches for the tone and share entries in the row context menu. onContextItemSelected
     * checks each one again before acting.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;

    /**
     * Decides whether the options menu shows the share action always or removes it.
     */
    private boolean shareMenuEnabled = true;

    /**
     * Builds the analytics event name: "Audio" lowercased plus "_event" gives "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Last text given to setTrackTitle. It is saved across recreation, and the stop handling
     * compares it with the no_track string to decide whether to blank the title.
     */
    private String statusText;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;

    /**
     * Flipped on each blinker tick. The current time label is shown when it was true and hidden
     * when false, so the time flashes while playback is paused.
     */
    private boolean blinkOn = false;

    private BlinkHandler blinker = new BlinkHandler( new Runnable()
    {
        @Override
        public void run()
        {
            // The label may not have been looked up yet; then the tick does nothing and blinkOn
            // keeps its value.
            if( currentTimeView != null )
            {
                if( blinkOn )
                    currentTimeView.setVisibility( View.VISIBLE );
                else
                    currentTimeView.setVisibility( View.INVISIBLE );

                blinkOn = !blinkOn;
            }
        }
    } );

    /**
     * Polls the service once a second while it reports playing, copying the position into the seek
     * bar and current-time label and then reposting itself. It stops rescheduling as soon as
     * isPlaying is false or seekBar is null, so updateSeekBar must post it again when playback
     * resumes.
     */
    private Runnable seekUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if( audioService != null )
            {
                if( seekBar != null )
                {
                    int pos = audioService.getPosition();
                    // getPosition returns -1 when there is no position. The label then shows 0:00
                    // instead of a formatted -1.
                    if( pos != -1 )
                    {
                        seekBar.setProgress( pos );
                        setCurrentTime( TimeFormatter.format( pos ) );
                    }
                    else
                    {
                        seekBar.setProgress( pos );
                        setCurrentTime( "0:00" );
                    }

                    // Reposting on the seek bar ties the loop to that view; onStop nulls seekBar,
                    // so the next run neither updates nor reposts.
                    if( audioService.isPlaying() ) seekBar.postDelayed( Audio258622.this.seekUpdater, 1000 );
                }
            }
        }
    };

    /**
     * Builds share text for an item. It takes the title, then the album, artist and year in
     * parentheses, joining only those present with ", ", then the uri when hasShareableUri allows.
     * Example: title "Song", no album, artist "Band", year "1999" gives "Song (Band, 1999)".
     * Without a title, the uri alone is used and no parentheses are added; a null item gives an
     * empty string. Every result is passed through the listening_to format string.
     */
    private String formatNowPlaying(AudioItem item)
    {
        String s = "";

        if( item != null )
        {
            s = item.title;
            // The metadata and uri are only added when the title is non-empty.
            if( s != null && s.length() > 0 )
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if( hasAlbum || hasArtist || hasYear )
                {
                    s += " (";
                    if( hasAlbum )
                    {
                        s += album;
                        if( hasArtist ) s += ", " + artist;
                        if( hasYear ) s += ", " + year;
                    }
                    else if( hasArtist )
                    {
                        s += artist;
                        if( hasYear ) s += ", " + year;
                    }
                    else if( hasYear )
                        s += year;

                    s += ")";
                }

                if( item.hasShareableUri() )
                {
                    if( s.length() > 0 ) s += " ";
                    s += item.uri;
                }
            }
            else
            {
                if( item.uri != null && item.uri.length() > 0 )
                    s = item.uri;
                else
                    s = "";
            }
        }

        return getString( R.string.listening_to, s );
    }

    /**
     * Makes sure WRITE_EXTERNAL_STORAGE is granted before setting a tone. If it is already
     * granted, setAsRingtone runs at once with the position from requestCodeB and the type chosen
     * from requestCodeA, and the pending codes are cleared. Otherwise the system is asked, after
     * an explanatory confirmation when a rationale is due, and the answer arrives in
     * onRequestPermissionsResult with requestCodeA as its request code. That is why both codes are
     * stored first.
     */
    private void requestStoragePermission(int requestCodeA, int requestCodeB)
    {
        pendingRequestCodeA = requestCodeA;
        pendingRequestCodeB = requestCodeB;

        if( ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED )
        {
            if( ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) )
            {
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Only OK goes on to the system prompt; Cancel and any other button drop
                        // the pending request.
                        switch( which )
                        {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCodeA = -1;
                                pendingRequestCodeB = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions( Audio258622.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCodeA );
                                break;

                            default:
                                pendingRequestCodeA = -1;
                                pendingRequestCodeB = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCodeA = -1;
                        pendingRequestCodeB = -1;
                    }
                };

                String msg = getString( R.string.file_save_permission_request );
                showConfirmDialog( msg, clickListener, cancelListener );
            }
            else
            {
                // just request it
                ActivityCompat.requestPermissions( this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCodeA );
            }
        }
        else
        {
            // permission granted
            switch( requestCodeA )
            {
                // Request codes other than the three tone codes do nothing here, but the pending
                // codes are still cleared below.
                case REQUEST_CODE_RINGTONE_SAVE_FILE:
                    setAsRingtone( requestCodeB, RingtoneManager.TYPE_RINGTONE );
                    break;

                case REQUEST_CODE_NOTIFICATION_SAVE_FILE:
                    setAsRingtone( requestCodeB, RingtoneManager.TYPE_NOTIFICATION );
                    break;

                case REQUEST_CODE_ALARM_SAVE_FILE:
                    setAsRingtone( requestCodeB, RingtoneManager.TYPE_ALARM );
                    break;

                default:
                    break;
            }

            pendingRequestCodeA = -1;
            pendingRequestCodeB = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAge in
     * milliseconds. onCreate uses 24 hours normally and 0 when a track-info dialog is being
     * restored, and onRestart also uses 24 hours. The outcome arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent(
                "com.mivorio.dev540217.app739743.Audio258622.PlaylistManager.action.LOAD", null, this,
                Audio258622_PlaylistManager.class );
        intent.putExtra( "com.mivorio.dev540217.app739743.PlaylistManager.extra.FILENAME",
                "Audio258622_playlist.json" );
        intent.putExtra( "com.mivorio.dev540217.app739743.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge );
        startService( intent );
    }

    /**
     * Final step of a live-stream info fetch. It clears the task and the pending item at once,
     * then on the main thread removes the progress dialog, fills the trackInfo fields and shows
     * the info dialog. With real info, the title gets the song title after a blank line, and
     * trackInfoShoutcast gets five lines: status, current and unique listeners, peak, maximum and
     * bitrate.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo trackInfo)
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if( handler != null )
        {
            handler.post( new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog( DIALOG_PROGRESS );

                    // The empty test is reference equality with the value TrackInfo.empty()
                    // returns; null or empty shows only the item title and description.
                    if( trackInfo != null && trackInfo != TrackInfo.empty() )
                    {
                        String newLine = System.getProperty( "line.separator" );

                        if( trackInfo.getSongTitle().length() > 0 )
                            trackInfoTitle = item.title + newLine + newLine + trackInfo.getSongTitle();
                        else
                            trackInfoTitle = item.title;

                        String status = trackInfo.online != 0 ? getString( R.string.metadata_status_online ) : getString( R.string.metadata_status_offline );
                        trackInfoShoutcast = status + newLine;
                        trackInfoShoutcast += getString( R.string.metadata_current_listeners, trackInfo.currentListeners,
                                trackInfo.uniqueListeners ) + newLine;
                        trackInfoShoutcast += getString( R.string.metadata_peak_listeners, trackInfo.peakListeners ) + newLine;
                        trackInfoShoutcast += getString( R.string.metadata_max_listeners, trackInfo.maxListeners ) + newLine;
                        trackInfoShoutcast += getString( R.string.metadata_bitrate, trackInfo.bitrate );
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blanked so values left from an earlier file-based
                    // fetch are not shown for a stream.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog( DIALOG_TRACK_INFO );

                    hasNewHtml( item.uri );
                }
            } );
        }
    }

    /**
     * Handles the AudioService binding. It unwraps the service from ServiceBinder, refreshes the
     * seek bar and resumes blinking if playback is paused. If the service already holds a
     * non-empty playlist that isSameAs this one, the activity adopts the service's instance so
     * both share the current index and state. If the service has no playlist or an empty one, it
     * is given this one. A different non-empty service playlist is left alone, and a pending
     * reload then starts track 0.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            audioService = (AudioService) ((ServiceBinder) service).service.get();
            serviceBound = true;

            updateSeekBar();

            if( audioService.getPlaybackState() == AudioService.PlaybackState.Paused )
            {
                if( blinker != null )
                    blinker.start();
            }

            if( playlist != null && audioService != null )
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if( servicePlaylist != null && servicePlaylist.size() != 0 )
                {
                    if( playlist.isSameAs( servicePlaylist ) )
                    {
                        playlist = servicePlaylist;
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay( false );

                        // The adapter exists only after refreshList has run, which for expandable
                        // playlists waits for the manager's broadcast, hence the null check.
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if( adapter != null )
                            adapter.setPlaylist( servicePlaylist );
                    }
                }
                else
                {
                    audioService.setPlaylist( playlist );
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay( false );
                }

                if( reloadPending )
                {
                    playTrack( 0 );
                    reloadPending = false;
                }
            }

            // Indicators are redrawn from the stored preferences on every connection.
            updateShuffleIndicator( getShuffleMode() );
            updateRepeatIndicator( getRepeatMode() );
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // Unwraps the cache service and asks it to save its records to Audio258622_cache.dat
            // when idle.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
            cacheBound = true;
            audioCacheService.saveWhenIdle( "Audio258622_cache.dat" );
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            // A disconnect also drops the cache handle.
            cacheHandle = null;
        }
    };

    /**
     * True for a non-null uri that is not the last one whose fetch failed; a null uri counts as
     * failed. Example: after an error on uri U, hasNewHtml(U) is false, so onPrepareDialog shows
     * empty info for U without fetching.
     */
    private boolean hasNewHtml(String url)
    {
        return url != null && !url.equals( lastBadHtml );
    }

    /**
     * Stores the pending codes and asks the user to open the system write-settings screen for this
     * package. On return, onActivityResult goes on with requestStoragePermission if
     * canWriteSettings is now true, or drops the pending codes.
     */
    private void requestWriteSettingsPermission(int requestCodeA, int requestCodeB)
    {
        pendingRequestCodeA = requestCodeA;
        pendingRequestCodeB = requestCodeB;

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch( which )
                {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCodeA = -1;
                        pendingRequestCodeB = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
                        intent.setData( Uri.parse( "package:com.mivorio.dev540217.app739743" ) );
                        startActivityForResult( intent, REQUEST_CODE_RINGTONE_WRITE_SETTINGS );
                        break;

                    default:
                        pendingRequestCodeA = -1;
                        pendingRequestCodeB = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCodeA = -1;
                pendingRequestCodeB = -1;
            }
        };

        String msg = getString( R.string.write_settings_permission_request );
        showConfirmDialog( msg, clickListener, cancelListener );
    }

    private void showToast(String text)
    {
        // Null or empty text shows nothing.
        if( text != null && text.length() > 0 )
        {
            if( toast == null )
                toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );

            if( toast != null )
            {
                toast.setText( text );
                toast.show();
            }
        }
    }

    /**
     * Row taps from the adapter. Negative positions, such as RecyclerView.NO_POSITION, are
     * ignored.
     */
    @Override
    public void onItemClick(int position)
    {
        if( position < 0 )
            return;

        playTrack( position );

        // report click event
        String eventName = Audio258622.getEventName();
        String activityTitle = getActivityTitleForAnalytics();
    }

    /**
     * Makes position current in the local playlist, hands the whole playlist to the service and
     * sends it a play intent with the track index. It returns early when the adapter has no item
     * there, and it does nothing more while the service is not connected, though the playlist's
     * index change still sticks. If the service is connected but not bound, the same play intent
     * is used to bind.
     */
    private void playTrack(int position)
    {
        if( playlist != null )
            playlist.setCurrentIndex( position );
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem( position ) : null;
        if( item == null )
            return;

        if( audioService != null )
        {
            audioService.setPlaylist( playlist );
            audioService.trackIndex = 0;
            audioService.setAutoPlay( false );

            Intent intent = new Intent( audioService.getPlayAction(),
                    null, this, audioService.getClass() );
            intent.putExtra( "com.mivorio.dev540217.app739743.extra.TRACK_INDEX", position );
            startService( intent );

            // Dropping the cached title view makes updateSeekBar set the title again from the
            // service's now-playing text.
            trackTitleView = null;

            if( !serviceBound )
            {
                serviceBinding = true;
                bindService( intent, serviceConnection, Context.BIND_AUTO_CREATE );
            }
            else
                updateSeekBar();
        }
    }

    /**
     * Builds the long-press menu for a row, using the row position as each entry's item id. Rows
     * outside the playlist get no menu. Tone entries appear only when their switches are on, and
     * the ringtone entry also needs a device with phone capability.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if( playlist == null || !playlist.isValidIndex( position ) )
            return;

        AudioItem item = playlist.getItem( position );

        if( item != null )
        {
            menu.setHeaderTitle( item.title );
            menu.add( GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info );
        }
        else
            menu.setHeaderTitle( R.string.audio_context_menu_title );

        if( ringtoneEnabled && isPhoneAvailable() )
            menu.add( GROUP_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone );

        if( notificationEnabled )
            menu.add( GROUP_SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound );

        if( alarmEnabled )
            menu.add( GROUP_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound );

        if( shareEnabled )
        {
            menu.add( GROUP_SHARE, position, 0, R.string.audio_context_menu_share );
        }
    }

    /**
     * Uses the repeat-one icon for ONE_TRACK and the plain repeat icon otherwise. The icon is
     * tinted with activeColor when repeat is on and with inactiveColor when it is off.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView view = (ImageView) findViewById( R.id.indicator_repeat );
        if( view != null )
        {
            switch( mode )
            {
                case OFF:
                    view.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    view.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
                    break;

                case ONE_TRACK:
                    view.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_one_black_24dp ) );
                    view.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
                    break;

                case ALL_TRACKS:
                    view.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    int tc = ThemeUtils.resolveColor( this, R.attr.colorPrimary );
                    view.setColorFilter( tc );
                    view.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
                    break;

                default:
                    view.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    view.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
                    break;
            }
        }
    }

    /**
     * Reads the repeat mode from the shared preferences file, defaulting to OFF when nothing is
     * stored. The playlist, service and OFF fallbacks apply only if getSharedPreferences returns
     * null. Enum.valueOf throws on a stored name that matches no constant.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getSharedPreferences( "com.mivorio.dev540217.app739743.AudioActivity", MODE_PRIVATE );
        if( prefs != null )
        {
            mode = Playlist.RepeatMode.valueOf(
                    prefs.getString( "REPEAT_MODE", Playlist.RepeatMode.OFF.name() ) );
        }

        if( mode == null )
        {
            if( playlist != null )
                mode = playlist.repeatMode;
            else if( audioService != null )
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    /**
     * Applies the mode to the service and the local playlist, updates the icon and stores the
     * mode's name. commit writes synchronously, so a getRepeatMode right after sees the new value.
     * The toast is optional.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
    {
        if( audioService != null )
        {
            audioService.setRepeatMode( mode );
        }

        if( playlist != null )
            playlist.repeatMode = mode;

        updateRepeatIndicator( mode );

        SharedPreferences prefs = getSharedPreferences( "com.mivorio.dev540217.app739743.AudioActivity", MODE_PRIVATE );
        if( prefs != null )
        {
            SharedPreferences.Editor editor = prefs.edit();
            if( editor != null )
            {
                editor.putString( "REPEAT_MODE", mode.name() );
                editor.commit();
            }
        }

        if( toastText != null && toastText.length() > 0 )
            showToast( toastText );
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the which argument; back
     * or an outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder( this )
                .setMessage( msg )
                .setPositiveButton( android.R.string.ok, clickListener )
                .setNegativeButton( android.R.string.cancel, clickListener )
                .setOnCancelListener( cancelListener )
                .create()
                .show();
    }

    /**
     * Shows the pause button only when playing is true and the service is playing this activity's
     * playlist, otherwise the play button. Both buttons are looked up once and cached.
     */
    private void updatePlayPauseVisibility(boolean playing)
    {
        boolean isPlaying = playing ? isServicePlayingPlaylist() : false;

        if( playButton == null )
            playButton = (ImageButton) findViewById( R.id.play );

        if( playButton != null )
        {
            if( isPlaying )
                playButton.setVisibility( View.GONE );
            else
                playButton.setVisibility( View.VISIBLE );
        }

        if( pauseButton == null )
            pauseButton = (ImageButton) findViewById( R.id.pause );

        if( pauseButton != null )
        {
            if( isPlaying )
                pauseButton.setVisibility( View.VISIBLE );
            else
                pauseButton.setVisibility( View.GONE );
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState( savedInstanceState );
    }

    /**
     * Handles only the return from the write-settings screen. If permission now exists and both
     * codes are still pending, the flow goes on to the storage permission step; otherwise the
     * pending request is dropped. The superclass is called for every request code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch( requestCode )
        {
            case REQUEST_CODE_RINGTONE_WRITE_SETTINGS:
                if( canWriteSettings() )
                {
                    if( pendingRequestCodeA != -1 && pendingRequestCodeB != -1 )
                        requestStoragePermission( pendingRequestCodeA, pendingRequestCodeB );
                }
                else
                {
                    pendingRequestCodeA = -1;
                    pendingRequestCodeB = -1;
                }
                break;

            default:
                break;
        }

        super.onActivityResult( requestCode, resultCode, data );
    }

    /**
     * Checks the request and hands the item to SetRingtoneService, which reports back by
     * broadcast. It stops with a long toast when external storage is not mounted, the item is a
     * live stream, a ringtone is requested on a device without phone, the position is not valid or
     * there is no playlist.
     */
    private void setAsRingtone(int position, int toneType)
    {
        String state = Environment.getExternalStorageState();
        if( !Environment.MEDIA_MOUNTED.equals( state ) )
        {
            String msg = getString( R.string.unable_to_set_no_external_storage, getTypeLabel( toneType ) );
            Toast.makeText( this, msg, Toast.LENGTH_LONG ).show();
            return;
        }

        if( playlist != null )
        {
            AudioItem item = playlist.isValidIndex( position ) ? playlist.getItem( position ) : null;
            if( item != null )
            {
                if( item.type.isLive() )
                {
                    String msg = getString( R.string.unable_to_set_live_stream, getTypeLabel( toneType ) );
                    Toast.makeText( this, msg, Toast.LENGTH_LONG ).show();
                    return;
                }

                if( !isPhoneAvailable() && toneType == RingtoneManager.TYPE_RINGTONE )
                {
                    Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
                    return;
                }

                // The service gets the item, the playlist folder, used to find the file, and the
                // RingtoneManager type.
                Intent intent = new Intent( Audio258622.this, SetRingtoneService.class );
                intent.putExtra( "com.mivorio.dev540217.app739743.SetRingtoneService.AUDIO_ITEM", item );
                intent.putExtra( "com.mivorio.dev540217.app739743.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
                intent.putExtra( "com.mivorio.dev540217.app739743.SetRingtoneService.RINGTONE_TYPE", toneType );
                startService( intent );
            }
            else
                Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
        }
        else
            Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
    }

    /**
     * Maps a RingtoneManager type to its display string. Any other value throws
     * IllegalArgumentException, so callers pass only the three types used here.
     */
    private String getTypeLabel(int toneType)
    {
        int res;
        String result = "";

        switch( toneType )
        {
            case RingtoneManager.TYPE_RINGTONE:
                res = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                res = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                res = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException( "Invalid type: " + toneType );
        }

        result = getString( res );

        return result;
    }

    /**
     * Set when the cache connection arrives and cleared on disconnect or after unbinding in
     * onStop; onStart binds only while it is false.
     */
    private boolean cacheBound;

    /**
     * Runs long-press menu choices: the group id picks the action and the item id carries the row
     * position. An id of -1 and unknown groups go to the superclass, while each known group
     * returns true even when it did nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean superCalled = false;

        int position = item.getItemId();
        if( position != -1 )
        {
            switch( item.getGroupId() )
            {
                case GROUP_SET_RINGTONE:
                    // Tone actions check WRITE_SETTINGS first. The storage step then follows
                    // either at once or after the settings screen returns through
                    // onActivityResult.
                    if( ringtoneEnabled )
                    {
                        if( canWriteSettings() )
                            requestStoragePermission( REQUEST_CODE_RINGTONE_SAVE_FILE, position );
                        else
                            requestWriteSettingsPermission( REQUEST_CODE_RINGTONE_SAVE_FILE, position );
                    }
                    break;

                case GROUP_SET_NOTIFICATION:
                    if( notificationEnabled )
                    {
                        if( canWriteSettings() )
                            requestStoragePermission( REQUEST_CODE_NOTIFICATION_SAVE_FILE, position );
                        else
                            requestWriteSettingsPermission( REQUEST_CODE_NOTIFICATION_SAVE_FILE, position );
                    }
                    break;

                case GROUP_SET_ALARM:
                    if( alarmEnabled )
                    {
                        if( canWriteSettings() )
                            requestStoragePermission( REQUEST_CODE_ALARM_SAVE_FILE, position );
                        else
                            requestWriteSettingsPermission( REQUEST_CODE_ALARM_SAVE_FILE, position );
                    }
                    break;

                case GROUP_SHARE:
                    if( shareEnabled )
                    {
                        Intent intent = null;
                        if( playlist != null )
                        {
                            AudioItem selectedItem = playlist.getItem( position );
                            if( selectedItem != null )
                            {
                                String description = formatNowPlaying( selectedItem );
                                // Falls back to a listening-to text with the app label when the
                                // formatted text is empty.
                                if( description.length() == 0 )
                                    description = getString( R.string.listening_to, AppName.getLabel( this, appLabelRes ) );

                                intent = new Intent( Intent.ACTION_SEND );
                                intent.setType( "text/plain" );
                                intent.putExtra( Intent.EXTRA_TEXT, description );
                            }
                            else
                                Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
                        }
                        else
                            Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();

                        if( intent != null )
                            startActivity( intent );
                    }
                    break;

                case GROUP_PLAY:
                {
                    playTrack( position );

                    // report click event
                    String eventName = Audio258622.getEventName();
                    String activityTitle = getActivityTitleForAnalytics();
                    break;
                }

                case GROUP_RESUME:
                {
                    playTrack( position );

                    // report click event
                    String eventName = Audio258622.getEventName();
                    String activityTitle = getActivityTitleForAnalytics();
                    break;
                }

                // Pause, stop and reset act on the service only when it holds this same playlist
                // and the row is its current index; otherwise they are silently ignored.
                case GROUP_PAUSE:
                    // pause if this is the current track
                    if( audioService != null && playlist != null )
                    {
                        boolean mightBePlaying = playlist.isSameAs( audioService.getPlaylist() );
                        boolean isCurrentTrack = mightBePlaying && playlist.isCurrentIndex( position );

                        if( mightBePlaying && isCurrentTrack )
                        {
                            audioService.trackIndex = 0;
                            audioService.setAutoPlay( false );

                            // The pause is sent as an intent to the service rather than as a
                            // direct call.
                            startService( new Intent( audioService.getPauseAction(), null, this, audioService.getClass() ) );
                        }
                    }
                    break;

                case GROUP_STOP:
                    // stop if this is the current track
                    if( audioService != null && playlist != null )
                    {
                        boolean mightBePlaying = playlist.isSameAs( audioService.getPlaylist() );
                        boolean isCurrentTrack = mightBePlaying && playlist.isCurrentIndex( position );

                        if( mightBePlaying && isCurrentTrack )
                        {
                            audioService.trackIndex = 0;
                            audioService.setAutoPlay( false );
                            startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );
                        }
                    }
                    break;

                case GROUP_RESET:
                    // Rewinds the service when the row is its current track and zeroes the stored
                    // progress in the cache. For other rows only the cache progress is zeroed,
                    // which needs the bound cache service. The list is redrawn only when something
                    // changed.
                    boolean refresh = false;
                    // rewind if this is the current track
                    if( audioService != null && playlist != null )
                    {
                        boolean mightBePlaying = playlist.isSameAs( audioService.getPlaylist() );
                        boolean isCurrentTrack = mightBePlaying && playlist.isCurrentIndex( position );

                        if( mightBePlaying && isCurrentTrack )
                        {
                            audioService.trackIndex = 0;
                            audioService.setAutoPlay( false );
                            audioService.seekTo( 0 );

                            if( audioCacheService != null )
                                audioCacheService.setProgress( playlist.getUri( position ), 0 );

                            refresh = true;
                        }
                        else
                        {
                            if( audioCacheService != null )
                            {
                                audioCacheService.setProgress( playlist.getUri( position ), 0 );

                                refresh = true;
                            }
                        }
                    }

                    if( refresh )
                    {
                        RecyclerView.Adapter a = recyclerView.getAdapter();
                        if( a != null )
                            a.notifyDataSetChanged();
                    }
                    break;

                // Only records the item and shows the progress dialog. The fetch itself starts in
                // onPrepareDialog for DIALOG_PROGRESS, which also lets a recreated activity resume
                // it from the saved pending item.
                case GROUP_TRACK_INFO:
                    if( playlist != null )
                    {
                        AudioItem item2 = playlist.getItem( position );
                        if( item2 != null )
                        {
                            boolean fetchMetadata = item2.type.isLive();

                            pendingTrackInfoItem = item2;

                            showDialog( DIALOG_PROGRESS );
                        }
                    }
                    break;

                // Downloads a non-live, downloadable item through the bound cache service. When
                // the service is not bound, a DOWNLOAD intent with the uri and AUTOPLAY true is
                // sent instead.
                case GROUP_DOWNLOAD:
                    if( playlist != null )
                    {
                        AudioItem item2 = playlist.getItem( position );
                        if( item2 != null && item2.isDownloadable() && !item2.type.isLive() )
                        {
                            if( audioCacheService != null )
                                audioCacheService.download( item2.uri, false, true );
                            else
                            {
                                Intent intent = new Intent(
                                        "com.mivorio.dev540217.app739743.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class );
                                intent.putExtra( "com.mivorio.dev540217.app739743.extra.FROM_URI", item2.uri );
                                intent.putExtra( "com.mivorio.dev540217.app739743.extra.AUTOPLAY", true );

                                startService( intent );
                            }

                            // report click event
                            String eventName = Audio258622.getEventName();
                            String activityTitle = getActivityTitleForAnalytics();
                        }
                    }
                    break;

                // Same as GROUP_DOWNLOAD, but autoplay is false on both paths.
                case GROUP_DOWNLOAD_NO_AUTOPLAY:
                    if( playlist != null )
                    {
                        AudioItem item2 = playlist.getItem( position );
                        if( item2 != null && item2.isDownloadable() && !item2.type.isLive() )
                        {
                            if( audioCacheService != null )
                                audioCacheService.download( item2.uri, false, false );
                            else
                            {
                                Intent intent = new Intent(
                                        "com.mivorio.dev540217.app739743.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class );
                                intent.putExtra( "com.mivorio.dev540217.app739743.extra.FROM_URI", item2.uri );
                                intent.putExtra( "com.mivorio.dev540217.app739743.extra.AUTOPLAY", false );

                                startService( intent );
                            }
                        }
                    }
                    break;

                case GROUP_STOP_DOWNLOAD:
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if( playlist != null && audioCacheService != null )
                    {
                        AudioItem item2 = playlist.getItem( position );
                        if( item2 != null )
                        {
                            audioCacheService.cancelDownload( item2.uri );
                        }
                    }
                    break;

                // Deletes the row's cached file by a direct call, or by a DELETE intent carrying
                // the uri when the cache service is not bound.
                case GROUP_DELETE_CACHE_FILE:
                    if( playlist != null )
                    {
                        AudioItem item2 = playlist.getItem( position );
                        if( item2 != null )
                        {
                            if( audioCacheService != null )
                                audioCacheService.deleteCachedFile( item2.uri );
                            else
                            {
                                Intent intent = new Intent(
                                        "com.mivorio.dev540217.app739743.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class );
                                intent.putExtra( "com.mivorio.dev540217.app739743.extra.FROM_URI", item2.uri );

                                startService( intent );
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected( item );
            }

            return true;
        }
        else
            superCalled = super.onContextItemSelected( item );

        return superCalled;
    }

    /**
     * Inflates the options menu, then keeps or removes the share and refresh items according to
     * shareMenuEnabled and needRefreshAction. Because refreshMenuItem only exists from here on, a
     * progress request saved in progressOnActionReady is replayed now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater mi = getMenuInflater();
        mi.inflate( R.menu.audio_list_options_menu, menu );

        if( shareMenuEnabled )
        {
            MenuItem item = menu.findItem( R.id.share );
            if( item != null )
            {
                item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );

                if( item != null )
                {
                    item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );

                    item.setIcon( R.drawable.ic_share_black_24dp );
                }
            }
        }
        else
            menu.removeItem( R.id.share );

        if( needRefreshAction )
        {
            refreshMenuItem = menu.findItem( R.id.refresh );

            if( progressOnActionReady )
                showRefreshAction();
        }
        else
        {
            // Clearing the field makes showRefreshAction just set the pending flag instead of
            // touching a removed item.
            refreshMenuItem = null;
            menu.removeItem( R.id.refresh );
        }

        return super.onCreateOptionsMenu( mi, menu, false );
    }

    /**
     * Returns handled or the superclass result. The shuffle items, and the repeat items when there
     * is no playlist, set handled to false, so the superclass also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;

        switch( item.getItemId() )
        {
            // Prefers the service's now-playing text, ignoring the no_track placeholder, plus the
            // current item's shareable uri. Without a service track it formats the playlist's
            // current item, and empty text falls back to the app label.
            case R.id.share:
                String description = "";
                if( audioService != null && audioService.hasTrack() )
                {
                    String nowPlaying = "";

                    nowPlaying = audioService.getNowPlayingText();
                    if( nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals( getString( R.string.no_track ) ) )
                        description = getString( R.string.listening_to, nowPlaying );

                    AudioItem item2 = audioService.getCurrentItem();
                    if( item2 != null && item2.hasShareableUri() )
                    {
                        if( description.length() > 0 ) description += " ";
                        description += item2.uri;
                    }
                }
                else if( playlist != null && playlist.getCurrentIndex() != -1 )
                    description = formatNowPlaying( playlist.getCurrentItem() );
                if( description.length() == 0 )
                    description = getString( R.string.listening_to, AppName.getLabel( this, appLabelRes ) );

                Intent intent = new Intent( Intent.ACTION_SEND );
                intent.setType( "text/plain" );
                intent.putExtra( Intent.EXTRA_TEXT, description );
                startActivity( intent );
                handled = true;
                break;

            case R.id.stop:
                if( audioService != null )
                    startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode( Playlist.ShuffleMode.SHUFFLE, null );
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null );
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if( playlist != null )
                {
                    setRepeatMode( Playlist.RepeatMode.OFF, null );
                    handled = true;
                }
                else
                    handled = false;
                break;

            case R.id.repeat_mode_single:
                if( playlist != null )
                {
                    setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
                    handled = true;
                }
                else
                    handled = false;
                break;

            case R.id.repeat_mode_all:
                if( playlist != null )
                {
                    setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
                    handled = true;
                }
                else
                    handled = false;
                break;

            // Shows only a no-current-track toast.
            case R.id.goto_current_track:
                Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
                handled = true;
                break;

            case R.id.refresh:
                // Saves the scroll position, then runs expansion again; the playlist is replaced
                // when PLAYLIST_EXPANDED arrives, and handled stays true.
                savePosition();

                expandPlaylist();

                // report click event
                String eventName = Audio258622.getEventName();
                String activityTitle = getActivityTitleForAnalytics();
                break;

            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected( item );
    }

    /**
     * Builds each managed dialog once. The framework keeps it until removeDialog, and
     * onPrepareDialog refreshes its content before every showing.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch( id )
        {
            case DIALOG_TRACK_INFO:
                LayoutInflater li = LayoutInflater.from( this );
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its text and scroll views.
                trackInfoView = li.inflate( R.layout.audio_track_info, null );

                dialog = new AlertDialog.Builder( this )
                        .setView( trackInfoView )
                        .setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .setOnCancelListener( new DialogInterface.OnCancelListener()
                                {
                                    @Override
                                    public void onCancel(DialogInterface dialog)
                                    {
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .create();
                break;

            case DIALOG_PROGRESS:
                final ProgressDialog pd = new ProgressDialog( this );
                dialog = pd;
                pd.setMessage( getString( R.string.getting_track_info ) );
                pd.setIndeterminate( true );
                // Backing out cancels the running fetch and forgets the pending item. removeDialog
                // discards the dialog, so the next showDialog builds and prepares a fresh one.
                pd.setOnCancelListener( new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if( trackInfoTask != null )
                        {
                            trackInfoTask.cancel( true );
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            removeDialog( DIALOG_PROGRESS );
                        }
                    }
                } );
                break;

            default:
                dialog = super.onCreateDialog( id );
                break;
        }

        return dialog;
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is prepared.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem submenuHolder = menu.findItem( R.id.shuffle_mode );
        if( submenuHolder != null )
        {
            SubMenu submenu = submenuHolder.getSubMenu();
            if( submenu != null )
            {
                Playlist.ShuffleMode mode = getShuffleMode();
                int id = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = submenu.findItem( id );
                if( item != null )
                    item.setChecked( true );
            }
        }

        submenuHolder = menu.findItem( R.id.repeat_mode );
        if( submenuHolder != null )
        {
            SubMenu submenu = submenuHolder.getSubMenu();
            if( submenu != null )
            {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch( mode )
                {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }

                MenuItem item = submenu.findItem( id );
                if( item != null )
                    item.setChecked( true );
            }
        }

        return super.onPrepareOptionsMenu( menu );
    }

    /**
     * For DIALOG_TRACK_INFO, copies the trackInfo fields into the dialog and hides each section
     * whose value is null or empty. For DIALOG_PROGRESS, it starts the fetch for
     * pendingTrackInfoItem. Live streams query stream info unless the uri is the last failed one,
     * asset items read metadata from the bundled file, and other items are read from their uri.
     * The successful paths and the asset failure path end with removing the progress dialog
     * through the handler.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog( id, dialog );

        if( id == DIALOG_TRACK_INFO )
        {
            if( showingTrackInfo && trackInfoView != null )
            {
                TextView tv = (TextView) trackInfoView.findViewById( R.id.title_text );
                if( tv != null )
                {
                    // An empty or null title shows the track_has_no_title string instead of hiding
                    // the section.
                    if( trackInfoTitle != null && trackInfoTitle.length() > 0 )
                        tv.setText( trackInfoTitle );
                    else
                        tv.setText( getString( R.string.track_has_no_title ) );
                }

                View heading = trackInfoView.findViewById( R.id.artist_heading );
                View line = trackInfoView.findViewById( R.id.artist_line );
                tv = (TextView) trackInfoView.findViewById( R.id.artist_text );
                if( trackInfoArtist != null && trackInfoArtist.length() > 0 )
                {
                    if( heading != null )
                        heading.setVisibility( View.VISIBLE );
                    if( line != null )
                        line.setVisibility( View.VISIBLE );
                    if( tv != null )
                    {
                        tv.setText( trackInfoArtist );
                        tv.setVisibility( View.VISIBLE );
                    }
                }
                else
                {
                    if( heading != null ) heading.setVisibility( View.GONE );
                    if( line != null ) line.setVisibility( View.GONE );
                    if( tv != null ) tv.setVisibility( View.GONE );
                }

                heading = trackInfoView.findViewById( R.id.album_heading );
                line = trackInfoView.findViewById( R.id.album_line );
                tv = (TextView) trackInfoView.findViewById( R.id.album_text );
                if( trackInfoAlbum != null && trackInfoAlbum.length() > 0 )
                {
                    if( heading != null )
                        heading.setVisibility( View.VISIBLE );
                    if( line != null )
                        line.setVisibility( View.VISIBLE );
                    if( tv != null )
                    {
                        tv.setText( trackInfoAlbum );
                        tv.setVisibility( View.VISIBLE );
                    }
                }
                else
                {
                    if( heading != null ) heading.setVisibility( View.GONE );
                    if( line != null ) line.setVisibility( View.GONE );
                    if( tv != null ) tv.setVisibility( View.GONE );
                }

                heading = trackInfoView.findViewById( R.id.year_heading );
                line = trackInfoView.findViewById( R.id.year_line );
                tv = (TextView) trackInfoView.findViewById( R.id.year_text );
                if( trackInfoYear != null && trackInfoYear.length() > 0 )
                {
                    if( heading != null )
                        heading.setVisibility( View.VISIBLE );
                    if( line != null )
                        line.setVisibility( View.VISIBLE );
                    if( tv != null )
                    {
                        tv.setText( trackInfoYear );
                        tv.setVisibility( View.VISIBLE );
                    }
                }
                else
                {
                    if( heading != null ) heading.setVisibility( View.GONE );
                    if( line != null ) line.setVisibility( View.GONE );
                    if( tv != null ) tv.setVisibility( View.GONE );
                }

                heading = trackInfoView.findViewById( R.id.shoutcast_heading );
                line = trackInfoView.findViewById( R.id.shoutcast_line );
                tv = (TextView) trackInfoView.findViewById( R.id.shoutcast_text );
                if( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 )
                {
                    if( heading != null )
                        heading.setVisibility( View.VISIBLE );
                    if( line != null )
                        line.setVisibility( View.VISIBLE );
                    if( tv != null )
                    {
                        tv.setText( trackInfoShoutcast );
                        tv.setVisibility( View.VISIBLE );
                    }
                }
                else
                {
                    if( heading != null ) heading.setVisibility( View.GONE );
                    if( line != null ) line.setVisibility( View.GONE );
                    if( tv != null ) tv.setVisibility( View.GONE );
                }

                heading = trackInfoView.findViewById( R.id.description_heading );
                line = trackInfoView.findViewById( R.id.description_line );
                tv = (TextView) trackInfoView.findViewById( R.id.description_text );
                if( trackInfoDescription != null && trackInfoDescription.length() > 0 )
                {
                    if( heading != null )
                        heading.setVisibility( View.VISIBLE );
                    if( line != null )
                        line.setVisibility( View.VISIBLE );
                    if( tv != null )
                    {
                        tv.setText( trackInfoDescription );
                        tv.setVisibility( View.VISIBLE );

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById( R.id.scrollview );
                        if( scrollView != null )
                        {
                            // The scroll is posted so it runs after layout has measured the new
                            // description text; trackInfoScrollY is read when the runnable runs.
                            scrollView.post( new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo( 0, trackInfoScrollY );
                                }
                            } );
                        }
                    }
                }
                else
                {
                    if( heading != null ) heading.setVisibility( View.GONE );
                    if( line != null ) line.setVisibility( View.GONE );
                    if( tv != null ) tv.setVisibility( View.GONE );
                }
            }
        }
        else if( id == DIALOG_PROGRESS )
        {
            // Captured as final so the callbacks keep this item even after the field is cleared.
            final AudioItem item = pendingTrackInfoItem;
            if( item != null )
            {
                if( item.type.isLive() )
                {
                    if( hasNewHtml( item.uri ) )
                    {
                        pendingTrackInfoItem = item;
                        AudioCallbacks.ResultListener listener = new AudioCallbacks.ResultListener()
                        {
                            @Override
                            public void onTrackInfo(TrackInfo trackInfo)
                            {
                                showTrackInfo( item, trackInfo );
                            }
                            // Error codes -1 and -3 record the uri in lastBadHtml so later
                            // requests skip the fetch; other codes leave the uri open to retry.
                            @Override public void onError(String uri, int code) { if (code == -1 || code == -3) lastBadHtml = uri; }
                        };

                        ShoutcastInfoTask task = new ShoutcastInfoTask( listener );
                        trackInfoTask = task;
                        task.execute( new String[] {item.uri} );
                    }
                    else
                    {
                        // A uri that failed before goes straight to the dialog with empty info.
                        showTrackInfo( item, TrackInfo.empty() );
                    }
                }
                else
                {
                    pendingTrackInfoItem = item;

                    AudioInfoListener listener = new AudioInfoListener()
                    {
                        @Override
                        public void onMetadata(TrackMetadata metadata)
                        { if (metadata == null) metadata = new TrackMetadata(); final String title = metadata.title, album = metadata.album, artist = metadata.artist, year = metadata.year;
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if( handler != null )
                                handler.post( new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog( DIALOG_PROGRESS );

                                        trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                        trackInfoAlbum = album;
                                        trackInfoArtist = artist;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;

                                        showingTrackInfo = true;

                                        showDialog( DIALOG_TRACK_INFO );
                                    }
                                } );
                        }
                    };

                    // An asset path is relative to the playlist folder when one is set: folder
                    // "music" and uri "a.mp3" open "music/a.mp3".
                    if( item.isAsset() )
                    {
                        AssetTrackInfoTask task = new AssetTrackInfoTask( listener );
                        trackInfoTask = task;
                        try
                        {
                            String path = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if( folder != null && !"".equals( folder ) )
                                path = folder + "/" + path;

                            AssetFileDescriptor afd = getAssets().openFd( path );
                            task.execute( new AssetFileDescriptor[] {afd} );
                        }
                        catch( IOException e )
                        {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if( handler != null )
                            {
                                handler.post( new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog( DIALOG_PROGRESS );
                                    }
                                } );
                            }
                        }
                    }
                    else
                    {
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask( listener );
                        trackInfoTask = task;
                        task.execute( new String[] {item.uri} );
                    }
                }
            }
            else
            {
                // With no pending item, the progress dialog is just removed.
                if( handler != null )
                    handler.post( new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog( DIALOG_PROGRESS );
                        }
                    } );
            }
        }
    }

    /**
     * Goes on with the tone flow only when the first grant result is PERMISSION_GRANTED, using the
     * position saved in pendingRequestCodeB. The pending codes are cleared in every case,
     * including denial and request codes of other callers.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch( requestCode )
        {
            case REQUEST_CODE_RINGTONE_SAVE_FILE:
                if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
                    setAsRingtone( pendingRequestCodeB, RingtoneManager.TYPE_RINGTONE );
                break;

            case REQUEST_CODE_NOTIFICATION_SAVE_FILE:
                if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
                    setAsRingtone( pendingRequestCodeB, RingtoneManager.TYPE_NOTIFICATION );
                break;

            case REQUEST_CODE_ALARM_SAVE_FILE:
                if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
                    setAsRingtone( pendingRequestCodeB, RingtoneManager.TYPE_ALARM );
                break;

            default:
                super.onRequestPermissionsResult( requestCode, permissions, grantResults );
                break;
        }

        pendingRequestCodeA = -1;
        pendingRequestCodeB = -1;
    }

    /**
     * Binds to AudioService, creating it if needed, unless a bind is already under way, and binds
     * the cache service. It registers the three receivers that onStop unregisters. Each receiver
     * is created only while its field is null, so a repeated onStart does not register twice.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType( this );

        if( !serviceBound && !serviceBinding )
        {
            serviceBinding = true;

            Intent intent = new Intent(
                    "com.mivorio.dev540217.app739743.audio.action.START",
                    null,
                    this,
                    AudioService.class );
            // The player type extra is fixed at 0 here rather than taken from playerType.
            intent.putExtra( "com.mivorio.dev540217.app739743.extra.PLAYER_TYPE", 0 );
            bindService( intent, serviceConnection, Context.BIND_AUTO_CREATE );
        }
        if (!cacheBound) bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        if( audioServiceReceiver == null )
        {
            IntentFilter filter = new IntentFilter( "com.mivorio.dev540217.app739743.broadcast.STATE_CHANGED" );
            filter.addAction( "com.mivorio.dev540217.app739743.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            filter.addAction( "com.mivorio.dev540217.app739743.broadcast.POSITION_CHANGED" );
            filter.addAction( "com.mivorio.dev540217.app739743.broadcast.TRACK_CHANGED" );
            filter.addAction( "com.mivorio.dev540217.app739743.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            audioServiceReceiver = new AudioServiceReceiver();
            if( audioServiceReceiver != null )
                registerReceiver( audioServiceReceiver, filter );
        }

        if( setRingtoneReceiver == null )
        {
            IntentFilter filter = new IntentFilter( "com.mivorio.dev540217.app739743.SetRingtoneService.RINGTONE_SET" );
            filter.addAction( "com.mivorio.dev540217.app739743.SetRingtoneService.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            setRingtoneReceiver = new SetRingtoneReceiver();
            if( setRingtoneReceiver != null )
                registerReceiver( setRingtoneReceiver, filter );
        }

        if( playlistManagerReceiver == null )
        {
            IntentFilter filter = new IntentFilter( "com.mivorio.dev540217.app739743.Audio258622.PlaylistManager.broadcast.PLAYLIST_LOADED" );
            filter.addAction( "com.mivorio.dev540217.app739743.Audio258622.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
            filter.addAction( "com.mivorio.dev540217.app739743.Audio258622.PlaylistManager.broadcast.PLAYLIST_SAVED" );
            filter.addAction( "com.mivorio.dev540217.app739743.Audio258622.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
            filter.addAction( "com.mivorio.dev540217.app739743.Audio258622.PlaylistManager.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if( playlistManagerReceiver != null )
                registerReceiver( playlistManagerReceiver, filter );
        }

        // audioService is kept through onStop, so after a restart the controls can be refreshed
        // before the new connection arrives.
        updateSeekBar();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Stores the scroll position and playlist state on every pause, so refreshList can return
        // to the same row.
        savePosition();

        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the instance is being retained for a configuration change; onPause resets the
        // flag.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    // called when the user is about to leave the activity
    @Override
    protected void onUserLeaveHint()
    {

    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        // Activity type and title reported to the base class's analytics hooks.
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString( R.string.Audio258622_activity_title );
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void setContentView()
    {
        setContentView( R.layout.audio_main );
    }

    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
    private static final String KEY_PROGRESS_ON_ACTION_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_STATUS_TEXT = "StatusText";

    /**
     * Saves what onCreate needs to restore dialogs and menu state: the pending fetch item as a
     * Parcelable, the failed uri, the dialog texts and scroll offset, the refresh flags and the
     * status text. The scroll offset is read from the view only while the dialog is showing;
     * otherwise no offset is stored.
     */
    @Override
    public void onSaveInstanceState(Bundle state)
    {
        super.onSaveInstanceState( state );

        // save async task pending playlist item between orientation changes
        if( pendingTrackInfoItem != null )
            state.putParcelable( KEY_GETTING_TRACK_INFO, pendingTrackInfoItem );

        state.putString( KEY_LAST_BAD_HTML, lastBadHtml );

        state.putBoolean( KEY_SHOWING_TRACK_INFO, showingTrackInfo );
        if( showingTrackInfo && trackInfoView != null )
        {
            View t = trackInfoView.findViewById( R.id.scrollview );
            if( t != null )
            {
                trackInfoScrollY = t.getScrollY();
                state.putInt( KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY );
            }
        }

        state.putString( KEY_TRACK_INFO_TITLE, trackInfoTitle );
        state.putString( KEY_TRACK_INFO_ALBUM, trackInfoAlbum );
        state.putString( KEY_TRACK_INFO_ARTIST, trackInfoArtist );
        state.putString( KEY_TRACK_INFO_YEAR, trackInfoYear );
        state.putString( KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast );
        state.putString( KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription );

        state.putBoolean( KEY_PROGRESS_ON_ACTION_READY, progressOnActionReady );
        state.putBoolean( KEY_NEED_REFRESH_ACTION, needRefreshAction );
        state.putBoolean( KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable );

        state.putString( KEY_STATUS_TEXT, statusText );
    }

    /**
     * Records the text in statusText even when the view is missing, so it can be saved and
     * restored later.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        if( trackTitleView == null )
            trackTitleView = (TextView) findViewById( R.id.track_title );

        if( trackTitleView != null )
            trackTitleView.setText( title );
    }

    /**
     * Cancels a running fetch and drops the service reference; unbinding has already happened in
     * onStop.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if( trackInfoTask != null )
        {
            trackInfoTask.cancel( true );
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;

        audioService = null;
    }

    /**
     * Shared by all instances and used only by isParentReachable.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * A swatch color of -1 leaves the control bar's background alone, but controls are still
     * tinted from accentColor.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int accentColor)
    {
        if( swatchColor != -1 )
        {
            toolbarColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById( R.id.music_controls );
            if( layout != null )
                layout.setBackgroundColor( toolbarColor );
        }

        applyToolbarTheme( accentColor );
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray( R.array.activity_000_classes );
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable( this, "material" );
    }

    /**
     * Builds the control bar from a ViewStub, wires the buttons and list, restores saved state and
     * then chooses where the playlist comes from. If the manager is already loading or expanding,
     * it waits for that broadcast. An expandable playlist is loaded from the saved JSON file. Any
     * other playlist is built directly from the resource arrays and shown at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate( savedInstanceState );

        setToolbarTitle( R.string.Audio258622_activity_title );

        // setInflatedId(NO_ID) keeps the id declared by the inflated layout's root instead of
        // overriding it.
        ViewStub stub = (ViewStub) findViewById( R.id.music_controls );
        if( stub != null )
        {
            stub.setLayoutResource( R.layout.music_controls );
            stub.setInflatedId( View.NO_ID );
            View inflatedView = stub.inflate();

            // If inflation gives no view, the stub is hidden so it takes no space.
            if( inflatedView == null )
                stub.setVisibility( View.GONE );
        }

        if( playButton == null )
            playButton = (ImageButton) findViewById( R.id.play );

        if( playButton != null )
            playButton.setOnClickListener( this );

        if( pauseButton == null )
            pauseButton = (ImageButton) findViewById( R.id.pause );

        if( pauseButton != null )
            pauseButton.setOnClickListener( this );

        ImageButton ibs = (ImageButton) findViewById( R.id.prev );
        if( ibs != null )
            ibs.setOnClickListener( this );

        ibs = (ImageButton) findViewById( R.id.next );
        if( ibs != null )
            ibs.setOnClickListener( this );

        ibs = (ImageButton) findViewById( R.id.indicator_shuffle );
        if( ibs != null )
            ibs.setOnClickListener( this );

        ibs = (ImageButton) findViewById( R.id.indicator_repeat );
        if( ibs != null )
            ibs.setOnClickListener( this );

        recyclerView = (RecyclerView) findViewById( R.id.recycler );
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize( true );

        // use a linear layout manager
        layoutManager = new LinearLayoutManager( this );
        recyclerView.setLayoutManager( layoutManager );

        // Resolved only once, since the field starts at -1.
        if( appLabelRes == -1 )
            appLabelRes = AppName.resolve( this );

        // true while track info is shown or still being fetched
        boolean trackInfoPending = false;

        if( savedInstanceState != null )
        {
            showingTrackInfo = savedInstanceState.getBoolean( KEY_SHOWING_TRACK_INFO );
            lastBadHtml = savedInstanceState.getString( KEY_LAST_BAD_HTML );

            pendingTrackInfoItem = savedInstanceState.getParcelable( KEY_GETTING_TRACK_INFO );
            // Track info counts as pending if a fetch was running or the dialog was open; this
            // chooses a max age of 0 for the playlist load.
            trackInfoPending = pendingTrackInfoItem != null ? true : showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString( KEY_TRACK_INFO_TITLE );
            trackInfoAlbum = savedInstanceState.getString( KEY_TRACK_INFO_ALBUM );
            trackInfoArtist = savedInstanceState.getString( KEY_TRACK_INFO_ARTIST );
            trackInfoYear = savedInstanceState.getString( KEY_TRACK_INFO_YEAR );
            trackInfoShoutcast = savedInstanceState.getString( KEY_TRACK_INFO_SHOUTCAST );
            trackInfoDescription = savedInstanceState.getString( KEY_TRACK_INFO_DESCRIPTION );
            trackInfoScrollY = savedInstanceState.getInt( KEY_TRACK_INFO_SCROLL_Y, 0 );

            statusText = savedInstanceState.getString( KEY_STATUS_TEXT );
            if( statusText != null )
                setTrackTitle( statusText );

            progressOnActionReady = savedInstanceState.getBoolean( KEY_PROGRESS_ON_ACTION_READY );
            needRefreshAction = savedInstanceState.getBoolean( KEY_NEED_REFRESH_ACTION );
            playlistExpandable = savedInstanceState.getBoolean( KEY_PLAYLIST_IS_EXPANDABLE );
        }

        reloadPending = false;
        // A manager operation from an earlier instance is still running, so no new load starts.
        // The flags are computed only on a fresh start and otherwise come from the saved state,
        // and the refresh progress is shown again during an expansion.
        if( Audio258622_PlaylistManager.isLoadingOrExpanding( this ) )
        {
            if( savedInstanceState == null )
            {
                playlistExpandable = Playlist.isExpandable(
                        this, R.array.Audio258622_track_types, R.array.Audio258622_track_files );
                needRefreshAction = playlistExpandable;
            }

            if( Audio258622_PlaylistManager.isExpanding( this ) )
                showRefreshAction();
        }
        else
        {
            playlistExpandable = Playlist.isExpandable(
                    this, R.array.Audio258622_track_types, R.array.Audio258622_track_files );
            if( playlistExpandable )
            {
                needRefreshAction = true;
                if( !showingTrackInfo && !trackInfoPending )
                {
                    // 1000 * 60 * 60 * 24 = 86,400,000 ms, which fits in int before it widens to
                    // long.
                    long maxAge = 1000 * 60 * 60 * 24; // milliseconds in 24 hours
                    loadPlaylist( maxAge );
                }
                else
                    loadPlaylist( 0 );
            }
            else
            {
                // A non-expandable playlist is built from the parallel resource arrays, with the
                // stored modes and this class as owner.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder( this );
                builder.storageKey = PLAYLIST_RESOURCE;
                Playlist.PlaylistBuilder resBuilder = builder.fromResources( this,
                        R.array.Audio258622_track_files,
                        R.array.Audio258622_track_titles,
                        R.array.Audio258622_track_descriptions,
                        R.array.Audio258622_track_types
                );
                resBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resBuilder.shuffleMode = getShuffleMode();
                resBuilder.repeatMode = getRepeatMode();
                resBuilder.ownerClass = getClass().getName();
                playlist = resBuilder.build();
                refreshList();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream( AudioManager.STREAM_MUSIC );

        LinearLayout layout = (LinearLayout) findViewById( R.id.contentAdLayout );
        AdHelper.setupAds( this, layout );

        Display display = ((WindowManager) getSystemService( WINDOW_SERVICE )).getDefaultDisplay();
        if( display != null )
            rotation = display.getRotation();

        // -1 takes the active color from the toolbar theme until onToolbarSwatchReady supplies
        // one.
        applyToolbarTheme( -1 );
    }

    /**
     * Undoes onStart. It saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache task, unbinds both services, unregisters the receivers and
     * drops cached views so they are looked up again. It also collapses the refresh progress.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        // The blinking stops with the screen; onServiceConnected starts it again for a paused player.
        blinker.stop();

        if( playlistExpandable && !Audio258622_PlaylistManager.isSavingOrExpanding( this ) )
            savePlaylist();

        if( cacheStatusTask != null )
        {
            cacheStatusTask.cancel( true );
            cacheStatusTask = null;
        }

        if( serviceBound || serviceBinding )
        {
            unbindService( serviceConnection );
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) { unbindService(cacheConnection); cacheBound = false; }

        if( audioServiceReceiver != null )
        {
            unregisterReceiver( audioServiceReceiver );
            audioServiceReceiver = null;
        }

        if( setRingtoneReceiver != null )
        {
            unregisterReceiver( setRingtoneReceiver );
            setRingtoneReceiver = null;
        }

        if( playlistManagerReceiver != null )
        {
            unregisterReceiver( playlistManagerReceiver );
            playlistManagerReceiver = null;
        }

        // With seekBar null, seekUpdater stops rescheduling and POSITION_CHANGED broadcasts skip
        // the bar until updateSeekBar finds it again.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * Total time label, looked up once and cached.
     */
    private void setTotalTime(String total)
    {
        if( totalTimeView == null )
            totalTimeView = (TextView) findViewById( R.id.time_total );
        if( totalTimeView != null )
            totalTimeView.setText( total );
    }

    /**
     * Current time label, looked up once and cached; the blinker also uses the cached view.
     */
    private void setCurrentTime(String curTime)
    {
        if( currentTimeView == null )
            currentTimeView = (TextView) findViewById( R.id.time_current );
        if( currentTimeView != null )
            currentTimeView.setText( curTime );
    }

    /**
     * Handles the control bar. Play hands the playlist to the service along with the playlist's
     * current index, or 0 without a playlist. Prev and next go to the service when it plays this
     * playlist; otherwise they only move the local current index and redraw the list. Shuffle
     * toggles between two modes, and repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
     * each with a toast.
     */
    @Override
    public void onClick(View v)
    {
        if( v == null )
            return;

        int id = v.getId();
        if( id == R.id.play )
        {
            if( audioService != null )
            {
                audioService.setPlaylist( playlist );
                audioService.trackIndex = 0;

                Intent intent = new Intent( audioService.getPlayAction(),
                        null, this, audioService.getClass() );
                intent.putExtra(
                        "com.mivorio.dev540217.app739743.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0 );
                intent.putExtra( "com.mivorio.dev540217.app739743.extra.PLAYER_TYPE", 0 );
                startService( intent );

                // report click event
                String eventName = Audio258622.getEventName();
                String activityTitle = getActivityTitleForAnalytics();
            }
        }
        else if( id == R.id.pause )
        {
            if( audioService != null )
                startService( new Intent( audioService.getPauseAction(), null, this, audioService.getClass() ) );
        }
        else if( id == R.id.stop )
        {
            if( audioService != null )
                startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );
        }
        else if( id == R.id.prev )
        {
            // isServicePlayingPlaylist already checks audioService for null, so the intent can use
            // it directly.
            if( isServicePlayingPlaylist() )
                startService( new Intent( audioService.getPreviousAction(), null, this, audioService.getClass() ) );
            else
            {
                boolean ok = false;
                if( playlist != null )
                {
                    playlist.previous();
                    ok = true;
                }

                if( ok )
                {
                    RecyclerView.Adapter a = recyclerView.getAdapter();
                    if( a != null )
                        a.notifyDataSetChanged();
                }
                else
                    Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
            }
        }
        else if( id == R.id.next )
        {
            if( isServicePlayingPlaylist() )
                startService( new Intent( audioService.getNextAction(), null, this, audioService.getClass() ) );
            else
            {
                boolean ok = false;
                if( playlist != null )
                {
                    playlist.next( Playlist.AdvanceReason.MANUAL );
                    ok = true;
                }

                if( ok )
                {
                    RecyclerView.Adapter a = recyclerView.getAdapter();
                    if( a != null )
                        a.notifyDataSetChanged();
                }
                else
                    Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
            }
        }
        else if( id == R.id.indicator_shuffle )
        {
            Playlist.ShuffleMode mode = getShuffleMode();
            Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;
            String toastText = null;
            if( mode == Playlist.ShuffleMode.SEQUENTIAL )
            {
                newMode = Playlist.ShuffleMode.SHUFFLE;
                toastText = getString( R.string.audio_shuffle_is_on );
            }
            else
                toastText = getString( R.string.audio_shuffle_is_off );

            setShuffleMode( newMode, toastText );
        }
        else if( id == R.id.indicator_repeat )
        {
            Playlist.RepeatMode mode = getRepeatMode();
            switch( mode )
            {
                case OFF:
                    setRepeatMode( Playlist.RepeatMode.ONE_TRACK,
                            getString( R.string.repeating_current_song ) );
                    break;

                case ONE_TRACK:
                    setRepeatMode( Playlist.RepeatMode.ALL_TRACKS,
                            getString( R.string.repeating_all_songs ) );
                    break;

                case ALL_TRACKS:
                    setRepeatMode( Playlist.RepeatMode.OFF,
                            getString( R.string.repeat_is_off ) );
                    break;

                default:
                    break;
            }

        }
    }

    /**
     * True when the service is connected and holds a playlist that isSameAs this activity's; many
     * controls and broadcast handlers depend on it.
     */
    private boolean isServicePlayingPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSameAs( audioService.getPlaylist() );
    }

    /**
     * The intent names only the file, so the playlist itself goes to the manager through
     * setCurrentPlaylist before the SAVE request starts.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent(
                "com.mivorio.dev540217.app739743.Audio258622.PlaylistManager.action.SAVE", null, this,
                Audio258622_PlaylistManager.class );
        intent.putExtra( "com.mivorio.dev540217.app739743.PlaylistManager.extra.FILENAME",
                "Audio258622_playlist.json" );

        Audio258622_PlaylistManager.setCurrentPlaylist( playlist );

        startService( intent );
    }

    /**
     * Syncs the seek bar, time labels, title and play/pause buttons with the service when it plays
     * this playlist, and otherwise disables the bar. It sets the bar's max to the duration, shows
     * -1 positions and durations as 0:00, restarts seekUpdater while playing and installs the seek
     * listener.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar) findViewById( R.id.seekbar );
        if( seekBar != null )
        {
            if( audioService != null && isServicePlayingPlaylist() )
            {
                seekBar.setEnabled( true );

                if( audioService.hasTrack() )
                {
                    seekBar.setMax( audioService.getDuration() );

                    if( trackTitleView == null )
                        setTrackTitle( audioService.getNowPlayingText() );

                    int currentPosition = audioService.getPosition();
                    if( currentPosition != -1 )
                    {
                        seekBar.setProgress( currentPosition );
                        setCurrentTime( TimeFormatter.format( currentPosition ) );
                    }
                    else
                    {
                        seekBar.setProgress( 0 );
                        setCurrentTime( "0:00" );
                    }

                    int total = audioService.getDuration();
                    if( total != -1 )
                        setTotalTime( TimeFormatter.format( total ) );
                    else
                        setTotalTime( "0:00" );

                    if( audioService.isPlaying() )
                        seekBar.postDelayed( seekUpdater, 1000 );
                }
                else
                    seekBar.setProgress( 0 );

                // A new listener is set on each call. Seeking happens only for fromUser changes,
                // so the progress that seekUpdater and broadcasts set does not move the player.
                seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {

                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if( fromUser && audioService != null )
                        {
                            if( isServicePlayingPlaylist() )
                            {
                                audioService.seekTo( progress );
                            }

                            setCurrentTime( TimeFormatter.format( progress ) );
                        }
                    }
                } );

                updatePlayPauseVisibility( audioService.isPlaying() );
            }
            else
                seekBar.setEnabled( false );
        }
    }

    /**
     * Reconciles cache records with the playlist in the background. It marks downloaded items as
     * not downloaded when cache storage is unavailable or the file is gone, restarts queued
     * downloads when auto-download is on, resets stale PLAYING or STREAMING statuses to STOPPED
     * and sets the current item's status from the service. activity must be assigned before
     * execute, since doInBackground reads it directly.
     */
    final class CacheStatusTask extends AsyncTask<Void, Void, Boolean>
    {
        Audio258622 activity;

        @Override
        protected Boolean doInBackground(Void... params)
        {
            boolean updateList = false;
            if( activity.playlist != null && activity.audioCacheService != null )
            {
                // delete cache file if pref is disabled
                boolean keepCache = CacheSettings.isStorageAvailable();

                // queue all audio list items if prefs is enabled
                boolean queueCache = CacheSettings.isAutoDownloadEnabled();

                if( activity.audioService != null )
                {
                    // get currently playing item
                    boolean itemIsPlaying = activity.playlist.isSameAs( activity.audioService.getPlaylist() );
                    // When another list is playing, itemIsPlaying is false, so every PLAYING or
                    // STREAMING record is reset below and no status is set.
                    AudioItem playingItem = itemIsPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int itemCount = activity.playlist.size();
                    // isCancelled is checked on each pass, so onStop's cancel ends the loop early.
                    for( int index = 0; index < itemCount && !isCancelled(); index++ )
                    {
                        AudioItem item = activity.playlist.getItem( index );
                        if( item == null )
                            continue;

                        String uri = item.uri;
                        boolean isPlaying = item.isSameTrack( playingItem );

                        boolean isCached = activity.audioCacheService.isCached( uri );

                        if( isCached )
                        {
                            CacheItem cacheItem = activity.audioCacheService.getItem( uri );

                            if( cacheItem.downloaded )
                            {
                                boolean fileExists = false;
                                if( activity.audioCacheService != null )
                                {
                                    fileExists = uri != null && uri.length() > 0
                                            && new File( activity.audioCacheService.getFilePath( uri ) ).exists();
                                }
                                // Example: keepCache false with the file present gives leaveFile
                                // false, so the record is marked not downloaded and the list is
                                // flagged for redraw.
                                boolean leaveFile = keepCache && fileExists;
                                if( !leaveFile )
                                {
                                    activity.audioCacheService.setDownloaded(
                                            uri, false );
                                    updateList = true;
                                }
                            }

                            CacheItem.Status cacheStatus = cacheItem.status;

                            if( queueCache && cacheStatus == CacheItem.Status.QUEUED )
                            {
                                // download items that are still queued
                                if( activity.audioCacheService != null && item.isDownloadable() && !item.type.isLive() )
                                    activity.audioCacheService.download( item.uri, false, false );
                            }
                            else if( cacheStatus == CacheItem.Status.PLAYING
                                    || cacheStatus == CacheItem.Status.STREAMING )
                            {
                                // reset status if the item is no longer playing
                                if( !itemIsPlaying || !isPlaying )
                                {
                                    activity.audioCacheService.setStatus(
                                            uri, CacheItem.Status.STOPPED );
                                    updateList = true;
                                }
                            }
                        }

                        // set UX status if item is playing
                        if( itemIsPlaying && isPlaying )
                        {
                            if( activity.audioService.isPlaying() )
                            {
                                if( activity.audioService.isStreaming() )
                                {
                                    activity.audioCacheService.setStatus(
                                            uri, CacheItem.Status.STREAMING );
                                    updateList = true;
                                }
                                else
                                {
                                    activity.audioCacheService.setStatus( uri, CacheItem.Status.PLAYING );
                                    updateList = true;
                                }
                            }
                            else if( activity.audioService.isPaused() )
                            {
                                activity.audioCacheService.setStatus( uri, CacheItem.Status.PAUSED );
                                updateList = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without the audio service, only download records are checked; play statuses
                    // are left as they are.
                    int itemCount = activity.playlist.size();
                    for( int index = 0; index < itemCount && !isCancelled(); index++ )
                    {
                        AudioItem item = activity.playlist.getItem( index );
                        if( item == null )
                            continue;

                        String uri = item.uri;
                        boolean isCached = activity.audioCacheService.isCached( uri );
                        if( isCached )
                        {
                            CacheItem cacheItem = activity.audioCacheService.getItem( uri );

                            if( cacheItem.downloaded )
                            {
                                boolean fileExists = false;
                                if( activity.audioCacheService != null )
                                {
                                    fileExists = uri != null && uri.length() > 0
                                            && new File( activity.audioCacheService.getFilePath( uri ) ).exists();
                                }
                                boolean leaveFile = keepCache && fileExists;
                                if( !leaveFile )
                                {
                                    activity.audioCacheService.setDownloaded(
                                            uri, false );
                                    updateList = true;
                                }
                            }
                        }
                    }
                }
            }

            return updateList;
        }

        @Override protected void onCancelled()
        {

        }

        /**
         * Redraws the list on the main thread only when a record changed and the task was not
         * cancelled.
         */
        @Override
        protected void onPostExecute(final Boolean updateList)
        {
            if( !isCancelled() && updateList )
            {
                if( activity.recyclerView != null )
                {
                    RecyclerView.Adapter a = activity.recyclerView.getAdapter();
                    if( a != null )
                        a.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * For expandable playlists, resumes ads and follows the manager's saved status: EXPANDED runs
     * the expansion again, SAVED reloads with a 24-hour max age, and other statuses do nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if( playlistExpandable )
        {
            AdHelper.resume();

            // re-expand or reload the playlist depending on its saved status
            PlaylistStatus status = Audio258622_PlaylistManager.readStatus( this );
            if( status == PlaylistStatus.EXPANDED )
                expandPlaylist();
            else if( status == PlaylistStatus.SAVED )
            {
                long maxAge = 1000 * 60 * 60 * 24; // milliseconds in 24 hours
                loadPlaylist( maxAge );
            }
        }
    }

    /**
     * Seeds the manager with a fresh Playlist carrying this activity's storage key, modes and
     * owner class. It then asks the manager to expand the four resource arrays and save the result
     * to the JSON file. Progress shows on the refresh item until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist()
    {
        Context context = getApplicationContext();
        Intent intent = new Intent(
                "com.mivorio.dev540217.app739743.Audio258622.PlaylistManager.action.EXPAND", null, context,
                Audio258622_PlaylistManager.class );

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder( this );
        builder.storageKey = PLAYLIST_RESOURCE;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClass = getClass().getName();
        Audio258622_PlaylistManager.setCurrentPlaylist( builder.build() );

        intent.putExtra( "com.mivorio.dev540217.app739743.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio258622_track_files );
        intent.putExtra( "com.mivorio.dev540217.app739743.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio258622_track_titles );
        intent.putExtra( "com.mivorio.dev540217.app739743.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio258622_track_descriptions );
        intent.putExtra( "com.mivorio.dev540217.app739743.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio258622_track_types );
        intent.putExtra( "com.mivorio.dev540217.app739743.PlaylistManager.extra.FILENAME",
                "Audio258622_playlist.json" );
        intent.putExtra( "com.mivorio.dev540217.app739743.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true );
        startService( intent );

        showRefreshAction();
    }

    /**
     * Creates the adapter on the first call, with this activity as context and both listeners;
     * later calls swap in the current playlist. It then scrolls to the row savePosition stored, 0
     * if none, and handles a pending reload.
     */
    private void refreshList()
    {
        if( recyclerView == null )
            return;

        if( recyclerView.getAdapter() == null )
        {
            AudioListAdapter adapter = new AudioListAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio258622 );
            recyclerView.setAdapter( adapter );
        }
        else
        {
            AudioListAdapter a = (AudioListAdapter) recyclerView.getAdapter();
            if( a != null )
                a.setPlaylist( playlist );
        }

        SharedPreferences prefs = getPreferences( MODE_PRIVATE );
        if( prefs != null )
        {
            int listIndex = prefs.getInt( "listIndex", 0 );
            if( layoutManager != null )
                layoutManager.scrollToPosition( listIndex );
        }

        if( reloadPending && playlist != null && audioService != null )
        {
            // start from the first track when the service is stopped, or paused on another playlist
            boolean isPlaying = playlist.isSameAs( audioService.getPlaylist() );
            // && binds tighter than ||, so a stopped service alone is enough, while a paused one
            // must be on another playlist.
            if( audioService.isStopped() || audioService.isPaused() && !isPlaying )
                playTrack( 0 );

            reloadPending = false;
        }
    }

    /**
     * Stores the first fully visible row, 0 when there is none, plus the playlist's player state
     * and current track, in the activity's private preferences. commit writes before returning,
     * and refreshList reads listIndex back.
     */
    private void savePosition()
    {
        if( layoutManager != null )
        {
            // get position where to return
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if( index == -1 )
                index = 0;

            // store list index
            SharedPreferences prefs = getPreferences( MODE_PRIVATE );
            if( prefs != null )
            {
                SharedPreferences.Editor editor = prefs.edit();
                if( editor != null )
                {
                    editor.putInt( "listIndex", index );

                    if( playlist != null )
                    {
                        editor.putString( "playerState", playlist.playerState.name() );
                        editor.putInt( "currentTrack", playlist.getCurrentIndex() );
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view now; otherwise it sets progressOnActionReady so
     * onCreateOptionsMenu does it once the item exists.
     */
    private void showRefreshAction()
    {
        if( refreshMenuItem != null )
        {
            android.support.v4.view.MenuItemCompat.expandActionView( refreshMenuItem );
            progressOnActionReady = false;
        }
        else
            progressOnActionReady = true;
    }

    /**
     * Collapses the progress view if the item exists and in every case cancels a pending replay.
     */
    private void hideRefreshAction()
    {
        if( refreshMenuItem != null )
            android.support.v4.view.MenuItemCompat.collapseActionView( refreshMenuItem );
        progressOnActionReady = false;
    }

    /**
     * Same pattern as getRepeatMode, but under the key PLAYLIST_MODE with SEQUENTIAL as default.
     * The fallbacks apply only if preferences are unavailable, and an unknown stored name makes
     * valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getSharedPreferences( "com.mivorio.dev540217.app739743.AudioActivity", MODE_PRIVATE );
        if( prefs != null )
        {
            mode = Playlist.ShuffleMode.valueOf(
                    prefs.getString( "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name() ) );
        }

        if( mode == null )
        {
            if( playlist != null )
                mode = playlist.shuffleMode;
            else if( audioService != null )
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Sets the mode on the local playlist and on the service's, shuffling on SHUFFLE. The service
     * playlist is shuffled only when its tracks differ from the local playlist's, or when there is
     * no local playlist. The mode is then stored with a synchronous commit and the indicator
     * redrawn.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String toastText)
    {
        if( playlist != null )
        {
            playlist.shuffleMode = newMode;
            if( newMode == Playlist.ShuffleMode.SHUFFLE )
                playlist.shuffle();
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if( servicePlaylist != null )
        {
            servicePlaylist.shuffleMode = newMode;
            if( newMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameTracks( playlist ) : true) )
                servicePlaylist.shuffle();
        }

        updateShuffleIndicator( newMode );

        SharedPreferences prefs = getSharedPreferences( "com.mivorio.dev540217.app739743.AudioActivity", MODE_PRIVATE );
        if( prefs != null )
        {
            SharedPreferences.Editor editor = prefs.edit();
            if( editor != null )
            {
                editor.putString( "PLAYLIST_MODE", newMode.name() );
                editor.commit();
            }
        }

        if( toastText != null && toastText.length() > 0 )
            showToast( toastText );
    }

    /**
     * SHUFFLE keeps the current icon and only applies the active tint; other modes reset the icon
     * and use the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton ib = (ImageButton) findViewById( R.id.indicator_shuffle );
        if( ib != null )
        {
            switch( mode )
            {
                case SEQUENTIAL:
                    ib.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
                    ib.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
                    break;

                case SHUFFLE:
                    ib.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
                    break;

                default:
                    ib.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
                    ib.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
                    break;
            }
        }
    }

    /**
     * Sets activeColor from the argument or, for -1, from the toolbar theme's primary color.
     * inactiveColor comes from the theme's inactive variant, or equals activeColor when no theme
     * resolves. Play, pause, prev, next and the time and title texts get activeColor, and the
     * shuffle and repeat indicators get inactiveColor until their update methods run.
     */
    private void applyToolbarTheme(int contentColor)
    {
        if( contentColor == -1 )
        {
            int themeId = ThemeUtils.resolveAttr( this, R.attr.toolbar_theme );
            if( themeId != 0 )
                this.activeColor = ThemeUtils.getPrimaryColor( ThemeUtils.getThemedContext( this, themeId ) );
        }
        else
            this.activeColor = contentColor;

        this.inactiveColor = this.activeColor;

        int themeId = ThemeUtils.resolveAttr( this, R.attr.toolbar_theme );
        if( themeId != 0 )
            this.inactiveColor = ThemeUtils.getInactiveColor(
                    ThemeUtils.getThemedContext( this, themeId ), this.activeColor );

        ImageView iv = (ImageView) findViewById( R.id.play );
        if( iv != null )
            iv.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
        iv = (ImageView) findViewById( R.id.pause );
        if( iv != null )
            iv.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
        TextView tv = (TextView) findViewById( R.id.track_title );
        if( tv != null )
            tv.setTextColor( activeColor );
        tv = (TextView) findViewById( R.id.time_current );
        if( tv != null )
            tv.setTextColor( activeColor );

        ImageView ibs = (ImageView) findViewById( R.id.prev );
        if( ibs != null )
            ibs.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );

        ibs = (ImageView) findViewById( R.id.next );
        if( ibs != null )
            ibs.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );

        ibs = (ImageView) findViewById( R.id.indicator_shuffle );
        if( ibs != null )
            ibs.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );

        ibs = (ImageView) findViewById( R.id.indicator_repeat );
        if( ibs != null )
            ibs.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );

        tv = (TextView) findViewById( R.id.time_total );
        if( tv != null )
            tv.setTextColor( activeColor );
    }

    // hands the new playlist to the service, carrying over the current track when it is the same list
    private void updateServicePlaylist(Playlist newPlaylist)
    {
        // With no service or no new playlist, nothing is handed over.
        if( audioService != null && newPlaylist != null )
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if( servicePlaylist != null )
            {
                Playlist.checkState();

                // The current track is carried over only when the service's list does not match
                // the activity's playlist but isSameAs the new one. When the service's list is not
                // the same list at all, the method returns without handing anything over.
                if( !servicePlaylist.matches( playlist ) )
                {
                    if( !servicePlaylist.isSameAs( newPlaylist ) )
                        return;

                    int currentTrackIndex = servicePlaylist.getCurrentIndex();

                    // get index of current track in new playlist
                    if( currentTrackIndex == -1
                            || !AudioItem.areSameTrack( servicePlaylist.getItem( currentTrackIndex ), audioService.getCurrentItem() ) )
                    {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if( currentTrack != null )
                        {
                            currentTrackIndex = newPlaylist.indexOf( currentTrack );
                            if( currentTrackIndex == -1 )
                                currentTrackIndex = newPlaylist.indexOfUri( currentTrack.uri );
                        }
                        else
                            currentTrackIndex = -1;
                    }

                    if( newPlaylist.isValidIndex( currentTrackIndex ) )
                        newPlaylist.setCurrentIndex( currentTrackIndex );
                }

                // The playback state is copied whenever the service already had a playlist.
                newPlaylist.playerState = audioService.getPlaybackState();
            }

            audioService.setPlaylist( newPlaylist );
            audioService.trackIndex = 0;
        }
    }

    /**
     * Applies service broadcasts to the UI only while the service plays this playlist; others are
     * ignored. STATE_CHANGED sets the title, buttons, blinking and seek bar and redraws the list.
     * POSITION_CHANGED moves the bar, NOW_PLAYING_TEXT_CHANGED sets the title and ERROR shows its
     * message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String msg = null;
            String action = intent.getAction();

            if( isServicePlayingPlaylist() )
            {
                if( "com.mivorio.dev540217.app739743.broadcast.STATE_CHANGED".equals( action ) )
                {
                    String value = intent.getStringExtra( "com.mivorio.dev540217.app739743.extra.STATE" );
                    int ptInt = intent.getIntExtra( "com.mivorio.dev540217.app739743.extra.PLAYER_TYPE", 0 );
                    // valueOf throws when the STATE extra is null or names no state.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf( value );

                    switch( state )
                    {
                        // Preparing shows the pause button and a steady 0:00 label until playback
                        // starts.
                        case Preparing:
                            if( audioService != null )
                            {
                                String title = audioService.getNowPlayingText();
                                setTrackTitle( title );
                            }

                            updatePlayPauseVisibility( true );

                            if( blinker != null && currentTimeView != null )
                            {
                                blinker.stop();
                                currentTimeView.setVisibility( View.VISIBLE );
                            }

                            if( seekBar != null )
                                seekBar.setProgress( 0 );
                            setCurrentTime( "0:00" );

                            break;

                        case Playing:
                            // updateSeekBar sets the duration and restarts the one-second position
                            // loop.
                            updateSeekBar();

                            updatePlayPauseVisibility( true );

                            if( blinker != null && currentTimeView != null )
                            {
                                blinker.stop();
                                currentTimeView.setVisibility( View.VISIBLE );
                            }
                            break;

                        case Paused:
                            updatePlayPauseVisibility( false );

                            if( blinker != null )
                                blinker.start();

                            break;

                        case Stopped:
                            if( seekBar == null )
                                seekBar = (SeekBar) findViewById( R.id.seekbar );

                            if( seekBar != null )
                                seekBar.setProgress( 0 );

                            setCurrentTime( "0:00" );

                            updatePlayPauseVisibility( false );

                            if( blinker != null && currentTimeView != null )
                            {
                                blinker.stop();
                                currentTimeView.setVisibility( View.VISIBLE );
                            }

                            // After a stop, the title is blanked unless it already shows the
                            // no-track text.
                            if( statusText != null
                                    && !statusText.equals( getString( R.string.no_track ) ) )
                                setTrackTitle( "" );

                            break;

                        default:
                            break;
                    }

                    RecyclerView.Adapter a = recyclerView.getAdapter();
                    if( a != null )
                        a.notifyDataSetChanged();
                }
                else if( "com.mivorio.dev540217.app739743.broadcast.POSITION_CHANGED".equals( action ) )
                {
                    if( seekBar != null )
                    {
                        int seekPosition = intent.getIntExtra( "com.mivorio.dev540217.app739743.extra.SEEK_POSITION", 0 );
                        seekBar.setProgress( seekPosition );
                        setCurrentTime( TimeFormatter.format( seekPosition ) );
                    }
                }
                else if( "com.mivorio.dev540217.app739743.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) )
                {
                    String title = intent.getStringExtra( "com.mivorio.dev540217.app739743.extra.NOW_PLAYING_TEXT" );
                    // Empty text shows the no_track string. While the service is stopped, new text
                    // is replaced with empty unless the title already reads no_track.
                    if( title == null || title.length() == 0 )
                        title = getString( R.string.no_track );
                    else if( audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals( getString( R.string.no_track ) ) )
                        title = "";

                    setTrackTitle( title );
                }
                else if( "com.mivorio.dev540217.app739743.broadcast.ERROR".equals( action ) )
                {
                    msg = intent.getStringExtra( "com.mivorio.dev540217.app739743.extra.ERROR_MESSAGE" );
                    if( msg != null )
                    {
                        setTrackTitle( msg );
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * After LOADED or EXPANDED, takes the manager's current playlist, reapplies the stored modes
     * and syncs it with the service and the list. PLAYLIST_NOT_LOADED starts an expansion, and an
     * ERROR with status ERROR_EXPANDING hides the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if( "com.mivorio.dev540217.app739743.Audio258622.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) )
            {
                // trackIsPlaying is computed before playlist is replaced. It is false without a
                // service or when the service's playlist differs from the old one; a service with
                // no playlist counts as playing this one.
                boolean trackIsPlaying = true;
                if( audioService == null
                        || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs( playlist ) )
                    trackIsPlaying = false;

                Playlist.RepeatMode mode = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                Playlist p = Audio258622_PlaylistManager.getCurrentPlaylist();
                if( p != null )
                {
                    playlist = p;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffle;

                    // update currently playing track if there is one
                    updateServicePlaylist( playlist );

                    refreshList();

                    updateShuffleIndicator( getShuffleMode() );
                    updateRepeatIndicator( getRepeatMode() );

                    // The loaded playlist is saved again here; the EXPANDED branch does not, since
                    // its expand request set SAVE_AFTER_EXPANDING.
                    savePlaylist();

                    if( trackIsPlaying )
                    {
                        audioService.setPlaylist( playlist );
                        audioService.trackIndex = 0;
                    }

                    updateSeekBar();

                    // Blinking resumes if the adopted playlist is paused in the service.
                    if( audioService != null && isServicePlayingPlaylist() )
                    {
                        if( audioService.getPlaybackState() == AudioService.PlaybackState.Paused )
                        {
                            if( blinker != null )
                                blinker.start();
                        }
                    }
                }
            }
            else if( "com.mivorio.dev540217.app739743.Audio258622.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) )
            {
                // playlist file does not exist -- create new one
                expandPlaylist();
            }
            else if( "com.mivorio.dev540217.app739743.Audio258622.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) )
            {
                boolean trackIsPlaying = true;

                if( audioService == null
                        || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs( playlist ) )
                    trackIsPlaying = false;

                Playlist.RepeatMode mode = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                final Playlist p = Audio258622_PlaylistManager.getCurrentPlaylist();
                if( p != null )
                {
                    playlist = p;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffle;

                    // update currently playing track if there is one
                    updateServicePlaylist( playlist );

                    refreshList();

                    updateShuffleIndicator( getShuffleMode() );
                    updateRepeatIndicator( getRepeatMode() );

                    if( trackIsPlaying )
                    {
                        audioService.setPlaylist( playlist );
                        audioService.trackIndex = 0;
                    }
                }

                hideRefreshAction();

            }
            else if( "com.mivorio.dev540217.app739743.Audio258622.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) )
            {
            }
            else if( "com.mivorio.dev540217.app739743.Audio258622.PlaylistManager.broadcast.ERROR".equals( action ) )
            {
                String value = intent.getStringExtra( "com.mivorio.dev540217.app739743.PlaylistManager.extra.STATUS" );
                if( value == null )
                    return;

                // valueOf throws on a status name that matches no constant; a missing status
                // returns early above.
                PlaylistStatus status = PlaylistStatus.valueOf( value );

                switch( status )
                {
                    case ERROR_EXPANDING:
                        hideRefreshAction();
                        break;

                    default:
                        break;
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if( "com.mivorio.dev540217.app739743.SetRingtoneService.RINGTONE_SET".equals( action ) )
            {

            }
            else if( "com.mivorio.dev540217.app739743.SetRingtoneService.ERROR".equals( action ) )
            {
            }
        }
    }

    /**
     * Before Android M there is no runtime grant for WRITE_SETTINGS, so it reports true.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                Settings.System.canWrite( this ) :
                true;
    }

    /**
     * True unless TelephonyManager reports PHONE_TYPE_NONE; also true when the system service is
     * unavailable.
     */
    private boolean isPhoneAvailable()
    {
        boolean result = true;
        TelephonyManager mgr = (TelephonyManager) getSystemService( TELEPHONY_SERVICE );
        if( mgr != null )
        {
            int phoneType = mgr.getPhoneType();
            result = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }

        return result;
    }
}
