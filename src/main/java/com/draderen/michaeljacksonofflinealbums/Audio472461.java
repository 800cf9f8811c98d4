/*
 * Plugs this album's playlist manager and resource arrays into the shared AlbumActivity flow and
 * supplies its callbacks. Each factory method returns a small static nested class that holds this
 * screen and, where needed, one track, and writes back into this screen's fields. Both track-info
 * paths remove dialog 3, fill the six info fields from the track and, when present, its TrackInfo,
 * pause playback and show dialog 2. The error path only removes dialog 3 and shows a toast.
 */
package com.draderen.michaeljacksonofflinealbums;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

/**
 * The album screen of Audio472461: the shared album flow with this album's manager, resources and
 * helpers, and the names that its helpers use.
 */
public class Audio472461 extends AlbumActivity {

    /**
     * The six info fields are written by ItemTrackInfoCallback or ItemRunnable before dialog 2 is
     * shown, and trackInfoFields returns them in declaration order.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoDescription;
    /**
     * Set true by both track-info paths just before dialog 2 is shown.
     */
    boolean infoDialogShown;
    String inputText;

    public Audio472461() {
        // Passes the manager class, its action prefix, an extra-name prefix, the album drawable
        // and the file, title, description and track-type arrays to AlbumActivity.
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
        // The current playlist is kept through static calls on the manager class, not in this
        // screen.
        return Audio472461_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio472461_PlaylistManager.setCurrentPlaylist(playlist);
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
        // A new array on each call, always six entries in this order; a field not yet filled is
        // null here.
        return new String[] {infoTitle, infoArtist, infoAlbum,
            infoYear, infoComment, infoDescription};
    }

    static final class ItemResultListener
        implements DialogCallbacks.ResultListener
    {
        final Audio472461 audio;
        final AudioItem item;

        ItemResultListener(Audio472461 audio, AudioItem item)
        {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onResult(DialogResult result)
        {
            // Passes the result on together with the track this listener was made for.
            this.audio.onDialogResult(this.item, result);
        }

        @Override
        public final void onObjectAction(String text, int buttonId)
        {
            // Only the positive and neutral buttons keep the typed text; any other code leaves inputText
            // unchanged.
            if ((buttonId != DialogInterface.BUTTON_NEUTRAL) && (buttonId != DialogInterface.BUTTON_POSITIVE)) {
                return;
            }
            this.audio.inputText = text;
        }
    }

    static final class ItemTrackInfoCallback
        implements TrackInfoCallback
    {
        final Audio472461 audio;
        final AudioItem item;

        ItemTrackInfoCallback(Audio472461 audio, AudioItem item)
        {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo)
        {
            // Dialog 3 is removed and the request ended before any field is written.
            this.audio.removeDialog(3);
            this.audio.endTrackInfoRequest();
            this.audio.infoTitle = this.item.title;
            // Without TrackInfo, artist, album and year become empty strings, so a track with no
            // tag data shows blanks rather than null or the previous track's values.
            if (trackInfo != null)
            {
                this.audio.infoArtist = trackInfo.artist;
                this.audio.infoAlbum = trackInfo.album;
                this.audio.infoYear = trackInfo.year;
            }
            else
            {
                this.audio.infoArtist = "";
                this.audio.infoAlbum = "";
                this.audio.infoYear = "";
            }
            // Comment is always empty, and description comes from the track, not from TrackInfo.
            this.audio.infoComment = "";
            this.audio.infoDescription = this.item.description;
            this.audio.pausePlayback();
            this.audio.infoDialogShown = true;
            this.audio.clearPauseStatus();
            this.audio.showDialog(2);
        }
    }

    /**
     * Same outcome as ItemTrackInfoCallback given null TrackInfo, except that clearPauseStatus
     * runs before the fields are written and before pausePlayback, not after.
     */
    static final class ItemRunnable
        implements Runnable
    {
        final Audio472461 audio;
        final AudioItem item;

        ItemRunnable(Audio472461 audio, AudioItem item)
        {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void run()
        {
            this.audio.removeDialog(3);
            this.audio.endTrackInfoRequest();
            this.audio.clearPauseStatus();
            this.audio.infoTitle = this.item.title;
            this.audio.infoArtist = "";
            this.audio.infoAlbum = "";
            this.audio.infoYear = "";
            this.audio.infoComment = "";
            this.audio.infoDescription = this.item.description;
            this.audio.pausePlayback();
            this.audio.infoDialogShown = true;
            this.audio.showDialog(2);
        }
    }

    /**
     * Leaves the info fields and infoDialogShown untouched and shows no dialog 2.
     */
    static final class ErrorRunnable
        implements Runnable
    {
        final Audio472461 audio;

        ErrorRunnable(Audio472461 audio)
        {
            this.audio = audio;
        }

        @Override
        public final void run()
        {
            this.audio.removeDialog(3);
            Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
