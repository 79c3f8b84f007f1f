package com.mivorio.dev540217.app739743;

/**
 * Fallback when track info is unavailable: the player still opens, with only URL and title filled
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
		Audio258620.access$5100(owner);

		// show the player without any track information
		Audio258620.access$5300(owner);
		owner.playerTrackUrl = item.uri;
		owner.playerArtist = "";
		owner.playerAlbum = "";
		owner.playerArtUrl = "";
		owner.playerDescription = "";
		owner.playerTitle = item.title;
		Audio258620.access$4900(owner);
		owner.playerDialogShown = true;
		owner.showDialog(2);
	}
}
