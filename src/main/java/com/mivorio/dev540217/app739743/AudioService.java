package com.mivorio.dev540217.app739743;

/**
 * The player shared by all screens.
 */
public class AudioService {

    /** The names are sent in the STATE extra and stored, so they must not change. */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }
}
