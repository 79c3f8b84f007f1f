/*
 * Runnable that closes dialog 3 and opens dialog 2 for one AudioItem without any tag data. It
 * writes the activity's track-info fields directly, from the item's title and description, so
 * dialog 2 reads them when it is built.
 */
package com.mivorio.dev540217.app739743;

final class Audio258621_ShowTrackInfoRunnable implements Runnable
{
    final Audio258621 audio;
    final AudioItem item;
    
    Audio258621_ShowTrackInfoRunnable(final Audio258621 audio, final AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }
    
    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.trackInfoTask = null; this.audio.pendingTrackInfoItem = null;
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        // Reset to 0 so the new text does not open at an earlier track's scroll offset.
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
