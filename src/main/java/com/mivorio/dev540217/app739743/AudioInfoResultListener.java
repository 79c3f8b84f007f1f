/*
 * Fills the activity's track-info fields from the metadata returned for one item, then removes
 * dialog 3 and shows dialog 2. Title and description always come from the item, not the metadata.
 */
package com.mivorio.dev540217.app739743;

final class AudioInfoResultListener implements AudioInfoListener {
    final Audio258619 activity;
    final AudioItem item;

    AudioInfoResultListener(Audio258619 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        this.activity.removeDialog(3);
        // Both the pending loader and its item are cleared before any field is filled.
        this.activity.trackInfoLoader = null; this.activity.trackInfoItem = null;
        this.activity.trackInfoTitle = this.item.title;
        // Null metadata still shows the dialog, with empty artist, album and year replacing any
        // earlier track's values.
        if (metadata != null) {
            this.activity.trackInfoArtist = metadata.artist;
            this.activity.trackInfoAlbum = metadata.album;
            this.activity.trackInfoYear = metadata.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }

        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
