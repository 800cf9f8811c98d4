package com.draderen.michaeljacksonofflinealbums;

final class Audio472452$18 implements Runnable {

    final Audio472452 audio;
    final AudioItem item;
    Audio472452$18 (Audio472452 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run () {
        // This shows the track info dialog using only the item's own title and description. All
        // the other fields are cleared.
        audio.removeDialog (3);
        audio.releaseProgressDialog ();
        audio.dismissPauseStatus ();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoGenre = "";
        audio.trackInfoComment = "";
        audio.trackInfoDescription = item.description;
        audio.pauseService ();
        audio.showingTrackInfo = true;
        audio.showDialog (2);
    }

}
