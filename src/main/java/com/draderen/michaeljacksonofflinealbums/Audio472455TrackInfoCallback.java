/*
 * Receives track info for one AudioItem, closes dialog 3, ends the request, copies the title,
 * artist, album and year into Audio472455's detail fields, pauses playback and opens dialog 2.
 */
package com.draderen.michaeljacksonofflinealbums;

final class Audio472455TrackInfoCallback implements TrackInfoCallback {

	final AudioItem item;
	final Audio472455 audio;

	Audio472455TrackInfoCallback(final Audio472455 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		this.audio.removeDialog(3);
		this.audio.endTrackInfoRequest();
		this.audio.detailTitle = this.item.title;
		// A null result blanks artist, album and year rather than keeping another item's values.
		if (trackInfo != null) {
			this.audio.detailArtist = trackInfo.artist;
			this.audio.detailAlbum = trackInfo.album;
			this.audio.detailYear = trackInfo.year;
		} else {
			this.audio.detailArtist = "";
			this.audio.detailAlbum = "";
			this.audio.detailYear = "";
		}
		// Comment is always blank and location is always the item URL, whatever the lookup
		// returned.
		this.audio.detailComment = "";
		this.audio.detailLocation = this.item.url;
		this.audio.pausePlayback();
		this.audio.showingTrackDetails = true;
		// Here clearPauseStatus runs after pausePlayback, the reverse of the order in
		// Audio472455ItemRunnable.
		this.audio.clearPauseStatus();
		this.audio.showDialog(2);
	}
}
