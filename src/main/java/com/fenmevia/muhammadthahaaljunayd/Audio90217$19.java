package com.fenmevia.muhammadthahaaljunayd;

import android.widget.Toast;

final class Audio90217$19 implements Runnable
{

    final Audio90218 audio;

    Audio90217$19(Audio90218 audio90217)
    {
        audio = audio90217;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // Closes dialog 3 first. Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
