package com.draderen.michaeljacksonofflinealbums;

import android.content.DialogInterface;

/**
 * Dialog listener that hands the dialog result and the chosen item on to prepareMediaPlayer.
 */
final class Audio472459$16 implements DialogCallbacks.ResultListener {

	 final AudioItem item;
	 final Audio472459 audio;

	 Audio472459$16( final Audio472459 audio , AudioItem item ) {
		 this.audio = audio;
		 this.item = item;
	 }

	@Override
	public final void onResult( DialogResult result ) {
		audio.prepareMediaPlayer( item , result );
	}

	@Override
	public final void onObjectAction( String action , int buttonId ) {
		// Only the positive and neutral buttons record the action. Negative and unknown buttons
		// leave dialogAction unchanged.
		switch ( buttonId ) {
			 case DialogInterface.BUTTON_POSITIVE:
			 case DialogInterface.BUTTON_NEUTRAL:
				 audio.dialogAction = action;
				 break;
			 case DialogInterface.BUTTON_NEGATIVE:
				 break;
		}
	}

}
