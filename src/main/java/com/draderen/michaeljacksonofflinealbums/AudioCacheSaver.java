package com.draderen.michaeljacksonofflinealbums;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under a cache file's name to that file, and answers SAVED, ERROR or
 * CANCELLED with the file name. AudioCacheService starts it as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Enters the foreground, as a service started with startForegroundService must, on the
     * channel that AudioCacheService creates.
     */
    static void enterForeground(Service service, int notificationId) {
        service.startForeground(notificationId,
            new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called on every start, before the work is queued, so the foreground state is entered as
        // soon as the service starts.
        enterForeground(this, R.id.audio_saver_notification);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.example.michaeljacksonofflinealbums.extra.FILENAME");
        final AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // ERROR is the default, so both a missing registered map and a failed save answer ERROR.
        String result = "ERROR";
        if (map != null) {
            try {
                map.save(this, filename);
                // CANCELLED only says onDestroy ran during the save. The file has been written all
                // the same.
                result = cancelled ? "CANCELLED" : "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent reply = new Intent("com.example.michaeljacksonofflinealbums.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.example.michaeljacksonofflinealbums.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
