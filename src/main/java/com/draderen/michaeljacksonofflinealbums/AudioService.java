package com.draderen.michaeljacksonofflinealbums;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays a cached track with MediaPlayer and pauses it. PLAY names the track by its address and the
 * cache file of its album, so that it can also be sent as the autoplay intent of a download that
 * has not yet finished. The playlist managers hand it each playlist they load or expand.
 */
public class AudioService extends Service {

    static final String ACTION_PLAY = "com.draderen.michaeljacksonofflinealbums.AudioService.action.PLAY";
    static final String ACTION_PAUSE = "com.draderen.michaeljacksonofflinealbums.AudioService.action.PAUSE";
    static final String EXTRA_FROM_URI = "com.example.michaeljacksonofflinealbums.extra.FROM_URI";
    static final String EXTRA_AUDIO_CACHE_FILENAME =
        "com.example.michaeljacksonofflinealbums.extra.AUDIO_CACHE_FILENAME";

    /** The playlist last loaded or expanded by a playlist manager. */
    static volatile Playlist playlist;

    private MediaPlayer player;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With START_NOT_STICKY the service is not restarted with a null intent.
        final String action = intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            AudioCacheMap cache = AudioCacheService.getCacheMap(
                intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
            // If no map is registered for the cache file name, PLAY does nothing.
            if (cache != null) {
                play(cache.getPath(intent.getStringExtra(EXTRA_FROM_URI)));
            }
        } else if (ACTION_PAUSE.equals(action)) {
            if (player != null && player.isPlaying()) {
                player.pause();
            }
        }
        return START_NOT_STICKY;
    }

    private void play(String path) {
        // The previous player is released first, so only one track plays and its resources are
        // freed.
        if (player != null) {
            player.release();
        }
        player = new MediaPlayer();
        try {
            player.setDataSource(path);
            player.prepare();
            player.start();
        } catch (IOException e) {
            e.printStackTrace();
            // A failed player is released and cleared, so PAUSE and onDestroy skip it.
            player.release();
            player = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }

    @Override
    public void onDestroy() {
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }
}
