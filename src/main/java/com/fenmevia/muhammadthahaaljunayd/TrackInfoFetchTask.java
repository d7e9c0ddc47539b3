/*
 * Abstract AsyncTask base for background reads of track details, with no progress type. It also
 * declares a callback for results and error messages.
 */
package com.fenmevia.muhammadthahaaljunayd;

import android.os.AsyncTask;

/**
 * A background read of a track's details, which the screen can cancel.
 */
public abstract class TrackInfoFetchTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /** The result of a station status fetch, and the messages of a page that could not be read. */
    public interface Callback {
        void onResult(DownloadResult result);

        void onMessage(String message, int code);
    }
}
