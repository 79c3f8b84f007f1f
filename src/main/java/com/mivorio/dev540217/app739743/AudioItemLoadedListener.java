/*
 * When metadata arrives for one item, closes dialog 3, clears the pending track-info task, fills
 * the activity's track-info fields and opens dialog 2.
 */
package com.mivorio.dev540217.app739743;

final class AudioItemLoadedListener implements AudioInfoListener {
	private final Audio258624 audio;
	private final AudioItem item;
	
	AudioItemLoadedListener(Audio258624 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onMetadata(TrackMetadata trackMetadata) {
		audio.removeDialog(3);
		audio.trackInfoTask = null; audio.pendingTrackInfoItem = null;
		audio.trackInfoTitle = item.title;
		// Null metadata gives empty artist, album and year instead of leaving values from an
		// earlier item.
		if (trackMetadata != null) {
			audio.trackInfoArtist = trackMetadata.artist;
			audio.trackInfoAlbum = trackMetadata.album;
			audio.trackInfoYear = trackMetadata.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
	
}
