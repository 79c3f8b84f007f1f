package com.mivorio.dev540217.app739743;

final class Audio258617_ShowTrackInfoRunnable implements Runnable {
    final /* synthetic */ Audio258617 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio258617_ShowTrackInfoRunnable(final Audio258617 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    /**
     * Fallback with only title and description; reset runs before the fields are filled.
     */
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null; this.this$0.pendingTrackInfoItem = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
