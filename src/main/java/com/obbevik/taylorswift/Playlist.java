/*
 * Holds one screen's tracks as AudioItems, with a current index and a permutation of item indexes
 * that sets the play order while shuffled. next and previous move through play positions, and
 * positionOf and indexAt translate between positions and item indexes. PlaylistBuilder makes a
 * playlist from parallel string arrays, fetching remote M3U files over HTTP in place of playlist
 * entries; build runs on whichever thread calls it, while another thread may cancel it.
 * PlaylistLoader writes every field, including the current index, the order and the modes, to a
 * private JSON file, and rebuilds the playlist from it; open must succeed before read.
 */
package com.obbevik.taylorswift;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The tracks of one screen, with the current track, the play order and the repeat mode. A
 * playlist is made by a PlaylistBuilder (from the screen's arrays, expanding remote playlist
 * files) or read back from a file by a PlaylistLoader.
 */
public class Playlist {

    /**
     * SHUFFLE makes next and previous walk the order array; SEQUENTIAL walks the item indexes
     * directly.
     */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * next checks only OFF and ONE_TRACK; ALL_TRACKS takes the wrapping path, as a MANUAL advance
     * does.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** Why the player moves on: the user asked (MANUAL) or the track ended (AUTO). */
    public enum AdvanceReason { MANUAL, AUTO }

    /** How the playlist is filled: AUTOMATIC, from the screen's track arrays. */
    public enum PlaylistLoadMode { AUTOMATIC }

    /**
     * Seeded with the clock when the class loads and raised by one per build, so every build in a
     * process gets a distinct id, even when builders run on several threads.
     */
    private static final AtomicLong lastId = new AtomicLong(System.currentTimeMillis());

    /** Unique for each built playlist; kept when saved and loaded again. */
    public long id;
    /** Folder of the bundled files under assets, e.g. "Audio625762/playlist_0". */
    public String folder;
    public String title;
    public String description;
    public String creator;
    public String category;
    /** Class name of the screen that owns this playlist. */
    public String ownerClassName;
    public PlaylistLoadMode loadMode = PlaylistLoadMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Defaults to Stopped; PlaylistLoader saves and restores it by name.
     */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /**
     * Kept as passed in, not copied; the builder and the loader each pass a fresh list.
     */
    private final List<AudioItem> items;
    /**
     * -1 until set; setCurrentIndex stores any value, and getCurrentItem returns null when that
     * value is out of range.
     */
    private int currentIndex = -1;
    /** Item indexes in the order they play while shuffled. */
    private int[] order;

    Playlist(long id, List<AudioItem> items) {
        this.id = id;
        this.items = items;
        // Starts as the identity order, e.g. [0, 1, 2] for three items, so SHUFFLE before any
        // shuffle() plays in list order.
        this.order = new int[items.size()];
        for (int i = 0; i < order.length; i++) order[i] = i;
    }

    /**
     * Syncs with the threads that change playlists (the managers' workers), so that a comparison
     * that follows sees their last writes.
     */
    public static synchronized void checkState() {
    }

