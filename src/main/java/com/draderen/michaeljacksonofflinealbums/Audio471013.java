package com.draderen.michaeljacksonofflinealbums;

import android.content.Intent;

/**
 * The album screen of Audio471013: the shared album flow with this album's manager, resources and
 * helpers, and the names that its helpers use.
 */
public class Audio471013 extends AlbumActivity {

    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoGenre;
    String trackInfoComment;
    String trackInfoDescription;
    boolean showingTrackInfo;
    String selectedObjectReference;

    public Audio471013() {
        super(Audio471013_PlaylistManager.class, Audio471013_PlaylistManager.getPrefix(),
            "com.draderen.michaeljacksonofflinealbums.PlaylistManager.extra.",
            R.drawable.audio471013, R.array.audio471013_files, R.array.audio471013_titles,
            R.array.audio471013_descriptions, R.array.audio471013_track_types);
    }

    @Override
    Intent loadIntent() {
        return Audio471013_PlaylistManager.buildLoadIntent(this, playlistFilename());
    }

    @Override
    Playlist currentPlaylist() {
        return Audio471013_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio471013_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    DialogCallbacks.ResultListener resultListener(AudioItem item) {
        return new Audio471013$16(this, item);
    }

    @Override
    TrackInfoCallback trackInfoCallback(AudioItem item) {
        return new Audio471013$17(this, item);
    }

    @Override
    Runnable noTrackInfo(AudioItem item) {
        return new Audio471013$18(this, item);
    }

    @Override
    Runnable trackInfoError() {
        return new Audio471013$19(this);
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
