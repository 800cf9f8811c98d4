package com.draderen.michaeljacksonofflinealbums;

import android.content.Intent;

/**
 * The album screen of Audio472461: the shared album flow with this album's manager, resources and
 * helpers, and the names that its helpers use.
 */
public class Audio472461 extends AlbumActivity {

    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoDescription;
    boolean infoDialogShown;
    String inputText;

    public Audio472461() {
        super(Audio472461_PlaylistManager.class, Audio472461_PlaylistManager.getActionPrefix(),
            "com.example.michaeljacksonofflinealbums.PlaylistManager.extra.",
            R.drawable.audio472461, R.array.audio472461_files, R.array.audio472461_titles,
            R.array.audio472461_descriptions, R.array.audio472461_track_types);
    }

    @Override
    Intent loadIntent() {
        return Audio472461_PlaylistManager.createLoadIntent(this, playlistFilename());
    }

    @Override
    Playlist currentPlaylist() {
        return Audio472461_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio472461_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    DialogCallbacks.ResultListener resultListener(AudioItem item) {
        return new Audio472461$16(this, item);
    }

    @Override
    TrackInfoCallback trackInfoCallback(AudioItem item) {
        return new Audio472461$17(this, item);
    }

    @Override
    Runnable noTrackInfo(AudioItem item) {
        return new Audio472461$18(this, item);
    }

    @Override
    Runnable trackInfoError() {
        return new Audio472461$19(this);
    }

    @Override
    String[] trackInfoFields() {
        return new String[] {infoTitle, infoArtist, infoAlbum,
            infoYear, infoComment, infoDescription};
    }
}
