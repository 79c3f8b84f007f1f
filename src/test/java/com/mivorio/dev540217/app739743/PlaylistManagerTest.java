/*
 * Tests each screen's PlaylistManager, an IntentService built by class name for the nine screens
 * 258617 to 258625. Intents are fed in by invoking the protected onHandleIntent directly, so each
 * one is handled synchronously on the test thread. The static methods setCurrentPlaylist and
 * getCurrentPlaylist are reached by name through call. Results are read back from broadcasts
 * captured by AndroidHost and from the manager's shared preferences. Action and broadcast names
 * carry a per-screen prefix, while every extra key uses the one shared EXTRA prefix.
 */
package com.mivorio.dev540217.app739743;

import android.app.IntentService;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The nine playlist managers, driven by the intents their screens send (onHandleIntent on the
 * service, broadcasts read back).
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra keys are the same for every screen; only action and broadcast names include the
     * screen's name.
     */
    private static final String EXTRA = "com.mivorio.dev540217.app739743.PlaylistManager.extra.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "Audio{0}")
    public static Collection<Object[]> screens() {
        List<Object[]> screens = new ArrayList<Object[]>();
        for (int n = 258617; n <= 258625; n++) {
            screens.add(new Object[] {n});
        }
        return screens;
    }

    private final String name;
    private final String prefix;
    private final AndroidHost host = new AndroidHost();
    private final IntentService manager;
    private final String file;

    public PlaylistManagerTest(int number) throws Exception {
        name = "Audio" + number;
        prefix = "com.mivorio.dev540217.app739743." + name + ".PlaylistManager.";
        // If a screen has no manager class, Class.forName fails the constructor and with it every
        // test for that screen. asSubclass rejects a class that is not an IntentService. create()
        // runs onCreate so the service can handle intents at once.
        manager = Robolectric.buildService(Class.forName("com.mivorio.dev540217.app739743." + name + "_PlaylistManager").asSubclass(IntentService.class)).create().get();
        file = name + "_playlist.json";
    }

    /**
     * Takes the first declared method with a matching name and argument count, ignoring parameter
     * types. It invokes that method with a null receiver, so only static methods can be reached
     * this way.
     */
    private Object call(String method, Object... args) throws Exception {
        for (Method m : manager.getClass().getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    private int array(String kind) throws Exception {
        // Looks up the array id by field name. For example, Audio258620 with "files" gives
        // R.array.Audio258620_track_files.
        return R.array.class.getField(name + "_track_" + kind).getInt(null);
    }

    private Intent action(String action) {
        // An explicit intent: the component is this screen's manager class and the action is the
        // prefix plus "action." plus the verb.
        return new Intent(prefix + "action." + action, null, host.app, manager.getClass());
    }

    private void handle(Intent intent) throws Exception {
        // The method is looked up on IntentService because that is where it is declared. Invoking
        // it dispatches to the manager subclass's override.
        Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(manager, intent);
    }

    /** What the screen's expandPlaylist does: a template playlist, then EXPAND with its arrays. */
    private Intent expand() throws Exception {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(host.app);
        // The key ends with the digits after "Audio": for Audio258617, substring(5) is "258617".
        // The same key must come back in the PLAYLIST_EXPANDED broadcast.
        builder.storageKey = name + "/playlist_739743_540217_" + name.substring(5);
        call("setCurrentPlaylist", builder.build());
        Intent intent = action("EXPAND");
        intent.putExtra(EXTRA + "FILES_RES_ID", array("files"));
        intent.putExtra(EXTRA + "TITLES_RES_ID", array("titles"));
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array("descriptions"));
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", array("types"));
        intent.putExtra(EXTRA + "FILENAME", file);
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    private Intent load(long maxAge) {
        return action("LOAD").putExtra(EXTRA + "FILENAME", file).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    private static List<String> titles(Playlist playlist) {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < playlist.size(); i++) {
            titles.add(playlist.getItem(i).title);
        }
        return titles;
    }

    @Test
    public void expandReplacesThePlaylistEntrySavesAndLoadsBack() throws Exception {
        handle(expand());

        List<String> expected = new ArrayList<String>();
        for (String title : host.app.getResources().getStringArray(array("titles"))) {
            // A title starting with "Mix" stands for a list that expands into two tracks, and
            // every other title is one track. The expected list is therefore the title array
            // flattened in order.
            expected.addAll(title.startsWith("Mix") ? Arrays.asList("Tone A (from mix)", "Tone C (from mix)") : Arrays.asList(title));
        }
        Playlist expanded = (Playlist) call("getCurrentPlaylist");
        assertEquals(expected, titles(expanded));
        assertEquals(name + "/playlist_739743_540217_" + name.substring(5), host.broadcasts(prefix + "broadcast.PLAYLIST_EXPANDED").get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(1, host.broadcasts(prefix + "broadcast.PLAYLIST_SAVED").size());

        // Clearing the current playlist means the later getCurrentPlaylist can only return what
        // LOAD read from the file. The cast to Object passes one null argument instead of a null
        // varargs array.
        call("setCurrentPlaylist", (Object) null);
        // 86400000 ms is 24 hours, the oldest a saved file may be and still load.
        handle(load(86400000L));
        assertEquals(1, host.broadcasts(prefix + "broadcast.PLAYLIST_LOADED").size());
        Playlist loaded = (Playlist) call("getCurrentPlaylist");
        assertTrue(loaded.matches(expanded));
        assertEquals(expected, titles(loaded));
    }

    @Test
    public void loadRefusesAStaleMissingOrEmptyFile() throws Exception {
        handle(load(86400000L));
        assertEquals("NOT_FOUND", host.broadcasts(prefix + "broadcast.PLAYLIST_NOT_LOADED").get(0).getStringExtra(EXTRA + "STATUS"));

        handle(expand());
        File saved = host.app.getFileStreamPath(file);
        // 90000000 ms is 25 hours, an hour past the 24-hour limit, so the same LOAD now reports
        // STALE. Index 1 is this test's second NOT_LOADED broadcast, after the NOT_FOUND one.
        assertTrue(saved.setLastModified(System.currentTimeMillis() - 90000000L));
        handle(load(86400000L));
        assertEquals("STALE", host.broadcasts(prefix + "broadcast.PLAYLIST_NOT_LOADED").get(1).getStringExtra(EXTRA + "STATUS"));

        // A file that holds no playlist ends the load: no manager keeps reporting LOADING.
        FileOutputStream out = host.app.openFileOutput(file, 0);
        // An empty JSON object parses but contains no playlist.
        out.write("{}".getBytes("UTF-8"));
        out.close();
        handle(load(86400000L));
        assertEquals("ERROR_LOADING", host.broadcasts(prefix + "broadcast.PLAYLIST_NOT_LOADED").get(2).getStringExtra(EXTRA + "STATUS"));
        // The final status is also stored under STATUS in preferences named after the manager's
        // prefix without its trailing dot.
        assertEquals("ERROR_LOADING", host.app.getSharedPreferences("com.mivorio.dev540217.app739743." + name + ".PlaylistManager", 0).getString("STATUS", ""));
    }

    @Test
    public void cancelEndsTheExpansionWithOneError() throws Exception {
        Intent expand = expand();
        // CANCEL goes through onStartCommand, the path a real startService takes. It is sent
        // before the EXPAND intent is handled, so the expansion starts with the cancel already
        // pending.
        manager.onStartCommand(action("CANCEL"), 0, 1);
        handle(expand);

        List<Intent> errors = host.broadcasts(prefix + "broadcast.ERROR");
        assertEquals(1, errors.size());
        assertEquals("CANCELLED_EXPANDING", errors.get(0).getStringExtra(EXTRA + "STATUS"));
        // The cancelled expansion broadcasts exactly one error and never a PLAYLIST_EXPANDED.
        assertTrue(host.broadcasts(prefix + "broadcast.PLAYLIST_EXPANDED").isEmpty());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, PlaylistStatus.valueOf(host.app.getSharedPreferences("com.mivorio.dev540217.app739743." + name + ".PlaylistManager", 0).getString("STATUS", "")));
    }
}
