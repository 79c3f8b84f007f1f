/*
 * Forwards a stream status lookup for one AudioItem. A result goes with the item to the owner's
 * showTrackInfo; an error never opens a dialog and at most marks the uri as failed.
 */
package com.mivorio.dev540217.app739743;

final class Audio258620_TrackInfoResultListener implements AudioCallbacks.ResultListener {
	final Audio258620 owner;
	final AudioItem item;
	Audio258620_TrackInfoResultListener(Audio258620 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String uri, int errorCode) {
		// Only codes -3 and -1 store the uri; any other code is ignored.
		switch(errorCode) {
		case -3:
		case -1:
			owner.lastBadHtml = uri;
			break;
		}
	}
}
