/*
 * Fills in the shared album screen for one album with this album's manager, prefixes, art and
 * resource arrays. It also names the helper classes built on each track tap. The wrappers below
 * expose AlbumActivity's dialog steps to those helpers.
 */
package com.draderen.michaeljacksonofflinealbums;

import android.content.Intent;

/**
 * The album screen of Audio472457: the shared album flow with this album's manager, resources and
 * helpers, and the names that its helpers use.
 */
public class Audio472457 extends AlbumActivity {

    String commentTitle;
    String commentArtist;
    String commentAlbum;
    String commentGenre;
    String commentBody;
    String commentUrl;
    boolean commentPending;
    String dialogText;

    public Audio472457() {
        super(Audio472457_PlaylistManager.class, Audio472457_PlaylistManager.getActionPrefix(),
            "com.sampledev.michaeljacksonofflinealbums.PlaylistManager.extra.",
            R.drawable.audio472457, R.array.audio472457_files, R.array.audio472457_titles,
            R.array.audio472457_descriptions, R.array.audio472457_track_types);
    }

    @Override
    Intent loadIntent() {
        return Audio472457_PlaylistManager.createLoadIntent(this, playlistFilename());
    }

    @Override
    Playlist currentPlaylist() {
        return Audio472457_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio472457_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    DialogCallbacks.ResultListener resultListener(AudioItem item) {
        return new AudioItemResultListener(this, item);
    }

    @Override
    TrackInfoCallback trackInfoCallback(AudioItem item) {
        return new AudioItemTrackInfoCallback(this, item);
    }

    @Override
    Runnable noTrackInfo(AudioItem item) {
        return new AudioItemRunnable(this, item);
    }

    @Override
    Runnable trackInfoError() {
        return new TrackInfoErrorRunnable(this);
    }

    @Override
    String[] trackInfoFields() {
        // commentBody is index 4 and goes into the comment box; the other five, when not empty,
        // become the lines of dialog 2's message.
        return new String[] {commentTitle, commentArtist, commentAlbum,
            commentGenre, commentBody, commentUrl};
    }

    /**
     * Dismisses and drops the progress dialog if one is still held.
     */
    void cancelTrackInfoRequest() {
        endTrackInfoRequest();
    }

    /**
     * Does nothing until dialog 2 exists.
     */
    void updateCommentFields() {
        updateDialogFields();
    }

    /**
     * Removes dialog 2 so the next showDialog(2) rebuilds it from the comment fields.
     */
    void prepareCommentDialog() {
        prepareDialog();
    }

    /**
     * Positive plays, neutral deletes the cached copy, and negative does nothing.
     */
    void handleDialogResult(AudioItem item, DialogResult result) {
        onDialogResult(item, result);
    }
}
