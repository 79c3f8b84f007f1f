/*
 * When run, closes dialog 3 and shows a long toast saying the track info could not be fetched; no
 * track-info field is touched.
 */
package com.mivorio.dev540217.app739743;

import android.widget.Toast;

final class Audio258621_UnableToGetInfoRunnable implements Runnable
{
    final Audio258621 audio;
    
    Audio258621_UnableToGetInfoRunnable(final Audio258621 audio) {
        this.audio = audio;
    }
    
    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
