/*
 * Runs on the IntentService worker thread, one request at a time. It takes the map already
 * registered for the file, or else a fresh one of the default size, and reads the file's items
 * into it. A fresh map is registered only when the load was not cancelled, and the outcome goes
 * out as a local broadcast whose action ends in the result name.
 */
package com.pelrilia.meggyzmp3offlinefullalbum;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Fills the map registered under FILENAME, or a new one that it then registers, from the app's
 * private file of that name. Broadcasts LOADED, FILE_NOT_FOUND, ERROR or, when stopped before it
 * is done, CANCELLED, each with the request's extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {
    /**
     * Set in onDestroy on the main thread and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super(AudioCacheLoader.class.getSimpleName());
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
        String result;
        try {
            AudioCacheMap registered = AudioCacheService.getCacheMap(filename);
            AudioCacheMap cacheMap = registered != null ? registered
                    : new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            cacheMap.load(this, filename);
            // A registered map has already taken the file's items by now; cancelling only keeps a
            // fresh map from being registered.
            if (cancelled) {
                result = "CANCELLED";
            } else {
                if (registered == null) {
                    AudioCacheService.registerCacheMap(filename, cacheMap);
                }
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.pelrilia.meggyzmp3offlinefullalbum.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
