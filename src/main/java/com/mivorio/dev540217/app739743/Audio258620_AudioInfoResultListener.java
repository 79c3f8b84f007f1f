/*
 * Fills the owner's track-info fields from a metadata lookup for one AudioItem, then opens the
 * owner's dialog 2. Dialog 3 is removed first and the owner's task and pending item are cleared.
 * The item's uri becomes the description and its title the title. The shoutcast text is always
 * emptied and the scroll offset set to 0, so the dialog opens at its top.
 */
package com.mivorio.dev540217.app739743;

final class Audio258620_AudioInfoResultListener implements AudioInfoListener {
	final Audio258620 owner;
	final AudioItem item;
	Audio258620_AudioInfoResultListener(Audio258620 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void onMetadata(TrackMetadata trackMetadata) {
		owner.removeDialog(3);
		// Clearing both marks the lookup as finished, so the owner holds no task or item for it
		// any more.
		owner.trackInfoTask = null; owner.pendingTrackInfoItem = null;
		owner.trackInfoDescription = item.uri;
		// Without metadata, artist, album and year are cleared, so values from the previous track
		// do not carry over.
		if(trackMetadata != null) {
			owner.trackInfoArtist = trackMetadata.artist;
			owner.trackInfoAlbum = trackMetadata.album;
			owner.trackInfoYear = trackMetadata.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoTitle = item.title;
		owner.trackInfoScrollY = 0;
		// showingTrackInfo is set before dialog 2 opens.
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
