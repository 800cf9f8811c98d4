package com.draderen.michaeljacksonofflinealbums;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache of one album: track address to cache item, the files lying in the cache
 * directory. It is kept in a cache file in the app's files, one line an entry: address, path,
 * downloaded, status and progress, separated by tabs. The loader thread fills it while the main
 * thread reads it, so every access goes through the synchronized map.
 */
public class AudioCacheMap {

    /** Told of each entry's file that the map deletes. */
    interface EntryDeleteListener {
        void onEntryDeleted(String key, String path, boolean success);
    }

    /** A map that holds nothing and is never made current. */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /** Where downloaded tracks are kept; AudioCacheService sets it when it is created. */
    private static String directory;

    AudioCacheController.StatusListener statusListener;
    EntryDeleteListener deleteListener;

    /**
     * Single calls are synchronized. Compound steps such as item(), merge and save also lock on
     * this map.
     */
    private final Map<String, CacheItem> items =
        Collections.synchronizedMap(new HashMap<String, CacheItem>());

    AudioCacheMap(EntryDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    static void setDirectory(String cacheDirectory) {
        directory = cacheDirectory;
    }

    String getDirectory() {
        return directory;
    }

    /** The path a download of the address is saved to: the address made a file name. */
    String createPath(String fromUri) {
        return new File(directory, fromUri.replaceAll("[^A-Za-z0-9._-]", "_")).getPath();
    }

    boolean contains(String fromUri) {
        return items.containsKey(fromUri);
    }

    CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        // An unknown address gets a fresh blank entry that is not stored, so the getters never
        // return null and a read never adds an entry.
        return item != null ? item : CacheItem.empty();
    }

    boolean isCached(String fromUri) {
        return getItem(fromUri).downloaded;
    }

    String getPath(String fromUri) {
        return getItem(fromUri).path;
    }

    CacheItem.Status getStatus(String fromUri) {
        return getItem(fromUri).status;
    }

    private CacheItem item(String fromUri) {
        // The lock makes get-then-put one step, so two threads cannot create two entries for one
        // address.
        synchronized (items) {
            CacheItem item = items.get(fromUri);
            if (item == null) {
                item = new CacheItem();
                items.put(fromUri, item);
            }
            return item;
        }
    }

    void setPath(String fromUri, String path) {
        item(fromUri).path = path;
    }

    void setDownloaded(String fromUri, boolean downloaded) {
        item(fromUri).downloaded = downloaded;
    }

    void setProgress(String fromUri, int percentComplete) {
        item(fromUri).progress = percentComplete;
    }

    void setStatus(String fromUri, CacheItem.Status status) {
        item(fromUri).status = status;
        // The listener is told on every call, even when the status is unchanged, and on the
        // calling thread.
        if (statusListener != null) {
            statusListener.onStatusChanged(fromUri, status);
        }
    }

    /**
     * Folds another map in; on the same address its entry wins, unless only this map has the file.
     * Where both have the file at different paths, this map's copy is deleted off the main thread
     * and the outcome goes to deleteListener.
     */
    void merge(AudioCacheMap other) {
        ArrayList<Map.Entry<String, CacheItem>> entries;
        synchronized (other.items) {
            // Iterating a synchronized map needs its lock, so the entries are copied under it and
            // merged afterwards.
            entries = new ArrayList<Map.Entry<String, CacheItem>>(other.items.entrySet());
        }
        for (Map.Entry<String, CacheItem> entry : entries) {
            final String key = entry.getKey();
            final CacheItem theirs = entry.getValue();
            final CacheItem mine = items.get(key);
            // Only this map has the file, so its entry is kept.
            if (mine != null && mine.downloaded && !theirs.downloaded) {
                continue;
            }
            // Both maps have the file, at different paths. This map's copy is deleted because the
            // other entry replaces it below.
            if (mine != null && mine.downloaded && !mine.path.equals(theirs.path)) {
                final String path = mine.path;
                new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                    @Override
                    public void onDeleted(boolean success) {
                        if (deleteListener != null) deleteListener.onEntryDeleted(key, path, success);
                    }
                }).execute(path);
            }
            // The other map's CacheItem object itself is stored, so both maps share it from here
            // on.
            items.put(key, theirs);
        }
    }

    /**
     * Reads the cache file's entries into this map.
     *
     * @throws java.io.FileNotFoundException when there is no such file
     */
    void load(Context context, String filename) throws IOException {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.openFileInput(filename), StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null; ) {
                // The limit of -1 keeps empty fields, so the five indexes stay in place. A short
                // line, an unknown status name or a bad number throws and ends the load, and the
                // entries already read stay in the map.
                String[] fields = line.split("\t", -1);
                CacheItem item = new CacheItem();
                item.path = fields[1];
                item.downloaded = Boolean.parseBoolean(fields[2]);
                item.status = CacheItem.Status.valueOf(fields[3]);
                item.progress = Integer.parseInt(fields[4]);
                items.put(fields[0], item);
            }
        }
    }

    void save(Context context, String filename) throws IOException {
        try (PrintWriter writer = new PrintWriter(new OutputStreamWriter(
                context.openFileOutput(filename, Context.MODE_PRIVATE), StandardCharsets.UTF_8))) {
            // The lock is held while iterating so the loader or setters cannot change the map
            // mid-write.
            synchronized (items) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    // One line per entry, with tab-separated fields. An address or path holding a
                    // tab or newline would break the layout that load expects.
                    writer.print(entry.getKey() + "\t" + item.path + "\t" + item.downloaded + "\t"
                        + item.status.name() + "\t" + item.progress + "\n");
                }
            }
            // PrintWriter swallows write errors, so checkError is the only sign that the file was
            // not fully written.
            if (writer.checkError()) {
                throw new IOException("Unable to write " + filename);
            }
        }
    }
}
