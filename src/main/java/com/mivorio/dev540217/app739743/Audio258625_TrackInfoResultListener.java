/*
 * Stream lookup listener tied to one AudioItem. Results are handed to onTrackInfoLoaded with that
 * item, and selected failures record their uri on the activity.
 */
package com.mivorio.dev540217.app739743;

final class Audio258625_TrackInfoResultListener implements AudioCallbacks.ResultListener {
    final Audio258625 audio;
    final AudioItem item;
    
    Audio258625_TrackInfoResultListener(Audio258625 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * A successful lookup shows the track info of this item.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // After onError, the contract also calls this with null, so onTrackInfoLoaded receives
        // null info for a failed lookup.
        audio.onTrackInfoLoaded(item, trackInfo);
    }

    @Override
    public final void onError(String uri, int code) {
        // Only codes -1 and -3 keep the uri in lastBadHtml; all others are ignored.
        switch (code) {
            default:
                return;

            case -3:
            case -1:
                audio.lastBadHtml = uri;
                return;
        }
    }
}
