/*
 * Downloads the podcast's RSS feed and turns each item that has an enclosure into a remote
 * AudioItem. It builds a Playlist from those items and keeps the last successfully built one in a
 * static field, which Podcast15797 reads when it opens. load does network and parsing work and is
 * run from a background task. getPlaylist returns null until a load has finished.
 */
package com.fenmevia.muhammadthahaaljunayd;

import android.content.Context;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;

/**
 * Loads the podcast's RSS feed and keeps the playlist of its episodes, built for Podcast15797.
 */
public final class Podcast15797_PlaylistManager {

    /**
     * Volatile because load writes it from the background task while the activity reads it on the
     * main thread.
     */
    private static volatile Playlist playlist;

    private Podcast15797_PlaylistManager() {
    }

    public static Playlist getPlaylist() {
        return playlist;
    }

    /** Downloads and reads the feed named by Podcast15797_feed_url; the result is kept. */
    static Playlist load(Context context) throws IOException {
        String url = context.getString(R.string.Podcast15797_feed_url);
        String feed = HttpDownloader.downloadText(url, "application/rss+xml, application/xml, text/xml");
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        // The id joins a fixed prefix with the feed URL, so a different feed URL gives a different
        // playlist id.
        builder.playlistId = "Podcast15797/" + url;
        builder.activityClassName = Podcast15797.class.getName();
        String channelTitle = "";
        try {
            XmlPullParser parser = Xml.newPullParser();
            // With namespaces off, getName returns prefixed names as written. That is why the
            // checks below compare against "itunes:duration" and "itunes:author".
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new StringReader(feed));
            AudioItem episode = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    String tag = parser.getName();
                    if ("item".equals(tag)) {
                        episode = new AudioItem("", "", null, AudioItem.TrackType.REMOTE);
                        episode.album = channelTitle;
                    } else if (episode == null) {
                        if ("title".equals(tag)) channelTitle = parser.nextText().trim();
                    } else if ("enclosure".equals(tag)) {
                        episode.location = parser.getAttributeValue(null, "url");
                    } else if ("title".equals(tag)) {
                        episode.title = parser.nextText().trim();
                    } else if ("description".equals(tag)) {
                        episode.description = parser.nextText().trim();
                    } else if ("pubDate".equals(tag)) {
                        episode.date = parser.nextText().trim();
                    } else if ("itunes:duration".equals(tag)) {
                        episode.duration = parseDuration(parser.nextText());
                    } else if ("itunes:author".equals(tag) || "author".equals(tag)) {
                        episode.artist = parser.nextText().trim();
                    }
                } else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName()) && episode != null) {
                    // Items without an enclosure URL are dropped, since they give nothing to play;
                    // the episode is reset either way.
                    if (episode.location != null && episode.location.length() > 0) builder.addTrack(episode);
                    episode = null;
                }
            }
        } catch (XmlPullParserException e) {
            // Malformed XML is rethrown as IOException, so callers handle download and parse
            // failures through one exception type.
            throw new IOException("Not an RSS feed: " + url, e);
        }
        Playlist loaded = builder.build();
        loaded.title = channelTitle;
        // Reached only when both the download and the parse succeed, so a failed load leaves the
        // previous playlist in place.
        playlist = loaded;
        return loaded;
    }

    /** "1:02:05", "62:05" or "3725" give 3725 seconds; what can't be read gives 0. */
    static int parseDuration(String text) {
        int seconds = 0;
        try {
            // Each colon-separated part multiplies the running total by 60 and adds itself:
            // "1:02:05" gives 1, then 62, then 3725. A blank string splits into one empty part,
            // which fails parseInt and so yields 0.
            for (String part : text.trim().split(":")) seconds = seconds * 60 + Integer.parseInt(part.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
        return seconds;
    }
}
