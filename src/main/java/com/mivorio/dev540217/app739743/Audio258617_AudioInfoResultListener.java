/*
 * Receives tag metadata for one AudioItem and copies it, with the item's title and description,
 * into the track info fields of an Audio258617 before showing dialog 2.
 */
package com.mivorio.dev540217.app739743;

final class Audio258617_AudioInfoResultListener implements AudioInfoListener {
    final Audio258617 activity;
    final AudioItem item;

    Audio258617_AudioInfoResultListener(final Audio258617 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Removes dialog 3 and cancels the pending lookup before dialog 2 is shown.
     */
    @Override
    public final void onMetadata(final TrackMetadata trackMetadata) {
        activity.removeDialog(3);
        // Clearing the task and the pending item marks the lookup as finished on the activity.
        activity.trackInfoTask = null; activity.pendingTrackInfoItem = null;
        activity.trackInfoTitle = item.title;
        // Null metadata blanks artist, album and year, so the dialog shows none of the previous
        // track's values.
        if (trackMetadata != null) {
            activity.trackInfoArtist = trackMetadata.artist;
            activity.trackInfoAlbum = trackMetadata.album;
            activity.trackInfoYear = trackMetadata.year;
        }
        else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // A tag lookup has no stream status, so that field is cleared; the scroll is set to zero
        // so the dialog starts at its top.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        // Every field is set before showDialog, which on Android calls onPrepareDialog before it
        // returns.
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
