package com.draderen.michaeljacksonofflinealbums;

final class Audio472452$17 implements TrackInfoCallback {

    final Audio472452 audio;
    final AudioItem item;
    Audio472452$17 (Audio472452 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo (TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown. A null trackInfo still shows the dialog,
        // with blank artist, album and genre.
        audio.removeDialog (3);
        audio.releaseProgressDialog ();
        audio.trackInfoTitle = item.title;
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
        audio.pauseService ();
        audio.showingTrackInfo = true;
        audio.dismissPauseStatus ();
        audio.showDialog (2);
    }

}
