/*
 * Runs as a foreground IntentService: onCreate posts the shared notification before any request is
 * handled. Then the worker thread looks up the map registered for FILENAME, writes it through
 * AudioCacheMap.save and broadcasts the result.
 */
package com.pelrilia.meggyzmp3offlinefullalbum;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to the app's private file of that name. Started as a
 * foreground service. Broadcasts SAVED, ERROR or, when stopped before it is done, CANCELLED, each
 * with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Differs from AudioCacheUpdater's 3, so both services can be in the foreground at once, each
     * with its own notification.
     */
    private static final int NOTIFICATION_ID = 2;

    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super(AudioCacheSaver.class.getSimpleName());
    }

    /**
     * The foreground notification of the services that write cache files, on the channel that
     * AudioCacheService creates.
     */
    static Notification notification(Context context) {
        // Ongoing, so the user can't swipe it away while the service runs.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOngoing(true)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(NOTIFICATION_ID, notification(this));
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.pelrilia.meggyzmp3offlinefullalbum.extra.FILENAME");
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        // ERROR stays the result when no map is registered or save throws.
        String result = "ERROR";
        // Checked only before writing; a save already under way runs to the end.
        if (cancelled) {
            result = "CANCELLED";
        } else if (cacheMap != null) {
            try {
                cacheMap.save(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent("com.pelrilia.meggyzmp3offlinefullalbum.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Only FILENAME is passed on, not the request's other extras.
        broadcast.putExtra("com.pelrilia.meggyzmp3offlinefullalbum.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
