/*
 * Plain mutable record of one cached track: its status, whether its file is present and where, and
 * a saved position.
 */
package com.mivorio.dev540217.app739743;

/**
 * One entry of the audio cache table.
 */
public class CacheItem {

    public enum Status { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED }

    /** The file is present in the cache. */
    public boolean downloaded;
    public Status status = Status.NONE;
    /** Path of the cached file, "" for none. */
    public String filePath = "";
    /** Stored play position; 0 starts the track from the beginning. */
    public int progress;

    /**
     * Returns a fresh instance on each call, with status NONE, no file and position 0, so callers
     * may change it freely.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
