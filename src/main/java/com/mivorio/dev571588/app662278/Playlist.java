package com.mivorio.dev571588.app662278;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist: its tracks, the track being played and how playback moves through them. A
 * PlaylistExpander builds one from a screen's four track arrays; a PlaylistLoader saves it to an
 * app-private JSON file and loads it back. Screens read it on the main thread while their
 * background tasks and the player read it on others, so the track list is guarded by this.
 */
public class Playlist {
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** Why playback moves on: the user asked (MANUAL), or the track came to its end. */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    public enum ExpansionMode { AUTOMATIC }

    /** The class name of the screen that owns the playlist. */
    public String id;
    /** The playlist's path, "Audio1873NN/playlist_...": its folder holds the bundled tracks. */
    public String name;
    /** The asset folder of the tracks that are assets, taken from the name. */
    public String folder;
    // Metadata that the playlist managers carry over to the playlists they expand.
    public String description, author, imageUrl, link, copyright, category, updated;
    public String artist, album, genre;
    public String sourceUrl, sourceType, sourceId, sourcePath;
    public String attributes, options, flags, settings;
    public int filesResId, titlesResId, descriptionsResId, trackTypesResId;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public ExpansionMode expansionMode;
    /** The player's state while it plays this list; AudioService keeps it in step. */
    public volatile AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    /** The index of the current track, -1 for none. */
    int currentIndex = -1;
    /** The playback position in the current track, in ms. */
    public int currentPosition;
    final List<AudioItem> items = new ArrayList<AudioItem>();

    Playlist() {
    }

