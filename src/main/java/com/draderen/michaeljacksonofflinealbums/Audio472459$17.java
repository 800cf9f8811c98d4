package com.draderen.michaeljacksonofflinealbums;

/**
 * Called when track info arrives; fills the track fields, then replaces dialog 3 with dialog 2.
 */
final class Audio472459$17 implements TrackInfoCallback {

	 final AudioItem item;
	 final Audio472459 audio;

	Audio472459$17( final Audio472459 audio , AudioItem item ) {
		 this.audio = audio;
		 this.item = item;
	 }

	@Override
	public final void onTrackInfo( TrackInfo trackInfo ) {
		 audio.removeDialog( 3 );

		 audio.stopLoadingTrackInfo();

		 audio.trackTitle = item.title;
		 // A null result still opens the player, with artist, album and year left empty.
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

		 audio.updateTrackInfo();

		 // Set before preparePlayerDialog and showDialog, which may rely on the track fields being
		 // ready.
		 audio.trackInfoReady = true;
		 audio.preparePlayerDialog();
		 audio.showDialog( 2 );
	}

}
