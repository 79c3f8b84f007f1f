/*
 * Runs once for each of four screens. Each run shows dialog 3 directly, with no row chosen first,
 * so the lookup has no track. It then drains the queued work and expects the failure toast as the
 * latest toast.
 */
package com.mivorio.dev540217.app739743;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * The screens that look track info up through their own helper classes: a progress dialog with
 * no track to look up (as after a restore that lost it) reports the failure with a toast.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class TrackInfoHelperScreenTest extends ScreenHarness {

    @ParameterizedRobolectricTestRunner.Parameters(name = "Audio{0}")
    public static Collection<Object[]> screens() {
        List<Object[]> screens = new ArrayList<Object[]>();
        for (String n : new String[] {"258618", "258620", "258621", "258624"}) {
            screens.add(new Object[] {n});
        }
        return screens;
    }

    public TrackInfoHelperScreenTest(String number) {
        super(number);
    }

    @Test
    public void aLookupWithNoTrackEndsWithTheFailureToast() throws Exception {
        screen.showDialog(3);
        // run() lets the lookup finish and post its toast before getTextOfLatestToast reads it.
        run();
        assertEquals("Could not get track info.", ShadowToast.getTextOfLatestToast());
    }
}
