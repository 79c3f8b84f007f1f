/*
 * Runs playback for the app as a started and bound service. Commands arrive either as intents in
 * onStartCommand or as direct calls through the ServiceBinder, and both lead to playCurrent.
 * playCurrent replaces the single MediaPlayer, picks a bundled asset, a cached file or the remote
 * uri, and prepares it asynchronously until onPrepared starts it. Every state change goes through
 * setState, which mirrors the state into the shared Playlist and broadcasts it. The cache service
 * is bound in onCreate, unbound in onDestroy, and is null until its connection arrives.
 */
package com.mivorio.dev540217.app739743;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.File;
import java.io.IOException;

/**
 * The player shared by all screens. It plays the playlist handed over with setPlaylist through
 * MediaPlayer and reports every change by broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /** The names are sent in the STATE extra and stored, so they must not change. */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /**
     * Prefixes: intent actions are ACTION plus PLAY, PAUSE and so on, broadcasts are BROADCAST
     * plus an event name, and extras are EXTRA plus a key.
     */
    private static final String ACTION = "com.mivorio.dev540217.app739743.audio.action.";
    private static final String BROADCAST = "com.mivorio.dev540217.app739743.broadcast.";
    private static final String EXTRA = "com.mivorio.dev540217.app739743.extra.";

    /** Offset added to the index a play action asks for; the screens always write 0. */
    public int trackIndex;
    private Playlist playlist;
    private boolean autoPlay;
    private MediaPlayer player;
    /**
     * True only between onPrepared and the next release; position, duration and seeking are only
     * asked of a prepared player.
     */
    private boolean prepared;
    /**
     * Set by each playCurrent and not cleared by release, which is why isStreaming also checks
     * that a player exists.
     */
    private boolean streaming;
    /**
     * The item playCurrent last loaded; stop clears it, while fail keeps it.
     */
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private String nowPlayingText = "";
    private AudioCacheService cacheService;

    /** A remote track plays from the cache when AudioCacheService has its file. */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            if (binder instanceof ServiceBinder) {
                // Any other binder type leaves cacheService null, and every remote track then
                // streams.
                cacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // BIND_AUTO_CREATE starts the cache service if needed; until onServiceConnected runs,
        // remote tracks are streamed.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this instance, and callers use it to reach the
        // public methods directly.
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public void onDestroy() {
        release();
        unbindService(cacheConnection);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent carries no action and falls through every branch.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            play(intent.getIntExtra(EXTRA + "TRACK_INDEX", -1));
        } else if (getPauseAction().equals(action)) {
            // Pause is ignored unless playing, so a pause during Preparing does nothing and
            // onPrepared will still start the track.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPreviousAction().equals(action) && playlist != null) {
            playlist.previous();
            playCurrent();
        } else if (getNextAction().equals(action) && playlist != null) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            playCurrent();
        }
        // START_NOT_STICKY: after the process is killed, the service is not recreated to redeliver
        // these commands.
        return START_NOT_STICKY;
    }

    /** Plays index (-1: the current index); the paused current track resumes. */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (index < 0) {
            index = playlist.getCurrentIndex();
        }
        index += trackIndex;
        // Example: paused on item 2, a PLAY with no TRACK_INDEX gives -1, then 2 plus trackIndex
        // 0; that is the current index and the same track, so playback resumes at the paused
        // position. If a different track now sits at that index, it starts over instead.
        if (state == PlaybackState.Paused && playlist.isCurrentIndex(index) && AudioItem.areSameTrack(currentItem, playlist.getItem(index))) {
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        // An invalid index is ignored by setCurrentIndex, so the current item restarts from the
        // beginning.
        playlist.setCurrentIndex(index);
        playCurrent();
    }

    private void playCurrent() {
        // Only one MediaPlayer exists at a time; the old one is released before a new one is made.
        release();
        AudioItem item = playlist.getCurrentItem();
        // An empty playlist or a playlist with no current index ends playback.
        if (item == null) {
            stop();
            return;
        }
        currentItem = item;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            streaming = false;
            if (item.isAsset()) {
                // Asset paths are relative to the playlist folder: folder "music" and uri "a.mp3"
                // open "music/a.mp3"; an empty folder opens the uri from the assets root.
                AssetFileDescriptor afd = getAssets().openFd(playlist.folder.isEmpty() ? item.uri : playlist.folder + "/" + item.uri);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else if (cacheService != null && cacheService.isCached(item.uri) && new File(cacheService.getFilePath(item.uri)).exists()) {
                player.setDataSource(cacheService.getFilePath(item.uri));
            } else {
                streaming = true;
                player.setDataSource(item.uri);
            }
            // Preparation continues in the background, and onPrepared or onError follows later.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A failure here returns early, so no Preparing state or track-change broadcasts are
            // sent for it; a null message falls back to the exception's toString.
            fail(e.getMessage() != null ? e.getMessage() : e.toString());
            return;
        }
        nowPlayingText = item.title;
        setState(PlaybackState.Preparing);
        // Listeners receive STATE_CHANGED with Preparing first, then the new title, then
        // TRACK_CHANGED.
        sendBroadcast(broadcast("NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", nowPlayingText));
        sendBroadcast(broadcast("TRACK_CHANGED"));
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        mp.start();
        setState(PlaybackState.Playing);
    }

    /** At a track's end the playlist moves on by its repeat and shuffle modes. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist == null) {
            stop();
            return;
        }
        int index = playlist.getCurrentIndex();
        playlist.next(Playlist.AdvanceReason.AUTOMATIC);
        // Example with three items and current index 2: OFF leaves the index at 2 and stops;
        // ONE_TRACK leaves it at 2 but replays; ALL_TRACKS moves it to 0 and plays.
        if (playlist.getCurrentIndex() != index || playlist.repeatMode != Playlist.RepeatMode.OFF) {
            playCurrent();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail("Playback error " + what + " (" + extra + ")");
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion, which would advance the list.
        return true;
    }

    /**
     * Unlike stop, this keeps currentItem and the now-playing text, and sends ERROR after the
     * Stopped state.
     */
    private void fail(String message) {
        release();
        setState(PlaybackState.Stopped);
        sendBroadcast(broadcast("ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    private void stop() {
        release();
        currentItem = null;
        nowPlayingText = "";
        setState(PlaybackState.Stopped);
        sendBroadcast(broadcast("NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", nowPlayingText));
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    /**
     * Broadcasts on every call, even when the state does not change, and PLAYER_TYPE is always 0.
     */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = broadcast("STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name()).putExtra(EXTRA + "PLAYER_TYPE", 0);
        // currentItem is null after stop, so a Stopped broadcast may carry no item.
        intent.putExtra(EXTRA + "CURRENT_ITEM", currentItem);
        sendBroadcast(intent);
    }

    private static Intent broadcast(String name) {
        // A receiver's intent filter must list CATEGORY_DEFAULT as well as the action to get these
        // broadcasts.
        return new Intent(BROADCAST + name).addCategory(Intent.CATEGORY_DEFAULT);
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Keeps this very instance, shared with the screen; null clears it. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Auto-play only starts from Stopped; while a track plays or is paused, the new list is
        // only stored and is used by the next command.
        if (autoPlay && playlist != null && state == PlaybackState.Stopped) {
            playCurrent();
        }
    }

    /** With false, handing over a list or binding never starts playback. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public boolean hasTrack() {
        // Between playCurrent and onPrepared the player exists but is not prepared, so this is
        // false.
        return player != null && prepared;
    }

    /** In ms; -1 when there is none. */
    public int getPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    /** In ms; -1 when unknown (live streams). */
    public int getDuration() {
        // currentItem is not null while hasTrack is true, since it is set before the player is
        // made and only cleared after release.
        return hasTrack() && !currentItem.type.isLive() ? player.getDuration() : -1;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** Playing a remote or live uri, not a bundled or cached file. */
    public boolean isStreaming() {
        return player != null && streaming;
    }

    public void seekTo(int millis) {
        if (hasTrack() && !currentItem.type.isLive()) {
            player.seekTo(millis);
            // The broadcast carries the requested position and is sent as soon as the seek is
            // issued.
            sendBroadcast(broadcast("POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", millis));
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist the default modes are reported, and setRepeatMode does nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * onStartCommand compares the incoming action against these same strings.
     */
    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }
}
