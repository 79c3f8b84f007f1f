/*
 * Passes track info for one item to the activity's showTrackInfo and, on error, stores the
 * response text only for codes -1 and -3.
 */
package com.mivorio.dev540217.app739743;

final class TrackInfoResultListener implements AudioCallbacks.ResultListener {
    final Audio258619 activity;
    final AudioItem item;

    TrackInfoResultListener(Audio258619 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.activity.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(String response, int code) {
        // Every other code, including 0 and positive codes, leaves lastBadHtml unchanged.
        switch (code) {
            default:
                break;
            case -1:
            case -3:
                // keep the response for the error codes -1 and -3
                this.activity.lastBadHtml = response;
        }
    }
}
