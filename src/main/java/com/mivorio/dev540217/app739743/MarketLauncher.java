/*
 * Asks the package manager which installer package installed this app and maps store paths; every
 * check treats a missing application context as no installer. openLink opens a uri and falls back
 * to a second one when no app handles the first.
 */
package com.mivorio.dev540217.app739743;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Store links for Market213781: which store installed the app, and opening a link with a web
 * fallback.
 */
public final class MarketLauncher {
    private MarketLauncher() {
    }

    private static String getInstaller() {
        // getContext may return null, for example before the application is set up, and that is
        // treated the same as having no installer.
        Context context = MivorioApplication.getContext();
        if (context == null) {
            return null;
        }
        return context.getPackageManager().getInstallerPackageName(context.getPackageName());
    }

    public static boolean isAmazonStore() {
        return "com.amazon.venezia".equals(getInstaller());
    }

    /**
     * True when another store than Google Play or Amazon installed the app. Sideloaded apps have
     * no installer.
     */
    public static boolean isAlternateStore() {
        String installer = getInstaller();
        // The installer must be present and match none of the three listed package names.
        return installer != null && !installer.equals("com.amazon.venezia") && !installer.equals("com.android.vending") && !installer.equals("com.google.android.feedback");
    }

    /**
     * "details?id=PKG" becomes "android?p=PKG", "developer?id=NAME" or "dev?id=NAME" becomes
     * "android?s=NAME", anything else "".
     */
    public static String toAmazonPath(String marketPath) {
        // The prefixes are tested in order; "details?id=org.sample" becomes
        // "android?p=org.sample".
        if (marketPath.startsWith("details?id=")) {
            return "android?p=" + marketPath.substring("details?id=".length());
        }
        if (marketPath.startsWith("developer?id=")) {
            return "android?s=" + marketPath.substring("developer?id=".length());
        }
        if (marketPath.startsWith("dev?id=")) {
            return "android?s=" + marketPath.substring("dev?id=".length());
        }
        return "";
    }

    /**
     * Web link of the alternate store for that path; no alternate store's links are known, so
     * this is "".
     */
    public static String getStoreLink(Context context, String marketPath) {
        return "";
    }

    public static void openLink(Context context, String uri, String fallbackUrl) {
        try {
            // FLAG_ACTIVITY_NEW_TASK allows starting from a context that is not an Activity, such
            // as the application.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            // Only ActivityNotFoundException leads here; if nothing handles the fallback either,
            // the exception reaches the caller.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(fallbackUrl)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
