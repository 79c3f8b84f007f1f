/*
 * Each test runs once for each screen number in screens(). The first test works through the remote
 * row's context menu with items 12, 13, 11, 19 and 12 again. Between steps, host.runUntil polls
 * AudioCacheService until the status that step should reach appears. The second test opens dialog
 * 6 from the live row. It waits for the stream status text and then checks its contents.
 */
package com.mivorio.dev540217.app739743;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The screens with a remote track and a live stream: the download groups of the remote row, and
 * Track info of the live row, which shows the stream's status line.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StreamScreenTest extends ScreenHarness {

    /**
     * The name pattern gives runs such as Audio258618.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "Audio{0}")
    public static Collection<Object[]> screens() {
        List<Object[]> screens = new ArrayList<Object[]>();
        for (String n : new String[] {"258618", "258622", "258624"}) {
            screens.add(new Object[] {n});
        }
        return screens;
    }

    public StreamScreenTest(String number) {
        super(number);
    }

    private void await(Callable<Boolean> done) throws Exception {
        host.runUntil(done);
    }

    @Test
    public void theDownloadGroupsCacheCancelAndDeleteTheRemoteTrack() throws Exception {
        final AudioCacheService cache = host.service(AudioCacheService.class);
        int row = firstRow(AudioItem.TrackType.REMOTE);
        final String uri = adapter().getItem(row).uri;
        // The live row's menu has no item 12, so a stream can only be played and never cached.
        assertNull("a live stream is never downloaded", contextItem(firstRow(AudioItem.TrackType.LIVE), 12));

        // holdMedia is set before item 12 so the wait can see DOWNLOADING. mediaRelease is counted
        // down only after cancel item 13 has been selected, so the cancel lands while the transfer
        // is still open.
        holdMedia = true;
        select(row, 12);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return cache.getStatus(uri) == CacheItem.Status.DOWNLOADING;
            }
        });
        select(row, 13);
        mediaRelease.countDown();
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return cache.getStatus(uri) == CacheItem.Status.CANCELLED;
            }
        });
        // A cancelled download leaves nothing cached.
        assertFalse(cache.isCached(uri));

        // With holdMedia cleared, the download started by item 11 runs through to the end.
        holdMedia = false;
        select(row, 11);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return cache.isCached(uri);
            }
        });
        File file = new File(cache.getFilePath(uri));
        assertTrue(file.exists());
        // get(0) is the broadcast from item 11 only because the cancelled transfer sent no
        // DOWNLOADED broadcast; item 11 is the download that asks for autoplay.
        assertTrue(host.broadcasts("com.mivorio.dev540217.app739743.AudioCache.broadcast.DOWNLOADED").get(0).getBooleanExtra("com.mivorio.dev540217.app739743.extra.AUTOPLAY", false));

        select(row, 19);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !cache.isCached(uri);
            }
        });
        // The file is checked after the wait, so deleting the cache entry must also remove the
        // file from disk.
        assertFalse(file.exists());

        // Downloading again after a delete shows that no leftover status blocks a new item 12.
        select(row, 12);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return cache.isCached(uri);
            }
        });
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsItsStatus() throws Exception {
        // The lookup runs off the main thread, so the test polls until the dialog's status view
        // exists and holds text.
        select(firstRow(AudioItem.TrackType.LIVE), 6);
        host.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text) != null
                        && ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text)).getText().length() > 0;
            }
        });
        String status = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text)).getText().toString();
        assertTrue(status, status.startsWith("Stream is online"));
        assertTrue(status, status.contains("Listeners: 2 (2 unique)"));
        assertTrue(status, status.contains("Bitrate: 64 kbit/s"));
        String title = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString();
        // The title must end with the song title that the status reported.
        assertTrue(title, title.endsWith("Tone B"));
    }
}
