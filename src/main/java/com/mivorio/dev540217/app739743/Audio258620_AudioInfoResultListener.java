package com.mivorio.dev540217.app739743;

final class Audio258620_AudioInfoResultListener implements AudioInfoListener {
	final Audio258620 owner;
	final AudioItem item;
	Audio258620_AudioInfoResultListener(Audio258620 owner, AudioItem audio) {
		this.owner = owner;
		this.item = audio;
	}
	@Override
	public final void onMetadata(TrackMetadata trackMetadata) {
		owner.removeDialog(3);
		Audio258620.access$5100(owner);
		owner.playerTrackUrl = item.uri;
		// Without metadata, artist, album and art are cleared, so values from the previous track
		// do not carry over.
		if(trackMetadata != null) {
			owner.playerArtist = trackMetadata.artist;
			owner.playerAlbum = trackMetadata.album;
			owner.playerArtUrl = trackMetadata.year;
		}
		else {
			owner.playerArtist = "";
			owner.playerAlbum = "";
			owner.playerArtUrl = "";
		}
		owner.playerDescription = "";
		owner.playerTitle = item.title;
		Audio258620.access$4900(owner);
		// playerDialogShown is set before dialog 2 opens.
		owner.playerDialogShown = true;
		Audio258620.access$5300(owner);
		owner.showDialog(2);
	}
}
