package com.draderen.michaeljacksonofflinealbums;

import android.content.Intent;

/**
 * The album screen of Audio472459: the shared album flow with this album's manager, resources and
 * helpers, and the names that its helpers use.
 */
public class Audio472459 extends AlbumActivity {

    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackComment;
    String trackDescription;
    boolean trackInfoReady;
    String dialogAction;

    public Audio472459() {
        super(Audio472459_PlaylistManager.class, Audio472459_PlaylistManager.getActionPrefix(),
            "com.exampledev.michaeljacksonofflinealbums.PlaylistManager.extra.",
            R.drawable.audio472459, R.array.audio472459_files, R.array.audio472459_titles,
            R.array.audio472459_descriptions, R.array.audio472459_track_types);
    }

    @Override
    Intent loadIntent() {
        return Audio472459_PlaylistManager.createLoadIntent(this, playlistFilename());
    }

    @Override
    Playlist currentPlaylist() {
        return Audio472459_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio472459_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    DialogCallbacks.ResultListener resultListener(AudioItem item) {
        return new Audio472459$16(this, item);
    }

    @Override
    TrackInfoCallback trackInfoCallback(AudioItem item) {
        return new Audio472459$17(this, item);
    }

    @Override
    Runnable noTrackInfo(AudioItem item) {
        return new Audio472459$18(this, item);
    }

    @Override
    Runnable trackInfoError() {
        return new Audio472459$19(this);
    }

    @Override
    String[] trackInfoFields() {
        return new String[] {trackTitle, trackArtist, trackAlbum,
            trackYear, trackComment, trackDescription};
    }

    void stopLoadingTrackInfo() {
        endTrackInfoRequest();
    }

    void updateTrackInfo() {
        updateDialogFields();
    }

    void preparePlayerDialog() {
        prepareDialog();
    }

    void prepareMediaPlayer(AudioItem item, DialogResult result) {
        onDialogResult(item, result);
    }
}
