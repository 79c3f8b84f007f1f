/*
 * Receives track metadata for one AudioItem on behalf of one Audio258621, copies the item's title
 * and description plus the metadata's artist, album and year into the owner's track info fields,
 * then shows dialog 2.
 */
package com.mivorio.dev540217.app739743;

final class Audio258621_AudioInfoResultListener implements AudioInfoListener
{
    final Audio258621 audio;
    final AudioItem item;
    
    Audio258621_AudioInfoResultListener(final Audio258621 audio, final AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }
    
    /**
     * Closes dialog 3 and fills the info fields from the item and the metadata, using empty
     * strings when metadata is null. It then sets showingTrackInfo and shows dialog 2.
     */
    @Override
    public final void onMetadata(final TrackMetadata trackMetadata) {
        this.audio.removeDialog(3);
        // Both references are cleared here, so the owner no longer holds a lookup that has already
        // finished.
        this.audio.trackInfoTask = null; this.audio.pendingTrackInfoItem = null;
        this.audio.trackInfoTitle = this.item.title;
        if (trackMetadata != null) {
            this.audio.trackInfoArtist = trackMetadata.artist;
            this.audio.trackInfoAlbum = trackMetadata.album;
            this.audio.trackInfoYear = trackMetadata.year;
        }
        else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        // The shoutcast section is always cleared, since no metadata field feeds it.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        // Scroll resets to zero, so a new track's text never opens at the previous offset.
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
