/*
 * Turns the tag lookup result for one AudioItem into the track-info dialog. It closes dialog 3,
 * clears the task and the pending item, fills the activity's track-info fields and then opens
 * dialog 2.
 */
package com.mivorio.dev540217.app739743;

final class Audio258622_AudioInfoResultListener implements AudioInfoListener {
    final Audio258622 activity;
    final AudioItem item;

    Audio258622_AudioInfoResultListener(Audio258622 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Title and description always come from the item. Artist, album and year come from the
     * metadata.
     */
    @Override
    public final void onMetadata(TrackMetadata meta) {
        activity.removeDialog(3);
        activity.trackInfoTask = null; activity.pendingTrackInfoItem = null;
        activity.trackInfoTitle = item.title;
        // A null result means the file could not be read, so the three tag fields are blanked
        // rather than left over from an earlier track.
        if (meta != null) {
            activity.trackInfoArtist = meta.artist;
            activity.trackInfoAlbum = meta.album;
            activity.trackInfoYear = meta.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        // The flag is set before showDialog so the dialog is built in track-info mode.
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
