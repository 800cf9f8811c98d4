package com.draderen.michaeljacksonofflinealbums;

import android.app.PendingIntent;

/**
 * What the audio cache offers its clients: the state of each track address, its download and
 * deletion, and the choice of the cache file that holds an album's entries.
 */
public interface AudioCacheController {

    /** Told of each status change of a cached item. */
    interface StatusListener {
        /**
         * fromUri is the track address that keys the entry, as in AudioCacheMap.
         */
        void onStatusChanged(String fromUri, CacheItem.Status status);
    }

    void setProgress(String fromUri, int percentComplete);

    void setStatus(String fromUri, CacheItem.Status status);

    void setDownloaded(String fromUri, boolean success);

    /**
     * Returns a boolean; autoplayIntent goes with the request when autoplay is set.
     */
    boolean downloadAudio(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean deleteAudio(String fromUri);

    CacheItem getCacheItem(String fromUri);

    boolean isReady(String fromUri);

    boolean isCached(String fromUri);

    String getFilePath(String fromUri);

    /**
     * mergeAndDelete folds the named cache file into the current map, while selectCache switches
     * to it.
     */
    void mergeAndDelete(String cacheFilename);

    void selectCache(String cacheFilename);
}
