package com.draderen.michaeljacksonofflinealbums;

/**
 * Fills the detail fields from the fetched track info, then shows the details dialog.
 */
final class Audio472455TrackInfoCallback implements TrackInfoCallback {

	final AudioItem item;
	final Audio472455 audio;

	Audio472455TrackInfoCallback(final Audio472455 cl, final AudioItem request) {
		this.audio = cl;
		this.item = request;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		this.audio.removeDialog(3);
		Audio472455.access$5300(this.audio);
		this.audio.detailTitle = this.item.title;
		if (trackInfo != null) {
			this.audio.detailArtist = trackInfo.artist;
			this.audio.detailAlbum = trackInfo.album;
			this.audio.detailYear = trackInfo.year;
		} else {
			// With no track info, the fields are blanked so values from an earlier track are not
			// shown.
			this.audio.detailArtist = "";
			this.audio.detailAlbum = "";
			this.audio.detailYear = "";
		}
		this.audio.detailComment = "";
		this.audio.detailLocation = this.item.url;
		Audio472455.access$5100(this.audio);
		this.audio.showingTrackDetails = true;
		Audio472455.access$5500(this.audio);
		this.audio.showDialog(2);
	}
}
