/*
 * Runnable that ends a failed track-info request in the UI; it leaves every track-info field and
 * the lookup references as they are.
 */
package com.mivorio.dev540217.app739743;

import android.widget.Toast;

final class Audio258625_UnableToGetInfoRunnable implements Runnable {
    final Audio258625 audio;

    Audio258625_UnableToGetInfoRunnable(Audio258625 audio) {
        this.audio = audio;
    }

    /**
     * Dismisses dialog 3 and tells the user the track info could not be retrieved.
     */
    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
