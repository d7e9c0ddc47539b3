/*
 * A Playlist owns a fixed copy of its tracks, an order list of positions into them, and
 * currentIndex, which advance and previous move through the shuffled order or a fresh sequential
 * one. Three nested helpers create playlists: PlaylistBuilder from a screen's resource arrays,
 * PlaylistExpander from arrays whose remote-playlist entries it downloads and splices in, and
 * PlaylistLoader from a JSON file written earlier. isEqualTo compares cached track signatures that
 * prepareComparison invalidates, so prepareComparison should be called before a round of
 * comparisons.
 */
package com.fenmevia.muhammadthahaaljunayd;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a cursor, the current index, and the rules that move it: play
 * order by the shuffle mode, the end of the list by the repeat mode. A playlist's id tells which
 * screen's list it is; its folder (the id up to its first '/') holds its asset tracks.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistOrigin { AUTOMATIC }

    /** MANUAL: the user asked for the next track; AUTOMATIC: the track ended. */
    public enum AdvanceReason { MANUAL, AUTOMATIC }

    /**
     * Incremented by prepareComparison; a playlist whose signatureGeneration differs rebuilds its
     * signature on next use.
     */
    private static int comparisonGeneration;

    public String id;
    public String title;
    public String description;
    public String date;
    public String creator;
    public String image;
    public String info;
    public String folder;
    /** The screen the playlist was built for, and its simple name. */
    public String className;
    public String classNameSuffix;
    public PlaylistOrigin origin = PlaylistOrigin.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    /**
     * Fixed after construction: the constructor copies the given list, and no method here adds or
     * removes tracks.
     */
    private final List<AudioItem> items;
    /** Play order: positions in items, shuffled or not. */
    private List<Integer> order;
    /**
     * -1 means no current track; setCurrentIndex stores nothing else outside the valid range.
     */
    private int currentIndex = -1;
    /**
     * Set by the first shuffle and never cleared, so playOrder shuffles a SHUFFLE list on its own
     * at most once.
     */
    private boolean shuffled;
    private String signature;
    /**
     * -1 never equals comparisonGeneration, which starts at 0 and is only incremented, so the
     * first signature() call always builds the string.
     */
    private int signatureGeneration = -1;

    Playlist(String id, List<AudioItem> items) {
        this.id = id;
        this.items = new ArrayList<AudioItem>(items);
        // The folder is the id before its first '/': 'a/b' gives 'a', while no slash, a slash at
        // index 0 or a null id gives an empty folder.
        int slash = id != null ? id.indexOf('/') : -1;
        this.folder = slash > 0 ? id.substring(0, slash) : "";
        order = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) order.add(i);
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getLocation(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.location : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // An out-of-range index, such as 5 in a three-track list, clears the cursor to -1 instead
        // of failing.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // The first track that isSameItem accepts wins; later duplicates are never found.
            if (items.get(i).isSameItem(item)) return i;
        }
        return -1;
    }

    public int indexOfLocation(String location) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).location.equals(location)) return i;
        }
        return -1;
    }

    /** The same playlist: the same id, whatever its tracks are now. */
    public boolean isSame(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /** Makes the next isEqualTo read the playlists' tracks again. */
    public static void prepareComparison() {
        comparisonGeneration++;
    }

    /** The same playlist with the same tracks. */
    public boolean isEqualTo(Playlist other) {
        // A list with the same id whose tracks differ in type, location or order is not equal.
        return isSame(other) && signature().equals(other.signature());
    }

    private String signature() {
        if (signatureGeneration != comparisonGeneration) {
            // Folder first, then one line per track with its trackType text and location, so
            // titles and descriptions do not affect equality.
            StringBuilder sb = new StringBuilder(folder);
            for (AudioItem item : items) sb.append('\n').append(item.trackType).append(' ').append(item.location);
            signature = sb.toString();
            signatureGeneration = comparisonGeneration;
        }
        return signature;
    }

    public boolean hasSameOrder(Playlist other) {
        // Compares the stored order list, which stays identity until shuffled, not the sequential
        // list that playOrder builds.
        return other != null && order.equals(other.order);
    }

    /** A new random play order that starts with the current track. */
    public void shuffle() {
        shuffled = true;
        // Shuffles in place, then pulls the current index to the front so playback continues from
        // the track now playing.
        Collections.shuffle(order);
        if (currentIndex != -1) {
            // Integer.valueOf makes remove delete by value, where remove(int) would delete by
            // position; with order [2, 0, 1] and current 1 this gives [1, 2, 0].
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
    }

    /** A list in SHUFFLE mode that was never shuffled (read, expanded) is shuffled on first use. */
    private List<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE && !shuffled) shuffle();
        if (shuffleMode == ShuffleMode.SHUFFLE) return order;
        // SEQUENTIAL plays from a fresh identity list, leaving the shuffled order untouched for a
        // switch back to SHUFFLE.
        List<Integer> sequential = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) sequential.add(i);
        return sequential;
    }

    /**
     * Moves to the next track in play order. A track that ended repeats under ONE_TRACK; past the
     * last track the list starts again under ALL_TRACKS, and otherwise the cursor stays and false
     * is returned.
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) return false;
        // Under ONE_TRACK, a track that ended keeps the cursor and reports success so it plays
        // again; a MANUAL advance still moves on.
        if (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) return true;
        List<Integer> playOrder = playOrder();
        // A current index of -1 is not in the order, so indexOf gives -1 and position 0 starts at
        // the first track in play order.
        int position = playOrder.indexOf(currentIndex) + 1;
        // With three sequential tracks and current 2, position is 3: OFF and ONE_TRACK return
        // false and keep 2, while ALL_TRACKS wraps to 0.
        if (position >= playOrder.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) return false;
            position = 0;
        }
        currentIndex = playOrder.get(position);
        return true;
    }

    /** Moves to the previous track in play order; before the first, only ALL_TRACKS wraps. */
    public boolean previous() {
        if (items.isEmpty()) return false;
        List<Integer> playOrder = playOrder();
        // From the first track in play order, or from -1 (indexOf gives -1, minus 1 is -2),
        // position is negative.
        int position = playOrder.indexOf(currentIndex) - 1;
        if (position < 0) {
            // Without ALL_TRACKS, or with no current track, the cursor lands on the first track in
            // play order and false is returned; from -1 even ALL_TRACKS lands there rather than on
            // the last track.
            if (repeatMode != RepeatMode.ALL_TRACKS || currentIndex == -1) {
                currentIndex = playOrder.get(0);
                return false;
            }
            position = playOrder.size() - 1;
        }
        currentIndex = playOrder.get(position);
        return true;
    }

    /** True when a track type names a remote playlist, which must be expanded into its tracks. */
    public static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(trackTypesResId);
        String[] files = resources.getStringArray(filesResId);
        // Pairs types and files by position up to the shorter array, so extra entries in either
        // are ignored.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.of(types[i], files[i]).isPlaylist()) return true;
        }
        return false;
    }

    static List<AudioItem> tracksOf(String[] files, String[] titles, String[] descriptions, String[] types) {
        List<AudioItem> tracks = new ArrayList<AudioItem>();
        // Files decide the track count; a missing title or description becomes an empty string,
        // and a missing type is passed to TrackType.of as null.
        for (int i = 0; i < files.length; i++) {
            tracks.add(new AudioItem(i < titles.length ? titles[i] : "", files[i],
                    i < descriptions.length ? descriptions[i] : "", AudioItem.TrackType.of(i < types.length ? types[i] : null, files[i])));
        }
        return tracks;
    }

    /** Builds a screen's playlist from its track arrays. */
    public static class PlaylistBuilder {
        public String playlistId;
        public PlaylistOrigin origin = PlaylistOrigin.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String activityClassName;
        /**
         * Filled by addTracks and addTrack in call order; build copies it into the new playlist.
         */
        private final List<AudioItem> tracks = new ArrayList<AudioItem>();

        public PlaylistBuilder(Context context) {
            // Taken from the runtime class of the Context passed, so building from an activity
            // names that activity.
            activityClassName = context.getClass().getName();
        }

        public PlaylistBuilder addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
            Resources r = context.getResources();
            tracks.addAll(tracksOf(r.getStringArray(filesResId), r.getStringArray(titlesResId),
                    r.getStringArray(descriptionsResId), r.getStringArray(trackTypesResId)));
            return this;
        }

        PlaylistBuilder addTrack(AudioItem item) {
            tracks.add(item);
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist(playlistId, tracks);
            playlist.origin = origin;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.className = activityClassName;
            // The text after the last '.': 'a.b.PlayerActivity' gives 'PlayerActivity', and a name
            // with no dot is kept whole because lastIndexOf gives -1.
            playlist.classNameSuffix = activityClassName.substring(activityClassName.lastIndexOf('.') + 1);
            // The new list has no current track yet, so shuffle only randomizes the order and
            // marks the list shuffled.
            if (shuffleMode == ShuffleMode.SHUFFLE) playlist.shuffle();
            return playlist;
        }
    }

    /**
     * Builds the expanded playlist: each entry whose type names a remote playlist (.pls or .m3u)
     * is fetched and replaced by the tracks it lists, as live streams; other entries stay, and so
     * does an entry that can't be fetched.
     */
    public static class PlaylistExpander {
        private enum State { PENDING, RUNNING, DONE, CANCELLED }

        public String description;
        public String date;
        public String creator;
        public String image;
        public String info;
        private final String id;
        private final String title;
        private final List<AudioItem> tracks = new ArrayList<AudioItem>();
        /**
         * Volatile so that a cancel from another thread is seen by the loop in addTracks.
         */
        private volatile State state = State.PENDING;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // The first addTracks call moves PENDING to RUNNING; later calls and a cancelled
            // expander keep their state.
            if (state == State.PENDING) state = State.RUNNING;
            for (AudioItem entry : tracksOf(files, titles, descriptions, types)) {
                // Checked between entries, so a cancel takes effect after the entry being fetched,
                // and the tracks gathered so far stay.
                if (state == State.CANCELLED) break;
                // Only playlist entries are fetched; fetch blocks on the network, so addTracks
                // must run off the main thread, where Android forbids network access.
                List<AudioItem> listed = entry.trackType.isPlaylist() ? fetch(entry) : null;
                // A fetch that fails (null) or lists nothing keeps the original entry in place.
                if (listed != null && !listed.isEmpty()) tracks.addAll(listed);
                else tracks.add(entry);
            }
            return this;
        }

        private static List<AudioItem> fetch(AudioItem entry) {
            String text;
            try {
                text = HttpDownloader.downloadText(entry.location, "audio/x-scpls, audio/x-mpegurl, */*");
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
            List<AudioItem> listed = new ArrayList<AudioItem>();
            String pendingTitle = null;
            for (String line : text.split("\r?\n")) {
                line = line.trim();
                String lower = line.toLowerCase();
                // PLS 'FileN=' lines, matched case-insensitively: '=' past index 4 requires
                // something between 'file' and '=', and each line becomes a LIVE track titled
                // after the entry.
                if (lower.startsWith("file") && line.indexOf('=') > 4) {
                    listed.add(new AudioItem(entry.title, line.substring(line.indexOf('=') + 1).trim(), entry.description, AudioItem.TrackType.LIVE));
                } else if (lower.startsWith("title") && line.indexOf('=') > 5) {
                    // 'TitleN=' sets the title of the Nth track listed so far, counting from 1; a
                    // TitleN seen before N file lines, or one with a non-numeric N, is ignored.
                    int n = parseIndex(line.substring(5, line.indexOf('=')));
                    if (n >= 1 && n <= listed.size()) listed.get(n - 1).title = line.substring(line.indexOf('=') + 1).trim();
                } else if (lower.startsWith("#extinf:") && line.indexOf(',') > 0) {
                    // M3U '#EXTINF:duration,title' stores the text after the first comma as the
                    // title for the next address line.
                    pendingTitle = line.substring(line.indexOf(',') + 1).trim();
                } else if (AudioItem.isWebAddress(line)) {
                    // Any other line that isWebAddress accepts becomes a track; the pending title
                    // is used once and then cleared, so an address without EXTINF gets the entry's
                    // title.
                    listed.add(new AudioItem(pendingTitle != null ? pendingTitle : entry.title, line, entry.description, AudioItem.TrackType.LIVE));
                    pendingTitle = null;
                }
            }
            return listed;
        }

        private static int parseIndex(String text) {
            try {
                return Integer.parseInt(text.trim());
            } catch (NumberFormatException e) {
                return -1;
            }
        }

        public Playlist build() {
            // Only a RUNNING expander becomes DONE; a cancelled one stays CANCELLED and still
            // builds from the tracks it gathered, and one never given tracks stays PENDING and
            // builds an empty list.
            if (state == State.RUNNING) state = State.DONE;
            Playlist playlist = new Playlist(id, tracks);
            playlist.title = title;
            playlist.description = description;
            playlist.date = date;
            playlist.creator = creator;
            playlist.image = image;
            playlist.info = info;
            return playlist;
        }
    }

    /** Writes a playlist to a JSON file of the app's files and reads it back. */
    public static class PlaylistLoader {
        public enum State { IDLE, READING, WRITING, DONE, FAILED, CANCELLED }

        public volatile State state = State.IDLE;
        /** When the file was written, in milliseconds. */
        public long timestamp;
        private Playlist playlist;
        /**
         * Kept by open for read, so read must follow a successful open.
         */
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean hasFailed() {
            return state == State.FAILED;
        }

        public boolean isReading() {
            return state == State.READING;
        }

        public boolean isWriting() {
            return state == State.WRITING;
        }

        /** Reads the file and its time stamp; a missing file is a FileNotFoundException. */
        public void open(Context context, String fileName) throws IOException {
            state = State.READING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(fileName)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1 && state != State.CANCELLED) bytes.write(buffer, 0, n);
            }
            try {
                json = new JSONObject(bytes.toString("UTF-8"));
                // A file without a numeric timestamp is rejected like one that is not JSON.
                timestamp = json.getLong("timestamp");
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException("Not a playlist file: " + fileName, e);
            }
        }

        public Playlist read(Context context) throws IOException {
            try {
                // Every track needs title, location, description and type; an unknown type name
                // makes valueOf throw IllegalArgumentException, which is caught below.
                JSONArray array = json.getJSONArray("tracks");
                List<AudioItem> tracks = new ArrayList<AudioItem>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject t = array.getJSONObject(i);
                    AudioItem item = new AudioItem(t.getString("title"), t.getString("location"), t.getString("description"),
                            AudioItem.TrackType.valueOf(t.getString("type")));
                    // Missing optional fields read as an empty string or 0, and put drops null
                    // values on write, so a null artist comes back as an empty string.
                    item.artist = t.optString("artist");
                    item.album = t.optString("album");
                    item.year = t.optString("year");
                    item.date = t.optString("date");
                    item.duration = t.optInt("duration");
                    tracks.add(item);
                }
                Playlist p = new Playlist(json.getString("id"), tracks);
                // The null fallback keeps absent playlist fields null; because put omits null
                // values, those fields round-trip as null.
                p.title = json.optString("title", null);
                p.description = json.optString("description", null);
                p.date = json.optString("date", null);
                p.creator = json.optString("creator", null);
                p.image = json.optString("image", null);
                p.info = json.optString("info", null);
                p.className = json.optString("className", null);
                p.classNameSuffix = json.optString("classNameSuffix", null);
                // The play order is not stored, so a SHUFFLE list read back is unshuffled and
                // playOrder shuffles it on first use.
                p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                // Passes through setCurrentIndex, so a saved index outside the track count becomes
                // -1.
                p.setCurrentIndex(json.getInt("currentIndex"));
                state = State.DONE;
                return p;
            } catch (JSONException | IllegalArgumentException e) {
                state = State.FAILED;
                throw new IOException("Not a playlist file", e);
            }
        }

        public void write(Context context, String fileName) throws IOException {
            state = State.WRITING;
            // The playlist given to the one-argument constructor; a loader made with the
            // no-argument constructor has none to write.
            Playlist p = playlist;
            try {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : p.items) {
                    tracks.put(new JSONObject().put("title", item.title).put("location", item.location)
                            .put("description", item.description).put("type", item.trackType.name())
                            .put("artist", item.artist).put("album", item.album).put("year", item.year)
                            .put("date", item.date).put("duration", item.duration));
                }
                JSONObject o = new JSONObject().put("timestamp", System.currentTimeMillis()).put("id", p.id)
                        .put("title", p.title).put("description", p.description).put("date", p.date)
                        .put("creator", p.creator).put("image", p.image).put("info", p.info)
                        .put("className", p.className).put("classNameSuffix", p.classNameSuffix)
                        .put("shuffleMode", p.shuffleMode.name()).put("repeatMode", p.repeatMode.name())
                        .put("currentIndex", p.currentIndex).put("tracks", tracks);
                // MODE_PRIVATE replaces any existing file of that name in the app's private
                // storage.
                try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                    out.write(o.toString().getBytes(StandardCharsets.UTF_8));
                }
                state = State.DONE;
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(e);
            }
        }
    }
}
