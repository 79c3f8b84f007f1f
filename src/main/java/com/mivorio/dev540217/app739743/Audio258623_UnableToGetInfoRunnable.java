/*
 * Runnable for a failed lookup: it ends dialog 3 and informs the user, leaving the owner's
 * track-info fields and dialog 2 untouched.
 */
package com.mivorio.dev540217.app739743;

import android.widget.Toast;

final class Audio258623_UnableToGetInfoRunnable implements Runnable {
	final Audio258623 owner;
	
	Audio258623_UnableToGetInfoRunnable(final Audio258623 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		/* Show a toast indicating that track info is unavailable. */
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}}
