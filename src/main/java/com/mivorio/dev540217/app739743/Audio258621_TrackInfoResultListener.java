/*
 * Forwards the stream lookup of one AudioItem to the activity. A result goes to showTrackInfo
 * together with the item the lookup was started for, and some error codes leave the failing uri in
 * lastBadHtml.
 */
package com.mivorio.dev540217.app739743;

/**
 * Result listener bound to one AudioItem. Track info is passed to the activity together with that
 * item.
 */
final class Audio258621_TrackInfoResultListener implements AudioCallbacks.ResultListener
{
    final Audio258621 audio;
    final AudioItem item;
    
    Audio258621_TrackInfoResultListener(final Audio258621 audio, final AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Under the ResultListener contract, a failure also ends here with null info, right after
        // onError.
        this.audio.showTrackInfo(this.item, trackInfo);
    }
    
    @Override
    public final void onError(final String uri, final int code) {
        // Only status codes -3 and -1 store the uri for the activity; all other codes are
        // ignored.
        switch (code) {
            case -3:
            case -1:
                this.audio.lastBadHtml = uri;
                break;
            default:
                break;
        }
    }
}
