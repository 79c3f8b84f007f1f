/*
 * Passes a stream status result for one AudioItem to Audio258617.showTrackInfo, and on error
 * records the uri only for codes -1 and -3.
 */
package com.mivorio.dev540217.app739743;

final class Audio258617_TrackInfoResultListener implements AudioCallbacks.ResultListener {
    final Audio258617 activity;
    final AudioItem item;

    Audio258617_TrackInfoResultListener(final Audio258617 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        activity.showTrackInfo(item, trackInfo);
    }

    /**
     * Only codes -1 and -3 store the stream uri; every other code is ignored.
     */
    @Override
    public final void onError(final String uri, final int code) {
        switch (code) {
            case -1:
            case -3: {
                // Case -1 and case -3 share this branch; falling through into the empty default
                // adds nothing.
                activity.lastBadHtml = uri;
            }
            default: {}
        }
    }
}
