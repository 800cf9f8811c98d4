/*
 * Runnable that closes dialog 3 on the held Audio472455 instance, then shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.draderen.michaeljacksonofflinealbums;

import android.widget.Toast;

final class Audio472455ErrorRunnable implements Runnable {

	final Audio472455 audio;

    Audio472455ErrorRunnable(final Audio472455 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		Toast.makeText(
				this.audio, 
				R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG)
				.show();
	}
}
