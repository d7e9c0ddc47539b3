/*
 * Runnable that, when a track lookup fails, closes the owner's dialog 3 and shows a long toast
 * saying track info is unavailable.
 */
package com.fenmevia.muhammadthahaaljunayd;

import android.widget.Toast;

final class Audio90217_TrackInfoFailure implements Runnable
{

    final Audio90218 owner;

    Audio90217_TrackInfoFailure(Audio90218 owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Closes dialog 3 first.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
