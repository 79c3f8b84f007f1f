/*
 * Runnable that opens dialog 2 for one AudioItem when no tag data is used. Only title and
 * description come from the item, and every other field is blanked so nothing from a previous
 * track remains.
 */
package com.mivorio.dev540217.app739743;

final class Audio258622_ShowTrackInfoRunnable implements Runnable {
    final Audio258622 activity;
    final AudioItem item;

    Audio258622_ShowTrackInfoRunnable(Audio258622 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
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
