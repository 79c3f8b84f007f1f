/*
 * A posted Runnable that removes the owner's dialog 3 and clears its task and pending item. It
 * then sets every track-info field to empty except the item's uri and title, resets the scroll
 * offset to 0 and opens dialog 2.
 */
package com.mivorio.dev540217.app739743;

/**
 * Fallback when track info is unavailable: the dialog still opens, with only URL and title filled
 * in.
 */
final class Audio258620_ShowTrackInfoRunnable implements Runnable {
	final Audio258620 owner;
	final AudioItem item;
	Audio258620_ShowTrackInfoRunnable(Audio258620 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.trackInfoTask = null; owner.pendingTrackInfoItem = null;

		// show the dialog without any track information
		owner.trackInfoDescription = item.uri;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoTitle = item.title;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
