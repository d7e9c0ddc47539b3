package com.fenmevia.muhammadthahaaljunayd;

final class Audio90217$17 implements TrackDetailsCallback
{

    final Audio90217 audio;
    final AudioItem item;

    Audio90217$17(Audio90217 audio90217, AudioItem audioitem)
    {
        audio = audio90217;
        item = audioitem;
    }

    @Override
    public final void onTrackDetails(TrackDetails details)
    {
        // Dialog 3 is closed and old values cleared before new ones are filled in and dialog 2
        // opens.
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.trackTitle = item.title;
        // Null details leave artist, album and year empty rather than holding earlier values.
        if(details != null)
        {
            audio.trackArtist = details.artist;
            audio.trackAlbum = details.album;
            audio.trackYear = details.year;
        } else
        {
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackYear = "";
        }
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        audio.refreshTrackDisplay();
        audio.showingTrackInfo = true;
        audio.updateTrackViews();
        audio.showDialog(2);
    }
}
