package com.mivorio.dev540217.app739743;

final class Audio258617_AudioInfoResultListener implements AudioInfoListener {
    final /* synthetic */ Audio258617 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio258617_AudioInfoResultListener(final Audio258617 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    /**
     * Removes dialog 3 and cancels the pending lookup before dialog 2 is shown.
     */
    @Override
    public final void onMetadata(final TrackMetadata trackMetadata) {
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null; this.this$0.pendingTrackInfoItem = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        // Null metadata blanks artist, album and year, so the dialog shows none of the previous
        // track's values.
        if (trackMetadata != null) {
            this.this$0.trackInfoArtist = trackMetadata.artist;
            this.this$0.trackInfoAlbum = trackMetadata.album;
            this.this$0.trackInfoYear = trackMetadata.year;
        }
        else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
