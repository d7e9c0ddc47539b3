/*
 * Fetches a Shoutcast status page for a stream URL in doInBackground and parses its
 * comma-separated fields into a DownloadResult. onPostExecute passes that result, which may be
 * null or empty, to the callback. Problems are reported through the callback's onMessage before
 * the result is delivered.
 */
package com.fenmevia.muhammadthahaaljunayd;

import java.io.IOException;
import java.net.URL;

/**
 * Reads a Shoutcast station's status page, /7.html on the stream's host and port, whose body is
 * "current,status,peak,max,unique,bitrate,song". A page not in that form is reported with the
 * stream's URL: code -3 without seven fields, -1 when a count is not a number; the result is then
 * the empty one. A failed fetch is reported with code -2 and gives no result.
 */
public class ShoutcastInfoTask extends TrackInfoFetchTask<String, DownloadResult> {
    private final Callback callback;

    public ShoutcastInfoTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected DownloadResult doInBackground(String... urls) {
        String streamUrl = urls[0];
        String page;
        try {
            page = HttpDownloader.downloadText(new URL(new URL(streamUrl), "/7.html").toString(), "text/html");
        } catch (IOException e) {
            callback.onMessage(e.getMessage(), -2);
            return null;
        }
        int start = page.indexOf("<body>"), end = page.indexOf("</body>");
        // start + 6 skips the six characters of "<body>". The limit of 7 stops splitting after six
        // commas, so commas inside the song title stay in the last field.
        String[] fields = start >= 0 && end > start ? page.substring(start + 6, end).split(",", 7) : new String[0];
        if (fields.length < 7) {
            callback.onMessage(streamUrl, -3);
            return DownloadResult.empty();
        }
        // Counts are parsed in page order; the first one that is not a number abandons the whole
        // result.
        DownloadResult result = new DownloadResult();
        try {
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.streamStatus = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            callback.onMessage(streamUrl, -1);
            return DownloadResult.empty();
        }
        result.currentSong = fields[6].trim();
        return result;
    }

    @Override
    protected void onPostExecute(DownloadResult result) {
        callback.onResult(result);
    }
}
