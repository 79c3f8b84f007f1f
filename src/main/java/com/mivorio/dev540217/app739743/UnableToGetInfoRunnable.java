/*
 * Removes dialog 3 from the activity and shows a long toast saying the track info could not be
 * obtained.
 */
package com.mivorio.dev540217.app739743;

import android.widget.Toast;

final class UnableToGetInfoRunnable implements Runnable {
    final Audio258619 activity;

    UnableToGetInfoRunnable(Audio258619 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
