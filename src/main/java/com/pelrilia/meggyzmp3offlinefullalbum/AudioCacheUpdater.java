/*
 * Runs as a foreground IntentService that handles only the SET_DOWNLOADED action. It uses the
 * registered map for AUDIO_CACHE_FILENAME, or else loads a fresh, unregistered one from the file.
 * It then sets KEY's path, mark and status, and writes the file unless cancelled. A missing file
 * is an IOException here, so it ends as ERROR rather than as a separate result.
 */
package com.pelrilia.meggyzmp3offlinefullalbum;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Records a download that belongs to another cache file (AUDIO_CACHE_FILENAME): takes that file's
 * map, registered or else read from the file, marks KEY as downloaded to PATH and writes the file.
 * Started as a foreground service. Broadcasts SAVED, ERROR or, when stopped before it is done,
 * CANCELLED, each with the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService {
    private static final int NOTIFICATION_ID = 3;

    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super(AudioCacheUpdater.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(NOTIFICATION_ID, AudioCacheSaver.notification(this));
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Other actions are dropped with no broadcast.
        if (intent == null || !"com.pelrilia.meggyzmp3offlinefullalbum.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.pelrilia.meggyzmp3offlinefullalbum.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.pelrilia.meggyzmp3offlinefullalbum.extra.KEY");
        String result;
        try {
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
            if (cacheMap == null) {
                // This map is never registered and has no listeners; it exists only to be written
                // back.
                cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                cacheMap.load(this, filename);
            }
            // Path and mark are set before the status, so a status listener told of DOWNLOADED
            // finds them in place.
            cacheMap.setPath(key, intent.getStringExtra("com.pelrilia.meggyzmp3offlinefullalbum.extra.PATH"));
            cacheMap.setMarked(key, true);
            cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
            // A registered map has already changed by now; cancelling only skips writing the file.
            if (cancelled) {
                result = "CANCELLED";
            } else {
                cacheMap.save(this, filename);
                result = "SAVED";
            }
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.pelrilia.meggyzmp3offlinefullalbum.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
