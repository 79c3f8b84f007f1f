/*
 * When run, replaces dialog 3 with dialog 2 for one AudioItem, after clearing trackInfoTask and
 * trackInfoItem and writing the owner's fields.
 */
package com.mivorio.dev540217.app739743;

final class Audio258623_ShowTrackInfoRunnable implements Runnable {
	final Audio258623 owner;
	final AudioItem item;
	
	Audio258623_ShowTrackInfoRunnable(final Audio258623 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		/* Show the track information dialog. */
		owner.removeDialog(3);
		owner.trackInfoTask = null; owner.trackInfoItem = null;
		owner.trackInfoTitle = this.item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = this.item.description;
		// Reset to 0 so the text does not start at an earlier track's scroll offset.
		owner.trackInfoScrollY = 0;
		// Only the title and description are known here; every other field stays blank.
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}}
