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
		Audio90218.access$5300(owner);
		Audio90218.access$5500(owner);
		owner.infoTitle = item.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoYear = "";
		owner.infoComment = "";
		owner.infoFileName = item.fileName;
		Audio90218.access$5100(owner);
		owner.trackInfoDialogOpen = true;
		owner.showDialog(2);
	}
}
