/*
 * Builds the track-info dialog state from the tag lookup of one AudioItem. Dialog 3 is closed,
 * trackInfoTask and trackInfoItem are cleared, the fields are filled from the item and the
 * metadata, and dialog 2 is opened.
 */
package com.mivorio.dev540217.app739743;

final class Audio258623_AudioInfoResultListener implements AudioInfoListener {
	final Audio258623 owner;
	final AudioItem item;
	
	Audio258623_AudioInfoResultListener(final Audio258623 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onMetadata(final TrackMetadata metadata) {
		/* Show the track information dialog. */
		owner.removeDialog(3);
		owner.trackInfoTask = null; owner.trackInfoItem = null;
		owner.trackInfoTitle = this.item.title;
		// Without metadata, artist, album and year are blanked so values from a previous track do
		// not show.
		if (metadata != null) {
			owner.trackInfoArtist = metadata.artist;
			owner.trackInfoAlbum = metadata.album;
			owner.trackInfoYear = metadata.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";							
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = this.item.description;
		// The text is built only after every field is set, and the view is refreshed once
		// showingTrackInfo is true.
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}}
