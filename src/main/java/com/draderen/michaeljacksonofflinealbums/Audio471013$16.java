package com.draderen.michaeljacksonofflinealbums;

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
    public final void onObjectAction (String objectReference, int action) {
        // Only actions -3 and -1 refer to an object
        switch (action) {
        case -3:
        case -1:
            audio.selectedObjectReference = objectReference;
            break;
        default:
            break;
        }
    }

}