    /**
     * Whether a screen's playlist is expanded and saved by its manager instead of being built at
     * once. It is when one of its tracks is a remote file: such a track can be downloaded and
     * played from the cache, and that path has the player load the playlist from its saved file.
     */
    public static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(trackTypesResId);
        String[] files = res.getStringArray(filesResId);

        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Type.valueOf(types[i]) == AudioItem.Type.REMOTE_FILE) {
                return true;
            }
        }
        return false;
    }

    /** Nothing needs preparing: the comparisons read only the playlists themselves. */
    public static void prepare() {
    }

    public synchronized int size() {
        return items.size();
    }

    public synchronized boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The track at index, or null when there is none. */
    public synchronized AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The uri of the track at index, the key the cache knows it by, or null. */
    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public synchronized int getCurrentIndex() {
        return currentIndex;
    }

    public synchronized void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public synchronized boolean isCurrentIndex(int index) {
        return index >= 0 && index == currentIndex;
    }

    public synchronized AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** The index of this very item, or -1. */
    public synchronized int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    /** The index of the first track with this uri, or -1. */
    public synchronized int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(uri, items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Whether other is the same list: the same owner and name, whatever its order. */
    public boolean isSameAs(Playlist other) {
        return other != null && TextUtils.equals(id, other.id) && TextUtils.equals(name, other.name);
    }

    /** Whether other is this very object, so there is nothing to bring into step. */
    public boolean isEqualTo(Object other) {
        return this == other;
    }

    /** Whether other holds the same tracks in the same order. */
    public boolean hasSameOrder(Playlist other) {
        if (other == null) {
            return false;
        }
        List<AudioItem> mine = snapshot();
        List<AudioItem> theirs = other.snapshot();
        if (mine.size() != theirs.size()) {
            return false;
        }
        for (int i = 0; i < mine.size(); i++) {
            if (!AudioItem.areSame(mine.get(i), theirs.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** A copy of the tracks, taken in one hold of the lock. */
    synchronized List<AudioItem> snapshot() {
        return new ArrayList<AudioItem>(items);
    }

    /** Puts the tracks in a random order; the current track stays current. */
    public synchronized void shuffle() {
        AudioItem current = getCurrentItem();
        Collections.shuffle(items);
        currentIndex = items.indexOf(current);
    }

    /**
     * Moves to the next track, from the last one back to the first when repeating all tracks.
     * Returns false, staying put, at the end of the list. A MANUAL step moves on even when
     * repeating one track; at a track's end that track stays current.
     */
    public synchronized boolean next(AdvanceReason reason) {
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        } else if (currentIndex + 1 < items.size()) {
            currentIndex++;
        } else if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
            currentIndex = 0;
        } else {
            return false;
        }
        return true;
    }

    /** Moves to the previous track, from the first one to the last when repeating all tracks. */
    public synchronized boolean previous() {
        if (currentIndex > 0) {
            currentIndex--;
        } else if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
            currentIndex = items.size() - 1;
        } else {
            return false;
        }
        return true;
    }

    /** Every field, as the saved file holds it. */
    synchronized JSONObject toJson() throws JSONException {
        JSONArray tracks = new JSONArray();
        for (AudioItem item : items) {
            tracks.put(item.toJson());
        }
        return new JSONObject().put("id", id).put("name", name)
                .put("description", description).put("author", author).put("imageUrl", imageUrl)
                .put("link", link).put("copyright", copyright).put("category", category)
                .put("updated", updated).put("artist", artist).put("album", album).put("genre", genre)
                .put("sourceUrl", sourceUrl).put("sourceType", sourceType).put("sourceId", sourceId)
                .put("sourcePath", sourcePath).put("attributes", attributes).put("options", options)
                .put("flags", flags).put("settings", settings)
                .put("filesResId", filesResId).put("titlesResId", titlesResId)
                .put("descriptionsResId", descriptionsResId).put("trackTypesResId", trackTypesResId)
                .put("repeatMode", repeatMode).put("shuffleMode", shuffleMode)
                .put("expansionMode", expansionMode)
                .put("currentIndex", currentIndex).put("currentPosition", currentPosition)
                .put("tracks", tracks);
    }

    /** Fills this empty playlist from what toJson gave. */
    private void readJson(JSONObject json) throws JSONException {
        id = json.optString("id", null);
        name = json.optString("name", null);
        int slash = name != null ? name.lastIndexOf('/') : -1;
        folder = slash >= 0 ? name.substring(0, slash) : null;
        description = json.optString("description", null);
        author = json.optString("author", null);
        imageUrl = json.optString("imageUrl", null);
        link = json.optString("link", null);
        copyright = json.optString("copyright", null);
        category = json.optString("category", null);
        updated = json.optString("updated", null);
        artist = json.optString("artist", null);
        album = json.optString("album", null);
        genre = json.optString("genre", null);
        sourceUrl = json.optString("sourceUrl", null);
        sourceType = json.optString("sourceType", null);
        sourceId = json.optString("sourceId", null);
        sourcePath = json.optString("sourcePath", null);
        attributes = json.optString("attributes", null);
        options = json.optString("options", null);
        flags = json.optString("flags", null);
        settings = json.optString("settings", null);
        filesResId = json.optInt("filesResId");
        titlesResId = json.optInt("titlesResId");
        descriptionsResId = json.optInt("descriptionsResId");
        trackTypesResId = json.optInt("trackTypesResId");
        if (json.has("repeatMode")) {
            repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        }
        if (json.has("shuffleMode")) {
            shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
        }
        if (json.has("expansionMode")) {
            expansionMode = ExpansionMode.valueOf(json.getString("expansionMode"));
        }
        currentIndex = json.optInt("currentIndex", -1);
        currentPosition = json.optInt("currentPosition");
        JSONArray tracks = json.getJSONArray("tracks");
        for (int i = 0; i < tracks.length(); i++) {
            items.add(AudioItem.fromJson(tracks.getJSONObject(i)));
        }
    }

    /**
     * Builds a playlist: a screen fills it from its track arrays (fromResources), a manager from
     * the arrays it has read (expand) on its worker thread, where cancel() stops it.
     */
    public static class PlaylistExpander extends Playlist {
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;
        private volatile boolean cancelled;

        /** A screen's playlist, named by the screen's class until the screen sets its id. */
        public PlaylistExpander(Context context) {
            this(context.getClass().getName(), null);
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistExpander fromResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
            Resources res = context.getResources();
            return expand(res.getStringArray(filesResId), res.getStringArray(titlesResId),
                    res.getStringArray(descriptionsResId), res.getStringArray(trackTypesResId));
        }

        /** Adds one track per file from the parallel arrays, until cancelled. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            state = PlaylistLoader.LoaderState.RUNNING;
            for (int i = 0; i < files.length && !cancelled; i++) {
                AudioItem item = new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.valueOf(trackTypes[i]));
                synchronized (this) {
                    items.add(item);
                }
            }
            state = PlaylistLoader.LoaderState.DONE;
            return this;
        }

        /** A new playlist with this one's fields and tracks. */
        public Playlist build() {
            Playlist playlist = new Playlist();
            try {
                playlist.readJson(toJson());
            } catch (JSONException e) {
                // toJson puts only strings, numbers and enums, which JSONObject always takes.
                throw new IllegalStateException(e);
            }
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }
    }

    /**
     * Saves a playlist to an app-private JSON file and loads it back, with the time it was saved.
     * Another thread may set state to CANCELLED at any time; the work polls it.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public volatile LoaderState state = LoaderState.PENDING;
        /** When the loaded file was saved, in ms since the epoch. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file: a missing one throws FileNotFoundException, a broken one IOException. A
         * cancel stops the read, which then returns with no playlist.
         */
        public void load(Context context, String fileName) throws IOException {
            moveTo(LoaderState.RUNNING);
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                FileInputStream in = context.openFileInput(fileName);
                try {
                    byte[] buffer = new byte[4096];
                    int n;
                    while (!isCancelled() && (n = in.read(buffer)) != -1) {
                        bytes.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                if (isCancelled()) {
                    return;
                }
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                Playlist loaded = new Playlist();
                loaded.readJson(json);
                timestamp = json.getLong("timestamp");
                playlist = loaded;
                moveTo(LoaderState.DONE);
            } catch (JSONException | IllegalArgumentException e) {
                moveTo(LoaderState.FAILED);
                throw new IOException("Broken playlist file " + fileName, e);
            } catch (IOException e) {
                moveTo(LoaderState.FAILED);
                throw e;
            }
        }

        /** The playlist that load read. */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        /** Writes the playlist and the time now. A cancelled save throws and leaves the old file. */
        public void save(Context context, String fileName) throws IOException {
            moveTo(LoaderState.RUNNING);
            try {
                byte[] bytes = playlist.toJson().put("timestamp", System.currentTimeMillis()).toString().getBytes("UTF-8");
                if (isCancelled()) {
                    throw new InterruptedIOException("Saving " + fileName + " was cancelled");
                }
                FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    out.write(bytes);
                } finally {
                    out.close();
                }
                moveTo(LoaderState.DONE);
            } catch (JSONException e) {
                moveTo(LoaderState.FAILED);
                throw new IOException("Playlist not saved to " + fileName, e);
            } catch (IOException e) {
                moveTo(LoaderState.FAILED);
                throw e;
            }
        }

        /** A cancel set from another thread is kept. */
        private void moveTo(LoaderState next) {
            if (state != LoaderState.CANCELLED) {
                state = next;
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }
    }
}
