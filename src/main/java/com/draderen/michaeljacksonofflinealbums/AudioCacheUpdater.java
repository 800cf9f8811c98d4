package com.draderen.michaeljacksonofflinealbums;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/**
 * Records a finished download in a cache file other than the current one (SET_DOWNLOADED): the map
 * registered under that name, or else the file's entries, gets the key's path and is saved. It
 * answers SAVED, ERROR or CANCELLED with the request's extras, among them KEY, PATH, AUTOPLAY and
 * AUTOPLAY_INTENT. AudioCacheService starts it as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.enterForeground(this, R.id.audio_updater_notification);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is dropped without an answer.
        if (!"com.example.michaeljacksonofflinealbums.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        final String filename =
            intent.getStringExtra("com.example.michaeljacksonofflinealbums.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.example.michaeljacksonofflinealbums.extra.KEY");
        final String path = intent.getStringExtra("com.example.michaeljacksonofflinealbums.extra.PATH");
        String result;
        try {
            // A registered map is updated in place so memory and file agree. Otherwise the file's
            // entries are loaded, and a missing file means an empty map.
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                map = new AudioCacheMap(null);
                try {
                    map.load(this, filename);
                } catch (FileNotFoundException e) {
                    // A new cache file starts empty
                }
            }
            // Path and downloaded are set before the status, so a status listener sees the
            // complete entry.
            map.setPath(key, path);
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            map.save(this, filename);
            result = cancelled ? "CANCELLED" : "SAVED";
        } catch (Exception e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent reply = new Intent("com.example.michaeljacksonofflinealbums.AudioCacheUpdater.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras are copied, so the receiver gets KEY, PATH, AUTOPLAY and
        // AUTOPLAY_INTENT back.
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
