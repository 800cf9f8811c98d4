/*
 * Callback for the track-info request on one audio item. It closes dialog 3, cancels the request,
 * and fills the Audio472457 comment fields before showing dialog 2. The title and URL always come
 * from the item, the body is cleared, and a null trackInfo leaves artist, album and genre as empty
 * strings.
 */
package com.draderen.michaeljacksonofflinealbums;

final class AudioItemTrackInfoCallback
        implements TrackInfoCallback {

    final Audio472457 audio;

    final AudioItem item;

    AudioItemTrackInfoCallback(Audio472457 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        this.audio.cancelTrackInfoRequest();
        this.audio.commentTitle = this.item.title;
        if (trackInfo != null) {
            this.audio.commentArtist = trackInfo.artist;
            this.audio.commentAlbum = trackInfo.album;
            this.audio.commentGenre = trackInfo.genre;
        } else {
            this.audio.commentArtist = "";
            this.audio.commentAlbum = "";
            this.audio.commentGenre = "";
        }
        this.audio.commentBody = "";
        this.audio.commentUrl = this.item.url;
        this.audio.updateCommentFields();
        this.audio.commentPending = true;
        // Unlike AudioItemRunnable, this prepares the dialog after the fields are set and just
        // before showing it.
        this.audio.prepareCommentDialog();
        this.audio.showDialog(2);
    }
}
