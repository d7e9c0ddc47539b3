/*
 * Runnable that opens dialog 2 for an item with no looked-up details, filling the owner's track
 * fields from the item alone.
 */
package com.fenmevia.muhammadthahaaljunayd;

final class Audio90217_ShowBasicTrackInfo implements Runnable
{

    final Audio90218 owner;
    final AudioItem item;

    Audio90217_ShowBasicTrackInfo(Audio90218 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Fallback without track details: shows only the item's title and description, with every
        // other field blank.
        owner.removeDialog(3);
        owner.clearTrackInfo();
        // The views are updated right after clearing, while every field is empty; only
        // refreshTrackDisplay runs with the new values.
        owner.updateTrackViews();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackDisplay();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
