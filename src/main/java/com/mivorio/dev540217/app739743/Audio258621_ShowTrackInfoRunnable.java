package com.mivorio.dev540217.app739743;

final class Audio258621_ShowTrackInfoRunnable implements Runnable
{
    final Audio258621 audio;
    final AudioItem item;
    
    Audio258621_ShowTrackInfoRunnable(final Audio258621 audio, final AudioItem audioItem) {
        super();
        this.audio = audio;
        this.item = audioItem;
    }
    
    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio258621.access$5100(this.audio);
        Audio258621.access$5300(this.audio);
        this.audio.infoTitle = this.item.title;
        this.audio.infoArtist = "";
        this.audio.infoAlbum = "";
        this.audio.infoGenre = "";
        this.audio.infoComment = "";
        this.audio.infoLocation = this.item.description;
        Audio258621.access$4900(this.audio);
        this.audio.infoReady = true;
        this.audio.showDialog(2);
    }
}
