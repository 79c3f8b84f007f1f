/*
 * Passes a stream status result for one AudioItem to Audio258618.showTrackInfo; on error it keeps
 * the string passed with codes -1 and -3 in lastBadHtml.
 */
package com.mivorio.dev540217.app739743;

// Callback for fetching track info for an audio item

final class Audio258618_TrackInfoResultListener implements AudioCallbacks.ResultListener {
	final Audio258618 owner;
	final AudioItem item;

	Audio258618_TrackInfoResultListener(Audio258618 audio, AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// The item captured at construction goes along so the dialog can show its title.
		owner.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String html, int code) {
		// Only codes -1 and -3 keep the returned HTML on the owner. Every other error code is
		// ignored.
		switch (code) {
		case -1:
		case -3:
			owner.lastBadHtml = html;
			break;
		default:
			break;
		}
	}
}
