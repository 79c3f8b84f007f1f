/*
 * Formats millisecond play times with seconds truncated, so 59999 gives "0:59" and 3725000 gives
 * 3725 s, "1:02:05"; Locale.US keeps ASCII digits.
 */
package com.mivorio.dev540217.app739743;

import java.util.Locale;

/**
 * Play times as the screens show them.
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    /** "m:ss", or "h:mm:ss" from one hour; 0 and negative values give "0:00". */
    public static String format(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        if (seconds >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
