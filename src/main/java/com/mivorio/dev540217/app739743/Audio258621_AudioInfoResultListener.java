package com.mivorio.dev540217.app739743;

final class Audio258621_AudioInfoResultListener implements AudioInfoListener
{
    final Audio258621 audio;
    final AudioItem item;
    
    Audio258621_AudioInfoResultListener(final Audio258621 audio, final AudioItem audioItem) {
        super();
        this.audio = audio;
        this.item = audioItem;
    }
    
    /**
     * Closes dialog 3 and fills the info fields from the item and the metadata, using empty
     * strings when metadata is null. It then marks the info ready and shows dialog 2.
     */
    @Override
    public final void onMetadata(final TrackMetadata trackMetadata) {
        this.audio.removeDialog(3);
        Audio258621.access$5100(this.audio);
        this.audio.infoTitle = this.item.title;
        if (trackMetadata != null) {
            this.audio.infoArtist = trackMetadata.artist;
            this.audio.infoAlbum = trackMetadata.album;
            this.audio.infoGenre = trackMetadata.year;
        }
        else {
            this.audio.infoArtist = "";
            this.audio.infoAlbum = "";
            this.audio.infoGenre = "";
        }
        // The comment is always cleared, since no metadata field feeds it.
        this.audio.infoComment = "";
        this.audio.infoLocation = this.item.description;
        Audio258621.access$4900(this.audio);
        this.audio.infoReady = true;
        Audio258621.access$5300(this.audio);
        this.audio.showDialog(2);
    }
}
