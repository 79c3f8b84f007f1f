/*
 * Shows dialog 2 for an AudioItem with only its title and description, leaving artist, album, year
 * and stream status empty.
 */
package com.mivorio.dev540217.app739743;

final class Audio258617_ShowTrackInfoRunnable implements Runnable {
    final Audio258617 activity;
    final AudioItem item;

    Audio258617_ShowTrackInfoRunnable(final Audio258617 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Fallback with only title and description; reset runs before the fields are filled.
     */
    @Override
    public final void run() {
        activity.removeDialog(3);
        // The same reset as the metadata listener, so whichever of the two runs ends the lookup.
        activity.trackInfoTask = null; activity.pendingTrackInfoItem = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
