package com.draderen.michaeljacksonofflinealbums;

/**
 * What a playlist manager is doing or last did. The managers keep it in their preferences and
 * send its name with their broadcasts.
 */
public enum PlaylistStatus {
    /**
     * Names are stored and broadcast, so renaming a constant breaks readers of values written
     * earlier.
     */
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
