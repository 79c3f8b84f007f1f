package com.mivorio.dev540217.app739743;

final class Audio258617_TrackInfoResultListener implements AudioCallbacks.ResultListener {
    final /* synthetic */ Audio258617 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio258617_TrackInfoResultListener(final Audio258617 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.this$0.showTrackInfo(this.val$item, trackInfo);
    }

    /**
     * Only codes -1 and -3 store the returned HTML; every other code is ignored.
     */
    @Override
    public final void onError(final String lastBadHtml, final int n) {
        switch (n) {
            case -1:
            case -3: {
                this.this$0.lastBadHtml = lastBadHtml;
            }
            default: {}
        }
    }
}
