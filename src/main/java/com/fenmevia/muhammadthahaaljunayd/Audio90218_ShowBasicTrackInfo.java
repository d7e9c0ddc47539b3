/*
 * Works only on the owner's fields: it clears them, fills title and description from the item,
 * refreshes the display, and opens dialog 2 after closing dialog 3.
 */
package com.fenmevia.muhammadthahaaljunayd;

/**
 * Fallback that opens the track info dialog with only title and description set, all other fields
 * left empty.
 */
final class Audio90218_ShowBasicTrackInfo implements Runnable {
	Audio90218_ShowBasicTrackInfo(Audio90218 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	final Audio90218 owner;
	final AudioItem item;

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearTrackInfo();
		// Called while the fields are still empty; only refreshTrackDisplay sees the new values.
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
