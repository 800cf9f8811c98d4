package com.draderen.michaeljacksonofflinealbums;

/**
 * Told, on the main thread, the info read from a track's file.
 */
public interface TrackInfoCallback {
    /**
     * Runs on the main thread, so it may update views directly.
     */
    void onTrackInfo(TrackInfo trackInfo);
}
