/*
 * Holds tracks in a list with an index into it. next and previous walk either the list or, in
 * shuffle mode, a permutation of its indexes, and they wrap unless repeat is OFF. A Builder or an
 * Expander creates a fresh playlist with no current track. FileHandler.load parses the saved JSON
 * into a private Playlist, which the Playlist(FileHandler, Context) constructor copies, and
 * FileHandler.write serialises one back. The shared Random is created lazily and used under the
 * Playlist class lock. FileHandler and Expander check a volatile state, so another thread can stop
 * them between items.
 */
package com.syvitix.music.inna;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of AudioItems with the current track, the shuffle order and the shuffle and
 * repeat modes. It is built from the track arrays (Builder, Expander) or read from the JSON file
 * in the app's private files, which FileHandler also writes.
 */
public class Playlist {
    /**
     * ONE_TRACK holds the track only for an AUTOMATIC trigger in next(); for MANUAL moves and for
     * previous() it wraps like ALL_TRACKS.
     */
    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    public enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    public enum LoadMode {
        AUTOMATIC
    }

    /**
     * What moves to another track: the user (MANUAL) or the end of the current track (AUTOMATIC).
     */
    public enum Trigger {
        MANUAL, AUTOMATIC
    }

    // Used by shuffle().
    private static Random random;

    public String id;
    public String name;
    public String directory;
    public String version;
    public String description;
    public String options;
    public String ownerClassName;
    // Folder inside the assets that holds the ASSET tracks; null or "" for the assets root.
    public String folderName;
    public LoadMode loadMode = LoadMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public long timestamp;
    /**
     * -1 means no current track. The setters keep it either -1 or a valid index, but the field is
     * public and items can change, so the accessors check it with isValidIndex.
     */
    public int currentIndex = -1;
    public List<AudioItem> items = new ArrayList<>();
    /**
     * In SHUFFLE mode this is a permutation of 0..size-1 that gives the play order. move()
     * rebuilds it when it is not one, for example after items have grown.
     */
    public List<Integer> shuffleOrder = new ArrayList<>();
    public AudioService.PlayerState state = AudioService.PlayerState.Stopped;

    /**
     * Playlists come only from Builder, Expander, FileHandler.load or the FileHandler constructor
     * below.
     */
    private Playlist() {
    }

    /**
     * Builds the playlist that fileHandler has loaded.
     *
     * @throws IllegalStateException
     *             when fileHandler holds no playlist.
     */
    public Playlist(FileHandler fileHandler, Context context) {
        // Reads the nested handler's private field, which only load() or the FileHandler(Playlist)
        // constructor fills.
        Playlist loaded = fileHandler.playlist;
        if (loaded == null) {
            throw new IllegalStateException("No playlist loaded");
        }
        id = loaded.id;
        name = loaded.name;
        directory = loaded.directory;
        version = loaded.version;
        description = loaded.description;
        options = loaded.options;
        ownerClassName = loaded.ownerClassName;
        folderName = loaded.folderName;
        loadMode = loaded.loadMode;
        shuffleMode = loaded.shuffleMode;
        repeatMode = loaded.repeatMode;
        // The timestamp comes from the handler, which write() may have set to the write time when
        // it was zero.
        timestamp = fileHandler.timestamp;
        // Both lists are copied, so changes to this playlist do not reach the handler's playlist;
        // the AudioItem objects themselves are shared.
        items = new ArrayList<>(loaded.items);
        shuffleOrder = new ArrayList<>(loaded.shuffleOrder);
        // The index is checked again against the copied items: load() validates it, but a handler
        // built from a Playlist passes on whatever that playlist held.
        currentIndex = isValidIndex(loaded.currentIndex) ? loaded.currentIndex : -1;
    }

    /**
     * Sets up the static state: the random source for shuffle().
     */
    public static synchronized void checkInitialized() {
        // Lazy creation under the class lock means concurrent first calls create only one Random.
        if (random == null) {
            random = new Random();
        }
    }

    /**
     * Tells whether the playlist can be kept through the saved-playlist file, that is whether the
     * app's private files directory is there to hold it. It does not need the file to exist yet.
     */
    public static boolean hasSavedPlaylist(Context context) {
        // A true result can still be followed by load() throwing FileNotFoundException when
        // nothing has been written yet.
        File directory = context.getFilesDir();
        return (directory != null) && directory.isDirectory() && directory.canWrite();
    }

