/*
 * Forwards dialog results for one AudioItem to Audio472455.onDialogResult, and records the label
 * of the last positive or neutral button pressed.
 */
package com.draderen.michaeljacksonofflinealbums;

import android.app.Dialog;

final class Audio472455ResultListener implements DialogCallbacks.ResultListener {

	final AudioItem item;
	final Audio472455 audio;

	Audio472455ResultListener(final Audio472455 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(final DialogResult result) {
		this.audio.onDialogResult(this.item, result);
	}

	@Override
	public final void onObjectAction(final String buttonText, final int buttonId) {
		// Negative or other button ids leave lastButtonText untouched, so it keeps the earlier
		// label.
		if (buttonId == Dialog.BUTTON_POSITIVE 
				|| buttonId == Dialog.BUTTON_NEUTRAL) {
			this.audio.lastButtonText = buttonText;
		}
	}
}
