package com.draderen.michaeljacksonofflinealbums;

/**
 * Shows the details dialog with only the title and address, leaving the other fields blank.
 */
final class Audio472455ItemRunnable implements Runnable {

	final AudioItem item;
	final Audio472455 audio;

	Audio472455ItemRunnable(final Audio472455 cl, final AudioItem item) {
		this.audio = cl;
		this.item = item;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		Audio472455.access$5300(this.audio);
		Audio472455.access$5500(this.audio);
		this.audio.detailTitle = this.item.title;
		this.audio.detailArtist = "";
		this.audio.detailAlbum = "";
		this.audio.detailYear = "";
		this.audio.detailComment = "";
		this.audio.detailLocation = this.item.url;
		Audio472455.access$5100(this.audio);
		this.audio.showingTrackDetails = true;
		this.audio.showDialog(2);
	}
}
