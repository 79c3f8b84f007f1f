/*
 * Copies tag metadata for one AudioItem into the track info fields of Audio258618 and shows dialog
 * 2; it works as the Audio258617 listener does, but clears gettingTrackInfoItem.
 */
package com.mivorio.dev540217.app739743;

// Callback that shows the track info dialog with the fetched metadata

final class Audio258618_AudioInfoResultListener implements AudioInfoListener {
	final Audio258618 owner;
	final AudioItem item;

	Audio258618_AudioInfoResultListener(Audio258618 audio, AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		// Dialog 3 is removed before the track info fields are filled and dialog 2 is shown.
		owner.removeDialog(3);
		// Clearing the task and gettingTrackInfoItem ends the lookup before the dialog opens.
		owner.trackInfoTask = null; owner.gettingTrackInfoItem = null;
		owner.trackInfoTitle = item.title;
		// Null metadata leaves artist, album and year as empty strings rather than null.
		if (metadata != null) {
			owner.trackInfoArtist = metadata.artist;
			owner.trackInfoAlbum = metadata.album;
			owner.trackInfoYear = metadata.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// A tag lookup fills no stream status, so that field is blanked and the scroll is reset to
		// the top.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		// Set before showDialog runs.
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
