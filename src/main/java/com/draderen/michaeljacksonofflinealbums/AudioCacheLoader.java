package com.draderen.michaeljacksonofflinealbums;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/**
 * Reads a cache file into the map registered under its name, or into a new map that it registers.
 * For MERGE_AND_DELETE it always reads into a new map, so that AudioCacheService can fold it into
 * the current one. It answers LOADED, FILE_NOT_FOUND, ERROR or CANCELLED with the file name and
 * the MERGE_AND_DELETE flag.
 */
public class AudioCacheLoader extends IntentService {

    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.example.michaeljacksonofflinealbums.extra.FILENAME");
        final boolean mergeAndDelete =
            intent.getBooleanExtra("com.example.michaeljacksonofflinealbums.extra.MERGE_AND_DELETE", false);
        // For a merge the registered map is skipped, so the file's entries are read into a fresh
        // map and the current map stays untouched until it is merged.
        AudioCacheMap map = mergeAndDelete ? null : AudioCacheService.getCacheMap(filename);
        final boolean register = (map == null);
        if (register) {
            map = new AudioCacheMap(null);
        }
        String result;
        try {
            map.load(this, filename);
            // cancelled is set by onDestroy. The load still runs to its end, but the answer
            // becomes CANCELLED and the map is not registered.
            result = cancelled ? "CANCELLED" : "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (Exception e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // Only a newly made map that loaded in full is registered. After an error, a missing file
        // or a cancel, nothing is registered, so a later request reads the file again.
        if (register && "LOADED".equals(result)) {
            AudioCacheService.putCacheMap(filename, map);
        }
        // The outcome is the suffix of the action, so receivers filter on each outcome separately.
        Intent reply = new Intent("com.example.michaeljacksonofflinealbums.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.example.michaeljacksonofflinealbums.extra.FILENAME", filename);
        reply.putExtra("com.example.michaeljacksonofflinealbums.extra.MERGE_AND_DELETE", mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
