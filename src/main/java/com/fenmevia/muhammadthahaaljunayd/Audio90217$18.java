package com.fenmevia.muhammadthahaaljunayd;

final class Audio90217$18 implements Runnable
{

    final Audio90218 audio;
    final AudioItem item;

    Audio90217$18(Audio90218 audio90217, AudioItem audioitem)
    {
        audio = audio90217;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // Fallback without track details: shows only the item's title and description, with every
        // other field blank.
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.updateTrackViews();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshTrackDisplay();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
