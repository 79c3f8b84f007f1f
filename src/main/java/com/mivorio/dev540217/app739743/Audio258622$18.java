package com.mivorio.dev540217.app739743;

final class Audio258622$18 implements Runnable {
    final Audio258622 activity;
    final AudioItem item;

    Audio258622$18(Audio258622 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio258622.access$5100(activity);
        Audio258622.access$5300(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio258622.access$4900(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