    /**
     * Whether the arrays hold a `playlist` entry, a remote playlist file that has to be expanded.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        // Stops at the shorter array; the type test ignores case, so "Playlist" and "PLAYLIST"
        // both count.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.ItemType.PLAYLIST.name().equalsIgnoreCase(types[i])) return true;
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    /** The item at index, or null when there is none. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean isValidIndex(int index) {
        return (index >= 0) && (index < items.size());
    }

    /** The current track's index, -1 when there is none. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        this.currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        // -1 never counts as current, even when no track is current.
        return (index != -1) && (index == currentIndex);
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** Index of the first item equal to item (AudioItem.areEqual), or -1. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (AudioItem.areEqual(items.get(i), item)) return i;
        }
        return -1;
    }

    /** Index of the first item with this uri, or -1. */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Matches on the uri alone, unlike indexOf, which compares whole items.
            if (AudioItem.same(items.get(i).uri, uri)) return i;
        }
        return -1;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    /**
     * Same playlist: the same screen's playlist from the same folder, though perhaps another
     * instance or a newer copy (loaded or expanded again).
     */
    public boolean isSamePlaylist(Playlist other) {
        // Compares the folder and the owner only; the id, title, items and modes may differ.
        return (other != null) && AudioItem.same(folder, other.folder) && AudioItem.same(ownerClassName, other.ownerClassName);
    }

    /**
     * The same object, or a playlist with equal content: same identity, title and items.
     */
    public boolean equalsPlaylist(Object object) {
        // Not an override of equals(Object), so hash maps and lists still compare playlists by
        // identity; the order, the current index and the modes are not compared.
        if (object == this) return true;
        if (!(object instanceof Playlist)) return false;
        Playlist other = (Playlist) object;
        if (!isSamePlaylist(other) || !AudioItem.same(title, other.title) || (items.size() != other.items.size())) return false;
        for (int i = 0; i < items.size(); i++) {
            if (!AudioItem.areEqual(items.get(i), other.items.get(i))) return false;
        }
        return true;
    }

    /**
     * Makes a new random play order. The current track, if any, comes first, so the others
     * follow it.
     */
    public void shuffle() {
        Random random = new Random();
        // Fisher–Yates over the current order: each slot from the end swaps with a random slot at
        // or before it, so every permutation is equally likely.
        for (int i = order.length - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int swap = order[i];
            order[i] = order[j];
            order[j] = swap;
        }
        // With shuffleMode SHUFFLE, e.g. order [2, 0, 1] and current index 1: position 2 takes the
        // 2 from the front, and the front becomes 1, giving [1, 0, 2].
        if (isValidIndex(currentIndex)) {
            int position = positionOf(currentIndex);
            order[position] = order[0];
            order[0] = currentIndex;
        }
    }

    public boolean hasSameOrder(Playlist other) {
        // Compares the order arrays element by element, whatever the shuffle mode.
        return (other != null) && Arrays.equals(order, other.order);
    }

    /**
     * Moves to the next track in play order and returns its index. When a track ended (AUTO),
     * ONE_TRACK stays on it and OFF stops after the last track (-1, index unchanged); otherwise
     * the end wraps to the first track. -1 for an empty playlist.
     */
    public int next(AdvanceReason reason) {
        if (items.isEmpty()) return -1;
        // ONE_TRACK repeats only when there is a valid current track; with none, it falls through
        // to the first track.
        if ((reason == AdvanceReason.AUTO) && (repeatMode == RepeatMode.ONE_TRACK) && isValidIndex(currentIndex))
            return currentIndex;
        // With no current track, positionOf gives -1, so the first track in play order comes next.
        int position = positionOf(currentIndex) + 1;
        if (position >= items.size()) {
            // E.g. three items, current at position 2, AUTO with OFF: position 3 ends playback and
            // currentIndex stays 2; a MANUAL advance, or ALL_TRACKS, wraps to position 0.
            if ((reason == AdvanceReason.AUTO) && (repeatMode == RepeatMode.OFF)) return -1;
            position = 0;
        }
        currentIndex = indexAt(position);
        return currentIndex;
    }

    /**
     * Moves to the previous track in play order and returns its index; before the first it wraps
     * to the last. -1 for an empty playlist.
     */
    public int previous() {
        if (items.isEmpty()) return -1;
        // Repeat mode is ignored here. With no current track, -1 - 1 gives -2, which wraps to the
        // last track just as position -1 does.
        int position = positionOf(currentIndex) - 1;
        if (position < 0) position = items.size() - 1;
        currentIndex = indexAt(position);
        return currentIndex;
    }

    /** Place of the item index in play order, -1 for no valid index. */
    private int positionOf(int index) {
        if (!isValidIndex(index)) return -1;
        // In sequential play, positions and item indexes are the same.
        if (shuffleMode != ShuffleMode.SHUFFLE) return index;
        for (int i = 0; i < order.length; i++) {
            if (order[i] == index) return i;
        }
        return -1;
    }

    private int indexAt(int position) {
        // Callers pass 0 to size - 1, which is also a valid slot of order.
        return (shuffleMode == ShuffleMode.SHUFFLE) ? order[position] : position;
    }

    /** The rest of the stream as UTF-8 text; the playlist files and the stream hosts' pages. */
    static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) bytes.write(buffer, 0, count);
        // Decoding once at the end keeps multi-byte characters intact when they straddle two
        // reads; the caller closes the stream.
        return bytes.toString("UTF-8");
    }

    /**
     * Makes playlists: from a screen's track arrays (fromResources, or addTracks as the playlist
     * managers' expander), fetching each `playlist` entry over HTTP and putting its entries in its
     * place as remote tracks. build() runs on the caller's thread; cancel() stops it from another.
     */
    public static class PlaylistBuilder {
        /**
         * Becomes the playlist's folder.
         */
        public String path;
        public PlaylistLoadMode loadMode = PlaylistLoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        public String title;
        public String description;
        public String creator;
        public String category;

        /**
         * Parallel arrays, empty until addTracks; build walks files and reads titles, descriptions
         * and types at the same index, so those arrays need at least as many entries.
         */
        private String[] files = new String[0];
        private String[] titles = new String[0];
        private String[] descriptions = new String[0];
        private String[] types = new String[0];
        /**
         * Volatile because cancel() writes it from another thread, while build reads it between
         * entries and between lines.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.STARTED;
        /**
         * The fetch in progress, published so cancel() can disconnect it; null between fetches.
         */
        private volatile HttpURLConnection connection;

        /** A builder owned by this context's class. */
        public PlaylistBuilder(Context context) {
            // The runtime class of the context, e.g. the activity subclass that makes the builder.
            this.ownerClassName = context.getClass().getName();
        }

        /** A builder for a new copy of the playlist owned by ownerClassName with this folder. */
        public PlaylistBuilder(String ownerClassName, String path) {
            this.ownerClassName = ownerClassName;
            this.path = path;
        }

        /** Takes the tracks from the four string arrays of a screen. */
        public PlaylistBuilder fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
        }

        /** Sets the tracks; types are the array names (asset, remote, live, playlist). */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // The arrays are kept, not copied.
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            return this;
        }

        /**
         * The playlist, with each `playlist` entry expanded; null when fetching one failed or the
         * builder was cancelled.
         */
        public Playlist build() {
            // A builder cancelled before it starts returns null at once.
            if (isCancelled()) return null;
            this.state = PlaylistLoader.LoaderState.RUNNING;
            List<AudioItem> items = new ArrayList<AudioItem>();
            try {
                for (int i = 0; i < files.length; i++) {
                    // Locale.US keeps the upper-casing independent of the device locale, so
                    // "playlist" always maps to PLAYLIST; an unknown name throws
                    // IllegalArgumentException, which propagates to the caller.
                    AudioItem.ItemType type = AudioItem.ItemType.valueOf(types[i].toUpperCase(java.util.Locale.US));
                    if (type == AudioItem.ItemType.PLAYLIST)
                        fetchEntries(files[i], descriptions[i], items);
                    else
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    // Checked after each entry, so a cancel between entries discards what was
                    // built so far.
                    if (isCancelled()) return null;
                }
            } catch (IOException e) {
                // A cancel disconnects the fetch, which surfaces as an IOException; checking for
                // the cancel first keeps that case CANCELLED instead of FAILED.
                if (isCancelled()) return null;
                e.printStackTrace();
                this.state = PlaylistLoader.LoaderState.FAILED;
                return null;
            }
            // Every build takes a fresh id, so building the same arrays twice gives two ids.
            Playlist playlist = new Playlist(lastId.incrementAndGet(), items);
            playlist.folder = path;
            playlist.ownerClassName = ownerClassName;
            playlist.title = title;
            playlist.description = description;
            playlist.creator = creator;
            playlist.category = category;
            playlist.loadMode = loadMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // currentIndex is still -1 here, so shuffle moves no track to the front.
            if (shuffleMode == ShuffleMode.SHUFFLE) playlist.shuffle();
            this.state = PlaylistLoader.LoaderState.DONE;
            return playlist;
        }

        /**
         * Reads the M3U file at url: each `#EXTINF:-1,Title` line names the URL line after it.
         */
        private void fetchEntries(String url, String description, List<AudioItem> items) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Published before connecting, so a cancel during the connect or the read can
            // disconnect it.
            this.connection = connection;
            try {
                // Fifteen seconds for connecting and for each read, so a stalled host fails the
                // build instead of blocking it.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                int code = connection.getResponseCode();
                // Any status but 200 fails the whole build.
                if (code != HttpURLConnection.HTTP_OK)
                    throw new IOException("HTTP " + code + " for " + url);
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                String entryTitle = null;
                String line;
                // The cancel is also checked on each line, ending the read early; build then sees
                // the cancel and returns null.
                while ((line = reader.readLine()) != null && !isCancelled()) {
                    line = line.trim();
                    // E.g. "#EXTINF:-1,Morning Show" sets the title of the next URL line to
                    // "Morning Show"; a line with no comma leaves no title.
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        entryTitle = (comma >= 0) ? line.substring(comma + 1).trim() : null;
                    } else if ((line.length() > 0) && !line.startsWith("#")) {
                        // A URL with no title line before it is titled with itself; every entry
                        // gets the description of its playlist entry and the type REMOTE.
                        items.add(new AudioItem(line, (entryTitle != null) ? entryTitle : line, description, AudioItem.ItemType.REMOTE));
                        // Cleared so that a title names only the URL right after it.
                        entryTitle = null;
                    }
                }
                reader.close();
            } finally {
                // Cleared before disconnecting, so a later cancel does not touch a finished
                // connection.
                this.connection = null;
                connection.disconnect();
            }
        }

        /** Stops build(); a fetch under way is disconnected. */
        public void cancel() {
            // The state is set before disconnecting, so build's IOException handler already sees
            // CANCELLED.
            this.state = PlaylistLoader.LoaderState.CANCELLED;
            // Read once into a local, so the field cannot turn null between the check and the
            // call.
            HttpURLConnection connection = this.connection;
            if (connection != null) connection.disconnect();
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        /** Made, build() not yet called. */
        public boolean isStarted() {
            return state == PlaylistLoader.LoaderState.STARTED;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }
    }

    /**
     * Saves a playlist as JSON to a named file in the app's private files, and opens and reads
     * one back. open() reads the file and its save time (timestamp); read() rebuilds the playlist.
     * A missing file throws FileNotFoundException, unreadable content leaves it failed, and a
     * cancelled loader stops.
     */
    public static class PlaylistLoader {

        public enum LoaderState {
            /** Made, its work not begun. */
            STARTED,
            RUNNING,
            DONE,
            FAILED,
            CANCELLED
        }

        /**
         * Public and volatile: another thread may set CANCELLED, and finish then leaves it in
         * place.
         */
        public volatile LoaderState state = LoaderState.STARTED;
        /** When the opened or saved file was saved, in ms since the epoch. */
        public long timestamp;

        /**
         * Null for a loader made to open a file; save reads it, so a save needs one.
         */
        private final Playlist playlist;
        /**
         * Set only by a successful open; read needs it.
         */
        private JSONObject json;

        /** A loader to open a file. */
        public PlaylistLoader() {
            this(null);
        }

        /** A loader to save this playlist. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isStarted() {
            return state == LoaderState.STARTED;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        /**
         * Reads the file and its timestamp. Throws FileNotFoundException when it is missing.
         */
        public void open(Context context, String filename) throws IOException {
            // A cancelled loader does nothing and does not throw.
            if (isCancelled()) return;
            this.state = LoaderState.RUNNING;
            String text;
            try {
                // A missing file throws FileNotFoundException, which is an IOException, so it
                // reaches the handler below.
                FileInputStream in = context.openFileInput(filename);
                try {
                    text = readAll(in);
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                finish(LoaderState.FAILED);
                // Rethrown after marking FAILED, so callers get both the state and the exception.
                throw e;
            }
            try {
                JSONObject json = new JSONObject(text);
                // A file without a timestamp is marked FAILED and leaves json unset, so a later
                // read throws.
                this.timestamp = json.getLong("timestamp");
                this.json = json;
                finish(LoaderState.DONE);
            } catch (JSONException e) {
                e.printStackTrace();
                finish(LoaderState.FAILED);
            }
        }

        /**
         * The playlist of the opened file.
         */
        public Playlist read(Context context) throws IOException {
            // Guards against read before a successful open.
            if (json == null) throw new IOException("No playlist file open");
            try {
                JSONArray jsonItems = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<AudioItem>();
                for (int i = 0; i < jsonItems.length(); i++) {
                    JSONObject jsonItem = jsonItems.getJSONObject(i);
                    AudioItem item = new AudioItem(text(jsonItem, "uri"), text(jsonItem, "title"), text(jsonItem, "description"),
                            AudioItem.ItemType.valueOf(jsonItem.getString("type")));
                    item.artist = text(jsonItem, "artist");
                    item.album = text(jsonItem, "album");
                    item.year = text(jsonItem, "year");
                    items.add(item);
                }
                Playlist playlist = new Playlist(json.getLong("id"), items);
                playlist.title = text(json, "title");
                playlist.description = text(json, "description");
                playlist.creator = text(json, "creator");
                playlist.category = text(json, "category");
                playlist.folder = text(json, "folder");
                playlist.ownerClassName = text(json, "ownerClassName");
                playlist.loadMode = PlaylistLoadMode.valueOf(json.getString("loadMode"));
                playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                playlist.playerState = AudioService.PlaybackState.valueOf(json.getString("playerState"));
                // Restored as saved, without range checks.
                playlist.currentIndex = json.getInt("currentIndex");
                JSONArray order = json.getJSONArray("order");
                // Restored only when it has one entry per item; otherwise the constructor's
                // identity order stays.
                if (order.length() == items.size()) {
                    for (int i = 0; i < order.length(); i++) playlist.order[i] = order.getInt(i);
                }
                return playlist;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException("Bad playlist file", e);
            }
        }

        /**
         * Writes the playlist with the time now as its timestamp.
         */
        public void save(Context context, String filename) throws IOException {
            // Marks RUNNING without first checking for a cancel, as open does.
            this.state = LoaderState.RUNNING;
            try {
                long now = System.currentTimeMillis();
                JSONObject json = new JSONObject();
                // The save time, which open reads back as timestamp.
                json.put("timestamp", now);
                json.put("id", playlist.id);
                // JSONObject.put with null would drop the key; NULL keeps it, and text() reads it
                // back as null.
                json.put("title", nullable(playlist.title));
                json.put("description", nullable(playlist.description));
                json.put("creator", nullable(playlist.creator));
                json.put("category", nullable(playlist.category));
                json.put("folder", nullable(playlist.folder));
                json.put("ownerClassName", nullable(playlist.ownerClassName));
                json.put("loadMode", playlist.loadMode.name());
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("playerState", playlist.playerState.name());
                json.put("currentIndex", playlist.currentIndex);
                JSONArray order = new JSONArray();
                // Saved in every mode, along with shuffleMode; read restores it when the lengths
                // match.
                for (int index : playlist.order) order.put(index);
                json.put("order", order);
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject jsonItem = new JSONObject();
                    jsonItem.put("uri", nullable(item.uri));
                    jsonItem.put("title", nullable(item.title));
                    jsonItem.put("description", nullable(item.description));
                    jsonItem.put("artist", nullable(item.artist));
                    jsonItem.put("album", nullable(item.album));
                    jsonItem.put("year", nullable(item.year));
                    jsonItem.put("type", item.type.name());
                    items.put(jsonItem);
                }
                json.put("items", items);

                // MODE_PRIVATE replaces any earlier file of this name.
                FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                // Updated only after the write succeeds.
                this.timestamp = now;
                finish(LoaderState.DONE);
            } catch (JSONException e) {
                finish(LoaderState.FAILED);
                throw new IOException("Playlist not writable as JSON", e);
            } catch (IOException e) {
                finish(LoaderState.FAILED);
                throw e;
            }
        }

        /** Sets the end state, unless the loader was cancelled meanwhile. */
        private void finish(LoaderState end) {
            // A cancel that arrives while work runs survives the end of that work.
            if (state != LoaderState.CANCELLED) state = end;
        }

        private static Object nullable(String value) {
            return (value != null) ? value : JSONObject.NULL;
        }

        private static String text(JSONObject json, String key) throws JSONException {
            // isNull is true both for a missing key and for JSON null, so either gives null.
            return json.isNull(key) ? null : json.getString(key);
        }
    }
}
