/*
 * Dialog callback tied to one audio item. onObjectAction copies the dialog text to Audio472457
 * only for the neutral or positive button, and onResult passes the item and the result to
 * handleDialogResult.
 */
package com.draderen.michaeljacksonofflinealbums;

import android.content.DialogInterface;

final class AudioItemResultListener
        implements DialogCallbacks.ResultListener {

    final Audio472457 audio;

    final AudioItem item;

    AudioItemResultListener(Audio472457 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onObjectAction(String text, int buttonId) {
        // Any other button leaves the previously stored dialogText unchanged.
        switch (buttonId) {
            case DialogInterface.BUTTON_NEUTRAL:
            case DialogInterface.BUTTON_POSITIVE:
                this.audio.dialogText = text;
                break;
        }
    }

    @Override
    public final void onResult(DialogResult dlgResult) {
        this.audio.handleDialogResult(this.item, dlgResult);
    }
}
