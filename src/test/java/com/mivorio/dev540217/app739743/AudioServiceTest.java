/*
 * Binds AudioService through its START action against a fake media engine, gives it a three-track
 * asset playlist, and then drives it only with started-service intents. Each test reads the
 * STATE_CHANGED broadcasts, the service's getters and the playlist index. The order in the setup
 * matters: the media info provider is set before any player exists, and the service field is
 * filled only once the main looper runs the bind callback. send delivers one intent and moves the
 * clock 20 ms, which is enough for a 10 ms prepare to finish. finishTrack moves it past the 500 ms
 * end of a track.
 */
package com.mivorio.dev540217.app739743;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.RingtoneManager;
import android.os.IBinder;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * AudioService driven as the screens drive it: bound with the START action, handed a playlist,
 * then started with the action strings its getters return.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * The common extra prefix, joined with a name such as STATE or TRACK_INDEX. SetRingtoneService
     * uses its own prefix for its inputs but still reports its error message under this one.
     */
    private static final String EXTRA = "com.mivorio.dev540217.app739743.extra.";
    private static final String STATE_CHANGED = "com.mivorio.dev540217.app739743.broadcast.STATE_CHANGED";

    private final AndroidHost host = new AndroidHost();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void bind() throws Exception {
        // The device's media engine: every track lasts 500 ms and prepares in 10 ms.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(500, 10);
            }
        });
        host.service(AudioService.class);
        Intent start = new Intent("com.mivorio.dev540217.app739743.audio.action.START", null, host.app, AudioService.class);
        start.putExtra(EXTRA + "PLAYER_TYPE", 0);
        host.app.bindService(start, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder is cast to ServiceBinder, so a bind answered with a binder of any
                // other type fails here with a ClassCastException.
                service = (AudioService) ((ServiceBinder) binder).service.get();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // The connection callback is posted to the main looper; without this idle, service is
        // still null and setPlaylist below throws.
        shadowOf(Looper.getMainLooper()).idle();
        playlist = new Playlist.PlaylistExpander("p", "p").addTracks(new String[] {"audio/tone_a.wav", "audio/tone_b.wav", "audio/tone_c.wav"},
                new String[] {"Tone A", "Tone B", "Tone C"}, new String[] {"", "", ""}, new String[] {"asset", "asset", "asset"}).build();
        service.setPlaylist(playlist);
        service.trackIndex = 0;
        service.setAutoPlay(false);
    }

    /**
     * An index of -2 leaves TRACK_INDEX out of the intent entirely; any other value, -1 included,
     * is sent. deliverStartedServices hands the queued intent to the service, and the 20 ms
     * advance covers the 10 ms prepare, so a play reaches Playing before send returns.
     */
    private void send(String action, int index) throws Exception {
        Intent intent = new Intent(action, null, host.app, service.getClass());
        if (index != -2) {
            intent.putExtra(EXTRA + "TRACK_INDEX", index);
        }
        host.app.startService(intent);
        host.deliverStartedServices();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /**
     * Returns the STATE extra of every STATE_CHANGED broadcast sent so far, oldest first, so the
     * list grows across a test.
     */
    private List<String> states() {
        List<String> states = new ArrayList<String>();
        for (Intent intent : host.broadcasts(STATE_CHANGED)) {
            states.add(intent.getStringExtra(EXTRA + "STATE"));
        }
        return states;
    }

    @Test
    public void playsPausesResumesStopsAndMovesBetweenTracks() throws Exception {
        send(service.getPlayAction(), 1);
        assertEquals("[Preparing, Playing]", states().toString());
        // Index 1 is the Playing broadcast; the Preparing one before it is at index 0.
        Intent playing = host.broadcasts(STATE_CHANGED).get(1);
        assertEquals("audio/tone_b.wav", ((AudioItem) playing.getParcelableExtra(EXTRA + "CURRENT_ITEM")).uri);
        assertEquals("Tone B", service.getNowPlayingText());
        // 500 is the duration the media info provider gives every track.
        assertEquals(500, service.getDuration());

        service.seekTo(200);
        // Idling delivers the POSITION_CHANGED broadcast that the seek posts.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(200, service.getPosition());
        assertEquals(200, host.broadcasts("com.mivorio.dev540217.app739743.broadcast.POSITION_CHANGED").get(0).getIntExtra(EXTRA + "SEEK_POSITION", -1));

        send(service.getPauseAction(), -2);
        assertTrue(service.isPaused());
        // Playing the current index again after a pause resumes the track instead of restarting
        // it, so the position stays at or past the 200 ms seek.
        send(service.getPlayAction(), playlist.getCurrentIndex());
        assertEquals("[Preparing, Playing, Paused, Playing]", states().toString());
        assertTrue(service.getPosition() >= 200);

        // Next moves from index 1 to 2, and Previous then returns to 1 and keeps playing.
        send(service.getNextAction(), -2);
        assertEquals(2, playlist.getCurrentIndex());
        assertEquals("Tone C", service.getNowPlayingText());
        send(service.getPreviousAction(), -2);
        assertEquals("audio/tone_b.wav", service.getCurrentItem().uri);
        assertTrue(service.isPlaying());

        send(service.getStopAction(), -2);
        assertTrue(service.isStopped());
        // After a stop the position reads -1, not 0.
        assertEquals(-1, service.getPosition());
    }

    /**
     * The first 520 ms runs past the 500 ms end of the track. The further 20 ms lets the next
     * track, if one is chosen, finish its 10 ms prepare.
     */
    private void finishTrack() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(520));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    @Test
    public void atATracksEndFollowsTheRepeatMode() throws Exception {
        send(service.getPlayAction(), 0);
        finishTrack();
        // With repeat off and track 0 ended, playback moves on to index 1.
        assertEquals("without repeat the next track plays", 1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        // ONE_TRACK replays index 1 instead of advancing.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        finishTrack();
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        // ALL_TRACKS wraps from the last index, 2, back to 0.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        send(service.getPlayAction(), 2);
        finishTrack();
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        // OFF on the last track stops playback and leaves the index at 2.
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        send(service.getPlayAction(), 2);
        finishTrack();
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(service.isStopped());
    }

    @Test
    public void aTrackThatCannotBeOpenedGivesAnError() throws Exception {
        // A one-track playlist whose only asset fails to open; the service reports an ERROR
        // broadcast with a message and ends stopped.
        Playlist broken = new Playlist.PlaylistExpander("b", "b").addTracks(new String[] {"audio/missing.wav"}, new String[] {"Missing"}, new String[] {""}, new String[] {"asset"}).build();
        service.setPlaylist(broken);
        send(service.getPlayAction(), 0);
        Intent error = host.broadcasts("com.mivorio.dev540217.app739743.broadcast.ERROR").get(0);
        assertNotNull(error.getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertTrue(service.isStopped());
    }

    @Test
    public void setRingtoneServiceSetsAnAssetAndRefusesALiveStream() throws Exception {
        String prefix = "com.mivorio.dev540217.app739743.SetRingtoneService.";
        Intent intent = new Intent(host.app, SetRingtoneService.class);
        // The item and the folder are passed as extras; the service is started directly, not
        // through AudioService.
        intent.putExtra(prefix + "AUDIO_ITEM", playlist.getItem(0));
        intent.putExtra(prefix + "AUDIO_FOLDER", playlist.folder);
        intent.putExtra(prefix + "RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION);
        host.app.startService(intent);
        host.runUntil(host.sent(prefix + "RINGTONE_SET"));
        // 2 is the value of RingtoneManager.TYPE_NOTIFICATION, echoed back in the RINGTONE_SET
        // broadcast.
        assertEquals(2, host.broadcasts(prefix + "RINGTONE_SET").get(0).getIntExtra(prefix + "RINGTONE_TYPE", 0));
        // Reads the new default notification sound through the content resolver, one byte at a
        // time, to count its length; 4044 is the full size the test expects for the first tone.
        InputStream sound = host.app.getContentResolver().openInputStream(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
        int length = 0;
        while (sound.read() != -1) {
            length++;
        }
        sound.close();
        assertEquals("the whole tone was copied", 4044, length);

        // The same intent is reused with a track of type live, which the service refuses with an
        // ERROR broadcast instead of a RINGTONE_SET one.
        AudioItem live = new Playlist.PlaylistExpander("l", "l").addTracks(new String[] {"http://localhost/stream"}, new String[] {"Stream"}, new String[] {""}, new String[] {"live"}).build().getItem(0);
        intent.putExtra(prefix + "AUDIO_ITEM", live);
        host.app.startService(intent);
        host.runUntil(host.sent(prefix + "ERROR"));
        assertEquals("A live stream cannot be set as the notification sound.", host.broadcasts(prefix + "ERROR").get(0).getStringExtra(EXTRA + "ERROR_MESSAGE"));
    }
}
