package com.mivorio.dev540217.app739743;

final class AudioInfoResultListener implements AudioInfoListener {
    final Audio258619 activity;
    final AudioItem item;

    AudioInfoResultListener(Audio258619 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onAudioInfo(TrackMetadata metadata) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.activity.removeDialog(3);
        Audio258619.resetTrackInfo(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        // With null metadata the fields are set to empty strings, so no values from an earlier
        // track remain.
        if (metadata != null) {
            this.activity.trackInfoArtist = metadata.artist;
            this.activity.trackInfoAlbum = metadata.album;
            this.activity.trackInfoYear = metadata.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }

        // The Shoutcast field is always cleared for this path.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio258619.refreshTrackInfoViews(this.activity);
        this.activity.showingTrackInfo = true;
        Audio258619.prepareTrackInfoDialog(this.activity);
        this.activity.showDialog(2);
    }
}
