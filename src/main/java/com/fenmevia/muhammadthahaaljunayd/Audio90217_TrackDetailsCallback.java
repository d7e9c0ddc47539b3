/*
 * Receives a track lookup's TrackInfo for one item and shows it on the Audio90218 owner. Title and
 * description come from the item; artist, album and year come from the lookup.
 */
package com.fenmevia.muhammadthahaaljunayd;

final class Audio90217_TrackDetailsCallback implements TrackInfoCallback
{

    final Audio90218 owner;
    final AudioItem item;

    Audio90217_TrackDetailsCallback(Audio90218 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo details)
    {
        // Dialog 3 is closed and old values cleared before new ones are filled in and dialog 2
        // opens.
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.trackInfoTitle = item.title;
        // Null details leave artist, album and year empty rather than holding earlier values.
        if(details != null)
        {
            owner.trackInfoArtist = details.artist;
            owner.trackInfoAlbum = details.album;
            owner.trackInfoYear = details.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // No TrackInfo field feeds the Shoutcast value, so it is always emptied.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackDisplay();
        owner.showingTrackInfo = true;
        // Views are updated after every field is set, so they hold the new values when dialog 2
        // opens.
        owner.updateTrackViews();
        owner.showDialog(2);
    }
}
