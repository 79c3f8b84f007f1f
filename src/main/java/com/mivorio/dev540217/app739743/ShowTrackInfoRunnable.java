/*
 * Shows the track-info dialog for one item using only its title and description, the same steps
 * AudioInfoResultListener takes when metadata is null.
 */
package com.mivorio.dev540217.app739743;

final class ShowTrackInfoRunnable implements Runnable {
    final Audio258619 activity;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio258619 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.trackInfoLoader = null; this.activity.trackInfoItem = null;
        this.activity.trackInfoTitle = this.item.title;
        // Artist, album, year and shoutcast are always blank here, overwriting values left from an
        // earlier track.
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
