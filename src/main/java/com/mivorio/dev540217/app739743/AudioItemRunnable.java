/*
 * Does what AudioItemLoadedListener does but without metadata: closes dialog 3, clears the pending
 * task, fills in only the item's title and description, resets the scroll and opens dialog 2.
 */
package com.mivorio.dev540217.app739743;

final class AudioItemRunnable implements Runnable {
	private final Audio258624 audio;
	private final AudioItem item;
	
	AudioItemRunnable(Audio258624 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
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
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
	
}
