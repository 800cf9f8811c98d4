package com.draderen.michaeljacksonofflinealbums;

import android.content.Intent;

/**
 * The album screen of Audio472452: the shared album flow with this album's manager, resources and
 * helpers, and the names that its helpers use.
 */
public class Audio472452 extends AlbumActivity {

    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoGenre;
    String trackInfoComment;
    String trackInfoDescription;
    boolean showingTrackInfo;
    String selectedObjectReference;

    public Audio472452() {
        super(Audio472452_PlaylistManager.class, Audio472452_PlaylistManager.getActionPrefix(),
            "com.example.michaeljacksonofflinealbums.PlaylistManager.extra.",
            R.drawable.audio472452, R.array.audio472452_files, R.array.audio472452_titles,
            R.array.audio472452_descriptions, R.array.audio472452_track_types);
    }

    @Override
    Intent loadIntent() {
        return Audio472452_PlaylistManager.createLoadIntent(this, playlistFilename());
    }

    @Override
    Playlist currentPlaylist() {
        return Audio472452_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio472452_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    DialogCallbacks.ResultListener resultListener(AudioItem item) {
        return new Audio472452$16(this, item);
    }

    @Override
    TrackInfoCallback trackInfoCallback(AudioItem item) {
        return new Audio472452$17(this, item);
    }

    @Override
    Runnable noTrackInfo(AudioItem item) {
        return new Audio472452$18(this, item);
    }

    @Override
    Runnable trackInfoError() {
        return new Audio472452$19(this);
    }

    @Override
    String[] trackInfoFields() {
        return new String[] {trackInfoTitle, trackInfoArtist, trackInfoAlbum,
            trackInfoGenre, trackInfoComment, trackInfoDescription};
    }

    void releaseProgressDialog() {
        endTrackInfoRequest();
    }

    void pauseService() {
        pausePlayback();
    }

    void dismissPauseStatus() {
        clearPauseStatus();
    }

    void onTrackInfoAlertDialogAction(AudioItem item, DialogResult result) {
        onDialogResult(item, result);
    }
}
