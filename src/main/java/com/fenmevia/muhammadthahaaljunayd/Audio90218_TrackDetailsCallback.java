/*
 * Turns a TrackInfo lookup for one item into the owner's track fields, then refreshes the owner's
 * display and views.
 */
package com.fenmevia.muhammadthahaaljunayd;

/**
 * Fills the track info fields from the lookup and opens dialog 2; a null result leaves artist,
 * album and year empty.
 */
final class Audio90218_TrackDetailsCallback implements TrackInfoCallback {
	Audio90218_TrackDetailsCallback(Audio90218 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	final Audio90218 owner;
	final AudioItem item;

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is closed and old values are cleared first, so nothing from an earlier track is
		// left.
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.trackInfoTitle = item.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// The comment is always cleared, as no result field supplies one.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackDisplay();
		owner.showingTrackInfo = true;
		// Views are updated only after every field is set, just before dialog 2 opens.
		owner.updateTrackViews();
		owner.showDialog(2);
	}
}
