package com.draderen.michaeljacksonofflinealbums;

/**
 * What a track's file says of it; a field it does not hold is null.
 */
public class TrackInfo {
    final String artist;
    final String album;
    final String genre;
    final String year;

    /**
     * Any argument may be null when the file lacks that field.
     */
    TrackInfo(String artist, String album, String genre, String year) {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
        this.year = year;
    }
}
