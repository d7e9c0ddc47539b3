package com.fenmevia.muhammadthahaaljunayd;

import android.content.Context;
import android.widget.Toast;

/**
 * Closes dialog 3 and reports, with a long toast, that track info could not be fetched.
 */
final class Audio90218$19 implements Runnable {
	Audio90218$19(Audio90218 audio90218) {
		owner = audio90218;
	}
	
	final Audio90218 owner;

	@Override
	public final void run() {
		owner.removeDialog(3);
		Context context = owner;
		int messageId = R.string.unable_to_get_track_info;
		Toast.makeText(context, messageId, Toast.LENGTH_LONG).show();
	}
}
