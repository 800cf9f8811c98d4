/*
 * Fills in the shared album screen for one album. It passes AlbumActivity this album's manager,
 * prefixes, art and resource arrays, and sends playlist access to that manager. On a track tap,
 * the nested helpers run on the main thread: they copy title, artist, album, year and description
 * into the track fields, rebuild dialog 2 and show it. Unlike the other album helpers here, these
 * do not pause playback.
 */
package com.draderen.michaeljacksonofflinealbums;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

/**
 * The album screen of Audio472459: the shared album flow with this album's manager, resources and
 * helpers, and the names that its helpers use.
 */
public class Audio472459 extends AlbumActivity {

    /**
     * Set by the helpers before showDialog(2); trackInfoFields hands them to updateDialogFields in
     * this order.
     */
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackComment;
    String trackDescription;
    boolean trackInfoReady;
    /**
     * Receives dialog 2's comment text when play or delete is pressed.
     */
    String dialogAction;

    public Audio472459() {
        // The action prefix builds the broadcast and expand names; the extra prefix keys the array
        // ids sent when expanding.
        super(Audio472459_PlaylistManager.class, Audio472459_PlaylistManager.getActionPrefix(),
            "com.exampledev.michaeljacksonofflinealbums.PlaylistManager.extra.",
            R.drawable.audio472459, R.array.audio472459_files, R.array.audio472459_titles,
            R.array.audio472459_descriptions, R.array.audio472459_track_types);
    }

    @Override
    Intent loadIntent() {
        // Loads Audio472459.playlist, the simple class name plus .playlist.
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
        // Index 4 goes into the comment box; the rest become message lines, with null or empty
        // ones left out.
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

    static final class ItemResultListener implements DialogCallbacks.ResultListener {

        final AudioItem item;
        final Audio472459 audio;

        ItemResultListener( final Audio472459 audio , AudioItem item ) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onResult( DialogResult result ) {
            // Runs after onObjectAction for the same button: positive plays, downloading first if
            // uncached, and neutral deletes the cached copy.
            audio.prepareMediaPlayer( item , result );
        }

        @Override
        public final void onObjectAction( String action , int buttonId ) {
            // Negative and any other button leave dialogAction unchanged.
            switch ( buttonId ) {
                case DialogInterface.BUTTON_POSITIVE:
                case DialogInterface.BUTTON_NEUTRAL:
                    audio.dialogAction = action;
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    break;
            }
        }

    }

    static final class ItemTrackInfoCallback implements TrackInfoCallback {

        final AudioItem item;
        final Audio472459 audio;

        ItemTrackInfoCallback( final Audio472459 audio , AudioItem item ) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onTrackInfo( TrackInfo trackInfo ) {
            // Runs on the main thread once metadata was read; dialog 3 is removed and its
            // reference dropped.
            audio.removeDialog( 3 );

            audio.stopLoadingTrackInfo();

            audio.trackTitle = item.title;
            // Missing keys come back null, and those lines are skipped in the message.
            if ( trackInfo != null ) {
                audio.trackArtist = trackInfo.artist;
                audio.trackAlbum = trackInfo.album;
                audio.trackYear = trackInfo.year;
            } else {
                audio.trackArtist = "";
                audio.trackAlbum = "";
                audio.trackYear = "";
            }
            audio.trackComment = "";
            audio.trackDescription = item.description;

            // updateDialogFields does nothing while dialog 2 is not built; the showDialog(2) below
            // fills it through onPrepareDialog.
            audio.updateTrackInfo();

            audio.trackInfoReady = true;
            // Removing dialog 2 first makes showDialog(2) build a new one, so its message comes
            // from the fields just set.
            audio.preparePlayerDialog();
            audio.showDialog( 2 );
        }

    }

    static final class ItemRunnable implements Runnable {

        final AudioItem item;
        final Audio472459 audio;

        ItemRunnable( final Audio472459 audio , AudioItem item ) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void run() {
            // Runs when the track has no cached file; only the title and description will show.
            audio.removeDialog( 3 );

            audio.stopLoadingTrackInfo();

            // Here the dialog is prepared before the fields are set, unlike ItemTrackInfoCallback.
            audio.preparePlayerDialog();

            audio.trackTitle = item.title;
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackYear = "";
            audio.trackComment = "";
            audio.trackDescription = item.description;

            // Fields set after preparePlayerDialog still reach the dialog, because showDialog(2)
            // reads them in onPrepareDialog.
            audio.updateTrackInfo();

            audio.trackInfoReady = true;
            audio.showDialog( 2 );
        }

    }

    static final class ErrorRunnable implements Runnable {

        final Audio472459 audio;

        ErrorRunnable( final Audio472459 audio ) {
            this.audio = audio;
        }

        @Override
        public final void run() {
            // Runs when MediaMetadataRetriever threw; no dialog 2 is shown, only a long toast.
            audio.removeDialog( 3 );
            Toast.makeText( audio , R.string.unable_to_get_track_info , Toast.LENGTH_LONG ).show();
        }

    }
}
