/*
 * Runnable for a failed lookup: it ends dialog 3 and tells the user with a long toast, leaving the
 * activity's track-info fields as they are.
 */
package com.mivorio.dev540217.app739743;

import android.widget.Toast;

final class Audio258622_UnableToGetInfoRunnable implements Runnable {
    final Audio258622 activity;

    Audio258622_UnableToGetInfoRunnable(Audio258622 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
