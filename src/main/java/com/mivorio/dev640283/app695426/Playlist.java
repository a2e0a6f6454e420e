/*
 * Holds a list of AudioItems with a current index and a separate play order of item indices;
 * advance(), previous() and isAtEnd() walk that order, and shuffle() remakes it. AudioService
 * reads the tracks, moves the index and writes its state and repeat mode here. Builder makes a
 * playlist from parallel arrays, fetching RSS episodes for feed entries; other threads can cancel
 * it through volatile flags. PlaylistFile writes a playlist as one JSON object to a private file
 * and reads it back, restoring metadata, modes, state, timestamp and current index. The playlist
 * itself never adds or removes items.
 */
package com.mivorio.dev640283.app695426;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The tracks a screen shows and AudioService plays, with the current track and the play order.
 */
public class Playlist {
    /**
     * Setting the field does not reorder anything; only shuffle() changes the order.
     */
    public enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    /**
     * Read by AudioService at a track's end: OFF stops after the last track of the order,
     * ONE_TRACK replays it, and ALL_TRACKS wraps round.
     */
    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    public enum PlaylistSource {
        AUTOMATIC
    }

    public enum AdvanceReason {
        MANUAL
    }

    /**
     * Shared by all playlists and created lazily by checkState(); null until then.
     */
    private static Random random;

    public String id;
    public String title;
    public String author;
    public String imageUrl;
    public String description;
    public String link;
    /** The asset folder of the asset items; null or empty means the assets' root. */
    public String folder;
    public String className;
    public PlaylistSource source;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Written by AudioService on each state change and saved by PlaylistFile.
     */
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    /** When the tracks were built or expanded; a saved copy keeps it. */
    long timestamp;

    private final List<AudioItem> items;
    /** The play order: item indices, shuffled by shuffle(). */
    private final List<Integer> order = new ArrayList<Integer>();
    /**
     * -1 only for an empty list; setCurrentIndex() refuses any other value outside the list, and
     * advance() and previous() take values from the order.
     */
    private int currentIndex;

    /**
     * The list is kept, not copied. The order starts as 0..n-1, so play follows the list. Example:
     * three items give order [0,1,2] and current index 0.
     */
    Playlist(List<AudioItem> items) {
        this.items = items;
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        currentIndex = items.isEmpty() ? -1 : 0;
    }

    /**
     * Makes sure the shuffling random source exists; called before playlists are compared.
     */
    public static synchronized void checkState() {
        // Synchronized, so two threads cannot each create their own source.
        if (random == null) {
            random = new Random();
        }
    }

