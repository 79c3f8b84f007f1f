/*
 * Ends a failed track info lookup on Audio258618 by removing dialog 3 and showing a long toast
 * saying the track info could not be got.
 */
package com.mivorio.dev540217.app739743;

import android.widget.Toast;

// Reports that the track info could not be retrieved

final class Audio258618_UnableToGetInfoRunnable implements Runnable {
	final Audio258618 owner;

	Audio258618_UnableToGetInfoRunnable(Audio258618 audio) {
		owner = audio;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed before the error toast is shown.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
