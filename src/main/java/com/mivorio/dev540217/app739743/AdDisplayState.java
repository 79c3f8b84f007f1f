/*
 * Integer codes for when InterstitialHelperBase runs its pending action; the private constructor
 * keeps the class from being instantiated.
 */
package com.mivorio.dev540217.app739743;

/**
 * When InterstitialHelperBase runs its pending action, relative to showing the interstitial.
 */
public final class AdDisplayState {
    /** Before showing. */
    public static final int ACTION_IMMEDIATE = 0;
    /** After showing. */
    public static final int ACTION_AFTER_SHOW = 1;
    /** In onPaused. */
    public static final int ACTION_ON_PAUSE = 2;
    /** In onPaused or onResumed. */
    public static final int ACTION_ON_PAUSE_OR_RESUME = 3;

    private AdDisplayState() {
    }
}
