/*
 * Runs a track-list screen with playback controls, driving a bound audio service and a bound audio
 * cache service. The playlist is either built straight from resource arrays or loaded and expanded
 * by a playlist manager service, which reports back through broadcasts that
 * PlaylistManagerReceiver turns into a new local playlist and syncs with the service. onStart
 * binds both services and registers three receivers, and onStop undoes all of it;
 * onServiceConnected reconciles the local playlist with the one the service holds. Shuffle and
 * repeat modes persist in shared preferences, and menus, indicators and newly loaded playlists
 * read them back from there. Context menu actions pass through a write-settings and storage
 * permission chain before a track goes to SetRingtoneService, while track info is fetched by
 * background tasks and shown in managed dialogs.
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
import android.support.v4.view.MenuItemCompat;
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

public class Audio258619 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener  {

	/**
	 * Returns the lowercased type label joined to "_event", giving "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	private static boolean sEnabled = true;
	protected RecyclerView trackList;
	protected LinearLayoutManager layoutManager;

	/**
	 * Title colour from onToolbarSwatchReady, used as the background of the music controls; it
	 * stays unset while the swatch reports -1.
	 */
	private int toolbarColor;
	/**
	 * -1 means the label resource has not been resolved yet; onCreate resolves it once through
	 * AppName, and both share paths use it for their fallback text.
	 */
	int appLabelRes = -1;
	/**
	 * Set to true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
	 */
	private boolean configChanging;

	/**
	 * The list this screen shows. It can be replaced by the service's own instance when both
	 * describe the same playlist, or by the list the playlist manager loaded or expanded.
	 */
	private Playlist playlist;
	/**
	 * Taken from the binder in onServiceConnected and nulled in onDestroy; a disconnect clears
	 * only serviceBound, so this reference can outlive the binding.
	 */
	private AudioService audioService;
	private boolean serviceBound;
	private AudioCacheService audioCacheService;
	/**
	 * Dropped when the cache service disconnects.
	 */
	private AudioCacheHandle cacheRequest;
	/**
	 * Track index waiting on a permission grant; -1 when none is pending.
	 */
	private int pendingItemIndex = -1;

	/**
	 * True when the resource arrays describe a playlist that the manager must expand; it decides
	 * between manager loading and direct building, and whether onStop saves the list.
	 */
	private boolean playlistExpandable;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * When true, the first of onServiceConnected or refreshPlaylistView that finds both a playlist
	 * and a service starts track 0 and clears the flag; onCreate always resets it to false.
	 */
	private boolean pendingAutoPlay;
	/**
	 * Last text passed to setTrackTitle; it survives recreation and is compared with the no_track
	 * string to decide when a stopped player blanks the title.
	 */
	private String statusText;

	/**
	 * With these initial values, the track context menu offers only track info and share; the
	 * ringtone entry also needs telephony.
	 */
	private boolean showRingtoneMenu = false;
	private boolean showNotificationMenu = false;
	private boolean showAlarmMenu = false;
	private boolean showShareMenu = true;

	/**
	 * Controls whether the share item is pinned as an action in onCreateOptionsMenu or removed.
	 */
	private boolean showShareAction = true;

    /**
     * Reread from podcast preferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Records that a refresh animation was requested before the refresh menu item existed;
	 * onCreateOptionsMenu replays it.
	 */
	private boolean refreshSpinning;
	/**
	 * Whether the options menu keeps the refresh item; set for expandable playlists and saved
	 * across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * Refresh item found in onCreateOptionsMenu, or null when the item was removed or the menu is
	 * not built yet.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * True only when the service exists, a local playlist exists and the two playlists are the
	 * same list. This gates the seek bar, the play/pause buttons, prev/next routing and every
	 * audio service broadcast.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Reads REPEAT_MODE from the named preferences file, defaulting to OFF. valueOf throws on a
	 * name that is no constant and never returns null, so the fallback chain below runs only when
	 * no preferences object comes back.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences playerInfo = getSharedPreferences("com.mivorio.dev540217.app739743.AudioActivity", MODE_PRIVATE);
		if (playerInfo != null) {
			String mode = playerInfo.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(mode);
		}

		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same scheme as getSavedRepeatMode, for PLAYLIST_MODE with a SEQUENTIAL default.
	 */
	private Playlist.ShuffleMode getSavedPlaylistMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences playerInfo = getSharedPreferences("com.mivorio.dev540217.app739743.AudioActivity", MODE_PRIVATE);
		if (playerInfo != null) {
			String mode = playerInfo.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(mode);
		}

		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Connection for the audio service. On connect it aligns the service and the local playlist,
	 * then draws controls and indicators from the service's state.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder is expected to be a ServiceBinder whose service reference holds the
			// AudioService; any other binder fails the cast.
			Audio258619.this.audioService = (AudioService)((ServiceBinder)binder).service.get();
			Audio258619.this.serviceBound = true;

			// Now that service is connected, update the seekbar and other controls
			Audio258619.this.updateSeekBar();

			// A paused player is shown by blinking the current-time text.
			if (Audio258619.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (Audio258619.this.blinker != null)
					Audio258619.this.blinker.start();
			}

			if (Audio258619.this.playlist != null && Audio258619.this.audioService != null) {
				Playlist servicePlaylist = Audio258619.this.audioService.getPlaylist();
				// A service with no playlist, or an empty one, is handed the local list with
				// autoplay off, so binding never starts playback by itself.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					Audio258619.this.audioService.setPlaylist(Audio258619.this.playlist);
					Audio258619.this.audioService.trackIndex = 0;
					Audio258619.this.audioService.setAutoPlay(false);
				} else {
					// When the service already plays the same list, its instance is adopted and
					// the adapter is pointed at it, so current index and state match what is
					// heard. A service playing a different list is left untouched.
					boolean samePlaylist = Audio258619.this.playlist.isSameAs(servicePlaylist);
					if (samePlaylist) {
						// Use the service's playlist since that is being played.
						Audio258619.this.playlist = servicePlaylist;
						Audio258619.this.audioService.trackIndex = 0;
						Audio258619.this.audioService.setAutoPlay(false);
						AudioListAdapter adapter = (AudioListAdapter) Audio258619.this.trackList.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}

				// Honours an autoplay request that came before the connection existed.
				if (Audio258619.this.pendingAutoPlay) {
					Audio258619.this.playTrack(0);
					Audio258619.this.pendingAutoPlay = false;
				}
			}
			// Indicators follow the saved preferences rather than the service's modes.
			Audio258619.this.updateShuffleIndicator(getSavedPlaylistMode());
			Audio258619.this.updateRepeatIndicator(getSavedRepeatMode());
		}

		public final void onServiceDisconnected(ComponentName componentName) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			Audio258619.this.serviceBound = false;
		}
	};

	/**
	 * Connection for the audio cache service; on connect it asks the service to save the cache
	 * file under AUDIO_CACHE_FILENAME once idle.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			Audio258619.this.audioCacheService = (AudioCacheService)((ServiceBinder)binder).service.get();
			Audio258619.this.cacheServiceBound = true;

			Audio258619.this.audioCacheService.saveWhenIdle(AUDIO_CACHE_FILENAME);
		}

		public final void onServiceDisconnected(ComponentName componentName) {
			Audio258619.this.cacheServiceBound = false;
			// Any pending cache request handle is dropped with the connection.
			Audio258619.this.cacheRequest = null;
		}
	};

	/**
	 * Static checker shared by all instances; isParentReachable queries it with "material".
	 */
	static MivorioActivity.ParentChecker sParentChecker = new MivorioActivity.ParentChecker();

	/**
	 * True from bindService until onStop, so onStart does not bind twice while a connection is
	 * still on its way.
	 */
	private boolean serviceBinding = false;
	private boolean cacheServiceBound;

	/**
	 * Each tick flips the current-time view between visible and invisible. It is started for a
	 * paused player (on connect, on a Paused broadcast, after a playlist load) and stopped on
	 * Preparing, Playing, Stopped and in onStop; those handlers except onStop then force the view
	 * visible.
	 */
	private BlinkHandler blinker = new BlinkHandler(new Runnable() {
		public final void run() {
			if (currentTimeView != null) {
				if (blinkOn)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);

				blinkOn = !blinkOn;
			}
		}
	});
	/**
	 * Starts false, so the first tick hides the time text and the next shows it again.
	 */
	private boolean blinkOn = false;

	/**
	 * Main-thread handler; track-info callbacks post their dialog and field changes through it.
	 */
	private final Handler uiHandler = new Handler();

	/**
	 * Track-info dialog fields. showTrackInfo or onMetadata fill them, onSaveInstanceState and
	 * onCreate carry them across recreation, and onPrepareDialog hides every section whose value
	 * is null or empty.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Root of the track-info dialog layout, inflated in onCreateDialog; its scroll view's offset
	 * is saved while the dialog shows.
	 */
	private View trackInfoView;

	/**
	 * Name of the audio cache file.
	 */
	private static final String AUDIO_CACHE_FILENAME ="Audio258619_cache.dat";

	/**
	 * Track that is currently being retrieved.
	 * The main purpose of this is to allow the original track
	 * to be still available after a configuration change.
	 */
	AudioItem trackInfoItem;

	/**
	 * Task that is retrieving a set of track info data.
	 * This is global so it can be cancelled when dialog is dismissed.
	 */
	TrackInfoTask trackInfoLoader;

	/**
	 * Keep the vertical position of the description
	 * so that even though we switch between Android system and another activity
	 * we can restore the scrolling.
	 */
	int trackInfoScrollY;

	/**
	 * Stream URI for which no track info request is made.
	 */
	volatile String lastBadHtml;

	/**
	 * Are we showing track info right now?
	 */
	boolean showingTrackInfo;

	/**
	 * The SAVE intent carries only the file name, so the playlist itself goes through the
	 * manager's static current-playlist slot, which is set before the service is started.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev540217.app739743.Audio258619.PlaylistManager.action.SAVE", null, this, Audio258619_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev540217.app739743.PlaylistManager.extra.FILENAME", AUDIO_PLAYLIST_FILENAME);
		Audio258619_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio258619_activity_title);

		// The stub swaps in the music_controls layout. With NO_ID the inflated root keeps the id
		// from its own layout rather than taking the stub's.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View controls = stub.inflate();
			if (controls == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Buttons are looked up only when not cached yet; this activity handles all their clicks
		// in onClick.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
		    playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

		// The recycler view must exist in the layout; the calls below dereference it without a
		// check.
		trackList = (RecyclerView)findViewById(R.id.recycler);
		trackList.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(layoutManager);

		if (appLabelRes == -1)
			appLabelRes = AppName.resolve(this);

		// Set when a track-info request was in flight at save time; together with showingTrackInfo
		// it forces a max age of 0 below.
		boolean getTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");

			if ((trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo")) != null)
				getTrackInfo = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			// Restores the last status line to the title view.
			if (statusText != null)
				setTrackTitle(statusText);

			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		pendingAutoPlay = false;

		// With the manager idle, an expandable list is loaded from the saved file with a max age
		// of 86,400,000 ms, or 0 when a track-info dialog or request is being restored. A cold
		// start with no dialog therefore passes 86,400,000.
		if (!Audio258619_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio258619_track_types, R.array.Audio258619_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				long maxAgeMillisecs = (!showingTrackInfo && !getTrackInfo) ? 86400000L : 0L;
				loadPlaylistWithMaxAge(maxAgeMillisecs);
			} else {
				// A non-expandable list is built from the four resource arrays with the saved
				// shuffle and repeat modes and is shown at once, with no manager round trip.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.storageKey = "Audio258619/playlist_739743_540217_258619";
				Playlist.PlaylistBuilder trackBuilder = builder
						.fromResources(this,
								R.array.Audio258619_track_files,
								R.array.Audio258619_track_titles,
								R.array.Audio258619_track_descriptions,
								R.array.Audio258619_track_types);
				trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				trackBuilder.shuffleMode = getSavedPlaylistMode();
				trackBuilder.repeatMode = getSavedRepeatMode();
				trackBuilder.ownerClass = getClass().getName();
				playlist = trackBuilder.build();

				refreshPlaylistView();
			}
		} else {
			// While the manager is busy, the expandable flags are recomputed only on a fresh
			// start; a restored bundle already supplied them. An expansion in progress restarts
			// the refresh spinner.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio258619_track_types, R.array.Audio258619_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Audio258619_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
			// Until the manager's broadcast comes, the list it already holds is shown.
			if ((playlist = Audio258619_PlaylistManager.getCurrentPlaylist()) != null)
				refreshPlaylistView();
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.setupAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Current display rotation, stored in the rotation field.
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
			rotation = display.getRotation();

		// -1 tells applyThemeColors to derive the icon colour from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * Asks the playlist manager to load the saved playlist file, passing the largest file age the
	 * caller accepts in milliseconds.
	 */
	private void loadPlaylistWithMaxAge(long maxAgeMillisecs) {
		Intent intent = new Intent("com.mivorio.dev540217.app739743.Audio258619.PlaylistManager.action.LOAD", null, this, Audio258619_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev540217.app739743.PlaylistManager.extra.FILENAME", AUDIO_PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev540217.app739743.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}

	/**
	 * Seeds the manager's current-playlist slot with a playlist built without fromResources,
	 * carrying only the storage key, the saved modes and the owner, then sends the resource ids of
	 * the four arrays and asks for a save after expanding. The spinner starts at once; a
	 * PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING status stops it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev540217.app739743.Audio258619.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio258619_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.storageKey = "Audio258619/playlist_739743_540217_258619";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getSavedPlaylistMode();
		builder.repeatMode = getSavedRepeatMode();
		builder.ownerClass = getClass().getName();
		Audio258619_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev540217.app739743.PlaylistManager.extra.FILES_RES_ID", R.array.Audio258619_track_files);
		intent.putExtra("com.mivorio.dev540217.app739743.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio258619_track_titles);
		intent.putExtra("com.mivorio.dev540217.app739743.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio258619_track_descriptions);
		intent.putExtra("com.mivorio.dev540217.app739743.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio258619_track_types);
		intent.putExtra("com.mivorio.dev540217.app739743.PlaylistManager.extra.FILENAME", AUDIO_PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev540217.app739743.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();

	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
	 * row saved by savePlaybackPosition. That index lives in the activity's own preferences, not
	 * in the named file that holds the modes.
	 */
	private void refreshPlaylistView() {
		if (trackList != null) {
			if (trackList.getAdapter() == null) {
				trackList.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio258619));
			} else {
				AudioListAdapter adapter = (AudioListAdapter) trackList.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences playerInfo = getPreferences(MODE_PRIVATE);
			if (playerInfo != null) {
				int listIndex = playerInfo.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

			// A pending autoplay starts track 0 when the service is stopped, or paused on another
			// list, since && binds tighter than ||. A service paused on this same list is left
			// alone and only the flag is cleared.
			if (pendingAutoPlay && playlist != null && audioService != null) {
				boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
					playTrack(0);
				}
				pendingAutoPlay = false;
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
	        SubMenu shuffleSubMenu = item.getSubMenu();
	        if (shuffleSubMenu != null) {
		        Playlist.ShuffleMode shuffleMode = getSavedPlaylistMode();

		        // Any mode other than SEQUENTIAL checks the shuffle-on item.
		        MenuItem shuffleItem = shuffleSubMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
		        if (shuffleItem != null)
			        shuffleItem.setChecked(true);
	        }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
	        SubMenu repeatSubMenu = item.getSubMenu();
	        if (repeatSubMenu != null) {
		        Playlist.RepeatMode repeatMode = getSavedRepeatMode();

		        int modeId;
		        // A mode without its own case falls back to checking the off item.
		        switch (repeatMode) {

			        case OFF:
				        modeId = R.id.repeat_mode_off;
				        break;
			        case ONE_TRACK:
				        modeId = R.id.repeat_mode_single;
				        break;
			        case ALL_TRACKS:
				        modeId = R.id.repeat_mode_all;
				        break;
			        default:
				        modeId = R.id.repeat_mode_off;
		        }

		        MenuItem repeatItem = repeatSubMenu.findItem(modeId);
		        if (repeatItem != null)
			        repeatItem.setChecked(true);
	        }
        }

        return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * SEQUENTIAL shows the shuffle icon in the derived colour; SHUFFLE only recolours with
	 * iconColor and keeps whatever drawable the button already holds.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleIcon = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * OFF uses the plain repeat icon in the derived colour, ONE_TRACK the repeat-one icon in
	 * iconColor, and ALL_TRACKS the plain icon in iconColor. In the ALL_TRACKS case the second
	 * setColorFilter call replaces the first.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			switch (repeatMode) {
				case OFF:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.share:
		    {
			    // Share text comes first from the service's now-playing text, skipped when empty
			    // or equal to no_track, plus the current item's URI when shareable. Without a
			    // service track it describes the local current item, and with nothing at all it
			    // names the app.
			    String shareText = "";
			    if (audioService != null && audioService.hasTrack()) {
				    String trackText = audioService.getNowPlayingText();
				    if (trackText != null && trackText.length() > 0 && !trackText.equals(getString(R.string.no_track)))
					    shareText = getString(R.string.listening_to, trackText);

				    AudioItem currentTrack = audioService.getCurrentItem();
				    if (currentTrack != null && currentTrack.hasShareableUri()) {
					    if (shareText.length() > 0)
						    shareText += " ";
					    shareText += currentTrack.uri;
				    }
			    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
				    AudioItem currentTrack = playlist.getCurrentItem();
				    shareText = describeNowPlaying(currentTrack);
			    }
			    if (shareText.length() == 0)
				    shareText = getString(R.string.listening_to, AppName.getLabel(this, appLabelRes));

			    Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			    intent.setType("text/plain");
			    intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
			    startActivity(intent);

			    handled = true;
		    }
			    break;
			// Stop goes through the service's stop action as a service intent rather than a direct
			// call.
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			// The visible row is saved before expanding, so the list can scroll back to it after
			// the refresh.
			case R.id.refresh:
				savePlaybackPosition();
				expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

				handled = true;
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			// Repeat items count as handled only when a playlist exists; without one nothing
			// changes and the base class decides.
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
			// The go-to-current-track item shows the no-current-track message and does nothing
			// else.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

		}

		if (!handled)
			handled = super.onOptionsItemSelected(item);

		return handled;
	}

	/**
	 * Stores the first fully visible row, using 0 when no row is fully visible (-1), together with
	 * the player state and current index when a playlist exists. commit writes synchronously, so
	 * the values are on disk before onPause returns.
	 */
	private void savePlaybackPosition() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1)
				listIndex = 0;

			SharedPreferences playerInfo = getPreferences(MODE_PRIVATE);
			if (playerInfo != null) {
				SharedPreferences.Editor editPlayerInfo = playerInfo.edit();
				if (editPlayerInfo != null) {
					editPlayerInfo.putInt("listIndex", listIndex);
					if (playlist != null) {
						editPlayerInfo.putString("playerState", playlist.playerState.name());
						editPlayerInfo.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editPlayerInfo.commit();
				}
			}
		}
	}

	/**
	 * Applies the mode to the service and the local list, redraws the indicator, persists it for
	 * getSavedRepeatMode and shows the toast when its text is non-empty.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);
		SharedPreferences playerInfo = getSharedPreferences("com.mivorio.dev540217.app739743.AudioActivity", MODE_PRIVATE);
		if (playerInfo != null) {
			SharedPreferences.Editor editPlayerInfo = playerInfo.edit();
			if (editPlayerInfo != null) {
				editPlayerInfo.putString("REPEAT_MODE", repeatMode.name());
				editPlayerInfo.commit();
			}
		}

		if (toastText != null && toastText.length() > 0)
			showToast(toastText);
	}

	/**
	 * SHUFFLE reshuffles the local list. The service's list also takes the mode, but it is
	 * reshuffled only when there is no local list or it lacks the local list's tracks, so a list
	 * with the same tracks is not shuffled a second time. The mode is then persisted and the toast
	 * shown.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();

		}

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameTracks(playlist))) {
				servicePlaylist.shuffle();
			}
        }

		updateShuffleIndicator(shuffleMode);
		SharedPreferences playerInfo = getSharedPreferences("com.mivorio.dev540217.app739743.AudioActivity", MODE_PRIVATE);
		if (playerInfo != null) {
			SharedPreferences.Editor editPlayerInfo = playerInfo.edit();
			if (editPlayerInfo != null) {
				editPlayerInfo.putString("PLAYLIST_MODE", shuffleMode.name());
				editPlayerInfo.commit();
			}
		}

		if (toastText != null && toastText.length() > 0)
			showToast(toastText);
	}

	@Override
	protected void onStart() {
		super.onStart();

        // Update the stream/podcast setting, in case it has changed
        playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent startIntent = new Intent("com.mivorio.dev540217.app739743.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.mivorio.dev540217.app739743.extra.PLAYER_TYPE", 0);
			bindService(startIntent, serviceConnection, BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound) bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);

		// Each receiver is registered only while its field is null, so a repeated onStart cannot
		// register it twice.
		if (audioServiceReceiver == null) {
			IntentFilter audioFilter = new IntentFilter("com.mivorio.dev540217.app739743.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.mivorio.dev540217.app739743.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.mivorio.dev540217.app739743.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.mivorio.dev540217.app739743.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.mivorio.dev540217.app739743.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, audioFilter);
		}

		if (setRingtoneReceiver == null) {
			IntentFilter setRingtoneFilter = new IntentFilter("com.mivorio.dev540217.app739743.SetRingtoneService.RINGTONE_SET");
			setRingtoneFilter.addAction("com.mivorio.dev540217.app739743.SetRingtoneService.ERROR");
			setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				registerReceiver(setRingtoneReceiver, setRingtoneFilter);
		}

		if (playlistManagerReceiver == null) {
			IntentFilter pmFilter = new IntentFilter("com.mivorio.dev540217.app739743.Audio258619.PlaylistManager.broadcast.PLAYLIST_LOADED");
			pmFilter.addAction("com.mivorio.dev540217.app739743.Audio258619.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			pmFilter.addAction("com.mivorio.dev540217.app739743.Audio258619.PlaylistManager.broadcast.PLAYLIST_SAVED");
			pmFilter.addAction("com.mivorio.dev540217.app739743.Audio258619.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			pmFilter.addAction("com.mivorio.dev540217.app739743.Audio258619.PlaylistManager.broadcast.ERROR");
			pmFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				registerReceiver(playlistManagerReceiver, pmFilter);
		}

		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The blinking stops with the screen; onServiceConnected starts it again for a paused player.
		blinker.stop();

		// Save any playlist changes in the background
		if (playlistExpandable && !Audio258619_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		// A running cache sync is cancelled and dropped so it cannot refresh the list after the
		// screen stops.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// The connection is also unbound while only pending, because bindService has already
		// registered it.
		if (serviceBound || serviceBinding) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheServiceBound) { unbindService(cacheServiceConnection); cacheServiceBound = false; }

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

		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();

	}

	@Override
	protected void onPause() {
		super.onPause();

		// Save player position
		savePlaybackPosition();
		configChanging = false;
	}

	/**
	 * Polling loop that redraws progress once a second while the service plays. It reposts itself
	 * on the seek bar and stops rescheduling once isPlaying is false or the seek bar is gone; a
	 * position of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		public final void run() {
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

					if (audioService.isPlaying()) {
						// Update the progress every second
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Looks the seek bar up again and enables it only while the service plays this list. It sets
	 * max to the duration, draws position and total time (both -1 cases show "0:00"), starts
	 * polling while playing and installs a drag listener. The title is refreshed only when no
	 * title view is cached, which playTrack and onStop arrange.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {
			if (audioService != null && isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					if (trackTitleView == null)
						setTrackTitle(audioService.getNowPlayingText());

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
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}

				/**
				 * Track seeking with finger
				 */

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					// Only user drags count. The service seeks only when it plays this list, but
					// the time label follows the finger either way.
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isCurrentPlaylistPlaying()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				// Not the current playlist that is playing

				seekBar.setEnabled(false);
			}
		}
	}


	/**
	 * Reuses one Toast, so quick repeated taps replace the message instead of queueing several.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Pause shows only when the service plays and the list is this one; in every other case Play
	 * shows. For example, a service playing another screen's list leaves Play visible here.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean currentList = isPlaying && isCurrentPlaylistPlaying();

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (currentList)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (currentList)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
	}

	@Override
    protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdHelper.resume();

			PlaylistStatus status = Audio258619_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylistWithMaxAge(86400000L);
			}
		}
	}

	/**
	 * Expands the refresh item's action view when the item exists; otherwise it records the
	 * request in refreshSpinning, which onCreateOptionsMenu replays.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshSpinning = false;
		} else {
			refreshSpinning = true;
		}
	}

    /**
     * Collapses the refresh action view if present and always clears the pending flag.
     */
    private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		refreshSpinning = false;
    }

	/**
	 * Clears the loader and pending item first, so a later recreation does not start the request
	 * again, then does the dialog work on the UI handler.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo trackInfo) {
		trackInfoLoader = null;
		trackInfoItem = null;

		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				public final void run() {
                    // The progress dialog is removed rather than dismissed, so it is rebuilt the
                    // next time it is shown.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

					String newline = System.getProperty("line.separator");
					String shoutcast = null;
					// TrackInfo.empty() is compared by reference; it marks "no statistics" and
					// leaves the title bare with an empty statistics section.
					if (trackInfo != null && trackInfo != TrackInfo.empty()) {
						if (trackInfo.getSongTitle().length() > 0) {
							// With a song title, the dialog title becomes the item title, two line
							// separators and the song title.
							trackInfoTitle = item.title + newline + newline + trackInfo.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// Statistics block: online or offline status, current and unique
						// listeners, peak, maximum and bitrate, one per line.
						shoutcast = (trackInfo.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
								+ newline +
								getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners)
								+ newline +
								getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)
								+ newline +
								getString(R.string.metadata_max_listeners, trackInfo.maxListeners)
								+ newline +
								getString(R.string.metadata_bitrate, trackInfo.bitrate);
						trackInfoShoutcast = shoutcast;
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					// Artist, album and year are cleared so values from an earlier regular track
					// do not reappear in the dialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";

					trackInfoDescription = item.description;

					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// onPrepareDialog fills the dialog from the fields set above, so they must be
					// assigned before this call.
					showDialog(DIALOG_TRACK_INFO_ID);

					isHtmlChanged(item.uri);
				}
			});
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (trackInfoLoader != null) {
			trackInfoLoader.cancel(true);
			trackInfoLoader = null;
		}

		trackInfoItem = null;

		audioService = null;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction) {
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

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinning)
				startRefreshAnimation();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

	/**
	 * True when the URI is non-null and differs from the last URI marked bad; while nothing is
	 * marked, any non-null URI counts as changed.
	 */
	private boolean isHtmlChanged(String html) {
		return (html != null && !html.equals(lastBadHtml));
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
		if (playlist != null && playlist.isValidIndex(itemIndex)) {
			AudioItem item = playlist.getItem(itemIndex);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(GROUP_TRACK_INFO, itemIndex, 0, R.string.audio_context_menu_track_info);
			} else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			if (showRingtoneMenu && hasTelephony()) {
				menu.add(GROUP_RINGTONE, itemIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (showNotificationMenu) {
				menu.add(GROUP_NOTIFICATION_SOUND, itemIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (showAlarmMenu) {
				menu.add(GROUP_ALARM_SOUND, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (showShareMenu) {
				menu.add(GROUP_SHARE, itemIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Group ids that onContextItemSelected switches on; they must stay distinct from each other.
	 */
	private final static int GROUP_RINGTONE = 1;
	private final static int GROUP_NOTIFICATION_SOUND = 2;
	private final static int GROUP_ALARM_SOUND = 3;
	private final static int GROUP_SHARE = 4;
	private final static int GROUP_TRACK_INFO = 6;
	private final static int GROUP_DOWNLOAD_AND_PLAY = 11;
	private final static int GROUP_DOWNLOAD = 12;
	private final static int GROUP_CANCEL = 13;
	private final static int GROUP_NOW_PLAYING = 14;
	private static final int GROUP_PLAY = 15;
	private static final int GROUP_PAUSE = 16;
	private static final int GROUP_STOP = 17;
	private static final int GROUP_RESET_POSITION = 18;
	private static final int GROUP_DELETE = 19;

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled;
		int trackIndex = item.getItemId();
		if (trackIndex != -1) {
			switch (item.getGroupId()) {

				// Ringtone, notification and alarm each check the write-settings permission first,
				// then storage, and end in setRingtoneFor with the matching RingtoneManager type.
				case GROUP_RINGTONE:
					if (showRingtoneMenu) {
						if (canWriteSettings()) {
							requestStoragePermission(REQUEST_RINGTONE_STORAGE_PERMISSION, trackIndex);
						} else {
							requestWriteSettingsPermission(REQUEST_RINGTONE_STORAGE_PERMISSION, trackIndex);
						}
					}
					break;
				case GROUP_NOTIFICATION_SOUND:
					if (showNotificationMenu) {
						if (canWriteSettings()) {
							requestStoragePermission(REQUEST_NOTIFICATION_STORAGE_PERMISSION, trackIndex);
						} else {
							requestWriteSettingsPermission(REQUEST_NOTIFICATION_STORAGE_PERMISSION, trackIndex);
						}
					}
					break;
				case GROUP_ALARM_SOUND:
					if (showAlarmMenu) {
						if (canWriteSettings()) {
							requestStoragePermission(REQUEST_ALARM_STORAGE_PERMISSION, trackIndex);
						} else {
							requestWriteSettingsPermission(REQUEST_ALARM_STORAGE_PERMISSION, trackIndex);
						}
					}
					break;
				// Shares one row's description; a missing playlist or item gives a toast and no
				// intent.
				case GROUP_SHARE:
					if (showShareMenu) {
						Intent shareIntent = null;
						if (playlist != null) {
							AudioItem currentTrack = playlist.getItem(trackIndex);
							if (currentTrack != null) {
								String shareText = describeNowPlaying(currentTrack);
								if (shareText.length() == 0)
									shareText = getString(R.string.listening_to, AppName.getLabel(this, appLabelRes));
								shareIntent = new Intent(android.content.Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null)
							startActivity(shareIntent);
					}
					break;
				// Records the item and shows the progress dialog; onPrepareDialog starts the
				// actual fetch.
				case GROUP_TRACK_INFO:
					if (playlist != null) {
						AudioItem trackInfoItemTemp = playlist.getItem(trackIndex);
						if (trackInfoItemTemp != null) {
							trackInfoItemTemp.type.isLive();
							trackInfoItem = trackInfoItemTemp;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;
				// Live and non-downloadable items are skipped. The bound cache service is called
				// directly; otherwise the same request goes as a DOWNLOAD intent. The last
				// download argument matches the AUTOPLAY extra of that intent.
				case GROUP_DOWNLOAD_AND_PLAY:
					if (playlist != null) {
						AudioItem cachedTrack = playlist.getItem(trackIndex);
						if (cachedTrack != null && cachedTrack.isDownloadable() && !cachedTrack.type.isLive()) {
							// Download and autoplay
							if (audioCacheService != null) {
								audioCacheService.download(cachedTrack.uri, false, true);
							} else {
								Intent intent = new Intent("com.mivorio.dev540217.app739743.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev540217.app739743.extra.FROM_URI", cachedTrack.uri);
								intent.putExtra("com.mivorio.dev540217.app739743.extra.AUTOPLAY", true);
								startService(intent);
							}
                            getEventName();
                            getActivityTitleForAnalytics();
						}
					}
					break;
				case GROUP_DOWNLOAD:
					if (playlist != null) {
						AudioItem cachedTrack = playlist.getItem(trackIndex);
						if (cachedTrack != null && cachedTrack.isDownloadable() && !cachedTrack.type.isLive()) {
							// Download without autoplay
							if (audioCacheService != null) {
								audioCacheService.download(cachedTrack.uri, false, false);
							} else {
								Intent intent = new Intent("com.mivorio.dev540217.app739743.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev540217.app739743.extra.FROM_URI", cachedTrack.uri);
								intent.putExtra("com.mivorio.dev540217.app739743.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				// Deletes the cached file through the bound service, or through a DELETE intent
				// when unbound.
				case GROUP_DELETE:
					if (playlist != null) {
						AudioItem cachedTrack = playlist.getItem(trackIndex);
						if (cachedTrack != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(cachedTrack.uri);
							} else {
								Intent intent = new Intent("com.mivorio.dev540217.app739743.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev540217.app739743.extra.FROM_URI", cachedTrack.uri);
								startService(intent);
							}
						}
					}
					break;
				// Cancelling needs the bound cache service; no intent is sent when it is missing.
				case GROUP_CANCEL:
					if (playlist != null && audioCacheService != null) {
						AudioItem cachedTrack = playlist.getItem(trackIndex);
						if (cachedTrack != null) {
							audioCacheService.cancelDownload(cachedTrack.uri);
						}
					}
					break;

				case GROUP_NOW_PLAYING:
					playTrack(trackIndex);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case GROUP_PLAY:
					playTrack(trackIndex);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				// Pause and stop act only when this list is the one playing and the chosen row is
				// its current track.
				case GROUP_PAUSE:
					if (audioService != null && playlist != null) {
						boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
						if (isCurrentPlaylist && playlist.isCurrentIndex(trackIndex)) {
							audioService.trackIndex = 0;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				case GROUP_STOP:
					if (audioService != null && playlist != null) {
						boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
						if (isCurrentPlaylist && playlist.isCurrentIndex(trackIndex)) {
							audioService.trackIndex = 0;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				// For the current track of the playing list, the service seeks to 0 and the cached
				// progress is reset. Any other track has only its cached progress reset, which
				// needs the cache service. The list is redrawn only when something changed.
				case GROUP_RESET_POSITION:
					if (audioService != null && playlist != null) {
						boolean changed;
						boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
						if (isCurrentPlaylist && playlist.isCurrentIndex(trackIndex)) {
							audioService.trackIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
							}
							changed = true;
						} else if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
							changed = true;
						} else {
							changed = false;
						}

						if (changed) {
							RecyclerView.Adapter adapter = trackList.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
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

	/**
	 * View references looked up lazily by the setter helpers; onStop drops the title and seek bar
	 * references.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
    private ImageButton pauseButton;
	private TextView trackTitleView;
	private Toast toast = null;
	/**
	 * Both colours start equal; applyThemeColors replaces them from the theme or the toolbar
	 * swatch.
	 */
	private int iconColor = 0xDFFFFFFF;
	private int activeIconColor = 0xDFFFFFFF;
	/**
	 * -1 means no permission request is pending; the same holds for pendingItemIndex.
	 */
	private int pendingPermissionRequest=-1;

	/**
	 * Display rotation read in onCreate; -1 until read.
	 */
	private int rotation=-1;

	@Override
	public void onItemClick(int position) {
		if (position >= 0) {
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Checks in order: external storage mounted, playlist present, valid index, non-live item, and
	 * telephony when a ringtone is asked for. Only then is SetRingtoneService started with the
	 * item, the playlist folder and the type; its outcome comes back to SetRingtoneReceiver.
	 */
	private void setRingtoneFor(int itemIndex, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
				if (item != null) {
					if (item.type.isLive()) {
						// Live stream
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						// Don't set ringtone on Wi-Fi-only device
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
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
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three RingtoneManager types to display names and throws for any other value; every
	 * caller here passes one of the three.
	 */
	private String getRingtoneTypeName(int type) {
		String result;
		switch (type) {
			case RingtoneManager.TYPE_ALARM:
				result = getString(R.string.alarm_sound);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				result = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_RINGTONE:
				result = getString(R.string.ringtone);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return result;
	}

	/**
	 * An accent of -1 falls back to the toolbar theme's primary colour, and a theme that does not
	 * resolve (0) keeps the previous iconColor. The derived colour comes from getInactiveColor
	 * when the theme resolves and equals iconColor otherwise. Transport buttons and texts take
	 * iconColor, the shuffle and repeat indicators the derived one until their update methods
	 * recolour them per mode.
	 */
	private void applyThemeColors(int accentColor) {
		if (accentColor != -1)
			this.iconColor = accentColor;
		else {
			int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (themeId != 0)
				this.iconColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
		}
		this.activeIconColor = iconColor;
		int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (themeId != 0)
			this.activeIconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), iconColor);

        ImageView playIcon = (ImageView)findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(iconColor);
        }

        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(iconColor);
        }


        ImageView prevIcon = (ImageView)findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIcon = (ImageView)findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

		ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			shuffleIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			repeatIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}

        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(iconColor);
        }
    }

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio258619_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the which argument; back or
	 * an outside touch reaches the cancel listener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(Audio258619.this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Receives the ringtone service's success and error broadcasts between onStart and onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev540217.app739743.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev540217.app739743.SetRingtoneService.ERROR".equals(action)) {
			}
		}

	}

	/**
	 * Hands the new playlist to the service, keeping the service's current track
	 * when the service is playing the same playlist.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// The receiver sets playlist to the new list before calling, so the match test compares
		// the service's list with that new list. A non-matching list that is not the same playlist
		// returns without touching the service.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {
				Playlist.checkState();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist))
						return;

					// Saved playlist is currently being played
					int serviceCurrentItemIndex = servicePlaylist.getCurrentIndex();
					// When the service's index is -1 or points at another track than the one it
					// plays, the playing item is looked up in the new list by item, then by URI.
					// Example: index -1 with the playing URI at row 6 of the new list gives 6.
					if (serviceCurrentItemIndex == -1
							|| !AudioItem.areSameTrack(servicePlaylist.getItem(serviceCurrentItemIndex), audioService.getCurrentItem())) {
						// Transfer service's current item to new service playlist
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							serviceCurrentItemIndex = newPlaylist.indexOf(currentItem);
							if (serviceCurrentItemIndex == -1) {
								serviceCurrentItemIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							serviceCurrentItemIndex = -1;
						}
					}

					// Don't reject valid service position
					if (newPlaylist.isValidIndex(serviceCurrentItemIndex))
						newPlaylist.setCurrentIndex(serviceCurrentItemIndex);
				}
				// The new list takes over the service's playback state before it is handed over.
				newPlaylist.playerState = audioService.getPlaybackState();
			}

			// When the service had no list, the new one is handed over without any index transfer.
			audioService.setPlaylist(newPlaylist);
			audioService.trackIndex = 0;
		}
	}

	/**
	 * Turns manager broadcasts into screen updates; registered in onStart and removed in onStop.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev540217.app739743.Audio258619.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before playlist is replaced, since afterwards the comparison would be
				// made against the new list.
				boolean usingServicePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedPlaylistMode();
				// The loaded list sits in the manager's static slot; a null slot leaves the screen
				// unchanged.
				Playlist savedPlaylist = Audio258619_PlaylistManager.getCurrentPlaylist();
				if (savedPlaylist != null) {
					playlist = savedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();

					updateShuffleIndicator(getSavedPlaylistMode());
					updateRepeatIndicator(getSavedRepeatMode());

					// Saves the loaded list back through the manager.
					savePlaylist();

					// A service that had no list, or was playing the old one, is given the loaded
					// list.
					if (usingServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.trackIndex = 0;
					}

					updateSeekBar();

					if (audioService != null && isCurrentPlaylistPlaying()) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							if (blinker != null)
								blinker.start();
						}
					}
				}
			} else if ("com.mivorio.dev540217.app739743.Audio258619.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A list that could not be loaded triggers a fresh expansion.
				expandPlaylist();
			} else if ("com.mivorio.dev540217.app739743.Audio258619.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as the loaded case, but without a save, since the expand request
				// asked the manager to save, and without a seek bar refresh. The spinner stops
				// even when the slot is empty.
				boolean usingServicePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedPlaylistMode();
				Playlist savedPlaylist = Audio258619_PlaylistManager.getCurrentPlaylist();
				if (savedPlaylist != null) {
					playlist = savedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();

					updateShuffleIndicator(getSavedPlaylistMode());
					updateRepeatIndicator(getSavedRepeatMode());

					if (usingServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.trackIndex = 0;
					}
				}
				stopRefreshAnimation();
			} else if ("com.mivorio.dev540217.app739743.Audio258619.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev540217.app739743.Audio258619.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra holds a PlaylistStatus name and valueOf throws on anything
				// else; only ERROR_EXPANDING changes the screen, by stopping the spinner.
				String statusString = intent.getStringExtra("com.mivorio.dev540217.app739743.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Mirrors service broadcasts into the controls and the list. Registered in onStart and removed
	 * in onStop.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Ignore broadcasts if track is not currently playing
			if (isCurrentPlaylistPlaying()) {

				if ("com.mivorio.dev540217.app739743.broadcast.STATE_CHANGED".equals(action)) {
					// The STATE extra must hold a PlaybackState name; valueOf throws otherwise.
					String state = intent.getStringExtra("com.mivorio.dev540217.app739743.extra.STATE");
					intent.getIntExtra("com.mivorio.dev540217.app739743.extra.PLAYER_TYPE", 0);
					AudioService.PlaybackState audioState = AudioService.PlaybackState.valueOf(state);

					switch (audioState) {
						// Preparing shows the new title and the pause button, stops blinking and
						// resets progress to 0:00.
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							if (blinker != null && currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}

							if (seekBar != null) seekBar.setProgress(0);
							setCurrentTimeText("0:00");

							break;
						case Playing:
							updateSeekBar();
							updatePlayPauseButtons(true);
							if (blinker != null && currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;
						// Paused shows Play and starts blinking the time.
						case Paused:
							updatePlayPauseButtons(false);
							if (blinker != null)
								blinker.start();

							break;
						// Stopped resets progress and blanks the title unless it already reads
						// no_track.
						case Stopped:
							if (seekBar == null)
								seekBar = (SeekBar) findViewById(R.id.seekbar);

							if (seekBar != null) seekBar.setProgress(0);

							setCurrentTimeText("0:00");

							updatePlayPauseButtons(false);
							if (blinker != null && currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}

							if (statusText != null && !statusText.equals(getString(R.string.no_track)))
								setTrackTitle("");
							break;
						default:
							break;
					}

					// Every state change redraws the rows.
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();

				} else if ("com.mivorio.dev540217.app739743.broadcast.POSITION_CHANGED".equals(action)) {

					// Progress follows the SEEK_POSITION extra, defaulting to 0.
					if (seekBar != null) {
						int seekPosition = intent.getIntExtra("com.mivorio.dev540217.app739743.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					}

				} else if ("com.mivorio.dev540217.app739743.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					// Empty text becomes no_track. When the service is stopped and the title does
					// not already read no_track, the new text is replaced by an empty string.
					String nowPlayingText = intent.getStringExtra("com.mivorio.dev540217.app739743.extra.NOW_PLAYING_TEXT");

					if (nowPlayingText == null || nowPlayingText.length() == 0)
						nowPlayingText = getString(R.string.no_track);
					else if (audioService != null
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							nowPlayingText = "";
					}

					setTrackTitle(nowPlayingText);

				} else if ("com.mivorio.dev540217.app739743.broadcast.TRACK_CHANGED".equals(action)) {
					//nothing to do here at this point

				} else if ("com.mivorio.dev540217.app739743.broadcast.ERROR".equals(action)) {
					// Service errors take the title line when a message is present.
					String message = intent.getStringExtra("com.mivorio.dev540217.app739743.extra.ERROR_MESSAGE");

					if (message != null)
						setTrackTitle(message);
				}
			}
		}

	}

	/**
	 * Below Android M no runtime grant is needed, so this is always true there.
	 */
	private boolean canWriteSettings() {
		boolean mayWriteSettings = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
		return mayWriteSettings;
	}

	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		// pendingItemIndex holds the track index, not a RingtoneManager type; the request
		// code carries the type. Both are reset to -1 whenever the request ends.
		pendingPermissionRequest = requestCode;
		pendingItemIndex = trackIndex;
		// Positive opens the system write-settings screen for this package, and onActivityResult
		// continues the chain. Negative, any other button and cancel all clear the pending pair.
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:" + "com.mivorio.dev540217.app739743"));
								startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionRequest = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingItemIndex = -1;
					}
				});
	}

	/**
	 * Records the request first so every branch can still find it. If storage is not granted, it
	 * shows a rationale dialog or asks directly, and the answer arrives in
	 * onRequestPermissionsResult. If granted, it dispatches now: code 1 sets a ringtone, 2 a
	 * notification sound, 3 an alarm sound, then the pair is cleared.
	 */
	private void requestStoragePermission(int requestCode, int trackIndex) {
		pendingPermissionRequest = requestCode;
		pendingItemIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// The request code is read from the field, which holds the
										// code stored above unless something cleared it.
										ActivityCompat.requestPermissions(Audio258619.this,
												new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingPermissionRequest);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingPermissionRequest = -1;
										pendingItemIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								pendingPermissionRequest = -1;
								pendingItemIndex = -1;
							}
						});
			} else {
				// No explanation needed, we can request the permission.

				ActivityCompat.requestPermissions(this,
						new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			switch (requestCode) {
				case REQUEST_RINGTONE_STORAGE_PERMISSION:
					setRingtoneFor(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_NOTIFICATION_STORAGE_PERMISSION:
					setRingtoneFor(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_ALARM_STORAGE_PERMISSION:
					setRingtoneFor(pendingItemIndex, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingPermissionRequest = -1;
			pendingItemIndex = -1;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case REQUEST_RINGTONE_STORAGE_PERMISSION:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					setRingtoneFor(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case REQUEST_NOTIFICATION_STORAGE_PERMISSION:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					setRingtoneFor(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case REQUEST_ALARM_STORAGE_PERMISSION:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					setRingtoneFor(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingPermissionRequest = -1;
		pendingItemIndex = -1;
	}

	/**
	 * Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)", then a
	 * space and the URI when shareable, all wrapped in the listening_to format. With no title only
	 * the URI, or an empty string, is used, and a null track wraps an empty string.
	 */
	private String describeNowPlaying(AudioItem track) {
		String currentText = "";
		if (track != null) {
			currentText = track.title;
			if (currentText != null && currentText.length() > 0) {
				String artistName = track.artist;
				String albumName = track.album;
				String year = track.year;
				boolean hasArtist = artistName != null && artistName.length() > 0;
				boolean hasAlbum = albumName != null && albumName.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// The parentheses appear only when at least one of artist, album or year is
				// non-empty, with the present parts joined by ", ".
				if (hasArtist || hasAlbum || hasYear) {
					currentText += " (";

					if (hasArtist) {
						currentText += artistName;
						if (hasAlbum) {
							currentText += ", " + albumName;
						}
						if (hasYear) {
							currentText += ", " + year;
						}
					} else if (hasAlbum) {
						currentText += albumName;
						if (hasYear)
							currentText += ", " + year;
					} else if (hasYear) {
						currentText += year;
					}
					currentText += ")";
				}
				if (track.hasShareableUri()) {
					if (currentText.length() > 0)
						currentText += " ";
					currentText += track.uri;
				}
			} else {
				// No title, use song file as title
				currentText = track.uri == null || track.uri.length() == 0
						? ""
						: track.uri;
			}
		}

		currentText = getString(R.string.listening_to, currentText);
		return currentText;
	}

	/**
	 * Marks the row current in the local list and reads the item from the adapter. With an item
	 * and a service, the list is handed over with autoplay off and a play intent carries the
	 * index. When not bound, it binds with that intent; when bound, it redraws the seek bar.
	 * Without a service only the index changes.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null)
			playlist.setCurrentIndex(trackIndex);

		AudioListAdapter adapter = (AudioListAdapter)trackList.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.trackIndex = 0;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev540217.app739743.extra.TRACK_INDEX", trackIndex);
				startService(intent);

				// See onServiceConnected(), which will update the track name
				// once the service launches
				trackTitleView = null;

				if (!serviceBound) {
					serviceBinding = true;
					bindService(intent, serviceConnection, BIND_AUTO_CREATE);
				} else {
					updateSeekBar();
				}
			}
		}
	}

	/**
	 * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE reports false.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		boolean telephony = telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		return telephony;
	}

	/**
	 * statusText is updated even when no title view exists, so the text still survives recreation.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);

		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	private void setCurrentTimeText(String timeText) {
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);

		if (currentTimeView != null)
			currentTimeView.setText(timeText);
	}

	private void setTotalTimeText(String timeText) {
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);

		if (totalTimeView != null)
			totalTimeView.setText(timeText);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

	@Override
    protected boolean isToolbarEnabled() {
        return true;
    }

	@Override
    protected boolean isDetailActivity() {
        return false;
    }

	@Override
    protected void onToolbarSwatchReady(int titleColor, int accentColor) {
		if (titleColor != -1) {
			this.toolbarColor = titleColor;

			// Set music controls background
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null)
				controls.setBackgroundColor(toolbarColor);
		}

	    applyThemeColors(accentColor);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return sParentChecker.isReachable(this, "material");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {

			case REQUEST_WRITE_SETTINGS_PERMISSION:

				if (canWriteSettings()) {
					if (pendingPermissionRequest != -1 && pendingItemIndex != -1)
						requestStoragePermission(pendingPermissionRequest, pendingItemIndex);
				} else {
					pendingPermissionRequest = -1;
					pendingItemIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.trackIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev540217.app739743.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev540217.app739743.extra.PLAYER_TYPE", 0);
					startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();

				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				if (isCurrentPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isCurrentPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggles between the two modes; any mode other than SEQUENTIAL switches back to
				// SEQUENTIAL.
				Playlist.ShuffleMode shuffleMode = getSavedPlaylistMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}

			} else if (id == R.id.indicator_repeat) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
				// step.
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();

				switch (repeatMode) {

					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	/**
	 * Background pass that reconciles cache entries with the files on disk and the service's
	 * playback. The activity field must be set before execute. The result is a Boolean telling
	 * whether any entry changed, and onPostExecute redraws the list only then.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio258619 activity;

		protected final Object doInBackground(Object[] params) {
			boolean modified = false;
			// Without a playlist or a bound cache service the pass reports no change.
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean storageAvailable = CacheSettings.isStorageAvailable();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					boolean usingServicePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service is not playing this list, an empty item stands in for its
					// current track in the comparisons below.
					AudioItem serviceCurrentItem = usingServicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					// Each loop stops early once the task is cancelled, and the result reports
					// whatever changed so far.
					for (int i = 0, n = activity.playlist.size(); i < n && !isCancelled(); ++i) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							boolean serviceTrack = audioItem.isSameTrack(serviceCurrentItem);

							// Look in cache
							CacheItem cacheItem = activity.audioCacheService.contains(uri)
									? activity.audioCacheService.getItem(uri) : null;

							boolean foundOnDisk = false;
							if (cacheItem != null) {
								// An entry marked downloaded loses the mark when storage is
								// unavailable, the URI is empty or its file is missing.
								if (cacheItem.downloaded) {
									foundOnDisk = storageAvailable
											&& activity.audioCacheService != null
											&& uri != null
											&& uri.length() > 0
											&& new File(activity.audioCacheService.getFilePath(uri)).exists();
									if (!foundOnDisk) {
										activity.audioCacheService.setDownloaded(uri, false);
										modified = true;
									}
								}

								CacheItem.Status status = cacheItem.status;
								// Queued entries start downloading, without autoplay, when
								// auto-download is on and the item is downloadable and not live.
								if (status == CacheItem.Status.QUEUED && autoDownload) {
									if (audioItem.isDownloadable() && !audioItem.type.isLive()) {
										activity.audioCacheService.download(audioItem.uri, false, false);
									}
								} else if ((status == CacheItem.Status.PLAYING
										|| status == CacheItem.Status.STREAMING)
										&& (!usingServicePlaylist || !serviceTrack)) {
									// An entry still marked playing or streaming that is not the
									// service's current track of this list is reset to stopped.
									activity.audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
									modified = true;
								}
							}

							// The service's current track takes its status from the service:
							// streaming or playing while it plays, paused while paused.
							if (usingServicePlaylist && serviceTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(uri, CacheItem.Status.STREAMING);
										modified = true;
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.Status.PLAYING);
										modified = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(uri, CacheItem.Status.PAUSED);
									modified = true;
								}
							}
						}
					}
				} else {
					// Without an audio service only the on-disk check runs.
					for (int i = 0, n = activity.playlist.size(); i < n && !isCancelled(); ++i) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;

							// Look in cache
							CacheItem cacheItem = activity.audioCacheService.contains(uri)
									? activity.audioCacheService.getItem(uri) : null;

							if (cacheItem != null && cacheItem.downloaded) {
								boolean foundOnDisk = storageAvailable
										&& activity.audioCacheService != null
										&& uri != null
										&& uri.length() > 0
										&& new File(activity.audioCacheService.getFilePath(uri)).exists();
								if (!foundOnDisk) {
									activity.audioCacheService.setDownloaded(uri, false);
									modified = true;
								}
							}
						}
					}
				}
			}
			// Boxed so the untyped AsyncTask can carry the flag to onPostExecute.
			return new Boolean(modified);
		}

		protected final void onCancelled() {
		}

		protected final void onPostExecute(Object result) {
			// The result is always the Boolean built in doInBackground.
			boolean modified = (Boolean)result;
			if (!Audio258619.CacheSyncTask.this.isCancelled() && modified) {
				if (Audio258619.CacheSyncTask.this.activity.trackList != null) {
					RecyclerView.Adapter adapter = Audio258619.CacheSyncTask.this.activity.trackList.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}
	}


	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog d;
		switch (id) {
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);

				// Cancelling the progress dialog stops the running task and forgets the item, so a
				// recreation does not fetch it again.
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public final void onCancel(DialogInterface dialog) {
						if (Audio258619.this.trackInfoLoader != null) {
							Audio258619.this.trackInfoLoader.cancel(true);
							Audio258619.this.trackInfoLoader = null;
                            Audio258619.this.trackInfoItem = null;
                            Audio258619.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
					}
				});

				d = progress;
				break;
			case DIALOG_TRACK_INFO_ID:
				// OK and cancel both clear showingTrackInfo, so the saved state records the dialog
				// as closed.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						});

				d = builder.create();
				break;
			default:
				d = super.onCreateDialog(id);
				break;
		}

		return d;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO_ID) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					// An empty title shows the track_has_no_title text.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistHeading = (View) trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = (View) trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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

				View albumHeading = (View) trackInfoView.findViewById(R.id.album_heading);
				View albumLine = (View) trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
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

				View yearHeading = (View) trackInfoView.findViewById(R.id.year_heading);
				View yearLine = (View) trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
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

				View shoutcastHeading = (View) trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = (View) trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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

				View descriptionHeading = (View) trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = (View) trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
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
						// The restore is posted so it runs after the dialog has laid out its text.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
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
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// No pending item, for example a progress dialog restored with nothing to fetch, just
			// removes the dialog.
			final AudioItem item = trackInfoItem;
			if (item != null) {
				// Live items fetch stream statistics, except for the URI last marked bad, which is
				// shown at once with empty statistics.
				if (item.type.isLive()) {
                    // Live stream: skip the request for the URI recorded as bad
                    if (isHtmlChanged(item.uri)) {
						trackInfoItem = item; // Keep a reference to currently loading item, for rotation
                        AudioCallbacks.ResultListener listener = new AudioCallbacks.ResultListener() {
							// Errors are handled on the UI handler: they drop the pending item,
							// stop the loader and close the progress dialog, leaving the current
							// screen as it was. Codes -1 and -3 first mark the URI as bad.
							public final void onError(String uri, int code) {
								if (code == -1 || code == -3)
									lastBadHtml = uri;
								if (uiHandler != null) {
									uiHandler.post(new Runnable() {
										public final void run() {
											trackInfoItem = null;
											if (trackInfoLoader != null) {
												trackInfoLoader.cancel(true);
												trackInfoLoader = null;
												// Stay in current view
											}
											removeDialog(DIALOG_GETTING_TRACK_INFO);
										}
									});
								}
							}

							// A null result goes through onError with code 0, which marks no URI
							// as bad.
							public final void onTrackInfo(TrackInfo trackInfo) {
								if (trackInfo != null) {
									showTrackInfo(item, trackInfo);
								} else {
									onError(null, 0);
								}
							}
						};
						ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
						trackInfoLoader = task;
						task.execute(new String[] { item.uri });
                    } else {
						showTrackInfo(item, TrackInfo.empty());
                    }
                } else {
                    // Regular track
					trackInfoItem = item; // Keep a reference to currently loading item, for rotation

	                // Regular tracks fetch file metadata; errors post the same cleanup as the live
	                // path.
	                AudioInfoListener listener = new AudioInfoListener() {
		                public final void onError() {
							if (uiHandler != null) {
								uiHandler.post(new Runnable() {
									public final void run() {
										trackInfoItem = null;
										if (trackInfoLoader != null) {
											trackInfoLoader.cancel(true);
											trackInfoLoader = null;
											// Stay in current view
										}
										removeDialog(DIALOG_GETTING_TRACK_INFO);
									}
								});
							}
		                }

		                // Metadata fills artist, album and year, leaves the statistics empty and
		                // opens the info dialog in place of the progress one.
		                public final void onMetadata(final TrackMetadata metadata) {
							if (metadata != null)
								{ trackInfoLoader = null; trackInfoItem = null; removeDialog(DIALOG_GETTING_TRACK_INFO); trackInfoTitle = item.title; trackInfoArtist = metadata.artist; trackInfoAlbum = metadata.album; trackInfoYear = metadata.year; trackInfoShoutcast = ""; trackInfoDescription = item.description; trackInfoScrollY = 0; showingTrackInfo = true; showDialog(DIALOG_TRACK_INFO_ID); }
							else
								onError();
		                }
	                };

	                // Assets are opened relative to the playlist folder when it is set and
	                // non-empty.
	                if (item.isAsset()) {
						AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
						trackInfoLoader = task;
                        try {
	                        String file = item.uri;
	                        if (playlist != null && playlist.folder != null && !"".equals(playlist.folder))
		                        file = playlist.folder + "/" + file;

	                        AssetFileDescriptor afd = getAssets().openFd(file);
							task.execute(new AssetFileDescriptor[] { afd });
                        } catch(IOException e) {
                            // When the asset cannot be opened, the task never starts and the
                            // progress dialog is removed.
                            e.printStackTrace();
							trackInfoLoader = null;
							trackInfoItem = null;
	                        if (uiHandler != null)
		                        uiHandler.post(new Runnable() {
									public final void run() {
										Audio258619.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
									}
								});
                        }
                    } else {
						// Any other item goes to the remote task with its URI.
						RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
						trackInfoLoader = task;
						task.execute(new String[] { item.uri });
                    }
                }
			} else {
				if (uiHandler != null)
					uiHandler.post(new Runnable() {
						public final void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
			}
		}
	}

	/**
	 * Dialog ids used with showDialog, removeDialog and the dialog callbacks.
	 */
	private static final int DIALOG_TRACK_INFO_ID = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Request codes 1 to 3 serve both as storage permission codes and as markers of which ringtone
	 * type a pending request wants; 50 identifies the return from the write-settings screen.
	 */
	private static final int REQUEST_RINGTONE_STORAGE_PERMISSION=1;
	private static final int REQUEST_NOTIFICATION_STORAGE_PERMISSION=2;
	private static final int REQUEST_ALARM_STORAGE_PERMISSION=3;
	private static final int REQUEST_WRITE_SETTINGS_PERMISSION=50;

	/**
	 * File the playlist manager loads from and saves to for this screen.
	 */
	private static final String AUDIO_PLAYLIST_FILENAME = "Audio258619_playlist.json";

}
