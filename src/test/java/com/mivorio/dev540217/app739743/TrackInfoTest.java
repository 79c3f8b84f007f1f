/*
 * A loopback HttpServer is started on a free port before each test and stopped after it. Under
 * /good/ it serves a full status line, under /page/ a page without one, and on every other path an
 * empty body. Both listeners append to one results list in arrival order. await(n) runs the host
 * until n entries exist. An index in an assertion therefore counts callbacks across all the tasks
 * of one test.
 */
package com.mivorio.dev540217.app739743;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * The three track-info lookups, with results on the main thread. A loopback server plays the
 * stream host; ShadowMediaMetadataRetriever stands in for the device's tag reader.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private final AndroidHost host = new AndroidHost();
    private final List<Object> results = new ArrayList<Object>();
    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port, and backlog 0 uses the default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                // The good body maps as: current 3, online 1, peak 5, max 32, unique 2, bitrate
                // 64, title "Tone B, live". Because the title holds a comma, the parser must keep
                // everything after the sixth comma as the title.
                String body = path.startsWith("/good/") ? "<html><body>3,1,5,32,2,64,Tone B, live</body></html>"
                        : path.startsWith("/page/") ? "<html><body><h1>SHOUTcast Administrator</h1></body></html>" : "";
                byte[] bytes = body.getBytes("UTF-8");
                // A length of -1 means no response body; 0 would switch to chunked transfer
                // instead.
                exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
                exchange.getResponseBody().write(bytes);
                exchange.close();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * onError records "uri code", e.g. base + "/page/stream -1", so the failure tests can compare
     * plain strings.
     */
    private final AudioCallbacks.ResultListener streamListener = new AudioCallbacks.ResultListener() {
        @Override
        public void onTrackInfo(TrackInfo info) {
            results.add(info);
        }

        @Override
        public void onError(String uri, int code) {
            results.add(uri + " " + code);
        }
    };

    private final AudioInfoListener tagListener = new AudioInfoListener() {
        @Override
        public void onMetadata(TrackMetadata metadata) {
            results.add(metadata);
        }
    };

    private void await(final int count) throws Exception {
        host.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The size check runs on the test thread, while the callbacks arrive through the
                // host's main looper.
                return results.size() >= count;
            }
        });
    }

    @Test
    public void shoutcastInfoTaskParsesTheStatusLine() throws Exception {
        new ShoutcastInfoTask(streamListener).execute(base + "/good/stream");
        await(1);
        TrackInfo info = (TrackInfo) results.get(0);
        assertEquals(3, info.currentListeners);
        assertEquals(1, info.online);
        assertEquals(5, info.peakListeners);
        assertEquals(32, info.maxListeners);
        assertEquals(2, info.uniqueListeners);
        assertEquals(64, info.bitrate);
        assertEquals("Tone B, live", info.getSongTitle());
    }

    /**
     * Each failure yields two callbacks, onError and then onTrackInfo(null), so the counts go 2,
     * 4, 6. The codes are -1 for a page with no status line, -3 for an empty body and -2 for a
     * refused connection.
     */
    @Test
    public void shoutcastInfoTaskReportsEachFailureThenNoInfo() throws Exception {
        new ShoutcastInfoTask(streamListener).execute(base + "/page/stream");
        await(2);
        assertEquals(base + "/page/stream -1", results.get(0));
        assertNull(results.get(1));

        new ShoutcastInfoTask(streamListener).execute(base + "/empty/stream");
        await(4);
        assertEquals(base + "/empty/stream -3", results.get(2));

        // After the stop, the connection is refused, which is the -2 case.
        server.stop(0);
        new ShoutcastInfoTask(streamListener).execute(base + "/good/stream");
        await(6);
        assertEquals(base + "/good/stream -2", results.get(4));
        assertNull(results.get(5));
    }

    @Test
    public void assetAndRemoteTasksReadTheTags() throws Exception {
        AssetFileDescriptor afd = host.app.getAssets().openFd("audio/tone_a.wav");
        // The key is built from the same descriptor, offset and length the task passes on; tags
        // are found only when these match exactly.
        DataSource asset = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone A");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Test Signals");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        // Only DATE is given here, not YEAR, so the year must fall back to the date.
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_DATE, "2026");
        new AssetTrackInfoTask(tagListener).execute(afd);
        await(1);
        TrackMetadata tags = (TrackMetadata) results.get(0);
        assertEquals("Tone A", tags.title);
        assertEquals("Test Signals", tags.artist);
        assertEquals("Tones", tags.album);
        assertEquals("the date stands in for a missing year", "2026", tags.year);

        String remote = base + "/media/tone_b.wav";
        // The key is the URL with an empty header map; it must equal the task's data source for
        // these tags to be found.
        DataSource source = DataSource.toDataSource(remote, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone B");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2025");
        new RemoteTrackInfoTask(tagListener).execute(remote);
        await(2);
        tags = (TrackMetadata) results.get(1);
        assertEquals("Tone B", tags.title);
        // Artist was never registered, and it comes back as "" rather than null.
        assertEquals("", tags.artist);
        assertEquals("2025", tags.year);
    }

    @Test
    public void aFileThatCannotBeReadGivesNoTags() throws Exception {
        String remote = base + "/media/broken.wav";
        // addException makes the retriever throw for this source, and the task reports null
        // instead of partial tags.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(remote, new HashMap<String, String>()), new IllegalArgumentException("unreadable"));
        new RemoteTrackInfoTask(tagListener).execute(remote);
        await(1);
        assertNull(results.get(0));
    }
}
