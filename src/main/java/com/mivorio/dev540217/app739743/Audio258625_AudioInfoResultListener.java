/*
 * Handles the tag lookup result for one AudioItem. It clears the task and the pending item, copies
 * title and description from the item and artist, album and year from the metadata into the
 * activity's fields, and only then opens dialog 2.
 */
package com.mivorio.dev540217.app739743;

final class Audio258625_AudioInfoResultListener implements AudioInfoListener {
    final Audio258625 audio;
    final AudioItem item;

    Audio258625_AudioInfoResultListener(Audio258625 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Deprecation warnings are suppressed because removeDialog and showDialog are deprecated
     * Activity methods.
     */
    @Override
    @SuppressWarnings("deprecation")
    public final void onMetadata(TrackMetadata trackMetadata) {
        // Dialog 3 is dismissed first, and dialog 2 is shown only after every track field is
        // filled in.
        audio.removeDialog(3);
        audio.trackInfoTask = null; audio.pendingTrackInfoItem = null;
        audio.trackInfoTitle = item.title;
        // A null result, meaning the file could not be read, blanks the three tag fields instead
        // of keeping a previous track's values.
        if (trackMetadata != null) {
            audio.trackInfoArtist = trackMetadata.artist;
            audio.trackInfoAlbum = trackMetadata.album;
            audio.trackInfoYear = trackMetadata.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
