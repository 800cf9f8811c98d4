package com.draderen.michaeljacksonofflinealbums;

/**
 * The cache entry of one track address: where its file is, whether it is downloaded, and the state
 * and progress of its download.
 */
public class CacheItem {

    /**
     * load and save write statuses by name, so renaming a constant makes existing cache files fail
     * to load.
     */
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    /**
     * The path starts as "" rather than null, so merge's path comparison and save's text always
     * have a value.
     */
    String path = "";
    boolean downloaded;
    Status status = Status.READY;
    int progress;

    /** An entry for an address the cache does not know. */
    static CacheItem empty() {
        return new CacheItem();
    }
}
