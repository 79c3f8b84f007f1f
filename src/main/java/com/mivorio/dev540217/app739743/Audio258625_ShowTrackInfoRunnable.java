/*
 * Runnable that switches from dialog 3 to dialog 2 for one AudioItem without tag data. The lookup
 * references are cleared before the activity's fields are written.
 */
package com.mivorio.dev540217.app739743;

final class Audio258625_ShowTrackInfoRunnable implements Runnable {
    final Audio258625 audio;
    final AudioItem item;
    
    Audio258625_ShowTrackInfoRunnable(Audio258625 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Fills in title and description only; every other track field is reset to empty before dialog
     * 2 is shown.
     */
    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.trackInfoTask = null; audio.pendingTrackInfoItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // Reset to 0 so the dialog text does not open at an earlier track's scroll offset.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