    /**
     * True when the resource playlist has a feed entry, whose episodes must be fetched first.
     */
    public static boolean isExpandable(Context context, int trackTypesResId, int trackFilesResId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(trackTypesResId);
        String[] files = res.getStringArray(trackFilesResId);
        // Only as many entries as both arrays hold are checked. A feed with an empty file name
        // does not count, and an unknown type token throws IllegalArgumentException.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.fromToken(types[i]) == AudioItem.TrackType.FEED && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        // Out-of-range indices, including the -1 of an empty list, give null instead of throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUrl(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // An invalid index is ignored and the current track stays.
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        // For an empty list, -1 is the current index.
        return index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Matches by type and URI through AudioItem.isSameAs(), so the same URL under another
            // type differs; the first match wins.
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUrl(String url) {
        for (int i = 0; i < items.size(); i++) {
            // Compares only the uri string, whatever the type; the first match wins, and -1 means
            // none.
            if (items.get(i).uri != null && items.get(i).uri.equals(url)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track of the play order, from the last back to the first.
     */
    public void advance(AdvanceReason reason) {
        if (!items.isEmpty()) {
            // Finds the current track's place in the order and takes the next one, wrapping with
            // the modulo. Example: order [2,0,1] at track 1 (place 2) gives (2+1)%3 = 0, so track
            // 2.
            currentIndex = order.get((order.indexOf(currentIndex) + 1) % order.size());
        }
    }

    /**
     * Moves to the previous track of the play order, from the first round to the last.
     */
    public void previous() {
        if (!items.isEmpty()) {
            // Adding the size before the modulo keeps the place from going negative. Example:
            // order [2,0,1] at track 2 (place 0) gives (0+3-1)%3 = 2, so track 1.
            currentIndex = order.get((order.indexOf(currentIndex) + order.size() - 1) % order.size());
        }
    }

    /** True when the current track is the last of the play order. */
    boolean isAtEnd() {
        // An empty order counts as being at the end.
        return order.isEmpty() || order.indexOf(currentIndex) == order.size() - 1;
    }

    /**
     * Makes a new random play order that starts with the current track.
     */
    public void shuffle() {
        // The shared random source is created on first use.
        checkState();
        Collections.shuffle(order, random);
        if (currentIndex != -1) {
            // Integer.valueOf makes remove() drop that value rather than the element at that
            // position. Example: shuffled [1,2,0] with current track 2 becomes [2,1,0], so
            // advance() then goes on through the rest of the new order.
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
    }

    /** The same playlist: the same id with the same tracks. */
    public boolean isSameAs(Playlist other) {
        if (other == this) {
            return true;
        }
        // A playlist without an id matches only itself. Items are compared in list order, so the
        // same tracks in another order differ; play order, index and modes are not compared.
        if (other == null || id == null || !id.equals(other.id) || other.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** The very same object. */
    public boolean isEqualTo(Object other) {
        // Identity only, unlike isSameAs().
        return other == this;
    }

    /**
     * Builds a playlist: a screen builds its fixed list from its four resource arrays; a playlist
     * manager rebuilds a list with the episodes of its feeds.
     */
    public static class Builder {
        /**
         * Becomes the built playlist's id.
         */
        public String name;
        public PlaylistSource source;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String className;
        public String author;
        public String imageUrl;
        public String description;
        public String link;

        private final String title;
        /**
         * Collected tracks; build() copies them, so the builder and the playlist do not share a
         * list.
         */
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Volatile, so another thread can cancel a build and watch pending and running while
         * addTracks() works.
         */
        private volatile boolean pending = true;
        private volatile boolean running;
        private volatile boolean cancelled;
        private boolean failed;

        public Builder(Context context) {
            // Leaves id and title null; a playlist built this way has no id, so isSameAs() matches
            // it only with itself.
            this(null, null);
        }

        /**
         * For a manager: the new list keeps the old one's id and title.
         */
        public Builder(String id, String title) {
            this.name = id;
            this.title = title;
        }

        public Builder addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId,
                int trackTypesResId) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId),
                    res.getStringArray(descriptionsResId), res.getStringArray(trackTypesResId));
        }

        /**
         * Adds one track per array index; a feed entry adds the episodes it lists, fetched now, so a
         * list with feeds must be built off the main thread.
         */
        public Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // pending turns false at the first addTracks() call; running covers only the time
            // inside the call.
            pending = false;
            running = true;
            try {
                // Stops early on cancel, and build() then returns null. titles, descriptions and
                // trackTypes must be at least as long as files.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    // An unknown token throws IllegalArgumentException out of addTracks(); the
                    // catch below does not take it, but finally still clears running.
                    AudioItem.TrackType type = AudioItem.TrackType.fromToken(trackTypes[i]);
                    if (type == AudioItem.TrackType.FEED) {
                        // The feed entry itself is not added; its episodes take its place, in feed
                        // order.
                        addEpisodes(files[i]);
                    } else {
                        items.add(new AudioItem(type, files[i], titles[i], descriptions[i]));
                    }
                }
            } catch (IOException | XmlPullParserException e) {
                failed = true;
            } finally {
                // Cleared in every outcome, so isRunning() is false after an exception too.
                running = false;
            }
            return this;
        }

        /** Reads an RSS feed: every item with an enclosure is an episode. */
        private void addEpisodes(String feedUrl) throws IOException, XmlPullParserException {
            URLConnection connection = new URL(feedUrl).openConnection();
            // 30 s to connect and 60 s for each read.
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(60000);
            InputStream in = connection.getInputStream();
            try {
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(in, null);
                String episodeTitle = null, episodeDescription = null, enclosure = null;
                // Cancellation is checked at each parser event, so a cancelled build stops reading
                // the feed.
                for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
                    String tag = parser.getName();
                    if (event == XmlPullParser.START_TAG && "item".equals(tag)) {
                        // Reset at each item start, so a channel title or a previous item's values
                        // do not carry over.
                        episodeTitle = episodeDescription = enclosure = null;
                    } else if (event == XmlPullParser.START_TAG && "title".equals(tag)) {
                        // A later title or description tag overwrites the value; only what is seen
                        // inside an item before its end reaches that episode.
                        episodeTitle = parser.nextText();
                    } else if (event == XmlPullParser.START_TAG && "description".equals(tag)) {
                        episodeDescription = parser.nextText();
                    } else if (event == XmlPullParser.START_TAG && "enclosure".equals(tag)) {
                        enclosure = parser.getAttributeValue(null, "url");
                    } else if (event == XmlPullParser.END_TAG && "item".equals(tag) && enclosure != null) {
                        items.add(new AudioItem(AudioItem.TrackType.REMOTE, enclosure, episodeTitle, episodeDescription));
                    }
                }
            } finally {
                in.close();
            }
        }

        /**
         * The playlist, or null when a feed could not be read or the build was cancelled.
         */
        public Playlist build() {
            // Example: one feed failing with an IOException gives null even if other tracks were
            // added.
            if (failed || cancelled) {
                return null;
            }
            Playlist playlist = new Playlist(new ArrayList<AudioItem>(items));
            playlist.id = name;
            playlist.title = title;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.className = className;
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.description = description;
            playlist.link = link;
            // The build time becomes the timestamp, which PlaylistFile saves and restores.
            playlist.timestamp = System.currentTimeMillis();
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return pending && !cancelled;
        }

        public boolean isRunning() {
            return running;
        }
    }

