/*
 * Answers the player choice with a constant: the context is ignored, so every caller gets STREAM.
 */
package com.mivorio.dev540217.app739743;

import android.content.Context;

/**
 * Player preferences of the screens.
 */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /** The app has no other player than the stream player. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
