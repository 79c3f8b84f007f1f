/*
 * Runs every playlist screen through the ScreenHarness fixture, so each test starts with a bound
 * AudioService, a loaded cache and a full adapter. Tests act as a user would, through row taps,
 * button clicks, seek bar changes, options items and long-press items. They then call run so
 * service intents and the looper settle before asserting. Results are checked on AudioService,
 * visible views, preferences, toasts, dialogs and started intents. Long-press items are chosen by
 * group id, so the numbers passed to select name the screen's menu groups.
 */
package com.mivorio.dev540217.app739743;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Every joined playlist screen, run from the launcher: its tracks, playback controls, modes,
 * track info, share, context groups and options menu.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest extends ScreenHarness {
    @ParameterizedRobolectricTestRunner.Parameters(name = "Audio{0}")
    public static Collection<Object[]> screens() {
        List<Object[]> screens = new ArrayList<Object[]>();
        // The same nine screens as PlaylistManagerTest, given as strings because the harness joins
        // them into names.
        for (String n : new String[] {"258617", "258618", "258619", "258620", "258621", "258622", "258623", "258624", "258625"}) {
            screens.add(new Object[] {n});
        }
        return screens;
    }

    public ScreenTest(String number) {
        super(number);
    }

    @Test
    public void opensWithItsTitleTracksAndControlsAndGoesUpToTheLauncher() throws Exception {
        assertEquals(screen.getString(res(R.string.class, "_activity_title")), ((android.support.v7.app.AppCompatActivity) screen).getSupportActionBar().getTitle());
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < adapter().getItemCount(); i++) {
            // Titles are read from laid-out row views rather than from the adapter, so row binding
            // is covered too.
            titles.add(((TextView) row(i).findViewById(R.id.title_text)).getText().toString());
        }
        assertEquals(expectedTitles, titles);
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
        assertTrue(shown(R.id.seekbar));
        boolean expandable = Playlist.isExpandable(screen, res(R.array.class, "_track_types"), res(R.array.class, "_track_files"));
        // The refresh item must exist exactly when the screen's arrays contain something to
        // expand.
        assertEquals("Refresh only for expandable lists", expandable, toolbarItem(R.id.refresh) != null);

        shadowOf(screen).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(new ComponentName(screen, Activity000.class), up.getComponent());
        // FLAG_ACTIVITY_CLEAR_TOP returns to the launcher already on the back stack instead of
        // stacking a new one.
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void aTappedRowPlaysAndTheControlsFollowTheService() throws Exception {
        row(1).performClick();
        run();
        assertTrue(audioService.isPlaying());
        assertEquals(1, audioService.getPlaylist().getCurrentIndex());
        assertEquals(expectedTitles.get(1), text(R.id.track_title));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        // The 2000 ms duration formatted as minutes and seconds gives 0:02.
        assertEquals("0:02", text(R.id.time_total));

        click(R.id.pause);
        assertTrue(audioService.isPaused());
        assertTrue(shown(R.id.play));
        click(R.id.play);
        assertTrue(audioService.isPlaying());
        assertEquals(1, audioService.getPlaylist().getCurrentIndex());

        click(R.id.next);
        assertEquals(2, audioService.getPlaylist().getCurrentIndex());
        assertEquals(expectedTitles.get(2), text(R.id.track_title));
        click(R.id.prev);
        assertEquals(1, audioService.getPlaylist().getCurrentIndex());

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calls the listener as a user drag to 1500 ms. The 200 ms margin covers the 100 ms of
        // looper time run advances, and 1500 ms shows as 0:01.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        run();
        assertTrue(audioService.getPosition() >= 1500 && audioService.getPosition() < 1700);
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void aScreenOpenedAgainShowsTheTrackTheServiceIsPlaying() throws Exception {
        row(1).performClick();
        run();
        // Destroying the screen leaves the service playing. The new activity, built from the same
        // intent, must pick up the current track from the service.
        controller.pause().stop().destroy();
        run();
        controller = Robolectric.buildActivity(screen.getClass(), screen.getIntent()).setup();
        screen = controller.get();
        host.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return adapter() != null && adapter().getItemCount() == expectedTitles.size() && shown(R.id.pause);
            }
        });
        assertTrue(audioService.isPlaying());
        assertEquals(expectedTitles.get(1), text(R.id.track_title));
        assertTrue("the playing row is the current one", row(1).isActivated());
    }

    private int drawableOf(int id) {
        // Gives the drawable resource the button's image was created from, so icons can be
        // compared with R.drawable ids.
        return shadowOf(((ImageButton) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void shuffleAndRepeatChangeTheModeTheIconAndThePreference() throws Exception {
        SharedPreferences prefs = screen.getSharedPreferences(PREFS, 0);
        click(R.id.indicator_shuffle);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", ""));
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());

        // From the starting mode, repeat goes first to ONE_TRACK and then to ALL_TRACKS. Each step
        // is stored under REPEAT_MODE and shown with its own icon.
        click(R.id.indicator_repeat);
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", ""));
        assertEquals(R.drawable.ic_repeat_one_black_24dp, drawableOf(R.id.indicator_repeat));
        click(R.id.indicator_repeat);
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", ""));
        assertEquals(R.drawable.ic_repeat_black_24dp, drawableOf(R.id.indicator_repeat));

        // The options items set the modes directly, wherever the indicator's cycle stands.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", ""));
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", ""));
        assertEquals(R.drawable.ic_shuffle_black_24dp, drawableOf(R.id.indicator_shuffle));
    }

    private void awaitDialog(final int titleId) throws Exception {
        host.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog dialog = ShadowDialog.getLatestDialog();
                // The progress dialog is shown first, so the wait is for a showing dialog that
                // contains the info view.
                return dialog != null && dialog.isShowing() && dialog.findViewById(titleId) != null;
            }
        });
    }

    private String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void trackInfoShowsTheTagsOfAFile() throws Exception {
        int row = firstRow(AudioItem.TrackType.ASSET);
        // Builds the key from the asset's descriptor and offset. The harness transform then maps
        // it the same way as the app's own read of that asset, so the metadata is found.
        AssetFileDescriptor afd = screen.getAssets().openFd(adapter().getItem(row).uri);
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        afd.close();
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Test Signals");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");

        // Group 6 opens track info, which first shows a progress dialog and then the info dialog.
        select(row, 6);
        awaitDialog(R.id.artist_text);
        assertTrue("the progress dialog came first", ShadowDialog.getShownDialogs().get(0) instanceof android.app.ProgressDialog);
        assertTrue(dialogText(R.id.title_text).startsWith(adapter().getItem(row).title));
        assertEquals("Test Signals", dialogText(R.id.artist_text));
        assertEquals("Tones", dialogText(R.id.album_text));
        assertEquals("2026", dialogText(R.id.year_text));
    }

    @Test
    public void shareSendsWhatIsPlaying() throws Exception {
        // Group 4 shares a row; with nothing played yet, the text names row 0's track.
        select(0, 4);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Listening to " + expectedTitles.get(0)));

        row(1).performClick();
        run();
        // The options share item names the track that is playing, here row 1 after the tap.
        shadowOf(screen).clickMenuItem(R.id.share);
        share = shadowOf(screen).getNextStartedActivity();
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Listening to " + expectedTitles.get(1)));
    }

    @Test
    public void theAddedContextGroupsPlayPauseStopAndRestart() throws Exception {
        assertNotNull(contextItem(1, 14));
        // Groups 14 to 18 are used below as play, resume, pause, stop and restart.
        select(1, 14);
        assertTrue(audioService.isPlaying());
        assertEquals(1, audioService.getPlaylist().getCurrentIndex());
        // Once row 1 is the current track, its menu offers group 15 in place of group 14.
        assertEquals("the current row offers Resume instead of Play", null, contextItem(1, 14));

        select(1, 16);
        assertTrue(audioService.isPaused());
        select(1, 15);
        assertTrue(audioService.isPlaying());
        audioService.seekTo(1200);
        select(1, 18);
        // The position fell from 1200 ms to under 200 ms, so restart went back to the start; the
        // margin covers run's looper time.
        assertTrue(audioService.getPosition() < 200);
        select(1, 17);
        assertTrue(audioService.isStopped());
    }

    @Test
    public void theOptionsMenuStopsAndPointsAtTheCurrentTrack() throws Exception {
        row(0).performClick();
        run();
        assertTrue(audioService.isPlaying());
        shadowOf(screen).clickMenuItem(R.id.stop);
        run();
        assertTrue(audioService.isStopped());

        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        // Only the presence of a toast is checked, not its text.
        assertNotNull(ShadowToast.getLatestToast());
    }
}
