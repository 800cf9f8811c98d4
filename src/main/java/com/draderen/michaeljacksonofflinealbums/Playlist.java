package com.draderen.michaeljacksonofflinealbums;

import android.content.Context;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * An album's playlist: its id and title, its tracks, and the metadata that the playlist managers
 * copy from one playlist to the next.
 */
public class Playlist implements Serializable {
    /**
     * Playlists are saved by Java serialization, so changing this value makes earlier files fail
     * to read.
     */
    private static final long serialVersionUID = 1L;

    String id;
    String title;
    /**
     * The whole list is written with the playlist, so every AudioItem in it must be serializable
     * or save() throws.
     */
    final List<AudioItem> tracks = new ArrayList<AudioItem>();

    String description;
    String creator;
    String category;
    String version;
    String artwork;
    String author;
    String source;
    String genre;
    String artist;
    String year;
    long creationDate;
    long loadDate;
    long saveDate;
    int currentItemNdx;
    int trackIndex;
    int repeatMode;
    boolean shuffle;
    long position;

    Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Saves a playlist to the app's private files, behind the time of saving, and loads it back:
     * load() reads that time only, getPlaylist() the playlist. The state may be set to CANCELLED
     * from another thread; a load that finds it so reads nothing.
     */
    static class Loader {
        enum LoadState { PENDING, RUNNING, DONE, CANCELLED, FAILED }

        volatile LoadState state = LoadState.PENDING;
        /** When the loaded file was saved, in milliseconds since the epoch. */
        long timestamp;
        private Playlist playlist;
        private String filename;

        Loader() {
        }

        Loader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the time the file was saved.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         */
        void load(Context context, String filename) throws IOException {
            // A loader cancelled before it starts stays cancelled and reads nothing.
            if (state == LoadState.CANCELLED) {
                return;
            }
            state = LoadState.RUNNING;
            // Kept for getPlaylist(), which opens the same file again.
            this.filename = filename;
            try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(filename))) {
                // The file holds a long save time followed by the playlist object; only the long
                // is read here.
                timestamp = in.readLong();
            } catch (IOException e) {
                // Any read failure, including a missing file, leaves the loader FAILED before the
                // exception reaches the caller.
                state = LoadState.FAILED;
                throw e;
            }
            // Only a run still RUNNING becomes DONE, so a cancel from another thread during the
            // read is kept.
            if (state == LoadState.RUNNING) {
                state = LoadState.DONE;
            }
        }

        /** Reads the playlist of the file that load() opened. */
        Playlist getPlaylist(Context context) throws IOException {
            // A loader built with a playlist, or one already read, returns it without touching the
            // file; otherwise load() must have set the filename first.
            if (playlist == null) {
                try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(filename))) {
                    // Skips the save time written ahead of the object.
                    in.readLong();
                    playlist = (Playlist) in.readObject();
                } catch (ClassNotFoundException e) {
                    state = LoadState.FAILED;
                    // Wrapped so that callers handle a single exception type.
                    throw new IOException(e);
                }
            }
            return playlist;
        }

        /**
         * Writes the current time, then the playlist: the layout load() and getPlaylist() read.
         * MODE_PRIVATE replaces any earlier file of that name.
         */
        void save(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            try (ObjectOutputStream out = new ObjectOutputStream(
                    context.openFileOutput(filename, Context.MODE_PRIVATE))) {
                out.writeLong(System.currentTimeMillis());
                out.writeObject(playlist);
            } catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            }
            state = LoadState.DONE;
        }

        boolean isPending() {
            return state == LoadState.PENDING;
        }

        boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        boolean hasFailed() {
            return state == LoadState.FAILED;
        }
    }

    /**
     * Builds a playlist from an album's resource arrays: one track per entry of the files, with the
     * title, description and track type at the same index. The managers set the metadata fields
     * first; the expander is the playlist it builds. cancel() may be called from another thread.
     */
    static class PlaylistExpander extends Playlist {
        private static final long serialVersionUID = 1L;

        /**
         * Transient, so it is not saved: an expander read back from a file has a null state until
         * addTracks() or cancel() sets one.
         */
        private transient volatile Loader.LoadState state = Loader.LoadState.PENDING;

        PlaylistExpander(String id, String title) {
            super(id, title);
        }

        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                                   String[] trackTypes) {
            state = Loader.LoadState.RUNNING;
            // Cancellation is checked between tracks, so it stops early with the tracks added so
            // far. The other three arrays must be at least as long as files.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            return this;
        }

        /** Returns the playlist, or null when the expansion was cancelled. */
        Playlist build() {
            // A partial track list left by a cancelled addTracks() is never handed out.
            if (isCancelled()) {
                return null;
            }
            state = Loader.LoadState.DONE;
            return this;
        }

        void cancel() {
            state = Loader.LoadState.CANCELLED;
        }

        boolean isPending() {
            return state == Loader.LoadState.PENDING;
        }

        boolean isRunning() {
            return state == Loader.LoadState.RUNNING;
        }

        boolean isCancelled() {
            return state == Loader.LoadState.CANCELLED;
        }
    }
}
