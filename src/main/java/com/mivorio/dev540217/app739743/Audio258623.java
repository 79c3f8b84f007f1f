/*
 * Shows one playlist of tracks and drives its playback through a bound AudioService, with
 * downloads handled by a bound AudioCacheService and list loading, expanding and saving passed to
 * Audio258623_PlaylistManager. onCreate either builds the list from four resource arrays or asks
 * the manager for it. onStart binds both services and registers three broadcast receivers; onStop
 * undoes this and saves an expandable list. Playback broadcasts update the seek bar, title and
 * play/pause buttons only while the service holds this screen's list, and manager broadcasts swap
 * in a new list and pass it to the service. Shuffle and repeat modes live in a shared preferences
 * file and are read back on each use, while pendingType and pendingItemIndex carry a ringtone,
 * notification or alarm choice across the asynchronous settings and storage permission steps.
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

/**
 * The activity is the click listener for the control buttons and the item and context-menu
 * listener for the track adapter, which refreshList builds with this passed three times. Fields
 * that hold views are looked up lazily, and onStop clears some of them, so helpers call
 * findViewById again before using them.
 */
public class Audio258623 extends MivorioActivity
	implements View.OnClickListener,
	AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

	private static boolean firstLaunch = true;
	private static MivorioActivity.ParentChecker appHelper = new MivorioActivity.ParentChecker();
	private int toolbarSwatchColor;
	private String statusText;
	/**
	 * Bound playback service. It is null until serviceConnection delivers it and again after
	 * onDestroy, so every use checks it first.
	 */
	private AudioService audioService;
	private Audio258623.AudioServiceReceiver audioServiceReceiver;
	/**
	 * True from cacheConnection's onServiceConnected until a disconnect or onStop; onStart binds
	 * the cache service only while it is false.
	 */
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private Audio258623.SetRingtoneReceiver setRingtoneReceiver;
	private Audio258623.PlaylistManagerReceiver playlistManagerReceiver;
	private Audio258623.CacheStatusTask cacheStatusTask;
	/**
	 * Content view of the track info dialog (id 2), inflated in onCreateDialog. onPrepareDialog
	 * fills it and onSaveInstanceState reads its scroll position from it.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll of the track info dialog. It is saved in onSaveInstanceState, reapplied
	 * after layout in onPrepareDialog and reset to 0 for each new track.
	 */
	int trackInfoScrollY;
	/**
	 * Texts shown by the track info dialog. They live in fields, not in the dialog, so
	 * onSaveInstanceState can store them and onCreate can restore them before the dialog is
	 * rebuilt; a null or empty value hides that section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; non-null means a fetch is under way. It is saved as
	 * GettingTrackInfo, and onPrepareDialog for dialog 3 reads it to start the fetch.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running info task, kept so that cancelling dialog 3 or onDestroy can cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Uri of the last live stream whose info query returned null. onPrepareDialog does not query
	 * that uri again and shows empty info at once; the value survives restarts under LastBad7Html.
	 */
	volatile String lastBadHtml;
	/**
	 * True when Playlist.isExpandable says the track resources need the playlist manager. It
	 * chooses between loading, expanding and saving through the manager and building the list
	 * directly.
	 */
	private boolean playlistExpandable;
	private boolean refreshPending;
	private boolean configurationRetained;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Set when showRefreshProgress runs before the refresh menu item exists, so that
	 * onCreateOptionsMenu starts the progress later. It is saved across restarts.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps its refresh item; it is set when the playlist is expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * True while dialog 2 is shown. Its OK and cancel handlers clear it, and it is saved so the
	 * dialog state survives a restart.
	 */
	boolean showingTrackInfo;
	/**
	 * The list this screen shows. onServiceConnected and the manager broadcasts replace it, and
	 * the adapter is switched along with it.
	 */
	private Playlist playlist;
	private AudioCacheHandle pendingLoader;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * String resource of the app label used when a share text falls back to the app name; -1 until
	 * onCreate resolves it through AppName.
	 */
	int appLabelRes = -1;
	/**
	 * Request code (1 ringtone, 2 notification, 3 alarm) and playlist index carried across the
	 * asynchronous settings and permission flows. -1 in both means nothing is pending, and each
	 * exit of those flows resets both.
	 */
	private int pendingType = -1;
	private int pendingItemIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast reused by showToast, so a new message replaces the one on screen instead of
	 * queueing behind it.
	 */
	private Toast jumpToast = null;
	/**
	 * Tint for the playback controls and time texts, and for shuffle and repeat when they are
	 * active; iconColor is the tint for inactive indicators. applyThemeColors replaces both from
	 * the theme or the toolbar swatch.
	 */
	private int accentColor = -536870913;
	private int iconColor = -536870913;
	/**
	 * serviceBound turns true in onServiceConnected, and serviceBindStarted marks that bindService
	 * has been called. onStop unbinds when either is set and clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindStarted = false;
	/**
	 * Gates for the context menu entries. Each is checked once when the menu is built and again
	 * when an entry is selected.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Visibility that the next blinker tick applies to the current-time text; it flips on each
	 * tick.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity on the UI thread, so runnables posted to it from task callbacks
	 * change dialogs on that thread.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * On connect, stores the service, refreshes the seek bar and reconciles playlists. A non-empty
	 * service list that isSameAs this one replaces the local object; an empty or absent one
	 * receives this list; a different list is left playing untouched. Without a local playlist,
	 * only the seek bar and the indicators update.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder must be a ServiceBinder; any other binder type throws ClassCastException
			// here.
			Audio258623.this.audioService = (AudioService) ((ServiceBinder) binder).service.get();
			Audio258623.this.serviceBound = true;
			Audio258623.this.updateSeekBar();
			// A paused player shows a blinking time, just as after a Paused broadcast.
			if (Audio258623.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				Audio258623.this.startBlinking();
			}
			if (Audio258623.this.playlist != null && Audio258623.this.audioService != null) {
				Playlist servicePlaylist = Audio258623.this.audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (Audio258623.this.playlist.isSameAs(servicePlaylist)) {
						// The activity now uses the instance the service returned, and the adapter
						// is switched to it as well.
						Audio258623.this.playlist = servicePlaylist;
						Audio258623.this.audioService.trackIndex = 0;
						Audio258623.this.audioService.setAutoPlay(false);
						AudioListAdapter adapter = (AudioListAdapter) Audio258623.this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					Audio258623.this.audioService.setPlaylist(Audio258623.this.playlist);
					Audio258623.this.audioService.trackIndex = 0;
					Audio258623.this.audioService.setAutoPlay(false);
				}
				if (Audio258623.this.refreshPending) {
					Audio258623.this.playTrack(0);
					Audio258623.this.refreshPending = false;
				}
			}
			// The indicators are read back from the stored preferences, not from either playlist.
			Audio258623.this.updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			Audio258623.this.serviceBound = false;
		}
	};
	/**
	 * Binding the cache service also tells it which file to save its state to once it is idle; a
	 * disconnect drops the bound flag and the pending loader.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			Audio258623.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
			Audio258623.this.cacheServiceBound = true;
			Audio258623.this.audioCacheService.saveWhenIdle("Audio258623_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			Audio258623.this.cacheServiceBound = false;
			Audio258623.this.pendingLoader = null;
		}
	};
	/**
	 * Each tick flips the current-time text between visible and invisible. startBlinking and
	 * stopBlinking drive it while the player is paused.
	 */
	private BlinkHandler blinker = new BlinkHandler(new Runnable() {
		@Override
		public final void run() {
			if (Audio258623.this.currentTimeView != null) {
				if (Audio258623.this.blinkVisible) {
					Audio258623.this.currentTimeView.setVisibility(View.VISIBLE);
				} else {
					Audio258623.this.currentTimeView.setVisibility(View.INVISIBLE);
				}
				Audio258623.this.blinkVisible = !Audio258623.this.blinkVisible;
			}
		}
	});
	/**
	 * Refreshes the seek bar and time text once, then reposts itself after 1000 ms only while the
	 * service reports playing, so the loop ends by itself on pause or stop. updateSeekBar starts
	 * it.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (Audio258623.this.audioService != null) {
				if (Audio258623.this.seekBar != null) {
					int pos = Audio258623.this.audioService.getPosition();
					// -1 means the service has no position; the time text then shows 0:00.
					if (pos != -1) {
						Audio258623.this.seekBar.setProgress(pos);
						Audio258623.this.setCurrentTime(getTimeText(pos));
					} else {
						Audio258623.this.seekBar.setProgress(pos);
						Audio258623.this.setCurrentTime("0:00");
					}
					if (Audio258623.this.audioService.isPlaying()) {
						Audio258623.this.seekBar.postDelayed(Audio258623.this.progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Builds the share line for one item. With a title, whichever of artist, album and year exist
	 * are added in parentheses, comma separated and in that order: title Song, artist A, no album,
	 * year 1999 gives Song (A, 1999). A shareable uri is appended after a space. Without a title,
	 * only the uri is used, or an empty string. The result always passes through the listening_to
	 * format, the empty case included.
	 */
	private String buildShareText(AudioItem item) {
		String text;
		if (item != null) {
			text = item.title;
			if (text != null && text.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					String details = text + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasAlbum) {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasYear) {
						details = details + year;
					}
					text = details + ")";
				}
				if (item.hasShareableUri()) {
					if (text.length() > 0) {
						text = text + " ";
					}
					text = text + item.uri;
				}
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					text = item.uri;
				} else {
					text = "";
				}
			}
		} else {
			text = "";
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Records the pending action, then either goes straight to setRingtone or starts the
	 * permission request. onRequestPermissionsResult finishes the asynchronous path using the same
	 * request code.
	 */
	private void checkStoragePermission(int requestCode, int index) {
		this.pendingType = requestCode;
		this.pendingItemIndex = index;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			// When a rationale is due, the request goes through a confirm dialog; declining or
			// cancelling it clears the pending pair, so no stale action runs later.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio258623.this,
										new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio258623.this.pendingType);
								break;
							default:
								Audio258623.this.pendingType = -1;
								Audio258623.this.pendingItemIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						Audio258623.this.pendingType = -1;
						Audio258623.this.pendingItemIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
			}
		} else {
			// Request codes 1, 2 and 3 map to ringtone types 1, 2 and 4.
			// onRequestPermissionsResult uses the same mapping, and these are the only types
			// getRingtoneTypeName accepts.
			switch (requestCode) {
				case 1:
					setRingtone(index, 1);
					break;
				case 2:
					setRingtone(index, 2);
					break;
				case 3:
					setRingtone(index, 4);
					break;
				default:
					break;
			}
			this.pendingType = -1;
			this.pendingItemIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing maxAge in
	 * milliseconds. The result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast at
	 * PlaylistManagerReceiver, and the second leads to expandPlaylist.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.mivorio.dev540217.app739743.Audio258623.PlaylistManager.action.LOAD", null,
				this, Audio258623_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev540217.app739743.PlaylistManager.extra.FILENAME", "Audio258623_playlist.json");
		intent.putExtra("com.mivorio.dev540217.app739743.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Fills the dialog fields from live-stream info. TrackInfo.empty() is compared by identity and
	 * treated like null, giving the title only and no stream block. A non-empty song title follows
	 * the item title after a blank line. Artist, album and year are always blanked, so values from
	 * an earlier file lookup do not show.
	 */
	private void fillTrackInfo(AudioItem item, TrackInfo info) {
		if (info != null && info != TrackInfo.empty()) {
			String eol = System.getProperty("line.separator");
			if (info.getSongTitle().length() > 0) {
				this.trackInfoTitle = item.title + eol + eol + info.getSongTitle();
			} else {
				this.trackInfoTitle = item.title;
			}
			// Five lines: online or offline, current and unique listeners, peak listeners, maximum
			// listeners and bitrate, joined by the platform line separator.
			this.trackInfoShoutcast = new StringBuilder()
					.append(info.online != 0
					? getString(R.string.metadata_status_online)
					: getString(R.string.metadata_status_offline))
					.append(eol)
					.append(getString(R.string.metadata_current_listeners,
					Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(eol)
					.append(getString(R.string.metadata_peak_listeners,
					Integer.valueOf(info.peakListeners))).append(eol)
					.append(getString(R.string.metadata_max_listeners,
					Integer.valueOf(info.maxListeners))).append(eol)
					.append(getString(R.string.metadata_bitrate,
					Integer.valueOf(info.bitrate))).toString();
		} else {
			this.trackInfoTitle = item.title;
			this.trackInfoShoutcast = "";
		}
		this.trackInfoArtist = "";
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";
		this.trackInfoDescription = item.description;
	}

	/**
	 * Called when a live-stream query ends. The task and item are cleared at once, so
	 * onSaveInstanceState no longer records a fetch in progress. The dialog swap is posted to the
	 * handler so it runs on the UI thread.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo info) {
		this.trackInfoTask = null;
		this.trackInfoItem = null;
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public final void run() {
					// Progress dialog 3 is removed, not only dismissed, so the next request builds
					// a fresh one. showDialog(2) then runs onPrepareDialog, which reads the fields
					// just filled.
					Audio258623.this.removeDialog(3);
					Audio258623.this.fillTrackInfo(item, info);
					Audio258623.this.trackInfoScrollY = 0;
					Audio258623.this.showingTrackInfo = true;
					Audio258623.this.showDialog(2);
					Audio258623.this.isDifferentFromLastBad(item.uri);
				}
			});
		}
	}

	/**
	 * SEQUENTIAL resets the icon and uses the inactive tint; SHUFFLE only changes the tint to the
	 * accent and keeps the current drawable.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (mode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					button.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies a shuffle mode to the activity's list and the service's list, updates the indicator,
	 * stores the mode name under PLAYLIST_MODE and optionally shows a toast.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage) {
		if (this.playlist != null) {
			this.playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}
		Playlist playlist;
		if (this.audioService != null) {
			playlist = this.audioService.getPlaylist();
		} else {
			playlist = null;
		}
		// The service list gets the mode too. It is shuffled only when hasSameTracks does not
		// match the activity's list, or there is no activity list, so a list already shuffled
		// above is not shuffled a second time.
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !playlist.hasSameTracks(this.playlist) : true)) {
				playlist.shuffle();
			}
		}
		this.updateShuffleIndicator(mode);
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev540217.app739743.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit returns only after the write, so a loadShuffleMode call right after this
				// sees the new mode.
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			this.showToast(toastMessage);
		}
	}

	/**
	 * OFF shows the plain repeat icon with the inactive tint, ONE_TRACK the repeat-one icon in the
	 * accent color, and ALL_TRACKS the plain icon in the accent color; any other value falls back
	 * to the OFF look.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			switch (mode) {
				case OFF:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					view.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					view.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Pushes the repeat mode to the service and to the activity's list, then works like
	 * setPlaylistMode: indicator, REPEAT_MODE preference and optional toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(mode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = mode;
		}
		this.updateRepeatIndicator(mode);
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev540217.app739743.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			this.showToast(toastMessage);
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by which == BUTTON_POSITIVE. The
	 * back key or a touch outside goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Exactly one of play and pause is visible; the other is GONE. Pause appears only while
	 * playing and while this activity's playlist is the one in the service. Playback from another
	 * list shows play here.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = playing && isCurrentPlaylistPlaying();
		if (this.playButton == null) {
			this.playButton = (ImageButton) findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (showPause) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (showPause) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True only when the cache service is bound, the uri is non-empty and a file exists at the
	 * cache's path for that uri.
	 */
	private boolean isCached(String uri) {
		return this.audioCacheService != null && uri != null && uri.length() > 0
				&& new File(this.audioCacheService.getFilePath(uri)).exists();
	}

	/**
	 * False for a null uri; otherwise true unless the uri equals lastBadHtml.
	 */
	private boolean isDifferentFromLastBad(String uri) {
		return uri != null && !uri.equals(this.lastBadHtml);
	}

	private static String getTimeText(int msecs) {
		return TimeFormatter.format(msecs);
	}

	/**
	 * Used when writing system settings is not allowed, which canWriteSettings reports only on API
	 * 23 and later. OK opens the system write-settings screen for this package with request code
	 * 50, and onActivityResult picks up the pending pair from there. Any other button, or
	 * cancelling, clears the pair.
	 */
	private void requestWriteSettingsPermission(int requestCode, int index) {
		this.pendingType = requestCode;
		this.pendingItemIndex = index;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						{
							Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
							intent.setData(Uri.parse("package:com.mivorio.dev540217.app739743"));
							Audio258623.this.startActivityForResult(intent, 50);
							break;
						}
					default:
						{
							Audio258623.this.pendingType = -1;
							Audio258623.this.pendingItemIndex = -1;
							break;
						}
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				Audio258623.this.pendingType = -1;
				Audio258623.this.pendingItemIndex = -1;
			}
		});
	}

	/**
	 * Hands a newly loaded or expanded list to the service while keeping its place. If the service
	 * holds a list that neither matches the activity's list nor isSameAs the new one, the method
	 * returns and the service keeps what it plays. A null service or a null new list does nothing.
	 */
	private void applyPlaylist(Playlist newPlaylist) {
		if (this.audioService != null && newPlaylist != null) {
			Playlist current = this.audioService.getPlaylist();
			if (current != null) {
				Playlist.checkState();
				if (!current.matches(this.playlist)) {
					if (!current.isSameAs(newPlaylist)) {
						return;
					}
					// Finds the current track's index in the new list. The service list's own
					// index is used while it still points at the playing item; otherwise the new
					// list is searched by item, then by uri. Example: the service plays an item at
					// index 4 and the expanded list holds it at 6, so indexOf returns 6 and that
					// becomes current. An index of -1 leaves the new list's index unchanged.
					int index = current.getCurrentIndex();
					if (index == -1 || !AudioItem.areSameTrack(current.getItem(index), this.audioService.getCurrentItem())) {
						AudioItem item = this.audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								index = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list carries the service's current playback state before the service
				// receives it.
				newPlaylist.playerState = this.audioService.getPlaybackState();
			}
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.trackIndex = 0;
		}
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (this.jumpToast == null) {
				this.jumpToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.jumpToast != null) {
				this.jumpToast.setText(message);
				this.jumpToast.show();
			}
		}
	}

	/**
	 * textColor -1 means there is no swatch color. The accent then comes from the primary color of
	 * the toolbar theme and stays unchanged if that attribute resolves to 0. The icon tint is the
	 * theme's inactive variant of the accent. Controls and time texts get the accent; shuffle and
	 * repeat get the inactive tint until their own update methods recolor them.
	 */
	private void applyThemeColors(int textColor) {
		if (textColor == -1) {
			int themeAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (themeAttr != 0) {
				this.accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeAttr));
			}
		} else {
			this.accentColor = textColor;
		}
		this.iconColor = this.accentColor;
		int themeAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (themeAttr != 0) {
			this.iconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeAttr), this.accentColor);
		}
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView title = (TextView) findViewById(R.id.track_title);
		if (title != null) {
			title.setTextColor(this.accentColor);
		}
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(this.accentColor);
		}
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(this.accentColor);
		}
	}

	/**
	 * Checks, in order, that external storage is mounted, that a playlist exists, that the index
	 * is valid, that the item is not a live stream, and for type 1 that the device has telephony;
	 * the first failure shows a toast. Otherwise SetRingtoneService gets the item, the playlist
	 * folder and the type, and reports back by broadcast.
	 */
	private void setRingtone(int index, int type) {
		if ("mounted".equals(Environment.getExternalStorageState())) {
			if (this.playlist != null) {
				AudioItem item;
				if (this.playlist.isValidIndex(index)) {
					item = this.playlist.getItem(index);
				} else {
					item = null;
				}
				if (item != null) {
					if (item.type.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG)
								.show();
					} else if (!hasTelephony() && type == 1) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev540217.app739743.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev540217.app739743.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
						intent.putExtra("com.mivorio.dev540217.app739743.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG)
					.show();
		}
	}

	private void setTotalTime(String time) {
		if (this.totalTimeView == null) {
			this.totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (this.totalTimeView != null) {
			this.totalTimeView.setText(time);
		}
	}

	/**
	 * Marks index as current. When the adapter has an item there and the service is known, gives
	 * the service this list and sends its play action with TRACK_INDEX. Without a service, only
	 * the current index moves.
	 */
	private void playTrack(int index) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(index);
		}
		AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
		if ((adapter != null ? adapter.getItem(index) : null) != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.trackIndex = 0;
			this.audioService.setAutoPlay(false);
			Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			intent.putExtra("com.mivorio.dev540217.app739743.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing the cached title view makes the next updateSeekBar fetch the now-playing
			// text again, since it sets the title only when this field is null.
			this.trackTitleView = null;
			if (!this.serviceBound) {
				this.serviceBindStarted = true;
				// Binds with the start intent and BIND_AUTO_CREATE. serviceBindStarted
				// stops onStart from binding a second time before the connection arrives.
				bindService(intent, this.serviceConnection, BIND_AUTO_CREATE);
			} else {
				// Already bound, so the seek bar is refreshed now; no connection callback will
				// arrive to do it.
				this.updateSeekBar();
			}
		}
	}

	private void setCurrentTime(String time) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(time);
		}
	}

	/**
	 * Lowercases the fixed prefix, which gives audio_event.
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Only 1, 2 and 4 are valid and any other value throws, so callers must map request codes to
	 * these types first.
	 */
	private String getRingtoneTypeName(int type) {
		String name;
		switch (type) {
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
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	/**
	 * statusText keeps the shown title for onSaveInstanceState and for the Stopped handling, which
	 * compares it with the no_track string.
	 */
	private void setTrackTitle(String title) {
		this.statusText = title;
		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null) {
			this.trackTitleView.setText(title);
		}
	}

	/**
	 * Asks the manager to rebuild the list from the track resource arrays and save it afterwards.
	 * First it registers with the manager a playlist that carries the storage key, the stored
	 * modes and the owner class, with no tracks added here. The spinner runs until a
	 * PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING status hides it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev540217.app739743.Audio258623.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio258623_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.storageKey = "Audio258623/playlist_739743_540217_258623";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = loadShuffleMode();
		builder.repeatMode = loadRepeatMode();
		builder.ownerClass = getClass().getName();
		Audio258623_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev540217.app739743.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio258623_track_files);
		intent.putExtra("com.mivorio.dev540217.app739743.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio258623_track_titles);
		intent.putExtra("com.mivorio.dev540217.app739743.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio258623_track_descriptions);
		intent.putExtra("com.mivorio.dev540217.app739743.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio258623_track_types);
		intent.putExtra("com.mivorio.dev540217.app739743.PlaylistManager.extra.FILENAME", "Audio258623_playlist.json");
		intent.putExtra("com.mivorio.dev540217.app739743.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshProgress();
	}

	/**
	 * Creates the adapter on first use and otherwise swaps its playlist. It then scrolls to the
	 * row that savePosition stored under listIndex in this activity's own preferences, or to 0 if
	 * none is stored.
	 */
	private void refreshList() {
		if (this.recyclerView != null) {
			if (this.recyclerView.getAdapter() == null) {
				this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist,
						R.layout.audio_list_row_audio258623));
			} else {
				AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(this.playlist);
				}
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				int listIndex = preferences.getInt("listIndex", 0);
				if (this.layoutManager != null) {
					this.layoutManager.scrollToPosition(listIndex);
				}
			}
			if (this.refreshPending && this.playlist != null && this.audioService != null) {
				boolean matches = this.playlist.isSameAs(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || this.audioService.isPaused() && !matches) {
					playTrack(0);
				}
				this.refreshPending = false;
			}
		}
	}

	/**
	 * Reads REPEAT_MODE from the shared preferences file, defaulting to OFF. valueOf either
	 * returns a constant or throws on an unknown name, so the fallbacks below apply only when no
	 * preferences object comes back.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev540217.app739743.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (mode == null) {
			if (this.playlist != null) {
				mode = this.playlist.repeatMode;
			} else if (this.audioService != null) {
				mode = this.audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Works like loadRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev540217.app739743.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (mode == null) {
			if (this.playlist != null) {
				mode = this.playlist.shuffleMode;
			} else if (this.audioService != null) {
				mode = this.audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Stores the first fully visible row for refreshList to restore; -1, returned when no row is
	 * fully visible, is stored as 0. The player state and current track are also stored when a
	 * playlist exists.
	 */
	private void savePosition() {
		if (this.layoutManager != null) {
			int first = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (first == -1) {
				first = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", first);
					if (this.playlist != null) {
						editor.putString("playerState", this.playlist.playerState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True when the service's list isSameAs this activity's, whatever the playback state. It
	 * decides whether broadcasts, seeking and prev/next apply to this screen.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
	}

	/**
	 * Before API 23, writing settings needs no special grant, so it counts as allowed.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Blinking can stop while the text is hidden, so the text is made visible again.
	 */
	private void stopBlinking() {
		if (this.blinker != null && this.currentTimeView != null) {
			this.blinker.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * A missing TelephonyManager counts as telephony being present; only PHONE_TYPE_NONE counts as
	 * absent.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * The refresh item exists only after onCreateOptionsMenu, so an earlier request is deferred
	 * through startProgressWhenReady.
	 */
	private void showRefreshProgress() {
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
			this.startProgressWhenReady = false;
		} else {
			this.startProgressWhenReady = true;
		}
	}

	private void hideRefreshProgress() {
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}
		this.startProgressWhenReady = false;
	}

	private void resetSeekBar() {
		if (this.seekBar == null) {
			this.seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (this.seekBar != null) {
			this.seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * The seek bar is looked up again on each call because onStop clears the field. It is enabled
	 * only while the service holds this list. It then takes the track's duration as its maximum
	 * and the service position as its progress, and starts progressUpdater while playing.
	 */
	private void updateSeekBar() {
		this.seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			if (this.audioService != null && isCurrentPlaylistPlaying()) {
				this.seekBar.setEnabled(true);
				if (this.audioService.hasTrack()) {
					this.seekBar.setMax(this.audioService.getDuration());
					// The title is taken from the service only when the title view was cleared, as
					// after playTrack or onStop.
					if (this.trackTitleView == null) {
						setTrackTitle(this.audioService.getNowPlayingText());
					}
					int pos = this.audioService.getPosition();
					if (pos != -1) {
						this.seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
					} else {
						this.seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = this.audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					} else {
						setTotalTime("0:00");
					}
					if (this.audioService.isPlaying()) {
						this.seekBar.postDelayed(this.progressUpdater, 1000L);
					}
				} else {
					this.seekBar.setProgress(0);
				}
				// A user drag seeks the service only while the service holds this list; the time
				// text follows the drag either way.
				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						if (fromUser && Audio258623.this.audioService != null) {
							if (Audio258623.this.isCurrentPlaylistPlaying()) {
								Audio258623.this.audioService.seekTo(progress);
							}
							Audio258623.this.setCurrentTime(getTimeText(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar) {}

					@Override
					public final void onStopTrackingTouch(SeekBar bar) {}
				});
				updatePlayPauseButtons(this.audioService.isPlaying());
			} else {
				this.seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Registers the activity's list with the manager and asks it to write that list to the JSON
	 * file.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev540217.app739743.Audio258623.PlaylistManager.action.SAVE", null,
				this, Audio258623_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev540217.app739743.PlaylistManager.extra.FILENAME", "Audio258623_playlist.json");
		Audio258623_PlaylistManager.setCurrentPlaylist(this.playlist);
		startService(intent);
	}

	private void startBlinking() {
		if (this.blinker != null) {
			this.blinker.start();
		}
	}

	private void updateModeIndicators() {
		updateShuffleIndicator(loadShuffleMode());
		updateRepeatIndicator(loadRepeatMode());
	}

	@Override
	public final void onItemClick(int index) {
		// Negative indexes are ignored.
		if (index >= 0) {
			playTrack(index);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Menu items carry the action in the group id (6 info, 1 ringtone, 2 notification, 3 alarm, 4
	 * share) and the playlist index in the item id; onContextItemSelected decodes the pair. The
	 * ringtone entry also requires telephony.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index) {
		if (this.playlist != null && this.playlist.isValidIndex(index)) {
			AudioItem item = this.playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (this.ringtoneAllowed && hasTelephony()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (this.notificationAllowed) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (this.alarmAllowed) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (this.shareAllowed) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio258623_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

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
		return appHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 50 returns from the write-settings screen. The result code is not used; the
		// grant is checked again directly, and when it holds and an action is pending, the storage
		// permission step follows.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (this.pendingType != -1 && this.pendingItemIndex != -1) {
					checkStoragePermission(this.pendingType, this.pendingItemIndex);
				}
			} else {
				this.pendingType = -1;
				this.pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			// Play hands this list to the service and asks it to play the list's current index, or
			// 0 when there is no list.
			if (id == R.id.play) {
				if (this.audioService != null) {
					this.audioService.setPlaylist(this.playlist);
					this.audioService.trackIndex = 0;
					Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
					intent.putExtra("com.mivorio.dev540217.app739743.extra.TRACK_INDEX",
							this.playlist != null ? this.playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev540217.app739743.extra.PLAYER_TYPE", 0);
					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (this.audioService != null) {
					startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (this.audioService != null) {
					startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// When the service holds this list, it moves to the previous track itself;
				// otherwise only the list's own cursor moves and the rows redraw.
				if (isCurrentPlaylistPlaying()) {
					startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
				} else if (this.playlist != null) {
					this.playlist.previous();
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isCurrentPlaylistPlaying()) {
					startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
				} else if (this.playlist != null) {
					this.playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggles between the two shuffle modes based on the stored mode, not on the list.
				if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with a toast.
				Playlist.RepeatMode mode = loadRepeatMode();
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

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Item id -1 goes to the superclass. Otherwise the group id selects the action and the
		// item id is the playlist index. Unknown groups return the superclass result directly, and
		// every known group returns true even when its guard skips the action.
		int itemId = item.getItemId();
		boolean handled;
		if (itemId != -1) {
			switch (item.getGroupId()) {
				case 1:
					if (this.ringtoneAllowed) {
						// The settings permission comes first; checkStoragePermission then handles
						// storage, either directly or after the settings screen returns.
						if (canWriteSettings()) {
							checkStoragePermission(1, itemId);
						} else {
							requestWriteSettingsPermission(1, itemId);
						}
					}
					break;
				case 2:
					if (this.notificationAllowed) {
						if (canWriteSettings()) {
							checkStoragePermission(2, itemId);
						} else {
							requestWriteSettingsPermission(2, itemId);
						}
					}
					break;
				case 3:
					if (this.alarmAllowed) {
						if (canWriteSettings()) {
							checkStoragePermission(3, itemId);
						} else {
							requestWriteSettingsPermission(3, itemId);
						}
					}
					break;
				case 4:
					if (this.shareAllowed) {
						Intent intent;
						if (this.playlist != null) {
							AudioItem audioItem = this.playlist.getItem(itemId);
							if (audioItem != null) {
								String text = buildShareText(audioItem);
								String shareText = text.length() == 0
										? getString(R.string.listening_to, AppName.getLabel(this, this.appLabelRes)) : text;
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
					if (this.playlist != null) {
						AudioItem audioItem = this.playlist.getItem(itemId);
						if (audioItem != null) {
							audioItem.type.isLive();
							// Setting trackInfoItem before showDialog(3) is what starts the fetch,
							// because onPrepareDialog for id 3 reads it.
							this.trackInfoItem = audioItem;
							showDialog(3);
						}
					}
					break;
				case 11:
					if (this.playlist != null) {
						AudioItem audioItem = this.playlist.getItem(itemId);
						// Groups 11 and 12 download the file, with and without autoplay; only
						// downloadable, non-live items qualify. A bound cache service is called
						// directly; otherwise the request goes out as a DOWNLOAD intent.
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
							if (this.audioCacheService != null) {
								this.audioCacheService.download(audioItem.uri, false, true);
							} else {
								Intent intent = new Intent("com.mivorio.dev540217.app739743.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev540217.app739743.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.dev540217.app739743.extra.AUTOPLAY", true);
								startService(intent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;
				case 12:
					if (this.playlist != null) {
						AudioItem audioItem = this.playlist.getItem(itemId);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
							if (this.audioCacheService != null) {
								this.audioCacheService.download(audioItem.uri, false, false);
							} else {
								Intent intent = new Intent("com.mivorio.dev540217.app739743.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev540217.app739743.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.dev540217.app739743.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				case 13:
					// Cancelling needs the bound cache service; without it nothing happens.
					if (this.playlist != null && this.audioCacheService != null) {
						AudioItem audioItem = this.playlist.getItem(itemId);
						if (audioItem != null) {
							this.audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				case 14:
					{
						playTrack(itemId);
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
						break;
					}
				case 15:
					{
						playTrack(itemId);
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
						break;
					}
				case 16:
					// Pause, and stop in the next group, apply only to the row that is the current
					// track of the list the service holds.
					if (this.audioService != null && this.playlist != null
							&& this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
						this.audioService.trackIndex = 0;
						this.audioService.setAutoPlay(false);
						startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
					}
					break;
				case 17:
					if (this.audioService != null && this.playlist != null
							&& this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
						this.audioService.trackIndex = 0;
						this.audioService.setAutoPlay(false);
						startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
					}
					break;
				case 18:
					// Resets the stored progress of the row to 0; for the playing row, the service
					// also seeks to 0. Rows redraw only when something changed, which requires
					// either the playing row or a bound cache service.
					if (this.audioService != null && this.playlist != null) {
						boolean changed;
						if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
							this.audioService.trackIndex = 0;
							this.audioService.setAutoPlay(false);
							this.audioService.seekTo(0);
							if (this.audioCacheService != null) {
								this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
							}
							changed = true;
						} else if (this.audioCacheService != null) {
							this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
							changed = true;
						} else {
							changed = false;
						}
						if (changed) {
							RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19:
					if (this.playlist != null) {
						AudioItem audioItem = this.playlist.getItem(itemId);
						if (audioItem != null) {
							// A bound cache service deletes the file directly and the case ends
							// here; otherwise a DELETE intent is sent.
							if (this.audioCacheService != null) {
								this.audioCacheService.deleteCachedFile(audioItem.uri);
								break;
							}
							Intent intent = new Intent("com.mivorio.dev540217.app739743.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev540217.app739743.extra.FROM_URI", audioItem.uri);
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
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio258623_activity_title);
		// The controls stub must be inflated before the buttons are looked up, because they live
		// in its layout; setInflatedId(NO_ID) keeps the inflated layout's own id.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (this.playButton == null) {
			this.playButton = (ImageButton) findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}
		ImageButton prev = (ImageButton) findViewById(R.id.prev);
		if (prev != null) {
			prev.setOnClickListener(this);
		}
		ImageButton next = (ImageButton) findViewById(R.id.next);
		if (next != null) {
			next.setOnClickListener(this);
		}
		ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setOnClickListener(this);
		}
		ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setOnClickListener(this);
		}
		// The recycler and its layout manager must exist before any of the refreshList calls
		// below.
		this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		if (this.appLabelRes == -1) {
			this.appLabelRes = AppName.resolve(this);
		}
		// true while track info was shown or being fetched before the restart
		boolean restoringTrackInfo;
		// Restores the dialog texts, a pending info fetch and the menu flags; a restored status
		// text is shown at once.
		if (savedInstanceState != null) {
			boolean showing = this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// Track info counts as being restored when a fetch was in progress or the dialog was
			// showing.
			restoringTrackInfo = this.trackInfoItem != null ? true : showing;
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null) {
				setTrackTitle(this.statusText);
			}
			this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}
		this.refreshPending = false;
		// When the manager is idle, an expandable list is loaded from its saved file, and a fixed
		// list is built directly from the four resource arrays and shown at once.
		if (!Audio258623_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio258623_track_types,
					R.array.Audio258623_track_files);
			if (this.playlistExpandable) {
				this.needRefreshAction = true;
				// The maximum age passed is 86400000 ms, that is 24 hours, or 0 while track info
				// is being restored.
				loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.storageKey = "Audio258623/playlist_739743_540217_258623";
				Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this, R.array.Audio258623_track_files,
						R.array.Audio258623_track_titles,
						R.array.Audio258623_track_descriptions,
						R.array.Audio258623_track_types);
				trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				trackBuilder.shuffleMode = loadShuffleMode();
				trackBuilder.repeatMode = loadRepeatMode();
				trackBuilder.ownerClass = getClass().getName();
				this.playlist = trackBuilder.build();
				refreshList();
			}
		} else {
			// While the manager is busy, expandability is computed only on a fresh start; after a
			// restart it came from the saved state.
			if (savedInstanceState == null) {
				this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio258623_track_types, R.array.Audio258623_track_files);
			}
			// An expansion still in progress shows the spinner again.
			if (Audio258623_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
			// Until the manager's broadcast comes, the list it already holds is shown.
			if ((this.playlist = Audio258623_PlaylistManager.getCurrentPlaylist()) != null)
				refreshList();
		}
		// The volume keys change media volume on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.setupAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
		if (display != null) {
			this.displayRotation = display.getRotation();
		}
		// Theme colors apply now; onToolbarSwatchReady can replace them later.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		// Dialog 2 shows track info in an inflated view kept in trackInfoView; dialog 3 is the
		// indeterminate progress shown while info is fetched.
		switch (id) {
			case 2:
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int which) {
						Audio258623.this.showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						Audio258623.this.showingTrackInfo = false;
					}
				}).create();
				break;
			case 3:
				{
					ProgressDialog progressDialog = new ProgressDialog(this);
					dialog = progressDialog;
					progressDialog.setMessage(getString(R.string.getting_track_info));
					progressDialog.setIndeterminate(true);
					// Cancelling the progress stops the fetch and removes the dialog, so a later
					// request builds a new one; with no task running, nothing is reset.
					progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialogInterface) {
							if (Audio258623.this.trackInfoTask != null) {
								Audio258623.this.trackInfoTask.cancel(true);
								Audio258623.this.trackInfoTask = null;
								Audio258623.this.trackInfoItem = null;
								Audio258623.this.removeDialog(3);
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

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		// Share becomes an always-shown action or is removed. Refresh stays only when
		// needRefreshAction is set, and a deferred spinner starts now that its item exists.
		if (this.shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (this.needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.startProgressWhenReady) {
				showRefreshProgress();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels a running info task with interruption, then drops the item and service
		// references.
		if (this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}
		this.trackInfoItem = null;
		this.audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
			case R.id.share:
				{
					// Share prefers the service's now-playing text, unless it is the no_track
					// string, plus the current item's shareable uri; with no service track, it
					// uses the list's current item.
					String text = "";
					if (this.audioService != null && this.audioService.hasTrack()) {
						String title = this.audioService.getNowPlayingText();
						if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
							text = getString(R.string.listening_to, title);
						}
						AudioItem current = this.audioService.getCurrentItem();
						if (current != null && current.hasShareableUri()) {
							if (text.length() > 0) {
								text = text + " ";
							}
							text = text + current.uri;
						}
					} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
						text = buildShareText(this.playlist.getCurrentItem());
					}
					// Empty text falls back to listening_to with the name from AppName.getName.
					String shareText = text.length() == 0
							? getString(R.string.listening_to, AppName.getLabel(this, this.appLabelRes)) : text;
					Intent intent = new Intent("android.intent.action.SEND");
					intent.setType("text/plain");
					intent.putExtra("android.intent.extra.TEXT", shareText);
					startActivity(intent);
					handled = true;
					break;
				}
			case R.id.stop:
				if (this.audioService != null) {
					startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
				handled = true;
				break;
			case R.id.refresh:
				{
					// The scroll position is saved before the list is rebuilt, so refreshList can
					// return to it.
					savePosition();
					expandPlaylist();
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					handled = true;
					break;
				}
			// The shuffle options return false, so the superclass also receives them.
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.repeat_mode_off:
				// The repeat options need a playlist; without one they count as not handled.
				if (this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_single:
				if (this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_all:
				if (this.playlist != null) {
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

	@Override
	protected void onPause() {
		super.onPause();
		savePosition();
		this.configurationRetained = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Runs before each show. For dialog 2 it copies the stored fields into the views; for
		// dialog 3 it starts the info fetch for trackInfoItem.
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (this.showingTrackInfo && this.trackInfoView != null) {
				TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					// An empty or null title shows track_has_no_title instead.
					if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
						titleText.setText(this.trackInfoTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}
				View heading = this.trackInfoView.findViewById(R.id.artist_heading);
				View line = this.trackInfoView.findViewById(R.id.artist_line);
				TextView text = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
				// Each field has a heading, a divider and a text. All three are GONE when the
				// value is empty, so no empty section remains.
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(this.trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				heading = this.trackInfoView.findViewById(R.id.album_heading);
				line = this.trackInfoView.findViewById(R.id.album_line);
				text = (TextView) this.trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(this.trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				heading = this.trackInfoView.findViewById(R.id.year_heading);
				line = this.trackInfoView.findViewById(R.id.year_line);
				text = (TextView) this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(this.trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				line = this.trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(this.trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				heading = this.trackInfoView.findViewById(R.id.description_heading);
				line = this.trackInfoView.findViewById(R.id.description_line);
				text = (TextView) this.trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(this.trackInfoDescription);
						text.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the new text has been laid
							// out, restoring the stored offset.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, Audio258623.this.trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// Live streams use a stream info query; other items read file metadata from an asset
			// or from a remote uri.
			final AudioItem item = this.trackInfoItem;
			if (item != null) {
				if (item.type.isLive()) {
					// A uri whose last query returned null is not queried again; empty info is
					// shown at once.
					if (isDifferentFromLastBad(item.uri)) {
						this.trackInfoItem = item;
						ShoutcastInfoTask statusTask = new ShoutcastInfoTask(new AudioCallbacks.ResultListener() {
							@Override
							public void onTrackInfo(TrackInfo info) {
								if (info == null) {
									// A null result marks this uri as bad for later requests.
									Audio258623.this.lastBadHtml = item.uri;
								}
								Audio258623.this.showTrackInfo(item, info);
							}
							@Override public void onError(String uri, int code) { }
						});
						this.trackInfoTask = statusTask;
						statusTask.execute(new String[]{item.uri});
					} else {
						showTrackInfo(item, TrackInfo.empty());
					}
				} else {
					this.trackInfoItem = item;
					AudioInfoListener listener = new AudioInfoListener() {
						@Override
						public void onMetadata(TrackMetadata metadata) { if (metadata == null) metadata = new TrackMetadata(); final String title = metadata.title, artist = metadata.artist, album = metadata.album, year = metadata.year;
							// The task and item are cleared before posting, so a saved state no
							// longer records a fetch in progress.
							Audio258623.this.trackInfoTask = null;
							Audio258623.this.trackInfoItem = null;
							if (Audio258623.this.handler != null) {
								Audio258623.this.handler.post(new Runnable() {
									@Override
									public final void run() {
										Audio258623.this.removeDialog(3);
										Audio258623.this.trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
										Audio258623.this.trackInfoArtist = artist;
										Audio258623.this.trackInfoAlbum = album;
										Audio258623.this.trackInfoYear = year;
										Audio258623.this.trackInfoShoutcast = "";
										Audio258623.this.trackInfoDescription = item.description;
										Audio258623.this.trackInfoScrollY = 0;
										Audio258623.this.showingTrackInfo = true;
										Audio258623.this.showDialog(2);
									}
								});
							}
						}
					};
					if (item.isAsset()) {
						AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
						this.trackInfoTask = assetTask;
						try {
							String uri = item.uri;
							String folder = this.playlist != null ? this.playlist.folder : null;
							// The asset path joins the playlist folder and the uri: folder music
							// and uri a.mp3 give music/a.mp3; a null or empty folder uses the uri
							// alone.
							String fullPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fullPath)});
						} catch (IOException e) {
							e.printStackTrace();
							this.trackInfoTask = null;
							this.trackInfoItem = null;
							if (this.handler != null) {
								this.handler.post(new Runnable() {
									@Override
									public final void run() {
										Audio258623.this.removeDialog(3);
										Audio258623.this.showTrackInfo(item, TrackInfo.empty());
									}
								});
							}
						}
					} else {
						RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
						this.trackInfoTask = remoteTask;
						remoteTask.execute(new String[]{item.uri});
					}
				}
			} else if (this.handler != null) {
				// With no item to fetch, the progress dialog is removed.
				this.handler.post(new Runnable() {
					@Override
					public final void run() {
						Audio258623.this.removeDialog(3);
					}
				});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entries that match the stored shuffle and repeat modes; an unknown
		// repeat mode checks the off entry.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				MenuItem checked = subMenu.findItem(loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if (checked != null) {
					checked.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode mode = loadRepeatMode();
				int itemId;
				switch (mode) {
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
				MenuItem checked = subMenu.findItem(itemId);
				if (checked != null) {
					checked.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * grantResults can be empty when the request is interrupted, so its length is checked before
	 * indexing. pendingItemIndex holds the playlist index saved before the request. The pending pair is
	 * cleared for every request code, including codes passed on to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				// 0 is PackageManager.PERMISSION_GRANTED; a denial only clears the pending pair
				// below.
				if (grantResults.length > 0 && grantResults[0] == 0) {
					setRingtone(this.pendingItemIndex, 1);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == 0) {
					setRingtone(this.pendingItemIndex, 2);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == 0) {
					setRingtone(this.pendingItemIndex, 4);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		this.pendingType = -1;
		this.pendingItemIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable lists react. A manager status of EXPANDED triggers a new expansion and
		// SAVED a load with a 24 hour maximum age; other statuses do nothing.
		if (this.playlistExpandable) {
			AdHelper.resume();
			PlaylistStatus status = Audio258623_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.configurationRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (this.trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
		}
		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The scroll is read from the live dialog only while it shows; otherwise no scroll is
		// saved and the restore uses 0.
		if (this.showingTrackInfo && this.trackInfoView != null) {
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		this.playerType = PodcastPreferences.getPlayerType(this);
		// Binds the playback service once per start with a START intent; BIND_AUTO_CREATE creates
		// the service if needed.
		if (!this.serviceBound && !this.serviceBindStarted) {
			this.serviceBindStarted = true;
			Intent intent = new Intent("com.mivorio.dev540217.app739743.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.mivorio.dev540217.app739743.extra.PLAYER_TYPE", 0);
			bindService(intent, this.serviceConnection, BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound) bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		// Each receiver is registered only while its field is null, and onStop unregisters it and
		// nulls the field, so registrations stay paired.
		if (this.audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app739743.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev540217.app739743.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev540217.app739743.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev540217.app739743.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev540217.app739743.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.audioServiceReceiver = new Audio258623.AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				registerReceiver(this.audioServiceReceiver, filter);
			}
		}
		if (this.setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app739743.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev540217.app739743.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.setRingtoneReceiver = new Audio258623.SetRingtoneReceiver();
			if (this.setRingtoneReceiver != null) {
				registerReceiver(this.setRingtoneReceiver, filter);
			}
		}
		if (this.playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app739743.Audio258623.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev540217.app739743.Audio258623.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev540217.app739743.Audio258623.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev540217.app739743.Audio258623.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev540217.app739743.Audio258623.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.playlistManagerReceiver = new Audio258623.PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null) {
				registerReceiver(this.playlistManagerReceiver, filter);
			}
		}
		// The seek bar refreshes last, after the bindings and receivers are in place; with no
		// service known it is disabled.
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		// Undoes onStart: saves an expandable list unless the manager is already saving or
		// expanding, cancels the cache status task, unbinds both services, unregisters the
		// receivers and drops cached views.
		super.onStop();
		// The blinking stops with the screen; onServiceConnected starts it again for a paused player.
		this.blinker.stop();
		// The list is not saved here while the manager is saving or expanding it.
		if (this.playlistExpandable && !Audio258623_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (this.cacheStatusTask != null) {
			this.cacheStatusTask.cancel(true);
			this.cacheStatusTask = null;
		}
		// Unbinds once a bind was requested; unbindService throws for a connection that is not bound.
		if (this.serviceBound || this.serviceBindStarted) {
			unbindService(this.serviceConnection);
			this.serviceBound = false;
			this.serviceBindStarted = false;
		}
		if (cacheServiceBound) { unbindService(cacheConnection); cacheServiceBound = false; }
		if (this.audioServiceReceiver != null) {
			unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if (this.setRingtoneReceiver != null) {
			unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}
		if (this.playlistManagerReceiver != null) {
			unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}
		// Dropping these makes the next updateSeekBar and title update look the views up again.
		this.trackTitleView = null;
		this.seekBar = null;
		// This also clears a deferred spinner request, and onCreateOptionsMenu will not replay it.
		hideRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		// -1 means no swatch background, so the controls keep their background and only the text
		// color is applied.
		if (backgroundColor != -1) {
			this.toolbarSwatchColor = backgroundColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(this.toolbarSwatchColor);
			}
		}
		applyThemeColors(textColor);
	}

	@Override
	protected void onUserLeaveHint() {}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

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
	 * Reacts to the manager's broadcasts. LOADED and EXPANDED adopt the manager's current playlist
	 * with the stored modes, pass it to the service and redraw. NOT_LOADED falls back to expanding
	 * from the resources, ERROR with status ERROR_EXPANDING hides the spinner, and SAVED is
	 * ignored.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean useNewPlaylist = true;
			String action = intent.getAction();
			if ("com.mivorio.dev540217.app739743.Audio258623.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// && binds tighter than ||, so useNewPlaylist turns false when there is no
				// service, or when the service holds a non-null list that is not the same as the
				// activity's; a null service list leaves it true. It controls only the second
				// hand-over below, after applyPlaylist.
				if (Audio258623.this.audioService == null
						|| Audio258623.this.audioService.getPlaylist() != null
						&& !Audio258623.this.audioService.getPlaylist().isSameAs(Audio258623.this.playlist)) {
					useNewPlaylist = false;
				}
				Playlist.RepeatMode repeatMode = Audio258623.this.loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio258623.this.loadShuffleMode();
				Playlist loaded = Audio258623_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					// The stored preferences override the modes read from the file.
					Audio258623.this.playlist = loaded;
					Audio258623.this.playlist.repeatMode = repeatMode;
					Audio258623.this.playlist.shuffleMode = shuffleMode;
					Audio258623.this.applyPlaylist(Audio258623.this.playlist);
					Audio258623.this.refreshList();
					Audio258623.this.updateModeIndicators();
					// The loaded list is written back at once.
					Audio258623.this.savePlaylist();
					if (useNewPlaylist && Audio258623.this.audioService != null) {
						Audio258623.this.audioService.setPlaylist(Audio258623.this.playlist);
						Audio258623.this.audioService.trackIndex = 0;
					}
					Audio258623.this.updateSeekBar();
					// A paused player of this list blinks its time, as after onServiceConnected.
					if (Audio258623.this.audioService != null && Audio258623.this.isCurrentPlaylistPlaying()
							&& Audio258623.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						Audio258623.this.startBlinking();
					}
				}
			} else if ("com.mivorio.dev540217.app739743.Audio258623.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				Audio258623.this.expandPlaylist();
			} else if ("com.mivorio.dev540217.app739743.Audio258623.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				if (Audio258623.this.audioService == null
						|| Audio258623.this.audioService.getPlaylist() != null
						&& !Audio258623.this.audioService.getPlaylist().isSameAs(Audio258623.this.playlist)) {
					useNewPlaylist = false;
				}
				Playlist.RepeatMode repeatMode = Audio258623.this.loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio258623.this.loadShuffleMode();
				Playlist expanded = Audio258623_PlaylistManager.getCurrentPlaylist();
				if (expanded != null) {
					Audio258623.this.playlist = expanded;
					Audio258623.this.playlist.repeatMode = repeatMode;
					Audio258623.this.playlist.shuffleMode = shuffleMode;
					Audio258623.this.applyPlaylist(Audio258623.this.playlist);
					Audio258623.this.refreshList();
					Audio258623.this.updateModeIndicators();
					if (useNewPlaylist && Audio258623.this.audioService != null) {
						Audio258623.this.audioService.setPlaylist(Audio258623.this.playlist);
						Audio258623.this.audioService.trackIndex = 0;
					}
				}
				// The spinner is hidden even when the manager returned no playlist.
				Audio258623.this.hideRefreshProgress();
			} else if (!"com.mivorio.dev540217.app739743.Audio258623.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)
					&& "com.mivorio.dev540217.app739743.Audio258623.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.mivorio.dev540217.app739743.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// valueOf throws on a status name it does not know.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING:
							Audio258623.this.hideRefreshProgress();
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
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Broadcasts from the playback service update this screen only while the service holds this
	 * activity's list; all others are ignored.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Audio258623.this.isCurrentPlaylistPlaying()) {
				if ("com.mivorio.dev540217.app739743.broadcast.STATE_CHANGED".equals(action)) {
					String state = intent.getStringExtra("com.mivorio.dev540217.app739743.extra.STATE");
					intent.getIntExtra("com.mivorio.dev540217.app739743.extra.PLAYER_TYPE", 0);
					// A missing STATE extra makes valueOf throw NullPointerException.
					switch (AudioService.PlaybackState.valueOf(state)) {
						// Preparing: the title is renewed, the pause button shown, blinking
						// stopped, and the seek bar and time set back to zero.
						case Preparing:
							if (Audio258623.this.audioService != null) {
								Audio258623.this.setTrackTitle(Audio258623.this.audioService.getNowPlayingText());
							}
							Audio258623.this.updatePlayPauseButtons(true);
							Audio258623.this.stopBlinking();
							if (Audio258623.this.seekBar != null) {
								Audio258623.this.seekBar.setProgress(0);
							}
							Audio258623.this.setCurrentTime("0:00");
							break;
						// Stopped: the title is blanked unless it already reads no_track.
						case Stopped:
							Audio258623.this.resetSeekBar();
							Audio258623.this.updatePlayPauseButtons(false);
							Audio258623.this.stopBlinking();
							if (Audio258623.this.statusText != null
									&& !Audio258623.this.statusText.equals(Audio258623.this.getString(R.string.no_track))) {
								Audio258623.this.setTrackTitle("");
							}
							break;
						// Playing: updateSeekBar reads the new duration and restarts the progress
						// loop.
						case Playing:
							Audio258623.this.updateSeekBar();
							Audio258623.this.updatePlayPauseButtons(true);
							Audio258623.this.stopBlinking();
							break;
						case Paused:
							Audio258623.this.updatePlayPauseButtons(false);
							Audio258623.this.startBlinking();
							break;
						default:
							break;
					}
					// Rows redraw after each state change so the playing row shows its state.
					RecyclerView.Adapter adapter = Audio258623.this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.mivorio.dev540217.app739743.broadcast.POSITION_CHANGED".equals(action)) {
					if (Audio258623.this.seekBar != null) {
						int position = intent.getIntExtra("com.mivorio.dev540217.app739743.extra.SEEK_POSITION", 0);
						Audio258623.this.seekBar.setProgress(position);
						Audio258623.this.setCurrentTime(getTimeText(position));
					}
				} else if ("com.mivorio.dev540217.app739743.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					// An empty or missing text becomes no_track; a non-empty one while the player
					// is stopped becomes blank unless the title already reads no_track.
					String text = intent.getStringExtra("com.mivorio.dev540217.app739743.extra.NOW_PLAYING_TEXT");
					if (text != null && text.length() != 0) {
						if (Audio258623.this.audioService != null
								&& Audio258623.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
								&& Audio258623.this.statusText != null
								&& !Audio258623.this.statusText.equals(Audio258623.this.getString(R.string.no_track))) {
							text = "";
						}
					} else {
						text = Audio258623.this.getString(R.string.no_track);
					}
					Audio258623.this.setTrackTitle(text);
				} else if (!"com.mivorio.dev540217.app739743.broadcast.TRACK_CHANGED".equals(action)
						&& "com.mivorio.dev540217.app739743.broadcast.ERROR".equals(action)) {
					String message = intent.getStringExtra("com.mivorio.dev540217.app739743.extra.ERROR_MESSAGE");
					if (message != null) {
						Audio258623.this.setTrackTitle(message);
					}
				}
			}
		}
	}

	/**
	 * Background pass that reconciles the cache record of each playlist item with the files on
	 * disk and with playback. It reads the owner's fields from the worker thread and returns
	 * whether anything changed; onPostExecute redraws the rows only in that case, and only if not
	 * cancelled.
	 */
	final class CacheStatusTask extends AsyncTask {
		Audio258623 owner;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed;
			if (this.owner.playlist != null && this.owner.audioCacheService != null) {
				// When storage is not available, the file check is skipped and every record marked
				// downloaded is reset: a downloaded record with verifyFiles false gives !(false &&
				// ...) = true.
				boolean verifyFiles = CacheSettings.isStorageAvailable();
				boolean downloadInBackground = CacheSettings.isAutoDownloadEnabled();
				if (this.owner.audioService != null) {
					boolean matches = this.owner.playlist.isSameAs(this.owner.audioService.getPlaylist());
					// When the service plays another list, AudioItem.empty() is compared instead,
					// so no row counts as current.
					AudioItem currentItem = matches ? this.owner.audioService.getCurrentItem() : AudioItem.empty();
					int count = this.owner.playlist.size();
					changed = false;
					// isCancelled is checked for each item, so cancel(true) in onStop ends the
					// loop between items.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = this.owner.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrentItem = item.isSameTrack(currentItem);
							if (this.owner.audioCacheService.contains(uri)) {
								CacheItem cacheItem = this.owner.audioCacheService.getItem(uri);
								if (cacheItem.downloaded && !(verifyFiles && this.owner.isCached(uri))) {
									this.owner.audioCacheService.setDownloaded(uri, false);
									changed = true;
								}
								CacheItem.Status status = cacheItem.status;
								// A queued item starts downloading when background download is on;
								// a row marked playing or streaming that is not the current track
								// becomes STOPPED.
								if (downloadInBackground && status == CacheItem.Status.QUEUED) {
									if (item.isDownloadable() && !item.type.isLive()) {
										this.owner.audioCacheService.download(item.uri, false, false);
									}
								} else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
										&& (!matches || !isCurrentItem)) {
									this.owner.audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
									changed = true;
								}
							}
							// The current track's status follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused, and unchanged otherwise.
							if (matches && isCurrentItem) {
								if (this.owner.audioService.isPlaying()) {
									if (this.owner.audioService.isStreaming()) {
										this.owner.audioCacheService.setStatus(uri, CacheItem.Status.STREAMING);
										changed = true;
									} else {
										this.owner.audioCacheService.setStatus(uri, CacheItem.Status.PLAYING);
										changed = true;
									}
								} else if (this.owner.audioService.isPaused()) {
									this.owner.audioCacheService.setStatus(uri, CacheItem.Status.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a service, only the downloaded flags are checked against the files.
					int count = this.owner.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = this.owner.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (this.owner.audioCacheService.contains(uri)
									&& this.owner.audioCacheService.getItem(uri).downloaded
									&& !(verifyFiles && this.owner.isCached(uri))) {
								this.owner.audioCacheService.setDownloaded(uri, false);
								changed = true;
							}
						}
					}
				}
			} else {
				changed = false;
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// A result from a cancelled pass, or with no change, leaves the rows as they are.
			if (!isCancelled() && changed && this.owner.recyclerView != null) {
				RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
