package com.fenmevia.muhammadthahaaljunayd;

/**
 * Fallback that opens the track info dialog with only title and file name set, all other fields
 * left empty.
 */
final class Audio90218$18 implements Runnable {
	Audio90218$18(Audio90218 audio90218, AudioItem audioitem) {
		owner = audio90218;
		item = audioitem;
	}
	
	final Audio90218 owner;
	final AudioItem item;

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.updateTrackViews();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackDisplay();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
