/*
 * Keeps download state per track uri in a HashMap and converts the whole table to and from one
 * JSON object, which is also its parcel form. Readers never add entries; every setter goes through
 * edit, which creates the entry on the first write. Only status changes are reported, to a single
 * listener.
 */
package com.mivorio.dev540217.app739743;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

/**
 * The in-memory cache table used by AudioCacheService. It travels whole to AudioCacheSaver and
 * back from AudioCacheLoader as a Parcelable; the StatusListener is not parcelled.
 */
public class AudioCacheMap implements AudioCacheHandle, Parcelable {
    /** Shared empty instance; its setters do nothing. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(true);

    private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
    /**
     * True only for EMPTY; it makes edit return null, so every setter becomes a no-op.
     */
    private final boolean readOnly;
    /**
     * At most one listener; a later setStatusListener replaces it, and null turns notification
     * off.
     */
    private StatusListener listener;

    public AudioCacheMap() {
        this(false);
    }

    private AudioCacheMap(boolean readOnly) {
        this.readOnly = readOnly;
    }

    /** The item for key, added when new; null for the read-only EMPTY map. */
    private CacheItem edit(String key) {
        if (readOnly) {
            return null;
        }
        // A first write to an unknown key, for example setProgress("k", 5), creates a fresh
        // CacheItem and stores it before the field is set.
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    @Override
    public CacheItem getItem(String key) {
        // Lookups leave the table unchanged; an unknown key gives the shared empty CacheItem
        // instead of a new entry.
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public boolean contains(String key) {
        return items.containsKey(key);
    }

    @Override
    public boolean isCached(String key) {
        // contains is checked first, so get never returns null here; a known but unfinished entry
        // gives false.
        return contains(key) && items.get(key).downloaded;
    }

    @Override
    public String getCacheDirectory() {
        Context context = MivorioApplication.getContext();
        // External app storage is used only when CacheSettings reports it available and the
        // platform returns a directory. Otherwise the internal files directory is used, so the
        // result can differ between calls.
        File base = CacheSettings.isStorageAvailable() ? context.getExternalFilesDir(null) : null;
        if (base == null) {
            base = context.getFilesDir();
        }
        return new File(base, "audio_cache").getAbsolutePath();
    }

    @Override
    public CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    @Override
    public void setStatusListener(StatusListener listener) {
        this.listener = listener;
    }

    @Override
    public String getFilePath(String key) {
        return getItem(key).filePath;
    }

    @Override
    public String getTempPath(String key) {
        // The temporary path is always the stored path plus the .part suffix, so it follows every
        // setFilePath.
        return getFilePath(key) + ".part";
    }

    @Override
    public String assignFilePath(String key) {
        // A random prefix keeps two uris with the same file name apart.
        String name = UUID.randomUUID() + "_" + URLUtil.guessFileName(key, null, null);
        // For a key ending in /song.mp3, the name becomes a random UUID, an underscore and
        // song.mp3, inside the audio_cache directory.
        return new File(getCacheDirectory(), name).getAbsolutePath();
    }

    @Override
    public void setFilePath(String key, String file) {
        CacheItem item = edit(key);
        if (item != null) {
            item.filePath = file;
        }
    }

    @Override
    public void setProgress(String key, int progress) {
        CacheItem item = edit(key);
        if (item != null) {
            item.progress = progress;
        }
    }

    @Override
    public void setProgressAndStatus(String key, int progress, CacheItem.Status status) {
        // Progress is written before the status, so a listener fired by setStatus already sees the
        // new progress.
        setProgress(key, progress);
        setStatus(key, status);
    }

    @Override
    public void setStatus(String key, CacheItem.Status status) {
        CacheItem item = edit(key);
        // Setting the same status again changes nothing and sends no notification.
        if (item != null && item.status != status) {
            item.status = status;
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    }

    @Override
    public void setDownloaded(String key, boolean downloaded) {
        CacheItem item = edit(key);
        if (item != null) {
            item.downloaded = downloaded;
        }
    }

    /** One object per key: filePath, status, downloaded, progress. */
    String toJson() {
        try {
            JSONObject json = new JSONObject();
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                json.put(entry.getKey(), new JSONObject().put("filePath", item.filePath).put("status", item.status.name()).put("downloaded", item.downloaded).put("progress", item.progress));
            }
            return json.toString();
        } catch (JSONException e) {
            // JSONException is turned into an unchecked IllegalStateException, so writeToParcel
            // needs no handler.
            throw new IllegalStateException(e);
        }
    }

    static AudioCacheMap fromJson(String json) throws JSONException {
        AudioCacheMap map = new AudioCacheMap();
        JSONObject object = new JSONObject(json);
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            JSONObject entry = object.getJSONObject(key);
            // edit cannot return null here because a map built with the public constructor is not
            // read-only.
            CacheItem item = map.edit(key);
            item.filePath = entry.getString("filePath");
            // An unknown status name makes valueOf throw IllegalArgumentException; a missing field
            // makes the getters throw JSONException.
            item.status = CacheItem.Status.valueOf(entry.getString("status"));
            item.downloaded = entry.getBoolean("downloaded");
            item.progress = entry.getInt("progress");
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The table travels as one JSON string, so neither the listener nor the read-only flag is
        // carried, and a parcelled EMPTY comes back writable.
        dest.writeString(toJson());
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel source) {
            try {
                // Malformed JSON is rethrown unchecked because createFromParcel cannot declare
                // JSONException.
                return fromJson(source.readString());
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
