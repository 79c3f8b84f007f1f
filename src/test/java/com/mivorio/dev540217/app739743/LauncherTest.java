/*
 * Robolectric tests of the application object and the launcher screen, Activity000. Each test
 * builds a fresh launcher through startLauncher and finds its android.R.id.list ListView. It
 * clicks a row with performItemClick and reads the intent the launcher started from its shadow.
 * Rows are found by their displayed string, so the tests do not depend on row order. The last test
 * reads a private Glide field by reflection to see which configuration the manifest applied.
 */
package com.mivorio.dev540217.app739743;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.widget.ListView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    /**
     * setup() runs the lifecycle through resume and makes the activity visible, so the list is
     * filled before a test reads it.
     */
    private Activity000 startLauncher() {
        return Robolectric.buildActivity(Activity000.class).setup().get();
    }

    /**
     * Compares each adapter item itself with the title, so this only works while the adapter's
     * items are the title strings. A missing title fails the test instead of returning -1.
     */
    private static int rowOf(ListView list, String title) {
        for (int i = 0; i < list.getCount(); i++) {
            if (title.equals(list.getItemAtPosition(i))) {
                return i;
            }
        }
        throw new AssertionError("no row " + title);
    }

    @Test
    public void appStartsAndLauncherListsItsRows() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MivorioApplication);
        assertSame(RuntimeEnvironment.getApplication(), MivorioApplication.getContext());
        Activity000 launcher = startLauncher();
        assertEquals("Mivorio Audio", launcher.getSupportActionBar().getTitle());
        ListView list = (ListView) launcher.findViewById(android.R.id.list);
        String[] titles = launcher.getResources().getStringArray(R.array.activity_000_titles);
        // The row count equals the resource array's length, so each title becomes exactly one row
        // and no extra row is added.
        assertEquals(titles.length, list.getCount());
        assertEquals("Rate this app", list.getItemAtPosition(list.getCount() - 1));
    }

    @Test
    public void storeRowOpensTheMarketOrItsWebPage() {
        Activity000 launcher = startLauncher();
        ListView list = (ListView) launcher.findViewById(android.R.id.list);
        int row = rowOf(list, "Rate this app");
        Uri market = Uri.parse("market://details?id=com.mivorio.dev540217.app739743");
        // The view argument is null, and the position and the id are both the row index.
        list.performItemClick(null, row, row);
        Intent sent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sent.getAction());
        assertEquals(market, sent.getData());

        // No market app, only a browser: the web page of the same path opens instead.
        ComponentName browser = new ComponentName("com.example.browser", "Browser");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        shadowOf(launcher.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(launcher.getPackageManager()).addIntentFilterForActivity(browser, web);
        // From here on, an intent that no registered activity resolves is refused instead of
        // recorded. The second click can therefore only reach the browser's http filter, and the
        // recorded intent carries the web address of the same details path.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        list.performItemClick(null, row, row);
        sent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Uri.parse("http://play.google.com/store/apps/details?id=com.mivorio.dev540217.app739743"), sent.getData());
    }

    @Test
    public void glideFindsGlideConfigurationThroughTheManifest() throws Exception {
        // Glide.get builds the singleton on first use, which is when modules declared in the
        // manifest are applied. The private field then shows the format that configuration chose.
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        Field format = Glide.class.getDeclaredField("decodeFormat");
        format.setAccessible(true);
        // Glide 3's own default is PREFER_RGB_565; only GlideConfiguration asks for ARGB_8888.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(glide));
    }
}
