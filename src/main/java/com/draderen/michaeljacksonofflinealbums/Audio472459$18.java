package com.draderen.michaeljacksonofflinealbums;

/**
 * Fallback that opens the player with only the item's title and description when no track info is
 * used.
 */
final class Audio472459$18 implements Runnable {

	 final AudioItem item;
	 final Audio472459 audio;

	Audio472459$18( final Audio472459 audio , AudioItem item ) {
		 this.audio = audio;
		 this.item = item;
	 }

	@Override
	public final void run() {
		audio.removeDialog( 3 );

		audio.stopLoadingTrackInfo();

		// Here the dialog is prepared before the fields are set, unlike Audio472459$17.
		audio.preparePlayerDialog();

		 audio.trackTitle = item.title;
		 audio.trackArtist = "";
		 audio.trackAlbum = "";
		 audio.trackYear = "";
		 audio.trackComment = "";
		 audio.trackDescription = item.description;

		 audio.updateTrackInfo();

		 audio.trackInfoReady = true;
		 audio.showDialog( 2 );
	}

}
