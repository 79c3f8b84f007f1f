package com.mivorio.dev540217.app739743;

/**
 * Listener of the tag lookups of bundled and remote files.
 */
public interface AudioInfoListener {
    /** Called once on the main thread; null when the file could not be read. */
    void onMetadata(TrackMetadata metadata);
}
