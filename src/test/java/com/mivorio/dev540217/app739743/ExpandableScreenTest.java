package com.mivorio.dev540217.app739743;

import android.view.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

/**
 * The screens whose playlist holds a playlist file: Refresh expands it again through the
 * screen's own manager.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ExpandableScreenTest extends ScreenHarness {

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
        final MenuItem refresh = toolbarItem(R.id.refresh);
        AudioItem before = adapter().getItem(0);
        screen.onOptionsItemSelected(refresh);
        assertTrue("the spinner runs", refresh.isActionViewExpanded());

        host.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !refresh.isActionViewExpanded();
            }
        });
        String expanded = "com.mivorio.dev540217.app739743." + name + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED";
        assertTrue(host.broadcasts(expanded).size() >= 2);
        assertNotSame("the list shows the newly expanded playlist", before, adapter().getItem(0));
        for (int i = 0; i < expectedTitles.size(); i++) {
            assertEquals(expectedTitles.get(i), adapter().getItem(i).title);
        }
    }
}
