/*
 * Static checks made before touching storage or starting downloads; they read the external storage
 * state and the default shared preferences through the application context.
 */
package com.mivorio.dev540217.app739743;

import android.os.Environment;
import android.preference.PreferenceManager;

/**
 * Cache settings that need no Context of their own; safe on worker threads.
 */
public final class CacheSettings {
    private CacheSettings() {
    }

    /** External storage is mounted read-write; downloads and deletions are refused otherwise. */
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Whether queued downloads may be started in the background. */
    public static boolean isAutoDownloadEnabled() {
        // Reads the preferences on each call, so a changed setting is seen at once; false when
        // never set.
        return PreferenceManager.getDefaultSharedPreferences(MivorioApplication.getContext()).getBoolean("cache_auto_download", false);
    }
}
