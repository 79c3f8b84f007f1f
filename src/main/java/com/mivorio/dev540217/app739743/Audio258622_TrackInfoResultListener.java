/*
 * Binds the stream lookup listener to one AudioItem, so that the activity's showTrackInfo gets
 * that item together with the lookup result.
 */
package com.mivorio.dev540217.app739743;

/**
 * Shows the track info on success. On failure it only keeps the failing uri.
 */
final class Audio258622_TrackInfoResultListener implements AudioCallbacks.ResultListener {
    final Audio258622 activity;
    final AudioItem item;

    Audio258622_TrackInfoResultListener(Audio258622 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // A failed lookup also arrives here, with null, right after onError.
        activity.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String uri, int code) {
        // Only codes -3 and -1 store the uri in lastBadHtml; every other code is ignored.
        switch (code) {
            case -3:
            case -1:
                // A later failure with one of these codes overwrites the uri kept from an earlier
                // one.
                activity.lastBadHtml = uri;
                return;
            default:
                return;
        }
    }
}
