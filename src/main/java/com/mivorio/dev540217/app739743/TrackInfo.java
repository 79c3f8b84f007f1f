/*
 * Plain holder that ShoutcastInfoTask fills field by field after construction; only the song title
 * is fixed when the object is made.
 */
package com.mivorio.dev540217.app739743;

/**
 * Status of a SHOUTcast live stream, from its 7.html status line
 * (CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE).
 */
public class TrackInfo {
    /**
     * One shared instance whose numeric fields are public and mutable, so writing to them changes
     * what every empty() caller sees.
     */
    private static final TrackInfo EMPTY = new TrackInfo("");

    /** STREAMSTATUS: 0 offline, anything else online. */
    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** In kbit/s. */
    public int bitrate;
    private final String songTitle;

    TrackInfo(String songTitle) {
        this.songTitle = songTitle;
    }

    /** No information; compared by identity. */
    public static TrackInfo empty() {
        return EMPTY;
    }

    /** The stream's current song, "" when none. */
    public String getSongTitle() {
        return songTitle;
    }
}
