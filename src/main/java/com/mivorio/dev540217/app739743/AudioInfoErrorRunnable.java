/*
 * Closes dialog 3 on the activity and shows a long toast saying the track info could not be
 * fetched.
 */
package com.mivorio.dev540217.app739743;

import android.widget.Toast;

final class AudioInfoErrorRunnable implements Runnable {
	private final Audio258624 audio;
	
	AudioInfoErrorRunnable(Audio258624 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
