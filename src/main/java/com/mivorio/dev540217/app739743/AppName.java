/*
 * Looks up the application's display label, from its string resource when there is one and
 * otherwise from the package manager.
 */
package com.mivorio.dev540217.app739743;

import android.content.Context;

/**
 * The application's label, which the share text falls back to when nothing is playing.
 */
public final class AppName {
    private AppName() {
    }

    /** The application's label string resource. */
    public static int resolve(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getLabel(Context context, int labelRes) {
        // Zero or below means there is no label resource, so the package manager's label for the
        // application is returned instead.
        if (labelRes > 0) {
            return context.getString(labelRes);
        }
        return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
    }
}
