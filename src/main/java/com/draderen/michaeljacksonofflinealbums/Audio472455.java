/*
 * Fills in the shared album screen for one album. It passes in this album's manager, prefixes, art
 * and resource arrays, routes playlist access to that manager, and names the helper classes built
 * on each track tap.
 */
package com.draderen.michaeljacksonofflinealbums;

import android.content.Intent;

/**
 * The album screen of Audio472455: the shared album flow with this album's manager, resources and
 * helpers, and the names that its helpers use.
 */
public class Audio472455 extends AlbumActivity {

    /**
     * Read in this order by trackInfoFields, so the year takes the slot other screens use for
     * genre.
     */
    String detailTitle;
    String detailArtist;
    String detailAlbum;
    String detailYear;
    String detailComment;
    String detailLocation;
    boolean showingTrackDetails;
    String lastButtonText;

    public Audio472455() {
        super(Audio472455_PlaylistManager.class, Audio472455_PlaylistManager.getActionPrefix(),
            "com.example.michaeljacksonofflinealbums.PlaylistManager.extra.",
            R.drawable.audio472455, R.array.audio472455_files, R.array.audio472455_titles,
            R.array.audio472455_descriptions, R.array.audio472455_track_types);
    }

    @Override
    Intent loadIntent() {
        return Audio472455_PlaylistManager.createLoadIntent(this, playlistFilename());
    }

    @Override
    Playlist currentPlaylist() {
        return Audio472455_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio472455_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    DialogCallbacks.ResultListener resultListener(AudioItem item) {
        return new Audio472455ResultListener(this, item);
    }

    @Override
    TrackInfoCallback trackInfoCallback(AudioItem item) {
        return new Audio472455TrackInfoCallback(this, item);
    }

    @Override
    Runnable noTrackInfo(AudioItem item) {
        return new Audio472455ItemRunnable(this, item);
    }

    @Override
    Runnable trackInfoError() {
        return new Audio472455ErrorRunnable(this);
    }

    @Override
    String[] trackInfoFields() {
        // updateDialogFields prints indexes 0 to 3 and 5 as lines, skipping empty ones, and puts
        // index 4 in the comment box.
        return new String[] {detailTitle, detailArtist, detailAlbum,
            detailYear, detailComment, detailLocation};
    }
}
