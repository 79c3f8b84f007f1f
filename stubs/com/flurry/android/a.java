package com.flurry.android;

import android.content.Context;

/**
 * Stand-in for the analytics SDK that MivorioApplication starts: every call does nothing, so the
 * app runs without the SDK or its network.
 */
public final class a {
    private a() {
    }

    public static void a(String versionName) {
    }

    public static void a(Object listener, boolean logEnabled, int logLevel, long continueSessionMillis, boolean captureExceptions, boolean pulseEnabled, boolean includeBackgroundSessions, int performanceMetrics, Context context, String apiKey) {
    }

    /** The SDK's session settings, read field by field by MivorioApplication. */
    public static final class a_2 {
        public static Object a;
        public boolean b = true;
        public int c = 5;
        public long d = 10000L;
        public boolean e = true;
        public boolean f;
        public boolean g;
        public int h;
    }
}
