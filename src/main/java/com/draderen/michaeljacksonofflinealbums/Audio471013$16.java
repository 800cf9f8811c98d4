package com.draderen.michaeljacksonofflinealbums;

import android.content.DialogInterface;

final class Audio471013$16 implements DialogCallbacks.ResultListener {

    final Audio471013 audio;
    final AudioItem item;
    Audio471013$16 (Audio471013 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult (DialogResult result) {
        audio.onTrackInfoAlertDialogAction (item, result);
    }

    @Override
    public final void onObjectAction (String objectReference, int button) {
        // Only the neutral and positive buttons refer to an object
        switch (button) {
        case DialogInterface.BUTTON_NEUTRAL:
        case DialogInterface.BUTTON_POSITIVE:
            audio.selectedObjectReference = objectReference;
            break;
        default:
            break;
        }
    }

}
