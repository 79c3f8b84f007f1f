/*
 * Runs FileDownloader and AudioCacheService against an HTTP server on the loopback address, with
 * the app's intents and broadcasts passed through AndroidHost. The server sends media files in two
 * 10000-byte halves. For a name ending in slow.wav it holds back the second half until the release
 * latch opens, which gives the cancel test a moment when the download is certainly running. /page
 * answers with HTML, which the download intents list as unacceptable. Each test waits on a
 * broadcast with runUntil before it checks files or state.
 */
package com.mivorio.dev540217.app739743;

import android.content.Intent;
import android.os.Environment;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * FileDownloader and AudioCacheService, started by intents as the app starts them, against a
 * loopback HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private static final String EXTRA = "com.mivorio.dev540217.app739743.extra.";
    private static final String FD = "com.mivorio.dev540217.app739743.FileDownloader.";
    private static final String CACHE = "com.mivorio.dev540217.app739743.AudioCache.";
    /**
     * Only the length matters: 20000 bytes, declared as the Content-Length and sent as two halves.
     */
    private static final byte[] AUDIO = new byte[20000];

    private HttpServer server;
    private String base;
    private final AndroidHost host = new AndroidHost();
    /**
     * Opened by the cancel test once its cancel is delivered, and always in stopServer, so a
     * handler can't stay blocked for its full 10 seconds after a test ends.
     */
    private final CountDownLatch release = new CountDownLatch(1);

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port; base reads it back after start.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/media/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                exchange.getResponseHeaders().set("Content-Type", "audio/wav");
                exchange.sendResponseHeaders(200, AUDIO.length);
                OutputStream out = exchange.getResponseBody();
                out.write(AUDIO, 0, 10000);
                out.flush();
                // The slow file waits, half sent, until the test lets it go on.
                if (exchange.getRequestURI().getPath().endsWith("slow.wav")) {
                    try {
                        // If the latch never opens, the wait gives up after 10 seconds and the
                        // rest of the file is sent anyway.
                        release.await(10, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        throw new IOException(e);
                    }
                }
                out.write(AUDIO, 10000, 10000);
                out.close();
            }
        });
        server.createContext("/page", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] page = "<html><body>Not found</body></html>".getBytes("UTF-8");
                exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                exchange.sendResponseHeaders(200, page.length);
                exchange.getResponseBody().write(page);
                exchange.close();
            }
        });
        server.start();
        // The tests build every URI from base, so their paths hit the two contexts above.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        release.countDown();
        // stop(0) closes the server at once without waiting for open exchanges.
        server.stop(0);
    }

    /**
     * Builds a download intent with source and destination and lists text/html as a refused type,
     * which is what makes the /page answer fail.
     */
    private Intent download(String uri, File to) {
        Intent intent = new Intent(host.app, FileDownloader.class);
        intent.putExtra(EXTRA + "FROM_URI", uri);
        intent.putExtra(EXTRA + "TO_PATH", to.getPath());
        ArrayList<String> refused = new ArrayList<String>();
        refused.add("text/html");
        intent.putStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES", refused);
        return intent;
    }

    @Test
    public void fileDownloaderWritesTheFileAndReportsEachStep() throws Exception {
        File to = new File(host.app.getCacheDir(), "tone.wav");
        host.app.startService(download(base + "/media/tone.wav", to));
        // Waits for DOWNLOADED before checking the file, since the download runs off the main
        // thread.
        host.runUntil(host.sent(FD + "broadcast.DOWNLOADED"));

        assertEquals(AUDIO.length, to.length());
        // One DOWNLOADING broadcast for the whole transfer, however many chunks arrive.
        assertEquals(1, host.broadcasts(FD + "broadcast.DOWNLOADING").size());
        Intent done = host.broadcasts(FD + "broadcast.DOWNLOADED").get(0);
        assertEquals(base + "/media/tone.wav", done.getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(to.getAbsolutePath(), done.getStringExtra(EXTRA + "TO_PATH"));
    }

    @Test
    public void fileDownloaderRefusesAnHtmlAnswerAndBadRequests() throws Exception {
        File to = new File(host.app.getCacheDir(), "page.wav");
        // /page answers 200 with text/html, so the download is refused: no file is left and no
        // DOWNLOADED is sent.
        host.app.startService(download(base + "/page", to));
        host.runUntil(host.sent(FD + "broadcast.ERROR"));
        assertFalse(to.exists());
        assertTrue(host.broadcasts(FD + "broadcast.DOWNLOADED").isEmpty());

        // This intent has no TO_PATH, so the downloader refuses it with the invalid-parameters
        // message as the second ERROR.
        Intent missing = new Intent(host.app, FileDownloader.class);
        missing.putExtra(EXTRA + "FROM_URI", base + "/media/tone.wav");
        host.app.startService(missing);
        host.runUntil(new java.util.concurrent.Callable<Boolean>() {
            @Override
            public Boolean call() {
                return host.broadcasts(FD + "broadcast.ERROR").size() == 2;
            }
        });
        assertEquals(host.app.getString(R.string.error_invalid_parameters), host.broadcasts(FD + "broadcast.ERROR").get(1).getStringExtra(EXTRA + "ERROR_MESSAGE"));
    }

    @Test
    public void fileDownloaderCancelsTheRunningDownload() throws Exception {
        final String uri = base + "/media/slow.wav";
        File to = new File(host.app.getCacheDir(), "slow.wav");
        // A cancel of another download is nothing to the idle downloader.
        host.app.startService(new Intent(FD + "action.CANCEL", null, host.app, FileDownloader.class).putExtra(EXTRA + "FROM_URI", base + "/media/other.wav"));
        host.app.startService(download(uri, to));
        // A PROGRESS broadcast means the first half has arrived and the server is now blocked on
        // the latch.
        host.runUntil(host.sent(FD + "broadcast.PROGRESS"));

        Intent cancel = new Intent(FD + "action.CANCEL", null, host.app, FileDownloader.class);
        cancel.putExtra(EXTRA + "FROM_URI", uri);
        host.app.startService(cancel);
        // The cancel reaches the downloader before the server sends the rest.
        host.deliverStartedServices();
        release.countDown();
        host.runUntil(host.sent(FD + "broadcast.CANCELLED"));
        assertEquals(uri, host.broadcasts(FD + "broadcast.CANCELLED").get(0).getStringExtra(EXTRA + "FROM_URI"));
        // After the CANCELLED broadcast, the test waits half a second so that a late DOWNLOADED or
        // ERROR would have time to appear before the empty checks below.
        Thread.sleep(500);
        host.runUntil(host.sent(FD + "broadcast.CANCELLED"));
        assertTrue(host.broadcasts(FD + "broadcast.DOWNLOADED").isEmpty());
        assertTrue(host.broadcasts(FD + "broadcast.ERROR").isEmpty());
        assertFalse(to.exists());
    }

    private AudioCacheService startCache() throws Exception {
        // AndroidHost creates the service, so the test can call its methods directly as well as
        // send it intents.
        return host.service(AudioCacheService.class);
    }

    private Intent cacheAction(String action, String uri) {
        // Every cache action carries the URI in the common FROM_URI extra.
        return new Intent(CACHE + "action." + action, null, host.app, AudioCacheService.class).putExtra(EXTRA + "FROM_URI", uri);
    }

    @Test
    public void audioCacheServiceDownloadsDeletesAndKnowsWhatItHas() throws Exception {
        AudioCacheService cache = startCache();
        String uri = base + "/media/tone.wav";
        host.app.startService(cacheAction("DOWNLOAD", uri));
        host.runUntil(host.sent(CACHE + "broadcast.DOWNLOADED"));

        // The table entry for the URI reads DOWNLOADED once the broadcast is out, and its file
        // lies directly in the cache directory.
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getStatus(uri));
        File file = new File(cache.getFilePath(uri));
        assertEquals(new File(cache.getCacheDirectory()), file.getParentFile());
        assertEquals(AUDIO.length, file.length());
        List<String> statuses = new ArrayList<String>();
        for (Intent change : host.broadcasts(CACHE + "broadcast.STATUS_CHANGE")) {
            statuses.add(change.getStringExtra(EXTRA + "STATUS"));
        }
        // A fresh download passes through QUEUED and DOWNLOADING before DOWNLOADED, each sent as a
        // STATUS_CHANGE.
        assertEquals("[QUEUED, DOWNLOADING, DOWNLOADED]", statuses.toString());

        // A second download of a cached URI fetches nothing and answers ALREADY_IN_CACHE with the
        // existing file's path.
        host.app.startService(cacheAction("DOWNLOAD", uri));
        host.runUntil(host.sent(CACHE + "broadcast.ALREADY_IN_CACHE"));
        assertEquals(file.getAbsolutePath(), host.broadcasts(CACHE + "broadcast.ALREADY_IN_CACHE").get(0).getStringExtra(EXTRA + "TO_PATH"));

        // Delete removes both the file and the cache entry.
        host.app.startService(cacheAction("DELETE", uri));
        host.runUntil(host.sent(CACHE + "broadcast.DELETED"));
        assertFalse(file.exists());
        assertFalse(cache.isCached(uri));
    }

    @Test
    public void audioCacheServiceSavesAndLoadsItsTable() throws Exception {
        AudioCacheService cache = startCache();
        // The first saveWhenIdle only loads the named table; its LOADED broadcast must arrive
        // before entries are set, or the load could replace them.
        cache.saveWhenIdle("first_cache.dat");
        host.runUntil(host.sent(CACHE + "broadcast.LOADED"));
        cache.setFilePath("http://host/a.wav", "/data/a.wav");
        cache.setDownloaded("http://host/a.wav", true);
        cache.setProgressAndStatus("http://host/a.wav", 1234, CacheItem.Status.READY);

        // Switching to another file saves this one first, then loads the other.
        cache.saveWhenIdle("second_cache.dat");
        host.runUntil(host.sent(CACHE + "broadcast.SAVED"));
        host.runUntil(new java.util.concurrent.Callable<Boolean>() {
            @Override
            public Boolean call() {
                return host.broadcasts(CACHE + "broadcast.LOADED").size() == 2;
            }
        });
        // The second table never held the entry, so after loading it the URI is unknown.
        assertFalse(cache.contains("http://host/a.wav"));

        // Switching back saves the second table and loads the first again, the third LOADED; the
        // entry comes back with its path, status and progress of 1234.
        cache.saveWhenIdle("first_cache.dat");
        host.runUntil(new java.util.concurrent.Callable<Boolean>() {
            @Override
            public Boolean call() {
                return host.broadcasts(CACHE + "broadcast.LOADED").size() == 3;
            }
        });
        assertTrue(cache.isCached("http://host/a.wav"));
        assertEquals("/data/a.wav", cache.getFilePath("http://host/a.wav"));
        assertEquals(CacheItem.Status.READY, cache.getStatus("http://host/a.wav"));
        assertEquals(1234, cache.getItem("http://host/a.wav").progress);
    }

    @Test
    public void audioCacheServiceRefusesDownloadsWithoutStorage() throws Exception {
        AudioCacheService cache = startCache();
        // With external storage unmounted, download returns false, adds no entry and sends no
        // status broadcast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertFalse(cache.download(base + "/media/tone.wav", false, false));
        assertEquals(CacheItem.Status.NONE, cache.getStatus(base + "/media/tone.wav"));
        assertTrue(host.broadcasts(CACHE + "broadcast.STATUS_CHANGE").isEmpty());
    }
}