    public int size() {
        // A null items list counts as empty, so the index checks never dereference it.
        return (items != null) ? items.size() : 0;
    }

    public boolean isValidIndex(int index) {
        return (index >= 0) && (index < size());
    }

    /**
     * @return the item at index, or null for an invalid index.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUrl(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.url : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Selects the track at index; an invalid index clears the selection (-1).
     */
    public void setCurrentIndex(int index) {
        // With 3 items, 2 selects the third track, while 3 or -5 set -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentItem(int index) {
        return isValidIndex(index) && (index == currentIndex);
    }

    /**
     * @return true when other is the same playlist for the same owner (same id and owner class).
     */
    public boolean isCompatibleWith(Playlist other) {
        // Names, items and modes are not compared: two playlists with the same id and owner match
        // even when their tracks differ, and so do two with null ids and the same owner.
        return (other != null) && ObjectUtils.equal(id, other.id)
                && ObjectUtils.equal(ownerClassName, other.ownerClassName);
    }

    /**
     * Moves to the next track and returns its index. With ONE_TRACK and an AUTOMATIC trigger the
     * current track stays. At the end, OFF returns -1 and leaves the index; the other repeat modes
     * wrap. With SHUFFLE the tracks follow shuffleOrder. Without a current track the first one is
     * taken.
     *
     * @return the new current index, or -1 when there is no next track.
     */
    public int next(Trigger trigger) {
        // Holding a track needs a current track; with none, ONE_TRACK falls through to move(1),
        // which starts at the first track.
        if ((trigger == Trigger.AUTOMATIC) && (repeatMode == RepeatMode.ONE_TRACK) && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        return move(1);
    }

    /**
     * Moves to the previous track, by the same rules as next(Trigger.MANUAL). Without a current
     * track the last one is taken.
     *
     * @return the new current index, or -1 when there is no previous track.
     */
    public int previous() {
        return move(-1);
    }

    /**
     * Works on positions in the play order. In SEQUENTIAL a position is the index itself; in
     * SHUFFLE it is where currentIndex sits in shuffleOrder, and the new index is read back from
     * that order. Example: 4 items, shuffleOrder [2,0,3,1] and current 3 give position 2, so step
     * 1 reaches position 3 and index 1. The next step goes past the end: OFF returns -1, while
     * ALL_TRACKS wraps to position 0, index 2.
     */
    private int move(int step) {
        int size = size();
        if (size == 0) {
            return -1;
        }
        List<Integer> order = null;
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // A stale order, such as one of the wrong length after items changed, is replaced
            // first, so order.get never yields an index beyond the items.
            if (!isShuffleOrderValid()) {
                shuffle();
            }
            order = shuffleOrder;
        }
        int position = -1;
        if (isValidIndex(currentIndex)) {
            position = (order != null) ? order.indexOf(currentIndex) : currentIndex;
        }
        if (position == -1) {
            // No current track, or in shuffle one missing from the order, starts at the first
            // position going forward and at the last going back.
            position = (step > 0) ? 0 : size - 1;
        } else {
            position += step;
            if ((position < 0) || (position >= size)) {
                // currentIndex is left unchanged here, so a later call runs into the same end
                // again.
                if (repeatMode == RepeatMode.OFF) {
                    return -1;
                }
                // Adding size before the modulo handles -1: with 5 items, position -1 becomes 4
                // and position 5 becomes 0. Steps are ±1, so one wrap is always enough.
                position = (position + size) % size;
            }
        }
        currentIndex = (order != null) ? order.get(position) : position;
        return currentIndex;
    }

    // True when shuffleOrder holds each index of items exactly once.
    private boolean isShuffleOrderValid() {
        int size = size();
        if ((shuffleOrder == null) || (shuffleOrder.size() != size)) {
            return false;
        }
        boolean[] seen = new boolean[size];
        for (Integer index : shuffleOrder) {
            // Null entries, out-of-range values and duplicates all fail. Together with the length
            // check this proves a permutation: [0,2,1] passes, while [0,2,2] fails.
            if ((index == null) || (index < 0) || (index >= size) || seen[index]) {
                return false;
            }
            seen[index] = true;
        }
        return true;
    }

