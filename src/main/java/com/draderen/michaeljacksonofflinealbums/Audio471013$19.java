package com.draderen.michaeljacksonofflinealbums;

import android.widget.Toast;

final class Audio471013$19 implements Runnable {

    final Audio471013 audio;
    Audio471013$19 (Audio471013 audio) {
        this.audio = audio;
    }

    @Override
    public final void run () {
        // This only removes dialog 3. Unlike the success paths, it does not pause the service or
        // show dialog 2.
        audio.removeDialog (3);
        Toast.makeText (audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show ();
    }

}
