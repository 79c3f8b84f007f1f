/*
 * Lists a playlist's tracks under player controls and sends the user's commands to the bound
 * AudioService as intents. It redraws from that service's broadcasts whenever the service holds
 * the same list. Expandable lists are loaded, saved and expanded through
 * Audio258621_PlaylistManager, and the results come back through PlaylistManagerReceiver; other
 * lists are built here from resource arrays. Bindings and receivers are set up in onStart and
 * released in onStop, so the service fields can be null at any time outside that span. Track info
 * goes from the context menu to the progress dialog, then onPrepareDialog, a background task, and
 * finally the info dialog, with its text kept across recreation.
 */
package com.mivorio.dev540217.app739743;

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
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * The audio player screen of playlist 5. It keeps its list in step with the shared AudioService
 * and AudioCacheService through bindings and broadcasts; the shuffle and repeat modes live in
 * SharedPreferences. Track info runs through its own helpers, Audio258621_TrackInfoResultListener and
 * the three beside it.
 */
public class Audio258621 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
    /**
     * Storage key given to every list this screen builds, whether built from the resource arrays
     * or used as the empty seed for an expansion.
     */
    static final String PLAYLIST_RESOURCE = "Audio258621/playlist_739743_540217_258621";
    /**
     * File name the playlist manager loads from and saves to; it is sent with the load, save and
     * expand intents.
     */
    static final String PLAYLIST_FILE = "Audio258621_playlist.json";
    /**
     * Prefix for the manager's actions and broadcasts; both intents and the receiver's comparisons
     * build their full strings from it.
     */
    static final String MANAGER = "com.mivorio.dev540217.app739743.Audio258621.PlaylistManager.";
    /**
     * Prefix for the extras sent to the manager, such as FILENAME and MAX_AGE_MILLISECS.
     */
    static final String EXTRA = "com.mivorio.dev540217.app739743.PlaylistManager.extra.";
    /**
     * Shared preferences file holding the shuffle and repeat modes; the list scroll position goes
     * to the activity's own getPreferences file instead.
     */
    static final String PREFS = "com.mivorio.dev540217.app739743.AudioActivity";
    /**
     * Managed dialog ids: 2 is the track info dialog and 3 is the spinner shown while info is
     * fetched.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_PROGRESS = 3;
    /**
     * One checker shared by all instances and consulted in isParentReachable.
     */
    static ParentChecker parentChecker = new ParentChecker();

    /** The stream uri whose status page last failed; it is not asked for again. */
    volatile String lastBadHtml;
    /**
     * The track info fields hold the dialog's text between the fetch and its display. They are
     * written to the Bundle in onSaveInstanceState, so a recreated screen can fill the dialog
     * again.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    /** The year tag. */
    String trackInfoYear;
    /** The stream statistics. */
    String trackInfoShoutcast;
    /** The description section. */
    String trackInfoDescription;
    /**
     * True from the moment the info dialog is asked for until OK or cancel. While it is true, the
     * scroll offset is saved and onCreate loads the list with a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the info dialog, applied by a posted scrollTo in onPrepareDialog; every new
     * result resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * The running fetch. It is cancelled by the progress dialog's cancel and in onDestroy, and set
     * to null once a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Item chosen in the context menu and read by onPrepareDialog to start the fetch. It is saved
     * as a Parcelable, so a recreated screen knows a fetch was under way.
     */
    AudioItem pendingTrackInfoItem;

    /**
     * Created with the screen on the main thread, so runnables posted to it update the dialogs
     * there.
     */
    final Handler handler = new Handler();
    /**
     * When both hold the same list, this is the very object the service uses, so index and state
     * changes made by either show in both.
     */
    Playlist playlist;
    AudioService audioService;
    AudioCacheService audioCacheService;
    /**
     * serviceBinding covers the gap between bindService and onServiceConnected. It keeps onStart
     * from binding twice, and it lets onStop unbind a binding that is still pending.
     */
    boolean serviceBound;
    boolean serviceBinding;
    boolean cacheBound;
    AudioServiceReceiver audioServiceReceiver;
    PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * True when the list comes from the manager's expansion rather than straight from the resource
     * arrays; saved across recreation.
     */
    boolean playlistExpandable;
    /**
     * Keeps the refresh item in the options menu; it is set only for expandable lists.
     */
    boolean needRefreshAction;
    /**
     * Set when the spinner was asked for before the menu existed; onCreateOptionsMenu starts the
     * spinner then.
     */
    boolean progressOnActionReady;
    /**
     * Null until the menu is built, and null again whenever the list is not expandable.
     */
    MenuItem refreshMenuItem;
    RecyclerView recyclerView;
    LinearLayoutManager layoutManager;
    /**
     * Content of the info dialog, inflated in onCreateDialog and read by onPrepareDialog and
     * onSaveInstanceState.
     */
    View trackInfoView;
    /**
     * -1 means not yet resolved. onCreate resolves it once, and share uses the resulting label
     * when it has no text to send.
     */
    int labelRes = -1;
    /**
     * Default tint until applyToolbarTheme replaces it; it is also kept when no toolbar theme
     * resolves.
     */
    int activeColor = 0xdfffffff;
    int inactiveColor = 0xdfffffff;
    Toast toast;
    /**
     * Last text given to setTrackTitle. It is saved across recreation and compared with the
     * no_track string to decide whether to blank the title.
     */
    String statusText;
    TextView trackTitleView;
    TextView currentTimeView;
    TextView totalTimeView;
    SeekBar seekBar;
    /**
     * Toggled on every blink tick, so the time shows on one tick and hides on the next.
     */
    boolean blinkOn;

    /** Flips the elapsed time between shown and hidden while playback is paused. */
    BlinkHandler blinker = new BlinkHandler( new Runnable()
    {
        @Override
        public void run()
        {
            if( currentTimeView != null )
            {
                // Starting from false, the first tick hides the time and sets blinkOn, so the
                // second tick shows it again.
                currentTimeView.setVisibility( blinkOn ? View.VISIBLE : View.INVISIBLE );
                blinkOn = !blinkOn;
            }
        }
    } );

    /** Polls the position once a second while the service plays. */
    Runnable seekUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // onStop sets seekBar to null, which ends this loop at its next run.
            if( audioService != null && seekBar != null )
            {
                int pos = audioService.getPosition();
                seekBar.setProgress( pos );
                // getPosition gives -1 when there is no position, and that shows as 0:00.
                setCurrentTime( pos != -1 ? TimeFormatter.format( pos ) : "0:00" );
                // The runnable reposts itself only while playing, so a pause or stop ends the
                // polling until updateSeekBar starts it again.
                if( audioService.isPlaying() )
                    seekBar.postDelayed( seekUpdater, 1000 );
            }
        }
    };

    /**
     * Binding callbacks for AudioService. The first connection decides whether the service takes
     * this screen's list or this screen adopts the service's list.
     */
    ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder carries the service through service.get(), and the cast requires that
            // service to be an AudioService.
            audioService = (AudioService) ((ServiceBinder) service).service.get();
            serviceBound = true;
            // Now that the service is known, the seek bar, the times and the play/pause buttons
            // can reflect it.
            updateSeekBar();
            if( audioService.getPlaybackState() == AudioService.PlaybackState.Paused )
                blinker.start();
            // The service takes this list when it has none; when it plays the same list, this
            // screen adopts the service's instance so both share one index and state.
            if( playlist != null )
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service list counts as no list.
                if( servicePlaylist == null || servicePlaylist.size() == 0 )
                {
                    // Autoplay is turned off, so handing over the list does not start playback.
                    audioService.setPlaylist( playlist );
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay( false );
                }
                else if( playlist.isSameAs( servicePlaylist ) )
                {
                    // From here on this screen and the service work on one Playlist object. The
                    // adapter is switched to it as well, so the rows show the service's index.
                    playlist = servicePlaylist;
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay( false );
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if( adapter != null )
                        adapter.setPlaylist( servicePlaylist );
                }
            }
            // The indicators follow the stored preferences, not the modes of the service's list.
            updateShuffleIndicator( getShuffleMode() );
            updateRepeatIndicator( getRepeatMode() );
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the flag drops; audioService keeps its last reference until onDestroy clears
            // it.
            serviceBound = false;
        }
    };

    /**
     * Binding callbacks for AudioCacheService; after a disconnect only cacheBound drops, and
     * audioCacheService keeps its reference.
     */
    ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
            cacheBound = true;
            // On every connection the cache service is given this screen's cache file name.
            audioCacheService.saveWhenIdle( "Audio258621_cache.dat" );
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
        }
    };

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString( R.string.Audio258621_activity_title );
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // The "material" argument is passed as given.
        return parentChecker.isReachable( this, "material" );
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray( R.array.activity_000_classes );
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected void setContentView()
    {
        setContentView( R.layout.audio_main );
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate( savedInstanceState );
        setToolbarTitle( R.string.Audio258621_activity_title );

        // The controls are inflated into the stub once; if the stub is not found (null), inflation
        // is skipped.
        ViewStub stub = (ViewStub) findViewById( R.id.music_controls );
        if( stub != null )
        {
            stub.setLayoutResource( R.layout.music_controls );
            // With NO_ID the inflated root keeps the id from its own layout instead of taking the
            // stub's id.
            stub.setInflatedId( View.NO_ID );
            stub.inflate();
        }
        // These lookups run after the stub is inflated. All six buttons share onClick, which tells
        // them apart by view id.
        for( int id : new int[] {R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat} )
            findViewById( id ).setOnClickListener( this );

        recyclerView = (RecyclerView) findViewById( R.id.recycler );
        recyclerView.setHasFixedSize( true );
        layoutManager = new LinearLayoutManager( this );
        recyclerView.setLayoutManager( layoutManager );
        if( labelRes == -1 )
            labelRes = AppName.resolve( this );

        boolean trackInfoPending = false;
        // Every key read here is written in onSaveInstanceState; a missing string comes back null
        // and a missing boolean false.
        if( savedInstanceState != null )
        {
            showingTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
            lastBadHtml = savedInstanceState.getString( "LastBad7Html" );
            pendingTrackInfoItem = savedInstanceState.getParcelable( "GettingTrackInfo" );
            // A fetch in flight and an open info dialog both count as pending track info.
            trackInfoPending = pendingTrackInfoItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
            trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
            trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
            trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
            trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
            trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
            // The offset is saved only while the dialog is open; otherwise it falls back to 0
            // here.
            trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );
            statusText = savedInstanceState.getString( "StatusText" );
            if( statusText != null )
                setTrackTitle( statusText );
            progressOnActionReady = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
            needRefreshAction = savedInstanceState.getBoolean( "NeedRefreshAction" );
            playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
        }

        // A load or expansion still running from before reports through PlaylistManagerReceiver.
        if( Audio258621_PlaylistManager.isLoadingOrExpanding( this ) )
        {
            // Only a fresh start works the flags out here; after recreation the restored values
            // stand.
            if( savedInstanceState == null )
            {
                playlistExpandable = Playlist.isExpandable( this, R.array.Audio258621_track_types, R.array.Audio258621_track_files );
                // The refresh item is needed exactly when the list is expandable.
                needRefreshAction = playlistExpandable;
            }
            if( Audio258621_PlaylistManager.isExpanding( this ) )
                showRefreshAction();
            // Until the manager's broadcast comes, the list it already holds is shown.
            if( (playlist = Audio258621_PlaylistManager.getCurrentPlaylist()) != null )
                refreshList();
        }
        else
        {
            // With nothing running, an expandable list is requested from the manager and arrives
            // later through PlaylistManagerReceiver; any other list is built here at once.
            playlistExpandable = Playlist.isExpandable( this, R.array.Audio258621_track_types, R.array.Audio258621_track_files );
            if( playlistExpandable )
            {
                needRefreshAction = true;
                // While track info is shown or pending, the saved list never expires.
                loadPlaylist( showingTrackInfo || trackInfoPending ? 0 : 24L * 60L * 60L * 1000L );
            }
            else
            {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder( this );
                builder.storageKey = PLAYLIST_RESOURCE;
                // The four resource arrays are read in step by position: files, titles,
                // descriptions and types.
                builder = builder.fromResources( this, R.array.Audio258621_track_files, R.array.Audio258621_track_titles, R.array.Audio258621_track_descriptions, R.array.Audio258621_track_types );
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                // The list starts with the stored modes, so it agrees with the indicators and the
                // menu.
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClass = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        }

        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream( AudioManager.STREAM_MUSIC );
        AdHelper.setupAds( this, (LinearLayout) findViewById( R.id.contentAdLayout ) );
        // -1 takes the colours from the theme until onToolbarSwatchReady supplies a secondary
        // colour.
        applyToolbarTheme( -1 );
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int secondaryColor)
    {
        // -1 leaves the controls background as the layout gives it.
        if( toolbarColor != -1 )
            findViewById( R.id.music_controls ).setBackgroundColor( toolbarColor );
        // A secondaryColor of -1 falls back to the theme colours inside applyToolbarTheme.
        applyToolbarTheme( secondaryColor );
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // onServiceConnected sets only serviceBound, so serviceBinding stays true until onStop,
        // and both flags block a second bind.
        if( !serviceBound && !serviceBinding )
        {
            serviceBinding = true;
            // PLAYER_TYPE 0 is the same value the play button sends.
            Intent intent = new Intent( "com.mivorio.dev540217.app739743.audio.action.START", null, this, AudioService.class );
            intent.putExtra( "com.mivorio.dev540217.app739743.extra.PLAYER_TYPE", 0 );
            bindService( intent, serviceConnection, Context.BIND_AUTO_CREATE );
        }
        if( !cacheBound )
            bindService( new Intent( this, AudioCacheService.class ), cacheConnection, BIND_AUTO_CREATE );
        // Each receiver is registered once per start and removed in onStop, where its field goes
        // back to null.
        if( audioServiceReceiver == null )
        {
            IntentFilter filter = new IntentFilter( "com.mivorio.dev540217.app739743.broadcast.STATE_CHANGED" );
            filter.addAction( "com.mivorio.dev540217.app739743.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            filter.addAction( "com.mivorio.dev540217.app739743.broadcast.POSITION_CHANGED" );
            filter.addAction( "com.mivorio.dev540217.app739743.broadcast.TRACK_CHANGED" );
            filter.addAction( "com.mivorio.dev540217.app739743.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            audioServiceReceiver = new AudioServiceReceiver();
            registerReceiver( audioServiceReceiver, filter );
        }
        if( playlistManagerReceiver == null )
        {
            IntentFilter filter = new IntentFilter( MANAGER + "broadcast.PLAYLIST_LOADED" );
            filter.addAction( MANAGER + "broadcast.PLAYLIST_NOT_LOADED" );
            filter.addAction( MANAGER + "broadcast.PLAYLIST_SAVED" );
            filter.addAction( MANAGER + "broadcast.PLAYLIST_EXPANDED" );
            filter.addAction( MANAGER + "broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            playlistManagerReceiver = new PlaylistManagerReceiver();
            registerReceiver( playlistManagerReceiver, filter );
        }
        // Before the service connects this call only disables the seek bar, because
        // isServicePlayingPlaylist needs the service.
        updateSeekBar();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Stores the list scroll position and the playback state every time the screen leaves the
        // foreground.
        savePosition();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // The blinking stops with the screen; onServiceConnected starts it again for a paused player.
        blinker.stop();
        // An expansion saves its own result.
        if( playlistExpandable && !Audio258621_PlaylistManager.isSavingOrExpanding( this ) )
            savePlaylist();
        // A binding that is still pending is unbound as well, since bindService was already called
        // for it.
        if( serviceBound || serviceBinding )
        {
            unbindService( serviceConnection );
            serviceBound = false;
            serviceBinding = false;
        }
        if( cacheBound )
        {
            unbindService( cacheConnection );
            cacheBound = false;
        }
        if( audioServiceReceiver != null )
        {
            unregisterReceiver( audioServiceReceiver );
            audioServiceReceiver = null;
        }
        if( playlistManagerReceiver != null )
        {
            unregisterReceiver( playlistManagerReceiver );
            playlistManagerReceiver = null;
        }
        // Dropping these makes the next updateSeekBar look the seek bar up again and take the
        // title from the service. A null seekBar also ends seekUpdater at its next run.
        trackTitleView = null;
        seekBar = null;
        // The spinner does not survive the stop, and progressOnActionReady is cleared along with
        // it.
        hideRefreshAction();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        if( playlistExpandable )
        {
            AdHelper.resume();
            // The manager's stored status decides what is redone after coming back.
            PlaylistStatus status = Audio258621_PlaylistManager.readStatus( this );
            // EXPANDED starts a new expansion; SAVED reloads with 24 × 60 × 60 × 1000 = 86,400,000
            // ms, one day, the same limit onCreate uses outside track info.
            if( status == PlaylistStatus.EXPANDED )
                expandPlaylist();
            else if( status == PlaylistStatus.SAVED )
                loadPlaylist( 24L * 60L * 60L * 1000L );
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if( trackInfoTask != null )
        {
            // The fetch is cancelled and dropped together with the screen, and
            // pendingTrackInfoItem is cleared as well.
            trackInfoTask.cancel( true );
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }

    @Override
    public void onSaveInstanceState(Bundle state)
    {
        super.onSaveInstanceState( state );
        // Only a fetch in progress is saved; onCreate treats its presence as pending track info.
        if( pendingTrackInfoItem != null )
            state.putParcelable( "GettingTrackInfo", pendingTrackInfoItem );
        state.putString( "LastBad7Html", lastBadHtml );
        state.putBoolean( "ShowingTrackInfo", showingTrackInfo );
        // The live scroll offset is read only while the dialog shows; otherwise no offset is
        // written and onCreate restores 0.
        if( showingTrackInfo && trackInfoView != null )
        {
            trackInfoScrollY = trackInfoView.findViewById( R.id.scrollview ).getScrollY();
            state.putInt( "TrackInfoScrollY", trackInfoScrollY );
        }
        state.putString( "TrackInfoTitle", trackInfoTitle );
        state.putString( "TrackInfoAlbum", trackInfoAlbum );
        state.putString( "TrackInfoArtist", trackInfoArtist );
        state.putString( "TrackInfoYear", trackInfoYear );
        state.putString( "TrackInfoShoutcast", trackInfoShoutcast );
        state.putString( "TrackInfoDescription", trackInfoDescription );
        state.putBoolean( "StartProgressWhenActionReady", progressOnActionReady );
        state.putBoolean( "NeedRefreshAction", needRefreshAction );
        state.putBoolean( "PlaylistIsExpandable", playlistExpandable );
        state.putString( "StatusText", statusText );
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate( R.menu.audio_list_options_menu, menu );
        MenuItem share = menu.findItem( R.id.share );
        // Share always sits in the toolbar.
        share.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
        share.setIcon( R.drawable.ic_share_black_24dp );
        // The refresh item exists only for a list the manager expands.
        refreshMenuItem = null;
        if( needRefreshAction )
        {
            refreshMenuItem = menu.findItem( R.id.refresh );
            // A spinner asked for before the menu existed starts now.
            if( progressOnActionReady )
                showRefreshAction();
        }
        else
            menu.removeItem( R.id.refresh );
        return super.onCreateOptionsMenu( getMenuInflater(), menu, false );
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Each call checks the radio items that match the stored modes; any mode other than
        // SEQUENTIAL counts as shuffle on.
        SubMenu shuffle = menu.findItem( R.id.shuffle_mode ).getSubMenu();
        shuffle.findItem( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on ).setChecked( true );
        Playlist.RepeatMode mode = getRepeatMode();
        SubMenu repeat = menu.findItem( R.id.repeat_mode ).getSubMenu();
        // ONE_TRACK checks the single item, ALL_TRACKS checks the all item, and any other mode
        // checks off.
        repeat.findItem( mode == Playlist.RepeatMode.ONE_TRACK ? R.id.repeat_mode_single : mode == Playlist.RepeatMode.ALL_TRACKS ? R.id.repeat_mode_all : R.id.repeat_mode_off ).setChecked( true );
        return super.onPrepareOptionsMenu( menu );
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch( item.getItemId() )
        {
            case R.id.share:
                // The service's text wins when it has a track, then the list's current item.
                // Otherwise an empty string is passed, which share replaces with the app label.
                share( audioService != null && audioService.hasTrack() ? serviceNowPlaying()
                        : playlist != null && playlist.getCurrentIndex() != -1 ? formatNowPlaying( playlist.getCurrentItem() ) : "" );
                return true;
            case R.id.stop:
                // Stop goes to the service's own class as an intent carrying its stop action.
                if( audioService != null )
                    startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );
                return true;
            // The shuffle items go on to the base, which does not handle them.
            case R.id.shuffle_mode_on:
                setShuffleMode( Playlist.ShuffleMode.SHUFFLE, null );
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null );
                break;
            case R.id.repeat_mode_off:
            case R.id.repeat_mode_single:
            case R.id.repeat_mode_all:
                // Without a list the choice is not applied, and the item falls through to the
                // base.
                if( playlist != null )
                {
                    int id = item.getItemId();
                    setRepeatMode( id == R.id.repeat_mode_off ? Playlist.RepeatMode.OFF : id == R.id.repeat_mode_single ? Playlist.RepeatMode.ONE_TRACK : Playlist.RepeatMode.ALL_TRACKS, null );
                    return true;
                }
                break;
            case R.id.goto_current_track:
                // This screen never jumps to the current track; it only shows this message.
                Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
                return true;
            case R.id.refresh:
                // Saving first lets refreshList scroll back to the same row when the expanded list
                // arrives.
                savePosition();
                expandPlaylist();
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected( item );
    }

    /** What the service plays: "Listening to <its text>", then the uri of a web item. */
    String serviceNowPlaying()
    {
        String text = "";
        String title = audioService.getNowPlayingText();
        // A title equal to the no_track string counts as no title. Example: text "Song" with a
        // shareable item gives the listening_to string for "Song", then a space and the item's
        // uri.
        if( title != null && title.length() > 0 && !title.equals( getString( R.string.no_track ) ) )
            text = getString( R.string.listening_to, title );
        AudioItem item = audioService.getCurrentItem();
        // Only an item whose uri is shareable adds it.
        if( item != null && item.hasShareableUri() )
            text += (text.length() > 0 ? " " : "") + item.uri;
        return text;
    }

    /**
     * "Listening to title (album, artist, year)" from the parts present, then the uri of a web
     * item; the uri stands in for a missing title.
     */
    String formatNowPlaying(AudioItem item)
    {
        String text = "";
        if( item != null )
        {
            // Example: title "Blue", an empty album, artist "Band" and year "1999" give "Blue
            // (Band, 1999)"; with no parts the brackets are left out.
            if( item.title.length() > 0 )
            {
                String parts = "";
                for( String part : new String[] {item.album, item.artist, item.year} )
                    if( part != null && part.length() > 0 )
                        parts += (parts.length() > 0 ? ", " : "") + part;
                text = item.title + (parts.length() > 0 ? " (" + parts + ")" : "");
                if( item.hasShareableUri() )
                    text += " " + item.uri;
            }
            else
                text = item.uri;
        }
        // A null item still yields the listening_to string with empty text, so share never gets an
        // empty string from here.
        return getString( R.string.listening_to, text );
    }

    void share(String text)
    {
        // Empty text becomes the listening_to string for the app label resolved from labelRes.
        if( text.length() == 0 )
            text = getString( R.string.listening_to, AppName.getLabel( this, labelRes ) );
        Intent intent = new Intent( Intent.ACTION_SEND );
        intent.setType( "text/plain" );
        intent.putExtra( Intent.EXTRA_TEXT, text );
        // The text is sent with ACTION_SEND as text/plain, without a chooser.
        startActivity( intent );
    }

    @Override
    public void onClick(View view)
    {
        int id = view.getId();
        if( id == R.id.play )
        {
            // The play button does nothing until the service is bound.
            if( audioService != null )
            {
                // The service always receives this screen's list, so play also takes over from any
                // other list.
                audioService.setPlaylist( playlist );
                audioService.trackIndex = 0;
                Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
                // The list's current index chooses the track, or 0 when there is no list.
                intent.putExtra( "com.mivorio.dev540217.app739743.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0 );
                intent.putExtra( "com.mivorio.dev540217.app739743.extra.PLAYER_TYPE", 0 );
                startService( intent );
            }
        }
        else if( id == R.id.pause )
        {
            if( audioService != null )
                startService( new Intent( audioService.getPauseAction(), null, this, audioService.getClass() ) );
        }
        else if( id == R.id.prev || id == R.id.next )
        {
            // The service moves the track when it plays this list; otherwise only the list's
            // current index moves.
            if( isServicePlayingPlaylist() )
                startService( new Intent( id == R.id.prev ? audioService.getPreviousAction() : audioService.getNextAction(), null, this, audioService.getClass() ) );
            else if( playlist != null )
            {
                // Only the list's index moves here; the adapter redraw shows the new current row.
                if( id == R.id.prev )
                    playlist.previous();
                else
                    playlist.next( Playlist.AdvanceReason.MANUAL );
                recyclerView.getAdapter().notifyDataSetChanged();
            }
            else
                Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
        }
        else if( id == R.id.indicator_shuffle )
        {
            // Each tap toggles the mode, and the toast confirms the new one.
            if( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL )
                setShuffleMode( Playlist.ShuffleMode.SHUFFLE, getString( R.string.audio_shuffle_is_on ) );
            else
                setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ) );
        }
        else if( id == R.id.indicator_repeat )
        {
            // Each tap cycles OFF, ONE_TRACK, ALL_TRACKS.
            switch( getRepeatMode() )
            {
                case OFF:
                    setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ) );
                    break;
                case ONE_TRACK:
                    setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ) );
                    break;
                // ALL_TRACKS, and any other value, goes back to OFF.
                default:
                    setRepeatMode( Playlist.RepeatMode.OFF, getString( R.string.repeat_is_off ) );
                    break;
            }
        }
    }

    @Override
    public void onItemClick(int index)
    {
        // Negative indexes are ignored.
        if( index >= 0 )
            playTrack( index );
    }

    void playTrack(int index)
    {
        // The list index moves even when nothing plays.
        if( playlist != null )
            playlist.setCurrentIndex( index );
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem( index ) : null;
        // Playback starts only when the adapter returns an item and the service is bound.
        if( item != null && audioService != null )
        {
            audioService.setPlaylist( playlist );
            audioService.trackIndex = 0;
            audioService.setAutoPlay( false );
            Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
            intent.putExtra( "com.mivorio.dev540217.app739743.extra.TRACK_INDEX", index );
            startService( intent );
            // The next updateSeekBar takes the new track's title from the service.
            trackTitleView = null;
            updateSeekBar();
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        // No menu opens for an invalid index or when no list is loaded.
        if( playlist == null || !playlist.isValidIndex( index ) )
            return;
        // Each item carries its action in the group id and the row in the item id.
        menu.setHeaderTitle( playlist.getItem( index ).title );
        // Group 6 opens track info and group 4 shares the row.
        menu.add( 6, index, 0, R.string.audio_context_menu_track_info );
        menu.add( 4, index, 0, R.string.audio_context_menu_share );
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int index = item.getItemId();
        AudioItem selected = playlist != null ? playlist.getItem( index ) : null;
        // Index -1 marks an item that is not tied to a row, and the base handles it.
        if( index == -1 )
            return super.onContextItemSelected( item );
        // Pause, stop and play-from-start act on the service only for the row it plays.
        boolean currentOfService = audioService != null && playlist != null && playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( index );
        switch( item.getGroupId() )
        {
            case 4:
                // The chosen row is shared in the form formatNowPlaying gives it; the toast tells
                // a missing list apart from a missing item.
                if( selected != null )
                    share( formatNowPlaying( selected ) );
                else
                    Toast.makeText( this, playlist == null ? R.string.error_no_playlist : R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
                break;
            case 6:
                if( selected != null )
                {
                    // The item is stored before the dialog opens, because onPrepareDialog reads it
                    // to start the fetch.
                    pendingTrackInfoItem = selected;
                    showDialog( DIALOG_PROGRESS );
                }
                break;
            case 14:
            case 15:
                // Groups 14 and 15 both play the chosen row.
                playTrack( index );
                break;
            case 16:
            case 17:
                if( currentOfService )
                {
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay( false );
                    // Group 16 sends pause and group 17 sends stop.
                    startService( new Intent( item.getGroupId() == 16 ? audioService.getPauseAction() : audioService.getStopAction(), null, this, audioService.getClass() ) );
                }
                break;
            case 18:
                if( currentOfService )
                {
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay( false );
                    // The current row restarts from position 0 straight away.
                    audioService.seekTo( 0 );
                }
                // Other rows need the cache service to forget their position.
                if( audioCacheService != null && audioService != null && selected != null )
                {
                    audioCacheService.setProgress( selected.uri, 0 );
                    // The adapter redraw shows the reset progress.
                    recyclerView.getAdapter().notifyDataSetChanged();
                }
                break;
            case 11:
            case 12:
                // Only downloadable, non-live items are fetched; group 11 passes autoplay true and
                // group 12 false.
                if( selected != null && selected.isDownloadable() && !selected.type.isLive() )
                {
                    boolean autoplay = item.getGroupId() == 11;
                    // Without a bound cache service the same request goes out as an intent built
                    // on the application context.
                    if( audioCacheService != null )
                        audioCacheService.download( selected.uri, false, autoplay );
                    else
                    {
                        Intent intent = new Intent( "com.mivorio.dev540217.app739743.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
                        intent.putExtra( "com.mivorio.dev540217.app739743.extra.FROM_URI", selected.uri );
                        intent.putExtra( "com.mivorio.dev540217.app739743.extra.AUTOPLAY", autoplay );
                        startService( intent );
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; there is no intent for it.
                if( selected != null && audioCacheService != null )
                    audioCacheService.cancelDownload( selected.uri );
                break;
            case 19:
                if( selected != null )
                {
                    // Deleting uses the same choice: the bound cache service if there is one, an
                    // intent otherwise.
                    if( audioCacheService != null )
                        audioCacheService.deleteCachedFile( selected.uri );
                    else
                    {
                        Intent intent = new Intent( "com.mivorio.dev540217.app739743.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class );
                        intent.putExtra( "com.mivorio.dev540217.app739743.extra.FROM_URI", selected.uri );
                        startService( intent );
                    }
                }
                break;
            default:
                // Unknown groups go to the base, which decides the return value.
                return super.onContextItemSelected( item );
        }
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        if( id == DIALOG_TRACK_INFO )
        {
            // The view is inflated again on every creation, so trackInfoView always points at the
            // newest dialog's content.
            trackInfoView = LayoutInflater.from( this ).inflate( R.layout.audio_track_info, null );
            return new AlertDialog.Builder( this ).setView( trackInfoView ).setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // Both OK and cancel clear the flag, so the dialog is neither refilled nor
                    // saved as showing.
                    showingTrackInfo = false;
                }
            } ).setOnCancelListener( new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    showingTrackInfo = false;
                }
            } ).create();
        }
        if( id == DIALOG_PROGRESS )
        {
            // Indeterminate, since the fetch reports no progress.
            ProgressDialog dialog = new ProgressDialog( this );
            dialog.setMessage( getString( R.string.getting_track_info ) );
            dialog.setIndeterminate( true );
            dialog.setOnCancelListener( new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    // A cancelled fetch must not open the info dialog later.
                    if( trackInfoTask != null )
                    {
                        trackInfoTask.cancel( true );
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        // Removing rather than dismissing makes the next showDialog build the
                        // dialog again through onCreateDialog.
                        removeDialog( DIALOG_PROGRESS );
                    }
                }
            } );
            return dialog;
        }
        // Other ids go to the base.
        return super.onCreateDialog( id );
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog( id, dialog );
        // The dialog is refilled on every show, provided showingTrackInfo is set and the view
        // exists.
        if( id == DIALOG_TRACK_INFO && showingTrackInfo && trackInfoView != null )
        {
            ((TextView) trackInfoView.findViewById( R.id.title_text )).setText( trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString( R.string.track_has_no_title ) );
            // Each section hides when its text is null or empty.
            showSection( R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist );
            showSection( R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum );
            showSection( R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear );
            showSection( R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast );
            showSection( R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription );
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById( R.id.scrollview );
            // Posted, so the scroll runs after the views have taken their new text and size.
            scrollView.post( new Runnable()
            {
                @Override
                public void run()
                {
                    scrollView.scrollTo( 0, trackInfoScrollY );
                }
            } );
        }
        else if( id == DIALOG_PROGRESS )
        {
            // The dialog starts the lookup of pendingTrackInfoItem through this screen's helpers.
            AudioItem item = pendingTrackInfoItem;
            // With no item, the failure is reported from a posted runnable on the next turn of the
            // handler.
            if( item == null )
                handler.post( new Audio258621_UnableToGetInfoRunnable( this ) );
            else if( item.type.isLive() )
            {
                // A uri whose status page failed before skips the lookup and shows the title and
                // description alone.
                if( !item.uri.equals( lastBadHtml ) )
                {
                    ShoutcastInfoTask task = new ShoutcastInfoTask( new Audio258621_TrackInfoResultListener( this, item ) );
                    trackInfoTask = task;
                    task.execute( item.uri );
                }
                else
                    showTrackInfo( item, TrackInfo.empty() );
            }
            else if( item.isAsset() )
            {
                AssetTrackInfoTask task = new AssetTrackInfoTask( new Audio258621_AudioInfoResultListener( this, item ) );
                trackInfoTask = task;
                try
                {
                    // Example: folder "music" and uri "a.mp3" open "music/a.mp3"; an empty folder
                    // opens the uri alone. openFd throws IOException when the asset cannot be
                    // opened.
                    task.execute( getAssets().openFd( playlist != null && playlist.folder.length() > 0 ? playlist.folder + "/" + item.uri : item.uri ) );
                }
                catch( IOException e )
                {
                    e.printStackTrace();
                    // If the asset cannot be opened, the dialog still opens through a posted
                    // runnable.
                    handler.post( new Audio258621_ShowTrackInfoRunnable( this, item ) );
                }
            }
            else
            {
                // Every other item goes to RemoteTrackInfoTask with its uri.
                RemoteTrackInfoTask task = new RemoteTrackInfoTask( new Audio258621_AudioInfoResultListener( this, item ) );
                trackInfoTask = task;
                task.execute( item.uri );
            }
        }
    }

    /** A heading, line and text of the info dialog, shown only with text. */
    void showSection(int headingId, int lineId, int textId, String text)
    {
        // GONE frees the space, so missing sections leave no gap.
        int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById( headingId ).setVisibility( visibility );
        trackInfoView.findViewById( lineId ).setVisibility( visibility );
        TextView textView = (TextView) trackInfoView.findViewById( textId );
        textView.setText( text );
        textView.setVisibility( visibility );
    }

    /** Shows a live stream's status in the info dialog; null or empty info shows the title only. */
    void showTrackInfo(final AudioItem item, final TrackInfo info)
    {
        // These are cleared at once on the calling thread; the UI work waits for the handler.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        handler.post( new Runnable()
        {
            @Override
            public void run()
            {
                // The spinner is closed with removeDialog, so the next request creates it again.
                removeDialog( DIALOG_PROGRESS );
                trackInfoTitle = item.title;
                trackInfoShoutcast = "";
                // TrackInfo.empty() is compared by reference, so only that exact object counts as
                // empty.
                if( info != null && info != TrackInfo.empty() )
                {
                    String sep = System.getProperty( "line.separator" );
                    // Example: item "Radio" and song "Tune" give "Radio", two line separators,
                    // then "Tune".
                    if( info.getSongTitle().length() > 0 )
                        trackInfoTitle = item.title + sep + sep + info.getSongTitle();
                    // Five lines: online or offline status, current and unique listeners, peak
                    // listeners, maximum listeners and bitrate.
                    trackInfoShoutcast = getString( info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline ) + sep
                            + getString( R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners ) + sep
                            + getString( R.string.metadata_peak_listeners, info.peakListeners ) + sep
                            + getString( R.string.metadata_max_listeners, info.maxListeners ) + sep
                            + getString( R.string.metadata_bitrate, info.bitrate );
                }
                // Artist, album and year are cleared for a stream.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                // The item's own description fills the description section.
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog( DIALOG_TRACK_INFO );
            }
        } );
    }

    void loadPlaylist(long maxAge)
    {
        // maxAge travels in milliseconds under MAX_AGE_MILLISECS, together with the file name.
        Intent intent = new Intent( MANAGER + "action.LOAD", null, this, Audio258621_PlaylistManager.class );
        intent.putExtra( EXTRA + "FILENAME", PLAYLIST_FILE );
        intent.putExtra( EXTRA + "MAX_AGE_MILLISECS", maxAge );
        startService( intent );
    }

    void savePlaylist()
    {
        Intent intent = new Intent( MANAGER + "action.SAVE", null, this, Audio258621_PlaylistManager.class );
        intent.putExtra( EXTRA + "FILENAME", PLAYLIST_FILE );
        // The intent names only the file; the list is handed over through setCurrentPlaylist
        // before the service is started.
        Audio258621_PlaylistManager.setCurrentPlaylist( playlist );
        startService( intent );
    }

    /** Seeds the manager with an empty list carrying the storage key and modes, then expands. */
    void expandPlaylist()
    {
        // The intent is built on the application context.
        Intent intent = new Intent( MANAGER + "action.EXPAND", null, getApplicationContext(), Audio258621_PlaylistManager.class );
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder( this );
        builder.storageKey = PLAYLIST_RESOURCE;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClass = getClass().getName();
        // The empty seed list reaches the manager before the intent does; the intent carries only
        // resource ids and the file name.
        Audio258621_PlaylistManager.setCurrentPlaylist( builder.build() );
        intent.putExtra( EXTRA + "FILES_RES_ID", R.array.Audio258621_track_files );
        intent.putExtra( EXTRA + "TITLES_RES_ID", R.array.Audio258621_track_titles );
        intent.putExtra( EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio258621_track_descriptions );
        intent.putExtra( EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio258621_track_types );
        intent.putExtra( EXTRA + "FILENAME", PLAYLIST_FILE );
        // Asks the manager to save the expanded list to PLAYLIST_FILE.
        intent.putExtra( EXTRA + "SAVE_AFTER_EXPANDING", true );
        startService( intent );
        // The spinner runs until a manager broadcast or onStop hides it.
        showRefreshAction();
    }

    void refreshList()
    {
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        // The first call creates the adapter with this screen as its click, item and context-menu
        // listener; later calls only swap the list.
        if( adapter == null )
            recyclerView.setAdapter( new AudioListAdapter( this, this, this, playlist, R.layout.audio_list_row_audio258621 ) );
        else
            adapter.setPlaylist( playlist );
        // Scrolls to the row savePosition stored, or to 0 if none was stored.
        layoutManager.scrollToPosition( getPreferences( MODE_PRIVATE ).getInt( "listIndex", 0 ) );
    }

    /** Stores the first visible row and the playback state of the list. */
    void savePosition()
    {
        // findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, and max
        // clamps that to 0.
        int index = Math.max( layoutManager.findFirstCompletelyVisibleItemPosition(), 0 );
        SharedPreferences.Editor editor = getPreferences( MODE_PRIVATE ).edit();
        editor.putInt( "listIndex", index );
        if( playlist != null )
        {
            // State and track are written only with a list; without one the earlier values stay.
            editor.putString( "playerState", playlist.playerState.name() );
            editor.putInt( "currentTrack", playlist.getCurrentIndex() );
        }
        // commit writes synchronously before it returns.
        editor.commit();
    }

    void showRefreshAction()
    {
        // Before the menu exists, the spinner starts when onCreateOptionsMenu runs.
        if( refreshMenuItem != null )
        {
            MenuItemCompat.expandActionView( refreshMenuItem );
            progressOnActionReady = false;
        }
        else
            progressOnActionReady = true;
    }

    void hideRefreshAction()
    {
        if( refreshMenuItem != null )
            MenuItemCompat.collapseActionView( refreshMenuItem );
        // Clearing the flag stops a menu built later from starting the spinner.
        progressOnActionReady = false;
    }

    /** True while the service holds this screen's playlist, playing or not. */
    boolean isServicePlayingPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSameAs( audioService.getPlaylist() );
    }

    /**
     * Hands a newly loaded list to the service. When the service plays another instance of the
     * same list, the new list takes over the track the service is playing.
     */
    void updateServicePlaylist(Playlist newPlaylist)
    {
        if( audioService == null || newPlaylist == null )
            return;
        Playlist servicePlaylist = audioService.getPlaylist();
        if( servicePlaylist != null )
        {
            Playlist.checkState();
            // A service list that differs from this screen's list is replaced only when it is the
            // same list as newPlaylist; any other list stays with the service and the method
            // returns.
            if( !servicePlaylist.matches( playlist ) )
            {
                if( !servicePlaylist.isSameAs( newPlaylist ) )
                    return;
                AudioItem current = audioService.getCurrentItem();
                int index = servicePlaylist.getCurrentIndex();
                // Example: service index 3 still holding the played item gives newPlaylist index
                // 3. With index -1 or another item, the played item is searched in newPlaylist,
                // first as an item, then by uri.
                if( index == -1 || !AudioItem.areSameTrack( servicePlaylist.getItem( index ), current ) )
                {
                    index = current != null ? newPlaylist.indexOf( current ) : -1;
                    if( index == -1 && current != null )
                        index = newPlaylist.indexOfUri( current.uri );
                }
                // An index that was not found leaves newPlaylist's own index unchanged.
                if( newPlaylist.isValidIndex( index ) )
                    newPlaylist.setCurrentIndex( index );
            }
            // The new list takes the service's playback state, so the rows show it.
            newPlaylist.playerState = audioService.getPlaybackState();
        }
        audioService.setPlaylist( newPlaylist );
        audioService.trackIndex = 0;
    }

    void updateSeekBar()
    {
        // Looked up on every call, because onStop clears the field.
        seekBar = (SeekBar) findViewById( R.id.seekbar );
        // When the service does not hold this list, the bar is only disabled; the times and
        // buttons stay as they were.
        if( !isServicePlayingPlaylist() )
        {
            seekBar.setEnabled( false );
            return;
        }
        seekBar.setEnabled( true );
        if( audioService.hasTrack() )
        {
            // The max is the duration, so progress and seekTo use the same units as getPosition.
            seekBar.setMax( audioService.getDuration() );
            if( trackTitleView == null )
                setTrackTitle( audioService.getNowPlayingText() );
            int position = audioService.getPosition();
            // -1 from getPosition sets progress 0 and shows 0:00.
            seekBar.setProgress( Math.max( position, 0 ) );
            setCurrentTime( position != -1 ? TimeFormatter.format( position ) : "0:00" );
            int total = audioService.getDuration();
            setTotalTime( total != -1 ? TimeFormatter.format( total ) : "0:00" );
            // Starts the one-second polling loop while playing.
            if( audioService.isPlaying() )
                seekBar.postDelayed( seekUpdater, 1000 );
        }
        else
            seekBar.setProgress( 0 );
        // A new listener replaces the previous one on every call.
        seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onStartTrackingTouch(SeekBar bar)
            {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar)
            {
            }

            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
            {
                // Only a drag by the user moves playback.
                if( fromUser && audioService != null )
                {
                    if( isServicePlayingPlaylist() )
                        audioService.seekTo( progress );
                    setCurrentTime( TimeFormatter.format( progress ) );
                }
            }
        } );
        // audioService is non-null here, because the early return covers a missing service.
        updatePlayPauseVisibility( audioService.isPlaying() );
    }

    /** Exactly one of play and pause shows; pause only while the service plays this list. */
    void updatePlayPauseVisibility(boolean playing)
    {
        // Example: a service that plays another list keeps play showing.
        boolean showPause = playing && isServicePlayingPlaylist();
        findViewById( R.id.play ).setVisibility( showPause ? View.GONE : View.VISIBLE );
        findViewById( R.id.pause ).setVisibility( showPause ? View.VISIBLE : View.GONE );
    }

    void setTrackTitle(String title)
    {
        // Records the title for saving and for the receiver's no_track checks.
        statusText = title;
        // The view is looked up once and reused; onStop drops it, so the next call looks it up
        // again.
        if( trackTitleView == null )
            trackTitleView = (TextView) findViewById( R.id.track_title );
        trackTitleView.setText( title );
    }

    void setCurrentTime(String time)
    {
        if( currentTimeView == null )
            currentTimeView = (TextView) findViewById( R.id.time_current );
        currentTimeView.setText( time );
    }

    void setTotalTime(String time)
    {
        if( totalTimeView == null )
            totalTimeView = (TextView) findViewById( R.id.time_total );
        totalTimeView.setText( time );
    }

    void showToast(String text)
    {
        // One toast is reused, so quick taps replace its text.
        if( text != null && text.length() > 0 )
        {
            // The toast is made once with empty text and reused. Null or empty text shows nothing,
            // and the menu choices pass null.
            if( toast == null )
                toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
            toast.setText( text );
            toast.show();
        }
    }

    /** The stored preference decides the mode. */
    Playlist.ShuffleMode getShuffleMode()
    {
        // A missing key falls back to SEQUENTIAL; a stored name that is not a constant makes
        // valueOf throw IllegalArgumentException.
        return Playlist.ShuffleMode.valueOf( getSharedPreferences( PREFS, MODE_PRIVATE ).getString( "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name() ) );
    }

    Playlist.RepeatMode getRepeatMode()
    {
        // The same rule applies to repeat, defaulting to OFF.
        return Playlist.RepeatMode.valueOf( getSharedPreferences( PREFS, MODE_PRIVATE ).getString( "REPEAT_MODE", Playlist.RepeatMode.OFF.name() ) );
    }

    void setShuffleMode(Playlist.ShuffleMode mode, String toastText)
    {
        if( playlist != null )
        {
            // Only SHUFFLE reorders; switching to SEQUENTIAL just sets the mode.
            playlist.shuffleMode = mode;
            if( mode == Playlist.ShuffleMode.SHUFFLE )
                playlist.shuffle();
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if( servicePlaylist != null )
        {
            servicePlaylist.shuffleMode = mode;
            // A list shared with this screen was shuffled above already.
            if( mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameTracks( playlist )) )
                servicePlaylist.shuffle();
        }
        updateShuffleIndicator( mode );
        // commit makes the mode readable at once by getShuffleMode, which the indicators and the
        // menu use.
        getSharedPreferences( PREFS, MODE_PRIVATE ).edit().putString( "PLAYLIST_MODE", mode.name() ).commit();
        showToast( toastText );
    }

    void setRepeatMode(Playlist.RepeatMode mode, String toastText)
    {
        // The service gets the mode through its setter, and the list gets it directly.
        if( audioService != null )
            audioService.setRepeatMode( mode );
        if( playlist != null )
            playlist.repeatMode = mode;
        updateRepeatIndicator( mode );
        getSharedPreferences( PREFS, MODE_PRIVATE ).edit().putString( "REPEAT_MODE", mode.name() ).commit();
        showToast( toastText );
    }

    void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton button = (ImageButton) findViewById( R.id.indicator_shuffle );
        // Shuffle on only changes the tint; shuffle off also resets the icon.
        if( mode == Playlist.ShuffleMode.SHUFFLE )
            button.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
        else
        {
            button.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
            button.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
        }
    }

    void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView view = (ImageView) findViewById( R.id.indicator_repeat );
        // ONE_TRACK uses the repeat-one icon; OFF and ALL_TRACKS share the plain icon.
        view.setImageDrawable( getResources().getDrawable( mode == Playlist.RepeatMode.ONE_TRACK ? R.drawable.ic_repeat_one_black_24dp : R.drawable.ic_repeat_black_24dp ) );
        if( mode == Playlist.RepeatMode.ALL_TRACKS )
            view.setColorFilter( ThemeUtils.resolveColor( this, R.attr.colorPrimary ) );
        // The tint is inactive for OFF and active for the other two modes.
        view.setColorFilter( mode == Playlist.RepeatMode.OFF ? inactiveColor : activeColor, PorterDuff.Mode.SRC_IN );
    }

    /** -1 takes the colours from the toolbar theme. */
    void applyToolbarTheme(int contentColor)
    {
        int themeId = ThemeUtils.resolveAttr( this, R.attr.toolbar_theme );
        // Example: a contentColor of 0xff336699 is used as is. -1 with a toolbar theme takes the
        // theme's primary colour, and -1 without a theme (id 0) keeps the previous active colour.
        if( contentColor != -1 )
            activeColor = contentColor;
        else if( themeId != 0 )
            activeColor = ThemeUtils.getPrimaryColor( ThemeUtils.getThemedContext( this, themeId ) );
        // Without a theme, the inactive colour equals the active one.
        inactiveColor = themeId != 0 ? ThemeUtils.getInactiveColor( ThemeUtils.getThemedContext( this, themeId ), activeColor ) : activeColor;
        // The controls and texts use the active colour; both indicators are set to inactive here.
        for( int id : new int[] {R.id.play, R.id.pause, R.id.prev, R.id.next} )
            ((ImageView) findViewById( id )).setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
        for( int id : new int[] {R.id.track_title, R.id.time_current, R.id.time_total} )
            ((TextView) findViewById( id )).setTextColor( activeColor );
        ((ImageView) findViewById( R.id.indicator_shuffle )).setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
        ((ImageView) findViewById( R.id.indicator_repeat )).setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
    }

    /** Follows the service while it plays this screen's list. */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Broadcasts that arrive while the service holds another list are dropped before the
            // action is checked.
            if( !isServicePlayingPlaylist() )
                return;
            if( "com.mivorio.dev540217.app739743.broadcast.STATE_CHANGED".equals( action ) )
            {
                // The STATE extra must name a PlaybackState constant, or valueOf throws.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf( intent.getStringExtra( "com.mivorio.dev540217.app739743.extra.STATE" ) );
                if( state == AudioService.PlaybackState.Paused )
                {
                    updatePlayPauseVisibility( false );
                    blinker.start();
                }
                else
                {
                    // Any other state stops the blink and leaves the time visible.
                    blinker.stop();
                    if( currentTimeView != null )
                        currentTimeView.setVisibility( View.VISIBLE );
                    if( state == AudioService.PlaybackState.Playing )
                    {
                        // updateSeekBar also restarts the one-second polling.
                        updateSeekBar();
                        updatePlayPauseVisibility( true );
                    }
                    else if( state == AudioService.PlaybackState.Preparing )
                    {
                        setTrackTitle( audioService.getNowPlayingText() );
                        updatePlayPauseVisibility( true );
                        seekBar.setProgress( 0 );
                        setCurrentTime( "0:00" );
                    }
                    else
                    {
                        // Looked up again, because onStop may have cleared the field.
                        seekBar = (SeekBar) findViewById( R.id.seekbar );
                        seekBar.setProgress( 0 );
                        setCurrentTime( "0:00" );
                        updatePlayPauseVisibility( false );
                        // The title is blanked unless it already reads no_track.
                        if( statusText != null && !statusText.equals( getString( R.string.no_track ) ) )
                            setTrackTitle( "" );
                    }
                }
                // Every state change redraws the rows.
                recyclerView.getAdapter().notifyDataSetChanged();
            }
            else if( "com.mivorio.dev540217.app739743.broadcast.POSITION_CHANGED".equals( action ) )
            {
                // seekBar is null after onStop.
                if( seekBar != null )
                {
                    // SEEK_POSITION defaults to 0 when it is missing.
                    int position = intent.getIntExtra( "com.mivorio.dev540217.app739743.extra.SEEK_POSITION", 0 );
                    seekBar.setProgress( position );
                    setCurrentTime( TimeFormatter.format( position ) );
                }
            }
            else if( "com.mivorio.dev540217.app739743.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) )
            {
                // Empty text reads "no track"; a stopped service blanks the title.
                String title = intent.getStringExtra( "com.mivorio.dev540217.app739743.extra.NOW_PLAYING_TEXT" );
                if( title == null || title.length() == 0 )
                    title = getString( R.string.no_track );
                else if( audioService.isStopped() && statusText != null && !statusText.equals( getString( R.string.no_track ) ) )
                    title = "";
                setTrackTitle( title );
            }
            else if( "com.mivorio.dev540217.app739743.broadcast.ERROR".equals( action ) )
            {
                String message = intent.getStringExtra( "com.mivorio.dev540217.app739743.extra.ERROR_MESSAGE" );
                // A null message leaves the title alone.
                if( message != null )
                    setTrackTitle( message );
            }
        }
    }

    /** Takes the list the manager loaded or expanded. */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // loaded tells a load apart from an expansion, and both take the list below.
            // PLAYLIST_NOT_LOADED starts an expansion from the resource arrays instead.
            boolean loaded = (MANAGER + "broadcast.PLAYLIST_LOADED").equals( action );
            if( loaded || (MANAGER + "broadcast.PLAYLIST_EXPANDED").equals( action ) )
            {
                // The list arrives through the manager's static slot, not through the intent.
                Playlist newPlaylist = Audio258621_PlaylistManager.getCurrentPlaylist();
                if( newPlaylist != null )
                {
                    playlist = newPlaylist;
                    // The stored modes override whatever the loaded list held.
                    playlist.repeatMode = getRepeatMode();
                    playlist.shuffleMode = getShuffleMode();
                    // The list is handed to the service before the rows are redrawn.
                    updateServicePlaylist( playlist );
                    refreshList();
                    updateShuffleIndicator( getShuffleMode() );
                    updateRepeatIndicator( getRepeatMode() );
                    if( loaded )
                    {
                        // The file is written back with the restored modes and index.
                        savePlaylist();
                        updateSeekBar();
                        // A paused service restarts the blinking of the time.
                        if( isServicePlayingPlaylist() && audioService.isPaused() )
                            blinker.start();
                    }
                }
                // A failed expansion does not leave the spinner running.
                if( !loaded )
                    hideRefreshAction();
            }
            else if( (MANAGER + "broadcast.PLAYLIST_NOT_LOADED").equals( action ) )
                expandPlaylist();
            else if( (MANAGER + "broadcast.ERROR").equals( action ) )
            {
                String status = intent.getStringExtra( EXTRA + "STATUS" );
                // STATUS must name a PlaylistStatus; only ERROR_EXPANDING stops the spinner.
                if( status != null && PlaylistStatus.valueOf( status ) == PlaylistStatus.ERROR_EXPANDING )
                    hideRefreshAction();
            }
        }
    }
}
