/*
 * Describes one playlist track as public mutable fields and moves it between components as a
 * Parcelable. The constructor turns null strings into empty ones, the tag fields start empty, the
 * type decides playback and download options, and the uri identifies the track for comparisons and
 * caching.
 */
package com.mivorio.dev540217.app739743;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist.
 */
public class AudioItem implements Parcelable {

    /** Kind of track, from the words of the *_track_types arrays (asset, remote, live, playlist). */
    public enum TrackType {
        ASSET, REMOTE, LIVE, PLAYLIST;

        public boolean isLive() {
            return this == LIVE;
        }

        /** The constant of a track-types word, any case; REMOTE when the word is unknown. */
        static TrackType parse(String word) {
            // parse("Live") gives LIVE, while parse(null) and parse("stream") give REMOTE, because
            // equalsIgnoreCase is false for both.
            for (TrackType type : values()) {
                if (type.name().equalsIgnoreCase(word)) {
                    return type;
                }
            }
            return REMOTE;
        }
    }

    /**
     * Shared instance returned by empty(); its fields are public and mutable, so a write to it is
     * seen by every caller.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.REMOTE);

    /** An asset path relative to Playlist.folder, or an http(s) URL; also the cache key. */
    public String uri;
    public String title;
    public String description;
    public String artist = "";
    public String album = "";
    public String year = "";
    public TrackType type;

    AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri != null ? uri : "";
        this.title = title != null ? title : "";
        this.description = description != null ? description : "";
        this.type = type;
    }

    /** An http(s) item: its uri is shared with its title. */
    public boolean hasShareableUri() {
        return uri.startsWith("http://") || uri.startsWith("https://");
    }

    /** A remote file that AudioCacheService may download. */
    public boolean isDownloadable() {
        return type == TrackType.REMOTE && hasShareableUri();
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    public boolean isSameTrack(AudioItem other) {
        // An empty uri never matches, so items with blank uris, EMPTY included, are never the same
        // track.
        return other != null && uri.length() > 0 && uri.equals(other.uri);
    }

    public static boolean areSameTrack(AudioItem a, AudioItem b) {
        return a != null && b != null && a.isSameTrack(b);
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields are written in a fixed order, and createFromParcel reads them back in exactly
        // that order; the type goes as its enum name.
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel source) {
            // The type is passed as null here and set from the parcel right after. A null uri,
            // title or description read from the parcel becomes empty.
            AudioItem item = new AudioItem(source.readString(), source.readString(), source.readString(), null);
            item.artist = source.readString();
            item.album = source.readString();
            item.year = source.readString();
            item.type = TrackType.valueOf(source.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
