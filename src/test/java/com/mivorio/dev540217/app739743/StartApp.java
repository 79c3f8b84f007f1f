/*
 * Finds the launcher activity by asking the package manager which activity in this app answers a
 * MAIN/LAUNCHER intent. It then builds that activity through Robolectric's full start-up and
 * passes it to show. show settles the shared AndroidHost, prints the visible texts and renders the
 * decor view to a PNG. When the tap property is set, every launcher row whose item text matches it
 * is clicked. The first activity that the click started is built the same way, and its screenshot
 * is named after the row title.
 */
package com.mivorio.dev540217.app739743;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a user does, with Robolectric as its Android host: the application, then the
 * MAIN/LAUNCHER activity. Prints the screen's visible texts and writes target/start/*.png.
 * With -Dtap="row title" it taps that launcher row and does the same for the screen it opens.
 * Not a test: mvn -B test does not run it (see README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        // The host's part: the bound services exist, and the device's media engine knows every
        // track (2 s each).
        AndroidHost host = new AndroidHost();
        // The services are registered before any activity is built, because setup() already runs
        // onCreate through onResume.
        host.service(AudioService.class);
        host.service(AudioCacheService.class);
        // Every data source reports a 2000 ms duration and a 10 ms preparation delay, so any track
        // can be prepared without a real decoder.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(2000, 10);
            }
        });
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // get(0) takes the first match; if the manifest declares no launcher activity, this throws
        // IndexOutOfBoundsException.
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
        // The resolved component is set explicitly, so the activity receives the same intent a
        // launcher would send it.
        main.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
        // asSubclass throws ClassCastException if the manifest name is not an Activity; setup()
        // drives create, start, resume and visible.
        Activity activity = Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), main).setup().get();
        show(host, activity, "launcher");

        String tap = System.getProperty("tap");
        // An empty property counts as absent.
        if (tap != null && tap.length() > 0) {
            ListView list = (ListView) activity.findViewById(android.R.id.list);
            for (int i = 0; i < list.getCount(); i++) {
                // The match is on String.valueOf of the adapter item, so it compares with the
                // item's toString, not with a view's text; duplicate titles are all clicked.
                if (tap.equals(String.valueOf(list.getItemAtPosition(i)))) {
                    list.performItemClick(list.getChildAt(i), i, i);
                }
            }
            // getNextStartedActivity removes and returns the earliest intent queued by
            // startActivity; it is null when the click opened nothing.
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next == null) {
                System.out.println("No screen opened for: " + tap);
                return;
            }
            // An implicit intent has no component to build, so it is only printed.
            if (next.getComponent() == null) {
                System.out.println("Sent " + next);
                return;
            }
            Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            // Each run of non-word characters becomes one underscore, e.g. "Track info!" gives the
            // file name "Track_info_.png".
            show(host, screen, tap.replaceAll("\\W+", "_"));
        }
    }

    /**
     * settle() comes first so that posted work and layout are done; a root that is still 0 wide or
     * high makes createBitmap throw.
     */
    private static void show(AndroidHost host, Activity activity, String name) throws Exception {
        host.settle();
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getSimpleName());
        printTexts(root);
        // With the configured qualifiers the bitmap is about 720 by 1280 pixels, from 360 by 640
        // dp at the xhdpi factor of 2.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/start");
        // The mkdirs result is ignored, and an existing PNG of the same name is overwritten.
        dir.mkdirs();
        File png = new File(dir, name + ".png");
        FileOutputStream out = new FileOutputStream(png);
        // PNG is lossless, so the quality argument of 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    /**
     * Walks the tree depth first, parent before children. isShown is false when the view or any
     * ancestor is not VISIBLE, so a hidden subtree is skipped whole. Buttons are TextViews, so
     * their labels print too.
     */
    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