    /**
     * Saves a playlist to, and loads it from, a JSON file in the app's private files.
     */
    public static class PlaylistFile {
        /**
         * load() and save() set only RUNNING, DONE and FAILED; load() also honours CANCELLED when
         * another thread sets it.
         */
        public enum LoadState {
            PENDING, RUNNING, DONE, FAILED, CANCELLED
        }

        /**
         * Volatile, so another thread can set CANCELLED during load() and read the progress.
         */
        public volatile LoadState state = LoadState.PENDING;
        /** When the loaded playlist was built, in ms since the epoch. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException when there is no such file, IOException when it can't be read.
         */
        public void load(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            try {
                StringBuilder text = new StringBuilder();
                BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"));
                try {
                    // Lines are joined without breaks, which JSON does not need because line
                    // breaks inside its strings are escaped; reading stops as soon as the state
                    // turns CANCELLED.
                    for (String line; (line = reader.readLine()) != null && state != LoadState.CANCELLED; ) {
                        text.append(line);
                    }
                } finally {
                    reader.close();
                }
                // A cancelled load keeps the previous playlist and timestamp and does not throw.
                if (state != LoadState.CANCELLED) {
                    playlist = fromJson(new JSONObject(text.toString()));
                    timestamp = playlist.timestamp;
                    state = LoadState.DONE;
                }
            } catch (IOException | JSONException | IllegalArgumentException e) {
                // An IllegalArgumentException comes from an unknown track type or enum name. A
                // failure after a cancel stays CANCELLED.
                if (state != LoadState.CANCELLED) {
                    state = LoadState.FAILED;
                }
                // Callers see a single exception type: anything else is wrapped in an IOException.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        /**
         * The loaded or given playlist; null for an empty PlaylistFile until a load succeeds.
         */
        public Playlist toPlaylist(Context context) {
            return playlist;
        }

        public void save(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            try {
                // MODE_PRIVATE replaces any existing file of that name.
                Writer writer = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8");
                try {
                    writer.write(toJson(playlist).toString());
                } finally {
                    writer.close();
                }
                state = LoadState.DONE;
            } catch (IOException | JSONException e) {
                // The state becomes FAILED before rethrowing, and other exceptions are wrapped as
                // in load().
                state = LoadState.FAILED;
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoadState.FAILED;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                // JSONObject.put() with a null value removes the key, so null fields are left out;
                // optString(key, null) then reads them back as null.
                items.put(new JSONObject().put("type", item.type.token).put("uri", item.uri).put("title", item.title)
                        .put("description", item.description).put("artist", item.artist).put("album", item.album)
                        .put("year", item.year).put("genre", item.genre));
            }
            // The play order is not saved, so a loaded playlist plays in list order until it is
            // shuffled again.
            return new JSONObject().put("timestamp", playlist.timestamp).put("id", playlist.id)
                    .put("title", playlist.title).put("author", playlist.author).put("imageUrl", playlist.imageUrl)
                    .put("description", playlist.description).put("link", playlist.link)
                    .put("folder", playlist.folder).put("className", playlist.className)
                    .put("source", playlist.source == null ? null : playlist.source.name())
                    .put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name())
                    .put("playerState", playlist.playerState.name()).put("currentIndex", playlist.currentIndex)
                    .put("items", items);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            // items, timestamp, shuffleMode, repeatMode, playerState and currentIndex are
            // required; a missing one throws JSONException.
            JSONArray array = json.getJSONArray("items");
            List<AudioItem> items = new ArrayList<AudioItem>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                // type must be a known token, or IllegalArgumentException follows.
                AudioItem item = new AudioItem(AudioItem.TrackType.fromToken(o.getString("type")), o.optString("uri", null),
                        o.optString("title", null), o.optString("description", null));
                item.artist = o.optString("artist", null);
                item.album = o.optString("album", null);
                item.year = o.optString("year", null);
                item.genre = o.optString("genre", null);
                items.add(item);
            }
            Playlist playlist = new Playlist(items);
            // The saved build time is restored, not replaced by the load time.
            playlist.timestamp = json.getLong("timestamp");
            playlist.id = json.optString("id", null);
            playlist.title = json.optString("title", null);
            playlist.author = json.optString("author", null);
            playlist.imageUrl = json.optString("imageUrl", null);
            playlist.description = json.optString("description", null);
            playlist.link = json.optString("link", null);
            playlist.folder = json.optString("folder", null);
            playlist.className = json.optString("className", null);
            // isNull() is also true for a missing key, which is how a null source is written.
            playlist.source = json.isNull("source") ? null : PlaylistSource.valueOf(json.getString("source"));
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.playerState = AudioService.PlayerState.valueOf(json.getString("playerState"));
            // Goes through setCurrentIndex(), so an index outside the loaded items leaves 0, or -1
            // when there are no items.
            playlist.setCurrentIndex(json.getInt("currentIndex"));
            return playlist;
        }
    }
}
