/*
 * Passes a track-info result for one item to the activity's showTrackInfo, and on some errors
 * keeps the returned HTML in lastBadHtml.
 */
package com.mivorio.dev540217.app739743;

final class AudioItemCallback implements AudioCallbacks.ResultListener {
	private final Audio258624 audio;
	private final AudioItem item;
	
	AudioItemCallback(Audio258624 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.showTrackInfo(item, trackInfo);
	}
	
	@Override
	public final void onError(String html, int errorCode) {
		// Only these error codes keep the returned text
		switch (errorCode) {
			// Codes -3 and -1 store the text; any other code is ignored.
			case -3:
			case -1: {
				audio.lastBadHtml = html;
				break;
			}
		}
	}
	
}
