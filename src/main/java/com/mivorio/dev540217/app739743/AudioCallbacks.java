/*
 * Namespace class that exists only to hold the ResultListener interface; the private constructor
 * keeps it from being instantiated, and it holds no state.
 */
package com.mivorio.dev540217.app739743;

/**
 * Holds the listener of the live-stream lookup (ShoutcastInfoTask).
 */
public final class AudioCallbacks {
    private AudioCallbacks() {
    }

    /**
     * Called on the main thread: onTrackInfo(info) on success; on failure onError(uri, code) with
     * the stream uri, then onTrackInfo(null). Codes: -1 the page was not a status line, -2 a
     * network error, -3 an empty answer.
     */
    public interface ResultListener {
        void onTrackInfo(TrackInfo info);

        void onError(String uri, int code);
    }
}
