package com.mivorio.dev540217.app739743;

import android.widget.Toast;

final class Audio258617_UnableToGetInfoRunnable implements Runnable {
    final /* synthetic */ Audio258617 this$0;

    Audio258617_UnableToGetInfoRunnable(final Audio258617 this$0) {
        this.this$0 = this$0;
    }

    /**
     * 1 is Toast.LENGTH_LONG; dialog 3 is dismissed first.
     */
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
