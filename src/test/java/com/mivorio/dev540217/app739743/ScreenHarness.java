/*
 * Base fixture for the screen tests. Before each test it starts a loopback HTTP server and points
 * the JVM's http proxy properties at it, so every plain-http fetch the app makes is answered
 * locally. It sets every media source to a 2000 ms duration and creates both services through
 * AndroidHost. It then clicks the screen's row in a real launcher, builds the activity from the
 * intent the launcher sent, and waits for the cache to load and every expected row to appear.
 * close undoes all of this, and subclasses act through row, click, select and run.
 */
package com.mivorio.dev540217.app739743;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Opens a playlist screen as a user does: from the launcher, with AudioService and
 * AudioCacheService bound as Android binds them. The device's media engine is Robolectric's
 * (2 s per track); the media host the playlists name is a loopback server, reached through the
 * HTTP proxy setting.
 */
@Config(qualifiers = "w360dp-h640dp-xhdpi")
abstract class ScreenHarness {
    /**
     * Name of the preferences file where the screen stores its shuffle and repeat modes;
     * ScreenTest reads it.
     */
    static final String PREFS = "com.mivorio.dev540217.app739743.AudioActivity";

    final String name;
    final AndroidHost host = new AndroidHost();
    HttpServer mediaHost;
    /** While set, the media host sends half of each file and waits for mediaRelease. */
    volatile boolean holdMedia;
    /**
     * A count of one, so a single countDown releases every held response. close calls it so no
     * handler thread stays blocked.
     */
    final CountDownLatch mediaRelease = new CountDownLatch(1);
    ActivityController<? extends Activity> controller;
    Activity screen;
    AudioService audioService;
    List<String> expectedTitles;

    ScreenHarness(String number) {
        name = "Audio" + number;
    }

    /**
     * Reads a static int from an R class by field name. For example, R.string with
     * "_activity_title" gives Audio258617_activity_title for screen 258617.
     */
    int res(Class<?> type, String suffix) throws Exception {
        return type.getField(name + suffix).getInt(null);
    }

    @Before
    public void openFromLauncher() throws Exception {
        mediaHost = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mediaHost.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // Paths ending in /7.html get a short HTML body; every other path gets 40440 zero
                // bytes labelled audio/wav.
                boolean status = exchange.getRequestURI().getPath().endsWith("/7.html");
                byte[] body = status ? "<html><body>2,1,4,32,2,64,Tone B</body></html>".getBytes("UTF-8") : new byte[40440];
                exchange.getResponseHeaders().set("Content-Type", status ? "text/html" : "audio/wav");
                // The full length is announced first, then half the body is flushed. The client
                // keeps waiting for the rest, which is what lets holdMedia stall a download
                // partway.
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body, 0, body.length / 2);
                exchange.getResponseBody().flush();
                try {
                    if (holdMedia) {
                        // The wait is capped at 10 seconds, so an unreleased hold still lets the
                        // exchange finish.
                        mediaRelease.await(10, TimeUnit.SECONDS);
                    }
                    exchange.getResponseBody().write(body, body.length / 2, body.length - body.length / 2);
                } catch (InterruptedException | IOException e) {
                    // The downloader went away.
                }
                exchange.close();
            }
        });
        mediaHost.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(mediaHost.getAddress().getPort()));
        // An empty list means loopback hosts also go through the proxy, which the JVM's default
        // list would exempt.
        System.setProperty("http.nonProxyHosts", "");

        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                // Every source reports 2000 ms, which the screen shows as a total time of 0:02.
                return new ShadowMediaPlayer.MediaInfo(2000, 10);
            }
        });
        // Assets are told apart by their offset in the package.
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
            @Override
            public String toString(FileDescriptor fd, long offset) {
                // The descriptor is ignored, so a key built here and one built by
                // DataSource.toDataSource in a test agree whenever their offsets agree.
                return "asset@" + offset;
            }
        });
        // The services exist before the screen opens, so the screen's binds reach these instances.
        // audioService is kept to inspect playback.
        audioService = host.service(AudioService.class);
        host.service(AudioCacheService.class);

        Activity000 launcher = Robolectric.buildActivity(Activity000.class).setup().get();
        ListView list = (ListView) launcher.findViewById(android.R.id.list);
        String title = launcher.getString(res(R.string.class, "_activity_title"));
        // Clicks every row whose text is this screen's title; the launcher records the intent it
        // started.
        for (int i = 0; i < list.getCount(); i++) {
            if (title.equals(list.getItemAtPosition(i))) {
                list.performItemClick(null, i, i);
            }
        }
        Intent open = shadowOf(launcher).getNextStartedActivity();
        assertEquals("com.mivorio.dev540217.app739743." + name, open.getComponent().getClassName());
        // The activity is built with the launcher's intent, so it gets exactly the component and
        // extras a real start would pass.
        controller = Robolectric.buildActivity(Class.forName(open.getComponent().getClassName()).asSubclass(Activity.class), open).setup();
        screen = controller.get();

        expectedTitles = new ArrayList<String>();
        for (String track : screen.getResources().getStringArray(res(R.array.class, "_track_titles"))) {
            expectedTitles.addAll(track.startsWith("Mix") ? Arrays.asList("Tone A (from mix)", "Tone C (from mix)") : Arrays.asList(track));
        }
        // The screen binds the cache service, which loads the screen's cache table.
        host.runUntil(host.sent("com.mivorio.dev540217.app739743.AudioCache.broadcast.LOADED"));
        host.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The adapter is null until the screen sets it, so null is checked before the
                // count.
                return adapter() != null && adapter().getItemCount() == expectedTitles.size();
            }
        });
    }

    @After
    public void close() {
        mediaRelease.countDown();
        // Held responses are released first so their handler threads can exit. The proxy
        // properties are cleared last so later tests are not routed to a stopped port.
        controller.pause().stop().destroy();
        mediaHost.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        System.clearProperty("http.nonProxyHosts");
    }

    AudioListAdapter adapter() {
        return (AudioListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
    }

    View row(int index) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // 720x1280 px is the 360x640 dp qualifier at xhdpi. Layout makes the RecyclerView create
        // holders for the visible rows; a row that was not laid out has no holder, and itemView
        // then throws.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
        return list.findViewHolderForAdapterPosition(index).itemView;
    }

    /** Lets the app and its services act on what was just done. */
    void run() throws Exception {
        // Five rounds of delivering started-service intents and advancing the main looper by 20
        // ms, 100 ms of clock in all. This lets a chain of service intent, broadcast and view
        // update settle.
        for (int i = 0; i < 5; i++) {
            host.deliverStartedServices();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        run();
    }

    boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    MenuItem toolbarItem(int id) {
        return ((android.support.v7.widget.Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    /** The long-press menu of a row, as the screen and its adapter fill it. */
    MenuItem contextItem(int row, int group) {
        // A fresh menu filled through the same callback a long press uses, so it holds exactly the
        // items the screen and adapter add for that row.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // Returns the first item in the group, or null if the row offers nothing from it.
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    void select(int row, int group) throws Exception {
        MenuItem item = contextItem(row, group);
        assertNotNull("group " + group + " on row " + row, item);
        screen.onContextItemSelected(item);
        run();
    }

    int firstRow(AudioItem.TrackType type) {
        // Returns -1 when no row has the type.
        for (int i = 0; i < adapter().getItemCount(); i++) {
            if (adapter().getItem(i).type == type) {
                return i;
            }
        }
        return -1;
    }
}
