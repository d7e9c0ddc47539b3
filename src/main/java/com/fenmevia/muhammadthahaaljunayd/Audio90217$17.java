package com.fenmevia.muhammadthahaaljunayd;

final class Audio90217$17 implements TrackInfoCallback
{

    final Audio90218 audio;
    final AudioItem item;

    Audio90217$17(Audio90218 audio90217, AudioItem audioitem)
    {
        audio = audio90217;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo details)
    {
        // Dialog 3 is closed and old values cleared before new ones are filled in and dialog 2
        // opens.
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.trackInfoTitle = item.title;
        // Null details leave artist, album and year empty rather than holding earlier values.
        if(details != null)
        {
            audio.trackInfoArtist = details.artist;
            audio.trackInfoAlbum = details.album;
            audio.trackInfoYear = details.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshTrackDisplay();
        audio.showingTrackInfo = true;
        audio.updateTrackViews();
        audio.showDialog(2);
    }
}
