/*
 * Ends a failed track info request with a long toast of the unable_to_get_track_info string. The
 * owner's task and pending item are left as they are.
 */
package com.mivorio.dev540217.app739743;

import android.widget.Toast;

/**
 * Closes dialog 3 and only reports the failure; no info dialog opens.
 */
final class Audio258620_UnableToGetInfoRunnable implements Runnable {
	final Audio258620 owner;
	Audio258620_UnableToGetInfoRunnable(Audio258620 owner) {
		this.owner = owner;
	}
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
