/*
 * Shows dialog 2 for an AudioItem with only its title and description, after clearing the pending
 * lookup on Audio258618.
 */
package com.mivorio.dev540217.app739743;

// Shows the track info dialog without fetched metadata

final class Audio258618_ShowTrackInfoRunnable implements Runnable {
	final Audio258618 owner;
	final AudioItem item;

	Audio258618_ShowTrackInfoRunnable(Audio258618 audio, AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.trackInfoTask = null; owner.gettingTrackInfoItem = null;
		owner.trackInfoTitle = item.title;
		// Every tag field is emptied so no value from an earlier track shows in the dialog.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
