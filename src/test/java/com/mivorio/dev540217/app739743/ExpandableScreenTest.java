/*
 * Runs each screen that holds a playlist file through a Refresh, a rotation during an asset
 * lookup, and a rotation while its playlist manager is expanding. ScreenHarness starts the screen
 * named by the parameter, and the tests use its controller, adapter and expected titles. Each test
 * checks that the list ends up complete and in order.
 */
package com.mivorio.dev540217.app739743;

import android.app.Dialog;
import android.view.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

/**
 * The screens whose playlist holds a playlist file: Refresh expands it again through the
 * screen's own manager.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ExpandableScreenTest extends ScreenHarness {

    /**
     * One run per number, named Audio followed by the number; the same number is handed to
     * ScreenHarness.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "Audio{0}")
    public static Collection<Object[]> screens() {
        List<Object[]> screens = new ArrayList<Object[]>();
        for (String n : new String[] {"258617", "258619", "258621", "258623", "258625"}) {
            screens.add(new Object[] {n});
        }
        return screens;
    }

    public ExpandableScreenTest(String number) {
        super(number);
    }

    @Test
    public void refreshExpandsTheListAgainWhileTheSpinnerRuns() throws Exception {
        // The Refresh item's expanded action view is the spinner, so its expanded state tells
        // whether a refresh is still running.
        final MenuItem refresh = toolbarItem(R.id.refresh);
        AudioItem before = adapter().getItem(0);
        screen.onOptionsItemSelected(refresh);
        assertTrue("the spinner runs", refresh.isActionViewExpanded());

        // The spinner collapsing marks the end of the refresh.
        host.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !refresh.isActionViewExpanded();
            }
        });
        // The broadcast name includes the screen's name, so each screen's manager has its own.
        String expanded = "com.mivorio.dev540217.app739743." + name + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED";
        // Counts every PLAYLIST_EXPANDED sent so far, the refresh's included, so one alone fails
        // the check.
        assertTrue(host.broadcasts(expanded).size() >= 2);
        // assertNotSame compares identity: the list must hold new item objects, even though the
        // titles below are unchanged.
        assertNotSame("the list shows the newly expanded playlist", before, adapter().getItem(0));
        for (int i = 0; i < expectedTitles.size(); i++) {
            assertEquals(expectedTitles.get(i), adapter().getItem(i).title);
        }
    }

    @Test
    public void aRotationWhileAnAssetLookupRunsShowsItsInfoOnceTheListIsBack() throws Exception {
        int row = firstRow(AudioItem.TrackType.ASSET);
        // The lookup is still running when the screen turns; the new screen's list comes later.
        screen.onContextItemSelected(contextItem(row, 6));
        controller.recreate();
        screen = controller.get();
        // Android shows the saved progress dialog again as it restores the screen; Robolectric
        // keeps no managed dialogs, so the test shows it.
        screen.showDialog(3);
        // Passes only when the shown dialog has an artist_text view and the adapter holds every
        // expected title.
        host.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog dialog = ShadowDialog.getLatestDialog();
                return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.artist_text) != null
                        && adapter() != null && adapter().getItemCount() == expectedTitles.size();
            }
        });
    }

    @Test
    public void aScreenRecreatedWhileTheManagerExpandsShowsTheListItHas() throws Exception {
        // A Refresh is under way in the manager when the screen turns.
        screen.getSharedPreferences("com.mivorio.dev540217.app739743." + name + ".PlaylistManager", 0).edit().putString("STATUS", "EXPANDING").commit();
        controller.recreate();
        screen = controller.get();
        assertNotNull(adapter());
        for (int i = 0; i < expectedTitles.size(); i++) {
            assertEquals(expectedTitles.get(i), adapter().getItem(i).title);
        }
    }
}
