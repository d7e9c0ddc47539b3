package com.fenmevia.muhammadthahaaljunayd;

/**
 * Fills the track info fields from the lookup and opens dialog 2; a null result leaves artist,
 * album and year empty.
 */
final class Audio90218$17 implements TrackInfoCallback {
	Audio90218$17(Audio90218 audio90218, AudioItem audioitem) {
		owner = audio90218;
		item = audioitem;
	}
	
	final Audio90218 owner;
	final AudioItem item;

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		owner.removeDialog(3);
		Audio90218.access$5300(owner);
		owner.infoTitle = item.title;
		if (trackinfo != null) {
			owner.infoArtist = trackinfo.artist;
			owner.infoAlbum = trackinfo.album;
			owner.infoYear = trackinfo.year;
		} else {
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoYear = "";
		}
		// The comment is always cleared, as no result field supplies one.
		owner.infoComment = "";
		owner.infoFileName = item.fileName;
		Audio90218.access$5100(owner);
		owner.trackInfoDialogOpen = true;
		Audio90218.access$5500(owner);
		owner.showDialog(2);
	}
}
