package com.fenmevia.muhammadthahaaljunayd;

final class Audio90217$16 implements TrackInfoFetchTask.Callback
{

    final Audio90218 audio;
    final AudioItem item;

    Audio90217$16(Audio90218 audio90217, AudioItem audioitem)
    {
        audio = audio90217;
        item = audioitem;
    }

    @Override
    public final void onResult(DownloadResult info)
    {
        audio.showTrackInfo(item, info);
    }

    @Override
    public final void onMessage(String html, int code)
    {
        // Only codes -3 and -1 keep the message, the stream's URL, on the activity. All other
        // error codes are dropped.
        if(code == -3 || code == -1)
        {
            audio.lastBadUrl = html;
            return;
        } else
        {
            return;
        }
    }
}
