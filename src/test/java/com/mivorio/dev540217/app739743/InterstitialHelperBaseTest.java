/*
 * Checks when InterstitialHelperBase runs a pending action, using a subclass whose display state
 * and show result are fixed when it is built, and records the show and the action in events in the
 * order they happen. It also sends STATE_CHANGED broadcasts to the base class's static receiver,
 * which keeps a paused item only while awaitingPausedItem is set. Because the receiver and its
 * fields are static, the test resets them before use and unregisters the receiver after each test.
 */
package com.mivorio.dev540217.app739743;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * When InterstitialHelperBase runs the pending action. The ad network is a stand-in, so a
 * test-only helper says whether the interstitial shows and when the action is due.
 */
@RunWith(RobolectricTestRunner.class)
public class InterstitialHelperBaseTest {
    /**
     * Shared by every Helper and by action, so one list shows the order of show and action.
     */
    private final List<String> events = new ArrayList<String>();

    /**
     * Every hook returns a fixed answer: always available, able to show only when shows is true,
     * and loading nothing.
     */
    private class Helper extends InterstitialHelperBase {
        final int displayState;
        final boolean shows;

        Helper(int displayState, boolean shows) {
            this.displayState = displayState;
            this.shows = shows;
        }

        @Override
        protected boolean isAvailable() {
            return true;
        }

        @Override
        protected boolean canShow(Activity activity) {
            return shows;
        }

        @Override
        protected boolean tryShow(Activity activity) {
            // Records the show attempt whether or not it succeeds, so a failed show still appears
            // as show.
            events.add("show");
            return shows;
        }

        @Override
        protected int getDisplayState() {
            return displayState;
        }

        @Override
        protected void load() {
        }
    }

    private final Runnable action = new Runnable() {
        @Override
        public void run() {
            events.add("action");
        }
    };

    @After
    public void unregister() {
        // Removes the static receiver so that it doesn't hear broadcasts in later tests.
        InterstitialHelperBase.unregisterReceiver(RuntimeEnvironment.getApplication());
    }

    @Test
    public void thePendingActionRunsOnceAtTheMomentItsDisplayStateSays() {
        // ACTION_IMMEDIATE runs the action before the show; ACTION_AFTER_SHOW runs it after.
        new Helper(AdDisplayState.ACTION_IMMEDIATE, true).show(null, action);
        assertEquals("[action, show]", events.toString());

        events.clear();
        new Helper(AdDisplayState.ACTION_AFTER_SHOW, true).show(null, action);
        assertEquals("[show, action]", events.toString());

        events.clear();
        Helper onPause = new Helper(AdDisplayState.ACTION_ON_PAUSE, true);
        // With ACTION_ON_PAUSE, a resume does not run the action; the first pause runs it, and the
        // second pause does not run it again.
        assertTrue(onPause.show(null, action));
        onPause.onResumed();
        assertEquals("[show]", events.toString());
        onPause.onPaused();
        onPause.onPaused();
        assertEquals("[show, action]", events.toString());

        events.clear();
        // ACTION_ON_PAUSE_OR_RESUME runs the action once across a resume and a pause.
        Helper onResume = new Helper(AdDisplayState.ACTION_ON_PAUSE_OR_RESUME, true);
        onResume.show(null, action);
        onResume.onResumed();
        onResume.onPaused();
        assertEquals("[show, action]", events.toString());

        events.clear();
        // If the interstitial can't show, show returns false and the action runs at once.
        assertFalse(new Helper(AdDisplayState.ACTION_ON_PAUSE, false).show(null, action));
        assertEquals("an interstitial that did not show runs the action at once", "[show, action]", events.toString());
    }

    private static void sendState(String state, AudioItem item) {
        // The default category lets the intent match the receiver's filter.
        Intent intent = new Intent("com.mivorio.dev540217.app739743.broadcast.STATE_CHANGED").addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev540217.app739743.extra.STATE", state);
        intent.putExtra("com.mivorio.dev540217.app739743.extra.CURRENT_ITEM", item);
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        // Idling delivers the broadcast to the receiver before the test reads the static fields.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aPausedBroadcastRecordsThePausedItemOnlyWhileOneIsAwaited() {
        Playlist playlist = new Playlist.PlaylistExpander("p", "p").addTracks(new String[] {"audio/tone_a.wav", "audio/tone_b.wav"},
                new String[] {"Tone A", "Tone B"}, new String[] {"", ""}, new String[] {"asset", "asset"}).build();
        // Cleared first because pausedItem is static and may hold a value from an earlier test.
        InterstitialHelperBase.pausedItem = null;
        InterstitialHelperBase.registerReceiver(RuntimeEnvironment.getApplication());

        // Not awaited yet, so this pause is ignored.
        sendState("Paused", playlist.getItem(0));
        assertNull(InterstitialHelperBase.pausedItem);

        InterstitialHelperBase.awaitingPausedItem = true;
        // A Playing state sets nothing even while a pause is awaited.
        sendState("Playing", playlist.getItem(1));
        assertNull(InterstitialHelperBase.pausedItem);
        // The first pause after awaiting is set is kept and clears the flag, so the second pause,
        // for tone B, does not replace it.
        sendState("Paused", playlist.getItem(0));
        sendState("Paused", playlist.getItem(1));
        assertEquals("audio/tone_a.wav", InterstitialHelperBase.pausedItem.uri);
        assertFalse(InterstitialHelperBase.awaitingPausedItem);
    }
}
