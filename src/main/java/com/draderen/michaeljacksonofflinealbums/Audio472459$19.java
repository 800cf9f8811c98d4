package com.draderen.michaeljacksonofflinealbums;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and reports by toast that track info could not be loaded. No player dialog is
 * shown.
 */
final class Audio472459$19 implements Runnable {

	 final Audio472459 audio;

	Audio472459$19( final Audio472459 audio ) {
		 this.audio = audio;
	 }

	@Override
	public final void run() {
		audio.removeDialog( 3 );
		Toast.makeText( audio , R.string.unable_to_get_track_info , Toast.LENGTH_LONG ).show();
	}

}
