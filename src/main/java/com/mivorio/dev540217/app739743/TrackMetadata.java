/*
 * Mutable holder that the track-info tasks fill in and pass to their listener; its fields start as
 * empty strings, not null.
 */
package com.mivorio.dev540217.app739743;

/**
 * Tags read from a bundled or remote audio file; "" where a tag is missing.
 */
public class TrackMetadata {
    public String title = "";
    public String artist = "";
    public String album = "";
    public String year = "";
    public String description = "";

    public TrackMetadata() {
    }
}
