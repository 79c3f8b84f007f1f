package com.mivorio.dev540217.app739743;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network: no ads are loaded or shown. The banner container is hidden and
 * the interstitial gate is only reset.
 */
public final class AdHelper {
    private AdHelper() {
    }

    public static void initialize() {
    }

    public static void setupAds(Activity activity, LinearLayout container) {
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }

    public static void resume() {
    }

    /** No interstitial is ever pending, so there is no gate to open. */
    public static void allowNextAction() {
    }
}
