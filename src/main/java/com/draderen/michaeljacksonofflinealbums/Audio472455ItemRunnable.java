/*
 * Ends the pending track-info request, closes dialog 3 and fills the detail fields from the
 * AudioItem before opening dialog 2.
 */
package com.draderen.michaeljacksonofflinealbums;

/**
 * Shows the details dialog with only the title and address, leaving the other fields blank.
 */
final class Audio472455ItemRunnable implements Runnable {

	final AudioItem item;
	final Audio472455 audio;

	Audio472455ItemRunnable(final Audio472455 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		this.audio.endTrackInfoRequest();
		this.audio.clearPauseStatus();
		this.audio.detailTitle = this.item.title;
		this.audio.detailArtist = "";
		this.audio.detailAlbum = "";
		this.audio.detailYear = "";
		this.audio.detailComment = "";
		this.audio.detailLocation = this.item.url;
		// Playback is paused and showingTrackDetails set before showDialog(2), so both are in
		// place when dialog 2 opens.
		this.audio.pausePlayback();
		this.audio.showingTrackDetails = true;
		this.audio.showDialog(2);
	}
}
