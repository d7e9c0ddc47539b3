/*
 * Has two callbacks. onResult passes the result, together with the item, to showTrackInfo.
 * onMessage may record the message in lastBadUrl, and any other message goes nowhere.
 */
package com.fenmevia.muhammadthahaaljunayd;

/**
 * Callback for one item's download, tied to the owner; its result goes back to the owner
 * unchanged.
 */
final class Audio90218_ShoutcastInfoCallback implements TrackInfoFetchTask.Callback {
	Audio90218_ShoutcastInfoCallback(Audio90218 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	final Audio90218 owner;
	final AudioItem item;

	@Override
	public final void onMessage(String message, int code) {
		// the message is only kept for codes -3 and -1
		if (code != -3 && code != -1)
			return;
		// A later message with either code replaces the earlier one.
		owner.lastBadUrl = message;
	}

	@Override
	public final void onResult(DownloadResult result) {
		// The item is the one given at construction, not one taken from the result.
		owner.showTrackInfo(item, result);
	}
}
