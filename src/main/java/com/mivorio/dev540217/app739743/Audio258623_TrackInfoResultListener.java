/*
 * Listener for one AudioItem's stream lookup. Results go to the owner's showTrackInfo with that
 * item, and some error codes leave their message in lastBadHtml.
 */
package com.mivorio.dev540217.app739743;

final class Audio258623_TrackInfoResultListener implements AudioCallbacks.ResultListener {
	final Audio258623 owner;
	final AudioItem item;
	
	Audio258623_TrackInfoResultListener(final Audio258623 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// Per the ResultListener contract, this is also called with null after a failure.
		owner.showTrackInfo(this.item, trackInfo);
	}

	@Override
	public final void onError(final String message, final int msgCode) {
		// Only codes -3 and -1 keep the message, in owner.lastBadHtml. All other codes are
		// ignored.
		switch (msgCode) {
		case -3:
		case -1:
			owner.lastBadHtml = message;
			break;
		default:
			break;
		}
	}

}