    /**
     * Replaces shuffleOrder with a new random order of all the track indexes.
     */
    public void shuffle() {
        // Makes sure the Random exists, so shuffle works without an earlier explicit
        // checkInitialized call.
        checkInitialized();
        int size = size();
        List<Integer> order = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            order.add(i);
        }
        // The shared Random is used only under the class lock, the same lock checkInitialized
        // takes.
        synchronized (Playlist.class) {
            Collections.shuffle(order, random);
        }
        // currentIndex is not touched; move() finds that index wherever it now sits in the new
        // order.
        shuffleOrder = order;
    }

    /**
     * Collects the fields of a Playlist. The state is for the caller that fills items.
     */
    public static class Builder {
        public enum State {
            BUILDING, CANCELLED, DONE
        }

        public String id;
        public State state = State.BUILDING;
        public List<AudioItem> items;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        // Defaults to the class of the context the builder was made with.
        public String ownerClassName;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public long timestamp;

        public Builder(Context context) {
            ownerClassName = context.getClass().getName();
        }

        /**
         * @return a playlist with no current track; with SHUFFLE it gets a shuffle order.
         */
        public Playlist build() {
            // name, directory, version, description, options and folderName are not carried over
            // and stay null; currentIndex stays -1.
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.ownerClassName = ownerClassName;
            playlist.loadMode = loadMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.timestamp = timestamp;
            if (items != null) {
                // Copied, so later changes to the builder's list do not reach the playlist.
                playlist.items = new ArrayList<>(items);
            }
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // shuffle() runs after the items are set, because it orders the indexes of the
                // copied list.
                playlist.shuffle();
            }
            return playlist;
        }
    }

    /**
     * Reads and writes a Playlist as JSON. load() reads a file from the app's private files; write()
     * writes to a stream, which the caller opens on such a file. The state may be set to CANCELLED
     * from another thread; load() then stops between items.
     */
    public static class FileHandler {
        /**
         * load() moves PENDING to RUNNING and then to FINISHED or FAILED. After the start, those
         * steps leave a CANCELLED state in place.
         */
        public enum State {
            PENDING, RUNNING, FINISHED, FAILED, CANCELLED
        }

        /**
         * volatile so that a cancel written on another thread is seen by the item loop in load().
         */
        public volatile State state = State.PENDING;

        // When the playlist was built (written, for one that never had a time).
        public long timestamp;

        /**
         * Null until load() succeeds, unless a playlist is given to the constructor; write()
         * throws without it.
         */
        private Playlist playlist;

        public FileHandler() {
        }

        public FileHandler(Playlist playlist) {
            this.playlist = playlist;
            this.timestamp = playlist.timestamp;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Reads the playlist file. A cancelled handler reads nothing.
         *
         * @throws FileNotFoundException
         *             when there is no such file.
         * @throws IOException
         *             when the file cannot be read or is not a playlist.
         */
        public void load(Context context, String filename) throws IOException {
            // A handler that is already cancelled returns without touching its state or playlist.
            if (isCancelled()) {
                return;
            }
            state = State.RUNNING;
            try {
                StringBuilder text = new StringBuilder();
                // openFileInput reads from the app's private files and throws
                // FileNotFoundException when the file is absent. That is an IOException, so it
                // leaves through the second catch and marks the handler FAILED.
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8))) {
                    char[] buffer = new char[4096];
                    int count;
                    while ((count = reader.read(buffer)) != -1) {
                        text.append(buffer, 0, count);
                    }
                }
                // The whole file is read into memory first, because JSONObject parses complete
                // text.
                JSONObject json = new JSONObject(text.toString());
                Playlist loaded = new Playlist();
                loaded.id = getString(json, "id");
                loaded.name = getString(json, "name");
                loaded.directory = getString(json, "directory");
                loaded.version = getString(json, "version");
                loaded.description = getString(json, "description");
                loaded.options = getString(json, "options");
                loaded.ownerClassName = getString(json, "ownerClassName");
                loaded.folderName = getString(json, "folderName");
                // A missing or null mode takes the default. A name that is not a constant throws
                // IllegalArgumentException from Enum.valueOf, which is reported as an unreadable
                // file.
                loaded.loadMode = getEnum(json, "loadMode", LoadMode.class, LoadMode.AUTOMATIC);
                loaded.shuffleMode = getEnum(json, "shuffleMode", ShuffleMode.class, ShuffleMode.SEQUENTIAL);
                loaded.repeatMode = getEnum(json, "repeatMode", RepeatMode.class, RepeatMode.OFF);
                // timestamp and items are required: getLong and getJSONArray throw JSONException
                // when either is missing.
                loaded.timestamp = json.getLong("timestamp");
                JSONArray items = json.getJSONArray("items");
                for (int i = 0, len = items.length(); i < len; i++) {
                    // On cancel, load() returns without throwing; playlist keeps its earlier value
                    // and the state stays CANCELLED.
                    if (isCancelled()) {
                        return;
                    }
                    JSONObject item = items.getJSONObject(i);
                    AudioItem.Builder builder = new AudioItem.Builder();
                    builder.url = getString(item, "url");
                    builder.title = getString(item, "title");
                    builder.description = getString(item, "description");
                    builder.artist = getString(item, "artist");
                    builder.album = getString(item, "album");
                    builder.year = getString(item, "year");
                    // The type is stored under the key "source", the same key write() uses for
                    // item.source; a missing key gives a null type.
                    builder.type = getEnum(item, "source", AudioItem.Type.class, null);
                    loaded.items.add(builder.build());
                }
                JSONArray order = json.optJSONArray("shuffleOrder");
                if (order != null) {
                    for (int i = 0, len = order.length(); i < len; i++) {
                        // A non-numeric entry throws JSONException and fails the whole load; a
                        // well-formed but wrong order is only cleared below.
                        loaded.shuffleOrder.add(order.getInt(i));
                    }
                }
                // An order that is not a permutation of the loaded items is dropped; move()
                // shuffles afresh when SHUFFLE needs an order.
                if (!loaded.isShuffleOrderValid()) {
                    loaded.shuffleOrder.clear();
                }
                // A missing or out-of-range index becomes -1 through setCurrentIndex.
                loaded.setCurrentIndex(json.optInt("currentIndex", -1));
                // The playlist is stored even when a cancel arrived after the items were read; in
                // that case only the FINISHED state is skipped.
                playlist = loaded;
                timestamp = loaded.timestamp;
                if (!isCancelled()) {
                    state = State.FINISHED;
                }
            } catch (JSONException | IllegalArgumentException e) {
                // IllegalArgumentException covers enum names that are not constants. Both kinds of
                // error are rethrown as IOException naming the file, so callers handle a single
                // failure type.
                fail();
                throw new IOException("Unreadable playlist file " + filename, e);
            } catch (IOException e) {
                fail();
                throw e;
            }
        }

        private void fail() {
            // Keeps CANCELLED rather than overwriting it with FAILED.
            if (!isCancelled()) {
                state = State.FAILED;
            }
        }

        /**
         * Writes the playlist as UTF-8 JSON.
         */
        public void write(DataOutputStream stream) throws IOException {
            if (playlist == null) {
                throw new IOException("No playlist to write");
            }
            // A zero timestamp counts as unset. The write time is then kept in the handler and in
            // the file, while the playlist's own field stays zero.
            if (timestamp == 0) {
                timestamp = System.currentTimeMillis();
            }
            try {
                // The keys must match those load() reads; "source", for the item type, is the one
                // that differs from the field name.
                JSONObject json = new JSONObject();
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("directory", playlist.directory);
                json.put("version", playlist.version);
                json.put("description", playlist.description);
                json.put("options", playlist.options);
                json.put("ownerClassName", playlist.ownerClassName);
                json.put("folderName", playlist.folderName);
                json.put("loadMode", getName(playlist.loadMode));
                json.put("shuffleMode", getName(playlist.shuffleMode));
                json.put("repeatMode", getName(playlist.repeatMode));
                // Written as held; load() checks it against the items again.
                json.put("currentIndex", playlist.currentIndex);
                json.put("timestamp", timestamp);
                JSONArray order = new JSONArray();
                if (playlist.shuffleOrder != null) {
                    for (Integer index : playlist.shuffleOrder) {
                        order.put(index);
                    }
                }
                json.put("shuffleOrder", order);
                JSONArray items = new JSONArray();
                // size() treats null items as empty, so such a playlist writes an empty array,
                // which load() accepts.
                for (int i = 0, len = playlist.size(); i < len; i++) {
                    AudioItem item = playlist.items.get(i);
                    JSONObject object = new JSONObject();
                    object.put("url", item.url);
                    object.put("title", item.title);
                    object.put("description", item.description);
                    object.put("artist", item.artist);
                    object.put("album", item.album);
                    object.put("year", item.year);
                    object.put("source", getName(item.source));
                    items.put(object);
                }
                json.put("items", items);
                // The JSON is built in memory and written as one UTF-8 byte array, matching the
                // UTF-8 reader in load(). The stream is neither flushed nor closed here.
                stream.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException("Playlist could not be written", e);
            }
        }

        // A null value is written as a missing key, and a missing or null key reads as null.
        private static String getString(JSONObject json, String key) {
            // isNull is also true for a missing key, so optString is only reached when a value is
            // present; a number or boolean comes back as its text.
            return json.isNull(key) ? null : json.optString(key);
        }

        private static <E extends Enum<E>> E getEnum(JSONObject json, String key, Class<E> type, E fallback) {
            // A present value that names no constant throws IllegalArgumentException, which load()
            // turns into an IOException.
            return json.isNull(key) ? fallback : Enum.valueOf(type, json.optString(key));
        }

        private static String getName(Enum<?> value) {
            return (value != null) ? value.name() : null;
        }
    }

    /**
     * Builds a playlist's items from the four track arrays: files (URLs or asset names), titles,
     * descriptions and types (AudioItem.Type names). Arrays of unequal length give no items; a
     * type that is no AudioItem.Type name makes build() fail. cancel() may be called from another
     * thread; expand() then stops between items.
     */
    public static class Expander {
        public enum State {
            PENDING, RUNNING, FINISHED, CANCELLED
        }

        public final String id;
        public final String name;
        public String directory;
        public String version;
        public String description;
        public String options;
        public String ownerClassName;
        public volatile State state = State.PENDING;

        // null after an invalid type.
        private List<AudioItem> items = new ArrayList<>();

        public Expander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Example: arrays of lengths 3 and 2 give an empty item list, so build() returns a
         * playlist with no tracks. A valid type name followed by an invalid one stops at the
         * second entry and leaves items null, so build() returns null.
         */
        public Expander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // A cancelled expander keeps its earlier items and state.
            if (isCancelled()) {
                return this;
            }
            state = State.RUNNING;
            List<AudioItem> expanded = new ArrayList<>();
            if ((files != null) && (titles != null) && (descriptions != null) && (types != null)
                    && (files.length == titles.length) && (files.length == descriptions.length)
                    && (files.length == types.length)) {
                for (int i = 0; i < files.length; i++) {
                    // Returns without storing the partial list; build() returns null anyway
                    // because the state is CANCELLED.
                    if (isCancelled()) {
                        return this;
                    }
                    AudioItem.Builder builder = new AudioItem.Builder();
                    builder.url = files[i];
                    builder.title = titles[i];
                    builder.description = descriptions[i];
                    try {
                        builder.type = AudioItem.Type.valueOf(types[i]);
                    } catch (IllegalArgumentException | NullPointerException e) {
                        // A null type name throws NullPointerException from valueOf and is treated
                        // like an unknown name.
                        expanded = null;
                        break;
                    }
                    expanded.add(builder.build());
                }
            }
            // Stored even when a cancel arrived after the loop; build() still returns null then.
            items = expanded;
            if (!isCancelled()) {
                state = State.FINISHED;
            }
            return this;
        }

        /**
         * @return the expanded playlist, timestamped now, or null when cancelled or when a type
         *         was invalid.
         */
        public Playlist build() {
            if (isCancelled() || (items == null)) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.directory = directory;
            playlist.version = version;
            playlist.description = description;
            playlist.options = options;
            playlist.ownerClassName = ownerClassName;
            // Copied so that build() can run more than once, each playlist getting its own list.
            // The modes keep their defaults, SEQUENTIAL and OFF, with no current track.
            playlist.items = new ArrayList<>(items);
            playlist.timestamp = System.currentTimeMillis();
            return playlist;
        }

        public void cancel() {
            // Only sets the flag; a running expand() sees it at its next item through the volatile
            // state.
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }
}
