/*
 * Robolectric tests of Playlist and AudioItem on their own, with no service running. Most tests
 * build the three-track Audio258620 list under a chosen storage key. They then move the current
 * index, switch repeat and shuffle modes, compare lists, look up bad indexes, or round-trip an
 * item through a Parcel. The last test serves m3u and pls text from a loopback HttpServer to check
 * that PlaylistExpander replaces list entries with the tracks they name.
 */
package com.mivorio.dev540217.app739743;

import android.os.Parcel;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The Playlist rules the screens and AudioService rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /** Playlist 4's list: Tone A, Tone B, Tone C, all assets. */
    private static Playlist build(String key) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication());
        // The storage key is what isSameAs compares, so two builds with the same key count as the
        // same list.
        builder.storageKey = key;
        return builder.fromResources(RuntimeEnvironment.getApplication(), R.array.Audio258620_track_files, R.array.Audio258620_track_titles, R.array.Audio258620_track_descriptions, R.array.Audio258620_track_types).build();
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist playlist = build("p");
        assertEquals(0, playlist.getCurrentIndex());
        // Without repeat, previous at index 0 stays at 0, and a MANUAL next at the last index
        // stays at the last index.
        playlist.previous();
        assertEquals(0, playlist.getCurrentIndex());
        playlist.setCurrentIndex(2);
        playlist.next(Playlist.AdvanceReason.MANUAL);
        assertEquals("the last track stays current without repeat", 2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // With ALL_TRACKS, next from the last index 2 wraps to 0, and previous from 0 wraps back
        // to 2.
        playlist.next(Playlist.AdvanceReason.AUTOMATIC);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK keeps index 2 on an AUTOMATIC advance. Previous then moves to 1 and a MANUAL
        // next moves back to 2, so only automatic advances repeat the track.
        playlist.next(Playlist.AdvanceReason.AUTOMATIC);
        assertEquals("a repeated track plays again at its end", 2, playlist.getCurrentIndex());
        playlist.previous();
        playlist.next(Playlist.AdvanceReason.MANUAL);
        assertEquals("Next still moves on", 2, playlist.getCurrentIndex());
    }

    @Test
    public void shuffleVisitsEveryTrackOnceFromTheCurrentOne() {
        Playlist playlist = build("p");
        playlist.setCurrentIndex(1);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Shuffling keeps the current track at index 1 as the start of the play order. The next
        // two steps must therefore visit 0 and 2 once each.
        playlist.shuffle();
        assertEquals(1, playlist.getCurrentIndex());
        boolean[] seen = new boolean[3];
        seen[1] = true;
        for (int i = 0; i < 2; i++) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            assertFalse(seen[playlist.getCurrentIndex()]);
            seen[playlist.getCurrentIndex()] = true;
        }
        int last = playlist.getCurrentIndex();
        // At the end of the shuffled order, a further next stays put because repeat is off.
        playlist.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(last, playlist.getCurrentIndex());
        playlist.previous();
        // Two steps back walk the shuffled order to its start, which is the track that was current
        // when the shuffle happened.
        playlist.previous();
        assertEquals(1, playlist.getCurrentIndex());
    }

    @Test
    public void comparisonsTellTheSameListFromTheSameContent() {
        Playlist playlist = build("p");
        Playlist sameTracks = build("p");
        Playlist otherId = build("q");
        // isSameAs compares the key, hasSameTracks compares tracks in play order, and matches
        // needs both. Key "q" differs only in its key, so it has the same tracks but is neither
        // the same list nor a match.
        assertTrue(playlist.isSameAs(sameTracks));
        assertTrue(playlist.matches(sameTracks));
        assertFalse(playlist.isSameAs(otherId));
        assertTrue(playlist.hasSameTracks(otherId));
        assertFalse(playlist.matches(otherId));
        assertFalse(playlist.isSameAs(null));

        // Shuffled into another play order: still the same list, no longer the same content.
        sameTracks.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // A three-track shuffle can come out in the original order, so the loop reshuffles until
        // the order differs. The do-while form makes sure it shuffles at least once.
        do {
            sameTracks.shuffle();
        } while (sameTracks.hasSameTracks(playlist));
        assertTrue(playlist.isSameAs(sameTracks));
        assertFalse(playlist.matches(sameTracks));
    }

    @Test
    public void lookupsOnBadIndexesGiveNothing() {
        Playlist playlist = build("p");
        // Out-of-range indexes give null rather than throwing. Index 3 is one past the last of
        // three tracks.
        assertNull(playlist.getItem(-1));
        assertNull(playlist.getItem(3));
        assertNull(playlist.getUri(3));
        assertEquals(2, playlist.indexOfUri("audio/tone_c.wav"));
        assertEquals(-1, playlist.indexOf(AudioItem.empty()));
        // An out-of-range index, 7 here, resets the current index to 0 instead of keeping the old
        // one or throwing.
        playlist.setCurrentIndex(7);
        assertEquals(0, playlist.getCurrentIndex());
        assertFalse(AudioItem.areSameTrack(null, playlist.getItem(0)));
        // Audio258617's arrays contain something to expand, while Audio258620's all-asset list
        // does not.
        assertTrue(Playlist.isExpandable(RuntimeEnvironment.getApplication(), R.array.Audio258617_track_types, R.array.Audio258617_track_files));
        assertFalse(Playlist.isExpandable(RuntimeEnvironment.getApplication(), R.array.Audio258620_track_types, R.array.Audio258620_track_files));
    }

    @Test
    public void audioItemSurvivesAParcel() {
        AudioItem item = build("p").getItem(2);
        item.artist = "Tester";
        Parcel parcel = Parcel.obtain();
        // writeParcelable writes the class name before the data, so readParcelable needs a class
        // loader that can find AudioItem. setDataPosition(0) rewinds the parcel before reading.
        parcel.writeParcelable(item, 0);
        parcel.setDataPosition(0);
        AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader());
        assertTrue(copy.isSameTrack(item));
        assertEquals("Tone C", copy.title);
        assertEquals("660 Hz test tone, bundled", copy.description);
        assertEquals("Tester", copy.artist);
        assertTrue(copy.isAsset());
    }

    @Test
    public void expanderReadsHttpListsAndSkipsUnreadableOnes() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                // The body is chosen by extension. An m3u holds one titled entry, a relative path
                // and an absolute URL; any other path gets a pls with one titled entry. Any path
                // containing "missing" gets a 404.
                String body = path.endsWith(".m3u") ? "#EXTM3U\n#EXTINF:1,First\nmedia/one.wav\nhttp://other/two.wav\n"
                        : "[playlist]\nFile1=media/three.wav\nTitle1=Third\nNumberOfEntries=1\n";
                byte[] bytes = body.getBytes("UTF-8");
                exchange.sendResponseHeaders(path.contains("missing") ? 404 : 200, bytes.length);
                exchange.getResponseBody().write(bytes);
                exchange.close();
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        try {
            // Four tracks are expected: two from list.m3u, none from the 404 list, one from
            // list.pls, and the asset. A relative entry is resolved against its list's URL, and
            // the type matches "PLAYLIST" as well as "playlist".
            Playlist playlist = new Playlist.PlaylistExpander("id", "title").addTracks(
                    new String[] {base + "list.m3u", base + "missing.m3u", base + "list.pls", "audio/tone_a.wav"},
                    new String[] {"", "", "", "Tone A"}, new String[] {"", "", "", ""},
                    new String[] {"playlist", "playlist", "PLAYLIST", "asset"}).build();
            assertEquals(4, playlist.size());
            assertEquals(base + "media/one.wav", playlist.getUri(0));
            assertEquals("First", playlist.getItem(0).title);
            assertEquals(AudioItem.TrackType.REMOTE, playlist.getItem(0).type);
            assertEquals("http://other/two.wav", playlist.getUri(1));
            assertEquals("Third", playlist.getItem(2).title);
            assertTrue(playlist.getItem(3).isAsset());
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }
}
