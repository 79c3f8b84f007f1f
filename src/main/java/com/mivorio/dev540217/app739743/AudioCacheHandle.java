/*
 * Interface through which per-uri download state is read and written: file path, progress, status
 * and a downloaded flag, with one listener for status changes.
 */
package com.mivorio.dev540217.app739743;

/**
 * The cache table of downloaded audio files, keyed by the track uri.
 */
public interface AudioCacheHandle {

    /**
     * AudioCacheMap calls this only when a status actually changes, on the thread that set it.
     */
    interface StatusListener {
        void onStatusChanged(String uri, CacheItem.Status status);
    }

    /** The item, or CacheItem.empty() when the key is unknown; never null. */
    CacheItem getItem(String key);

    boolean contains(String key);

    /** Known and downloaded. */
    boolean isCached(String key);

    String getCacheDirectory();

    /** NONE when the key is unknown. */
    CacheItem.Status getStatus(String key);

    void setStatusListener(StatusListener listener);

    /** The stored path, "" when none. */
    String getFilePath(String key);

    String getTempPath(String key);

    /** A new unique path in the cache directory; it is not stored. */
    String assignFilePath(String key);

    /**
     * assignFilePath does not store its result, so callers pass it here before getFilePath or
     * getTempPath can return it.
     */
    void setFilePath(String key, String file);

    void setProgress(String key, int progress);

    void setProgressAndStatus(String key, int progress, CacheItem.Status status);

    /** Tells the StatusListener when the value changes. */
    void setStatus(String key, CacheItem.Status status);

    void setDownloaded(String key, boolean downloaded);
}
