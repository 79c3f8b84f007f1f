/*
 * Models a playlist and its persistence. A Playlist keeps items in list order, an order list
 * mapping play positions to item indexes, and a current index. previous and next walk that order
 * in SHUFFLE mode and the item indexes directly in SEQUENTIAL mode, honouring the repeat mode.
 * Three nested helpers create instances: PlaylistBuilder from resource arrays, PlaylistExpander
 * resolving .m3u and .pls entries on a worker, and PlaylistStorage saving and loading JSON in
 * app-private files. The private constructor starts order as the identity, so every instance
 * begins sequential.
 */
package com.mivorio.dev540217.app739743;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of AudioItems with a current index, a play order for shuffling and the modes.
 * The screen and AudioService may share one instance, so all state lives here.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistSource { AUTOMATIC }

    /**
     * MANUAL is a skip by the user; AUTOMATIC is the end of a track, which lets ONE_TRACK keep the
     * same item.
     */
    public enum AdvanceReason { MANUAL, AUTOMATIC }

    public String id = "";
    public String title = "";
    public String author = "";
    public String description = "";
    public String imageUrl = "";
    public String info = "";
    /** Asset sub-folder of ASSET items; "" is the assets root. */
    public String folder = "";
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Written by AudioService.setState whenever it plays this instance; PlaylistStorage does not
     * save it.
     */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /**
     * Held by reference from the constructor argument; every creator here passes a fresh list.
     */
    private final List<AudioItem> items;
    /** Play order: item indexes, shuffled by shuffle(). */
    private final List<Integer> order = new ArrayList<Integer>();
    /**
     * -1 means no current item, and it stays -1 for an empty list since setCurrentIndex ignores
     * invalid values.
     */
    private int currentIndex = -1;
    private PlaylistSource source = PlaylistSource.AUTOMATIC;
    private String ownerClass = "";

    private Playlist(List<AudioItem> items) {
        this.items = items;
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
    }

    public int size() {
        return items.size();
    }

    /** Same logical playlist: the same id. */
    public boolean isSameAs(Playlist other) {
        // Only ids are compared, so two lists built from the same storage key count as the same
        // even if their tracks differ.
        return other != null && id.equals(other.id);
    }

    /** The same playlist with the same tracks in the same order. */
    public boolean matches(Object other) {
        return other == this || other instanceof Playlist && ((Playlist) other).isSameAs(this) && ((Playlist) other).hasSameTracks(this);
    }

    /** The same uris at every position of the play order. */
    public boolean hasSameTracks(Playlist other) {
        if (other == this) {
            return true;
        }
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            // Compares by play order, so the same tracks in another shuffle do not match: items
            // [a, b] with order [1, 0] against order [0, 1] compare b with a and fail.
            if (!items.get(order.get(i)).uri.equals(other.items.get(other.order.get(i)).uri)) {
                return false;
            }
        }
        return true;
    }

    /** A new random play order that starts with the current item. */
    public void shuffle() {
        // Example: after shuffling, order [2, 0, 1] with current index 1 becomes [1, 2, 0].
        Collections.shuffle(order);
        if (isValidIndex(currentIndex)) {
            // Integer.valueOf makes this remove(Object), which drops the value currentIndex;
            // remove(int) would drop the entry at that position instead.
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
    }

    public boolean isValidIndex(int index) {
        // Used for both item indexes and play positions, which share the range 0 to size-1 because
        // order has one entry per item.
        return index >= 0 && index < size();
    }

    /** Null for an invalid index. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public void setCurrentIndex(int index) {
        // An out-of-range index is ignored and the current item stays.
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public boolean isCurrentIndex(int index) {
        // Plain comparison, so -1 matches when nothing is current.
        return index == currentIndex;
    }

    /** Position of the current item in the order the tracks play in. */
    private int playPosition() {
        // In SHUFFLE this is -1 when currentIndex is not in order, for example -1, so next then
        // starts at position 0.
        return shuffleMode == ShuffleMode.SHUFFLE ? order.indexOf(currentIndex) : currentIndex;
    }

    /**
     * Callers pass a position already checked with isValidIndex.
     */
    private int indexAt(int position) {
        return shuffleMode == ShuffleMode.SHUFFLE ? order.get(position) : position;
    }

    /** One step back in play order; wraps to the last only when repeating all tracks. */
    public void previous() {
        // Example with three items and current 0 in SEQUENTIAL: position -1 becomes 2 under
        // ALL_TRACKS; otherwise it is invalid and the current item stays.
        int position = playPosition() - 1;
        if (position < 0 && repeatMode == RepeatMode.ALL_TRACKS) {
            position = size() - 1;
        }
        if (isValidIndex(position)) {
            currentIndex = indexAt(position);
        }
    }

    /**
     * One step forward in play order; wraps to the first only when repeating all tracks. At a
     * track's end (AUTOMATIC) a repeated track stays current.
     */
    public void next(AdvanceReason reason) {
        // Leaving the index unchanged makes AudioService.onCompletion, which replays when repeat
        // is not OFF, start the same track again; a MANUAL next still moves on.
        if (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return;
        }
        int position = playPosition() + 1;
        // Example with current 2 of 3: position 3 wraps to 0 under ALL_TRACKS; under OFF it is
        // invalid, the index stays 2 and AudioService stops.
        if (position >= size() && repeatMode == RepeatMode.ALL_TRACKS) {
            position = 0;
        }
        if (isValidIndex(position)) {
            currentIndex = indexAt(position);
        }
    }

    public String getUri(int index) {
        // Returns null, not an exception, for an index out of range.
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < size(); i++) {
            // The first match wins when the list holds the same track twice.
            if (items.get(i).isSameTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < size(); i++) {
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Whether a screen's list holds an entry that the playlist manager must expand off the main
     * thread. Arguments: the track-types array, then the files array.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        // Only the track-type array is read; the answer is true as soon as one entry parses as
        // PLAYLIST.
        for (String type : context.getResources().getStringArray(typesRes)) {
            if (AudioItem.TrackType.parse(type) == AudioItem.TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /** Consistency hook before a service-sync comparison; release builds check nothing. */
    public static void checkState() {
    }

    private static List<AudioItem> toItems(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
        List<AudioItem> items = new ArrayList<AudioItem>();
        for (int i = 0; i < files.length; i++) {
            // Arrays shorter than files are padded: a missing title or description becomes "" and
            // a missing type is parsed from "".
            items.add(new AudioItem(files[i], i < titles.length ? titles[i] : "", i < descriptions.length ? descriptions[i] : "", AudioItem.TrackType.parse(i < trackTypes.length ? trackTypes[i] : "")));
        }
        return items;
    }

    /**
     * Builds a screen's playlist from its resource arrays on the main thread; PLAYLIST entries stay
     * as they are.
     */
    public static class PlaylistBuilder {
        public String storageKey = "";
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public String ownerClass = "";
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        private final Context context;
        private final List<AudioItem> items = new ArrayList<AudioItem>();

        public PlaylistBuilder(Context context) {
            // Keeps the application context, which outlives the screen that creates the builder.
            this.context = context.getApplicationContext();
        }

        public PlaylistBuilder fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            // Appends, so several calls concatenate the arrays in call order.
            items.addAll(toItems(resources.getStringArray(filesRes), resources.getStringArray(titlesRes), resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes)));
            return this;
        }

        public Playlist build() {
            // Copying lets the builder be reused without sharing its list with the built playlist.
            Playlist playlist = new Playlist(new ArrayList<AudioItem>(items));
            // The storage key serves as both id and title.
            playlist.id = storageKey;
            playlist.title = storageKey;
            playlist.source = source;
            playlist.ownerClass = ownerClass;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            // Setting index 0 before shuffling keeps the first item first in the shuffled order;
            // on an empty list the index stays -1 and only an empty order is shuffled.
            playlist.setCurrentIndex(0);
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }

    /**
     * Reads and writes one playlist file (JSON, app-private) on a manager's worker thread.
     */
    public static class PlaylistStorage {
        /**
         * PENDING until open or write starts and RUNNING during it, then FINISHED, FAILED or
         * CANCELLED.
         */
        public enum LoadState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /** When the file was written, epoch ms. */
        public long timestamp;
        /** Set to CANCELLED from the main thread while the worker reads. */
        public volatile LoadState state = LoadState.PENDING;
        private Playlist playlist;
        private JSONObject json;

        public PlaylistStorage() {
        }

        public PlaylistStorage(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads and parses the file. Throws FileNotFoundException when it is missing; returns
         * with hasFailed() true when it holds no playlist, or isCancelled() when cancelled.
         */
        public void open(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            // Resolves the same app-private file that openFileInput reads; it is used here only
            // for the modification time.
            File file = context.getFileStreamPath(filename);
            // A missing file throws FileNotFoundException here, while the state is RUNNING.
            InputStream in = context.openFileInput(filename);
            String text;
            try {
                text = readAll(in);
            } finally {
                in.close();
            }
            timestamp = file.lastModified();
            // A cancel during the read skips parsing, and json stays unset.
            if (state == LoadState.CANCELLED) {
                return;
            }
            try {
                json = new JSONObject(text);
            } catch (JSONException e) {
                // Text that is not JSON becomes an IOException, like a missing file.
                throw new IOException("Not a playlist file: " + filename, e);
            }
            // A valid JSON object without an items key is marked FAILED rather than thrown.
            state = json.has("items") ? LoadState.FINISHED : LoadState.FAILED;
        }

        /** The playlist parsed by open. */
        public Playlist read(Context context) throws IOException {
            try {
                // json is only set after open has parsed the file, so read belongs after open
                // reports FINISHED.
                JSONArray array = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<AudioItem>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject entry = array.getJSONObject(i);
                    // Every key that write saves is required; a missing one throws JSONException,
                    // reported as IOException.
                    AudioItem item = new AudioItem(entry.getString("uri"), entry.getString("title"), entry.getString("description"), AudioItem.TrackType.parse(entry.getString("type")));
                    item.artist = entry.getString("artist");
                    item.album = entry.getString("album");
                    item.year = entry.getString("year");
                    items.add(item);
                }
                Playlist result = new Playlist(items);
                JSONArray order = json.getJSONArray("order");
                // The saved order is restored only when it has one entry per item; otherwise the
                // identity order from the constructor stays.
                if (order.length() == items.size()) {
                    for (int i = 0; i < order.length(); i++) {
                        result.order.set(i, order.getInt(i));
                    }
                }
                result.id = json.getString("id");
                result.title = json.getString("title");
                result.author = json.getString("author");
                result.description = json.getString("description");
                result.imageUrl = json.getString("imageUrl");
                result.info = json.getString("info");
                result.folder = json.getString("folder");
                // valueOf throws IllegalArgumentException for an unknown name, caught below, so
                // renaming an enum constant makes older files unreadable.
                result.source = PlaylistSource.valueOf(json.getString("source"));
                result.ownerClass = json.getString("ownerClass");
                result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                // An index out of range for the loaded items is ignored, leaving -1.
                result.setCurrentIndex(json.getInt("currentIndex"));
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException("Bad playlist file", e);
            }
        }

        /** Writes the playlist given to the constructor: a temporary file, then a rename. */
        public void write(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            String text;
            try {
                JSONObject out = new JSONObject();
                // These keys must match the ones read requires; adding a field means changing both
                // methods.
                out.put("id", playlist.id).put("title", playlist.title).put("author", playlist.author).put("description", playlist.description).put("imageUrl", playlist.imageUrl).put("info", playlist.info).put("folder", playlist.folder);
                out.put("source", playlist.source.name()).put("ownerClass", playlist.ownerClass).put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name()).put("currentIndex", playlist.currentIndex);
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    items.put(new JSONObject().put("uri", item.uri).put("title", item.title).put("description", item.description).put("artist", item.artist).put("album", item.album).put("year", item.year).put("type", item.type.name()));
                }
                // order is saved as item indexes in play order; playerState is not saved.
                out.put("items", items).put("order", new JSONArray(playlist.order));
                text = out.toString();
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException(e);
            }
            // Writing to a .tmp file first means that a failure while writing leaves the previous
            // file untouched.
            OutputStream stream = context.openFileOutput(filename + ".tmp", Context.MODE_PRIVATE);
            try {
                stream.write(text.getBytes("UTF-8"));
            } finally {
                stream.close();
            }
            // When the rename fails, the .tmp file stays behind and the state becomes FAILED.
            if (!context.getFileStreamPath(filename + ".tmp").renameTo(context.getFileStreamPath(filename))) {
                state = LoadState.FAILED;
                throw new IOException("Could not replace " + filename);
            }
            state = LoadState.FINISHED;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }
    }

    /**
     * Expands a screen's resource arrays into a full playlist on a manager's worker thread: each
     * PLAYLIST entry (.m3u or .pls, from the assets or over http) is replaced by its tracks.
     * Cancellable from the main thread.
     */
    public static class PlaylistExpander {
        public String author = "";
        public String description = "";
        public String imageUrl = "";
        public String info = "";
        private final String id;
        private final String title;
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Volatile because cancel is called on the main thread while addTracks runs on a worker.
         */
        private volatile PlaylistStorage.LoadState state = PlaylistStorage.LoadState.PENDING;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Only PENDING moves to RUNNING, so a call after a cancel or a finish keeps the state
            // it found.
            if (state == PlaylistStorage.LoadState.PENDING) {
                state = PlaylistStorage.LoadState.RUNNING;
            }
            for (AudioItem entry : toItems(files, titles, descriptions, trackTypes)) {
                // Cancellation is checked before each entry, so a cancel takes effect between
                // entries, not while a list is being read.
                if (isCancelled()) {
                    return this;
                }
                if (entry.type != AudioItem.TrackType.PLAYLIST) {
                    items.add(entry);
                } else {
                    try {
                        // A PLAYLIST entry is replaced by its tracks at its own place in the list;
                        // readList yields only REMOTE and ASSET items, so nothing is expanded
                        // twice.
                        items.addAll(readList(entry.uri));
                    } catch (IOException e) {
                        // An unreadable list is skipped.
                        e.printStackTrace();
                    }
                }
            }
            if (!isCancelled()) {
                state = PlaylistStorage.LoadState.FINISHED;
            }
            return this;
        }

        /** The expanded playlist, or null when cancelled. */
        public Playlist build() {
            if (isCancelled()) {
                return null;
            }
            // Shuffle and repeat modes stay at their defaults, SEQUENTIAL and OFF.
            Playlist playlist = new Playlist(new ArrayList<AudioItem>(items));
            playlist.id = id;
            playlist.title = title;
            playlist.author = author;
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.info = info;
            playlist.setCurrentIndex(0);
            return playlist;
        }

        public void cancel() {
            state = PlaylistStorage.LoadState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistStorage.LoadState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistStorage.LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistStorage.LoadState.RUNNING;
        }

        /**
         * The tracks of an .m3u or .pls list. Entries are http(s) URLs (remote items), paths
         * relative to an http list (remote), or asset paths from the assets root.
         */
        private static List<AudioItem> readList(String uri) throws IOException {
            // The scheme decides both how the list is read and how its entries are resolved.
            boolean web = uri.startsWith("http://") || uri.startsWith("https://");
            InputStream in;
            if (web) {
                HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                // An error status becomes an IOException, which addTracks logs and skips.
                if (connection.getResponseCode() >= 400) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + uri);
                }
                in = connection.getInputStream();
            } else {
                in = MivorioApplication.getContext().getAssets().open(uri);
            }
            List<String> lines = new ArrayList<String>();
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Lines are trimmed, so leading spaces and CR line endings do not affect the
                    // matching below.
                    lines.add(line.trim());
                }
            } finally {
                reader.close();
            }
            List<String> paths = new ArrayList<String>();
            List<String> names = new ArrayList<String>();
            // The format is chosen by the extension alone, ignoring case; anything not ending in
            // .pls is read as M3U.
            if (uri.toLowerCase().endsWith(".pls")) {
                // [playlist] with FileN= and TitleN= keys
                for (String line : lines) {
                    if (line.matches("(?i)file\\d+=.*")) {
                        // Example: "File12=a.mp3" gives the number "12", found after the four
                        // letters of "file", which pairs it with a "Title12=" line.
                        String number = line.substring(4, line.indexOf('='));
                        String name = "";
                        for (String other : lines) {
                            // Every line is searched, so the last TitleN= for a number wins, and
                            // no match leaves the name empty.
                            if (other.toLowerCase().startsWith("title" + number + "=")) {
                                name = other.substring(other.indexOf('=') + 1);
                            }
                        }
                        paths.add(line.substring(line.indexOf('=') + 1));
                        names.add(name);
                    }
                }
            } else {
                // #EXTINF:seconds,title names the path on the next line
                String name = "";
                for (String line : lines) {
                    if (line.startsWith("#EXTINF:")) {
                        // Example: "#EXTINF:215,Intro" names the next path "Intro"; a line without
                        // a comma gives an empty name.
                        name = line.indexOf(',') >= 0 ? line.substring(line.indexOf(',') + 1) : "";
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        paths.add(line);
                        names.add(name);
                        // The name is reset so that it applies to one path only.
                        name = "";
                    }
                }
            }
            List<AudioItem> items = new ArrayList<AudioItem>();
            for (int i = 0; i < paths.size(); i++) {
                String path = paths.get(i);
                // Entries of a web list are always remote; in an asset list only absolute http(s)
                // entries are.
                boolean remote = web || path.startsWith("http://") || path.startsWith("https://");
                if (web) {
                    path = new URL(new URL(uri), path).toString();
                }
                // Without a title, the last path segment is used: "music/b.mp3" is named "b.mp3".
                String name = names.get(i).length() > 0 ? names.get(i) : path.substring(path.lastIndexOf('/') + 1);
                items.add(new AudioItem(path, name, "", remote ? AudioItem.TrackType.REMOTE : AudioItem.TrackType.ASSET));
            }
            return items;
        }
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        // Reads until the stream reports no more bytes and decodes once at the end as UTF-8, so a
        // multi-byte character split across buffers stays intact.
        while ((count = in.read(buffer)) > 0) {
            out.write(buffer, 0, count);
        }
        return out.toString("UTF-8");
    }
}
