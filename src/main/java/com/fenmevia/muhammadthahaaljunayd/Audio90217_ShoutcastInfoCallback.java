/*
 * Passes one item's download result to its Audio90218 owner through showTrackInfo, and keeps the
 * message of some errors in the owner's lastBadUrl field.
 */
package com.fenmevia.muhammadthahaaljunayd;

final class Audio90217_ShoutcastInfoCallback implements TrackInfoFetchTask.Callback
{

    final Audio90218 owner;
    final AudioItem item;

    Audio90217_ShoutcastInfoCallback(Audio90218 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(DownloadResult result)
    {
        // The item given at construction goes along with the result, so the owner knows which
        // track the result belongs to.
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onMessage(String message, int code)
    {
        // Only codes -3 and -1 keep the message, the stream's URL, on the activity. All other
        // error codes are dropped.
        if(code == -3 || code == -1)
        {
            owner.lastBadUrl = message;
            return;
        } else
        {
            return;
        }
    }
}
