/*
 * Fills in the shared album screen for one album. The constructor hands AlbumActivity this album's
 * manager, prefixes, art and resource arrays, and the overrides send playlist reads and writes to
 * the manager's static playlist. On a track tap, the nested helpers run on the main thread: they
 * copy the title, description and read metadata into the trackInfo fields, pause playback and show
 * dialog 2. The dialog's buttons come back through ItemResultListener.
 */
package com.draderen.michaeljacksonofflinealbums;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

/**
 * The album screen of Audio471013: the shared album flow with this album's manager, resources and
 * helpers, and the names that its helpers use.
 */
public class Audio471013 extends AlbumActivity {

    /**
     * Set by the helpers just before showDialog(2), then read through trackInfoFields when
     * onPrepareDialog fills the dialog.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoGenre;
    String trackInfoComment;
    String trackInfoDescription;
    boolean showingTrackInfo;
    /**
     * Holds the comment typed in dialog 2 when play or delete is pressed; close leaves the earlier
     * value.
     */
    String selectedObjectReference;

    public Audio471013() {
        // The manager prefix names the playlist broadcasts and the expand action; the extra prefix
        // keys the array ids sent when no playlist file loads.
        super(Audio471013_PlaylistManager.class, Audio471013_PlaylistManager.getPrefix(),
            "com.draderen.michaeljacksonofflinealbums.PlaylistManager.extra.",
            R.drawable.audio471013, R.array.audio471013_files, R.array.audio471013_titles,
            R.array.audio471013_descriptions, R.array.audio471013_track_types);
    }

    @Override
    Intent loadIntent() {
        // playlistFilename() is the simple class name plus .playlist, here Audio471013.playlist,
        // so each album keeps its own file.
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
        return new ItemResultListener(this, item);
    }

    @Override
    TrackInfoCallback trackInfoCallback(AudioItem item) {
        return new ItemTrackInfoCallback(this, item);
    }

    @Override
    Runnable noTrackInfo(AudioItem item) {
        return new ItemRunnable(this, item);
    }

    @Override
    Runnable trackInfoError() {
        return new ErrorRunnable(this);
    }

    @Override
    String[] trackInfoFields() {
        // updateDialogFields shows indexes 0, 1, 2, 3 and 5 one per line, skipping null or empty
        // ones, and puts index 4 in the comment box; with only title and description set, the
        // message is those two lines.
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

    static final class ItemResultListener implements DialogCallbacks.ResultListener {

        final Audio471013 audio;
        final AudioItem item;
        ItemResultListener (Audio471013 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onResult (DialogResult result) {
            // Runs after onObjectAction for the same press: positive plays, neutral deletes the
            // cached copy, and negative does nothing more.
            audio.onTrackInfoAlertDialogAction (item, result);
        }

        @Override
        public final void onObjectAction (String objectReference, int button) {
            // Only the neutral and positive buttons refer to an object
            switch (button) {
            case DialogInterface.BUTTON_NEUTRAL:
            case DialogInterface.BUTTON_POSITIVE:
                audio.selectedObjectReference = objectReference;
                break;
            default:
                break;
            }
        }

    }

    static final class ItemTrackInfoCallback implements TrackInfoCallback {

        final Audio471013 audio;
        final AudioItem item;
        ItemTrackInfoCallback (Audio471013 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onTrackInfo (TrackInfo trackInfo) {
            audio.removeDialog (3);
            audio.releaseProgressDialog ();
            audio.trackInfoTitle = item.title;
            // Metadata keys missing from the file come back null, and updateDialogFields skips
            // those lines.
            if (trackInfo != null) {
                audio.trackInfoArtist = trackInfo.artist;
                audio.trackInfoAlbum = trackInfo.album;
                audio.trackInfoGenre = trackInfo.genre;
            } else {
                audio.trackInfoArtist = "";
                audio.trackInfoAlbum = "";
                audio.trackInfoGenre = "";
            }
            audio.trackInfoComment = "";
            audio.trackInfoDescription = item.description;
            // pauseService sets the status line to paused and dismissPauseStatus then clears it,
            // so the status ends empty.
            audio.pauseService ();
            audio.showingTrackInfo = true;
            audio.dismissPauseStatus ();
            // showTrackInfo already removed dialog 2, so this builds it anew and onPrepareDialog
            // fills it from the fields set above.
            audio.showDialog (2);
        }

    }

    static final class ItemRunnable implements Runnable {

        final Audio471013 audio;
        final AudioItem item;
        ItemRunnable (Audio471013 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void run () {
            // Runs when the track has no cached file, so only the title and description are shown.
            audio.removeDialog (3);
            audio.releaseProgressDialog ();
            audio.dismissPauseStatus ();
            audio.trackInfoTitle = item.title;
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoGenre = "";
            audio.trackInfoComment = "";
            audio.trackInfoDescription = item.description;
            // The pause comes after the status is cleared here, so the status line is left showing
            // paused.
            audio.pauseService ();
            audio.showingTrackInfo = true;
            audio.showDialog (2);
        }

    }

    static final class ErrorRunnable implements Runnable {

        final Audio471013 audio;
        ErrorRunnable (Audio471013 audio) {
            this.audio = audio;
        }

        @Override
        public final void run () {
            // Runs when MediaMetadataRetriever threw; dialog 3 goes away and no dialog 2 follows.
            audio.removeDialog (3);
            Toast.makeText (audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show ();
        }

    }
}
