/*
 * Runnable that closes dialog 3, cancels any pending track-info request, and fills the Audio472457
 * comment fields from one item before showing dialog 2. Artist, album, genre and body are set to
 * empty strings; only the title and URL come from the item.
 */
package com.draderen.michaeljacksonofflinealbums;

final class AudioItemRunnable
        implements Runnable {

    final Audio472457 audio;

    final AudioItem item;

    AudioItemRunnable(Audio472457 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.cancelTrackInfoRequest();
        this.audio.prepareCommentDialog();
        this.audio.commentTitle = this.item.title;
        this.audio.commentArtist = "";
        this.audio.commentAlbum = "";
        this.audio.commentGenre = "";
        this.audio.commentBody = "";
        this.audio.commentUrl = this.item.url;
        this.audio.updateCommentFields();
        // Marked pending before showDialog so the dialog opens with its fields already set.
        this.audio.commentPending = true;
        this.audio.showDialog(2);
    }
}
