/*
 * Ends a failed track lookup on the owner, which also serves as the toast's Context.
 */
package com.fenmevia.muhammadthahaaljunayd;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports, with a long toast, that track info could not be fetched.
 */
final class Audio90218_TrackInfoFailure implements Runnable {
	Audio90218_TrackInfoFailure(Audio90218 owner) {
		this.owner = owner;
	}
	
	final Audio90218 owner;

	@Override
	public final void run() {
		// The dialog is closed before the toast shows.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
