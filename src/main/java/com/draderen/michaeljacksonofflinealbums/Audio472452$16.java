package com.draderen.michaeljacksonofflinealbums;

final class Audio472452$16 implements DialogCallbacks.ResultListener {

    final Audio472452 audio;
    final AudioItem item;
    Audio472452$16 (Audio472452 audio, AudioItem item) {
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
