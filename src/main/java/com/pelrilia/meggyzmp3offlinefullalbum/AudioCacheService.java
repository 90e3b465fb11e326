/*
 * Keeps one audio cache map as the current one, starts downloads, loads and saves of cache files
 * by launching helper services, and reports each outcome as a local broadcast. Requests arrive
 * through onStartCommand actions or through direct calls on the bound instance. Results come back
 * to four receivers that onCreate registers on the LocalBroadcastManager; they update the map,
 * pendingUrls and activeDownloads, then rebroadcast under AudioCache action names. loadingFilename
 * and savingFilename stop a second load or save of the same file from starting while one runs.
 * lastChangeTime is compared with lastSaveTime to save the cache when the last active download
 * ends and on destroy.
 */
package com.pelrilia.meggyzmp3offlinefullalbum;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The receiver classes are inner classes, so they read and write this instance's fields directly;
 * LocalBroadcastManager delivers to them on the main thread, the same thread that runs the service
 * callbacks.
 */
public class AudioCacheService extends Service implements CacheListener {
    /**
     * Filename of the load that is running, or "" when none. loadCache will not start a second
     * load for this name, and the loader receiver ignores CANCELLED, FILE_NOT_FOUND and ERROR
     * results for any other name. It stays null until onCreate, which equals() comparisons treat
     * as "no load".
     */
    private String loadingFilename;
    /**
     * Filename of the save that is running, or "" when none. startSaver drops a request for this
     * same name rather than queueing it, and the saver receiver acts only on results whose
     * filename matches. A result from an older save is therefore ignored.
     */
    private String savingFilename;
    /**
     * URLs handed to FileDownloader, or reported DOWNLOADING, that have no terminal result yet.
     * The field is set back to null whenever it becomes empty, and isPending treats null as empty.
     * downloadItem returns true at once for a URL found here, so a repeated request starts no
     * second download and is not counted again in activeDownloads.
     */
    private Set<String> pendingUrls;
    /**
     * Counts calls to showForeground. Each terminal result for a pending request (SAVED,
     * CANCELLED, ERROR, DOWNLOADED), and each download request that starts no download, decrements
     * it, with a floor of 0. When it reaches 0 the cache is saved if changed and the service leaves
     * the foreground.
     */
    private int activeDownloads;
    /**
     * Set in onCreate. Every broadcast helper and receiver registration uses it, so none of them
     * may run before onCreate.
     */
    LocalBroadcastManager broadcaster;

    /**
     * Filename under which the current map is loaded and saved; "" until openCache. downloadItem
     * sends it with each request, and FileDownloaderReceiver compares the filename in each result
     * with it to decide whether the result belongs to this cache.
     */
    String currentFilename = "";

    /**
     * Both times start at 0. As long as no status change happens, hasUnsavedChanges stays false
     * and no save starts.
     */
    private long lastSaveTime;
    /**
     * Stamped by statusBroadcaster on each status change and by the loader receiver after a load
     * or merge.
     */
    private long lastChangeTime;
    /**
     * When the running save started: a SAVED result counts the changes up to then as saved.
     */
    private long saveStartTime;

    /**
     * Static, so registered maps outlive a service instance. It is created on the first
     * registration. A ConcurrentHashMap accepts neither null keys nor null values, which is why
     * registerCacheMap skips empty keys and removes the entry instead of storing null.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * All four receivers are created and registered in onCreate and unregistered and nulled in
     * onDestroy; the null checks there keep a receiver from being registered twice.
     */
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Given to every map this service makes current. A successful delete is rebroadcast as
     * DELETED; a failure becomes an ERROR broadcast whose message contains the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleteResult(String cacheKey, String toPath,
                                         boolean success) {
            if (success) {
                broadcastDeleted(cacheKey, toPath);
            } else {
                broadcastErrorMessage(cacheKey,
                        getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

    /**
     * Created together with the instance but with no status listener. onCreate keeps this map
     * unless it is null or AudioCacheMap.EMPTY, and then attaches statusBroadcaster to it.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);

    /**
     * Optional second receiver of status changes. statusBroadcaster calls it after the broadcast,
     * and only when it is non-null.
     */
    private StatusListener listener;

    /**
     * Installed as statusListener on each map the service makes current. Stamping lastChangeTime
     * here is what makes hasUnsavedChanges true, so any status change leads to a save once the
     * last download ends. The STATUS_CHANGE broadcast carries the enum constant's name, not its
     * ordinal.
     */
    private StatusListener statusBroadcaster = new StatusListener() {
        @Override
        public final void onStatusChanged(String cacheKey, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            Intent broadcast = new Intent();
            broadcast.setAction("com.pelrilia.meggyzmp3offlinefullalbum.AudioCache.broadcast.STATUS_CHANGE");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.pelrilia.meggyzmp3offlinefullalbum.extra.STATUS", status.name());
            broadcast.putExtra("com.pelrilia.meggyzmp3offlinefullalbum.extra.FILE", cacheKey);

            broadcaster.sendBroadcast(broadcast);

            if (listener != null) {
                listener.onStatusChanged(cacheKey, status);
            }
        }
    };

    /**
     * Built lazily and reused, so foreground and progress updates all change one notification.
     * Values set on it carry over into later build() calls until they are set again.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * Size argument for each new AudioCacheMap. It is static so that the field initializer above
     * can call it before the constructor runs.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Every call adds one to activeDownloads, including calls from downloadItem that end up
     * finding the item already cached or returning false, which take it back. The same
     * notification id is reused, so repeated calls update a single notification.
     */
    private void showForeground(Notification notification) {
        activeDownloads = activeDownloads + 1;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Registers the map under the key, or removes the key when the map is null; a null or empty
     * key does nothing. For example, registerCacheMap("a", m) followed by registerCacheMap("a",
     * null) leaves no entry for "a".
     */
    public static void registerCacheMap(String cacheKey, AudioCacheMap cacheMap) {
        if (cacheKey != null && cacheKey.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }

            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(cacheKey, cacheMap);
                }
                else {
                    cacheMaps.remove(cacheKey);
                }
            }
        }
    }

    /**
     * Writes the boolean "notfound_" + filename = true into the private preferences file
     * "AudioCacheService". apply() writes to disk asynchronously, and a null or empty filename
     * writes nothing.
     */
    private static void recordNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Registers the map under the filename before starting AudioCacheSaver, so
     * getCacheMap(filename) returns it while the save runs. saveStartTime is taken here so that
     * the SAVED result can mark changes up to this moment as saved. ContextCompat starts a
     * foreground service on API 26 and later and a plain service before that.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap) {

        if (filename != null && filename.length() > 0 && cacheMap != null && !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCacheMap(filename, cacheMap);
            intent.putExtra("com.pelrilia.meggyzmp3offlinefullalbum.extra.FILENAME", filename);
            savingFilename = filename;
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Returns null for a null or empty key, for an unregistered key, and before anything has been
     * registered at all.
     */
    public static AudioCacheMap getCacheMap(String cacheKey) {
        if (cacheKey != null && cacheKey.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(cacheKey);
        }
        else {
            return null;
        }
    }

    /**
     * Saves the current map under the given name, which need not equal currentFilename.
     */
    final void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * This setter and the two below forward to the current map. They do nothing once onDestroy has
     * set the map to null.
     */
    public final void setProgress2(String cacheKey, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(cacheKey, progress);
        }
    }

    public final void setProgressStatus(String cacheKey, int progress, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setProgressStatus(cacheKey, progress, status);
        }
    }

    public final void setStatus(String cacheKey, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(cacheKey, status);
        }
    }

    final void broadcastDownloaded(String fileUrl, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.pelrilia.meggyzmp3offlinefullalbum.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelrilia.meggyzmp3offlinefullalbum.extra.FROM_URI", fileUrl);
        intent.putExtra("com.pelrilia.meggyzmp3offlinefullalbum.extra.TO_PATH", filePath);

        broadcaster.sendBroadcast(intent);
    }

    /**
     * Example: lastChangeTime 1500 and lastSaveTime 1000 give true; equal times give false.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Saves under currentFilename; while that is still "" startSaver ignores the call, so nothing
     * is saved before openCache.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFilename, cacheMap);
        }
    }

    /**
     * Handles the results of AudioCacheUpdater, which FileDownloaderReceiver starts for downloads
     * that belong to another cache file.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.pelrilia.meggyzmp3offlinefullalbum.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.pelrilia.meggyzmp3offlinefullalbum.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.pelrilia.meggyzmp3offlinefullalbum.extra.PATH");

                    // The auto-play PendingIntent is fired whether or not the key is pending. A
                    // cancelled PendingIntent is ignored.
                    boolean autoPlay = intent.getBooleanExtra("com.pelrilia.meggyzmp3offlinefullalbum.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra("com.pelrilia.meggyzmp3offlinefullalbum.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException e) {

                            }
                        }
                    }

                    // The counter is decremented only for a pending key, because only
                    // downloadItem's showForeground raised it. A result for a key that is not
                    // pending is still rebroadcast as DOWNLOADED.
                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads = activeDownloads - 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // The save starts before stopForeground, while the service is still in
                            // the foreground.
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(key, path);
                    }
                }
            }

            else if ("com.pelrilia.meggyzmp3offlinefullalbum.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.pelrilia.meggyzmp3offlinefullalbum.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads = activeDownloads - 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            else if ("com.pelrilia.meggyzmp3offlinefullalbum.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.pelrilia.meggyzmp3offlinefullalbum.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads = activeDownloads - 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * ERROR broadcast with a message. broadcastError below sends the same action with an empty
     * FILE and no message.
     */
    final void broadcastErrorMessage(String filename, String message) {
        Intent intent = new Intent();
        intent.setAction("com.pelrilia.meggyzmp3offlinefullalbum.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelrilia.meggyzmp3offlinefullalbum.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.pelrilia.meggyzmp3offlinefullalbum.extra.FILE", filename);

        broadcaster.sendBroadcast(intent);
    }

    /**
     * Sent when downloadItem finds the file already on disk, in place of DOWNLOADED.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.pelrilia.meggyzmp3offlinefullalbum.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelrilia.meggyzmp3offlinefullalbum.extra.FROM_URI", fromUri);
        intent.putExtra("com.pelrilia.meggyzmp3offlinefullalbum.extra.TO_PATH", toPath);

        broadcaster.sendBroadcast(intent);
    }

    /**
     * The channel id "audio_cache" matches the channel that onCreate creates on API 26 and later.
     * The notification is ongoing and alerts only once, so progress updates do not sound again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false)
            ;
        }
        return notificationBuilder;
    }

    /**
     * ArraySet ignores duplicates, so adding a URL that is already pending changes nothing.
     */
    private void addPendingUrl(String url) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(url);
    }

    /**
     * Plain download: existing files are kept, with no auto-play.
     */
    public final boolean download(String fileUrl) {
        return downloadItem(fileUrl, false, false, null);
    }

    /**
     * Returns true when the URL is already pending, already cached with its file on disk, or
     * handed to FileDownloader. It returns false for a null or empty URL, a null map, or no
     * network. Trace for an offline request for a URL not in the map: showForeground raises
     * activeDownloads from 0 to 1, the network check fails, the tail drops the counter back to 0,
     * saves if needed, leaves the foreground and returns false.
     */
    public final boolean downloadItem(String fileUrl, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
        if (isPending(fileUrl)) {
            return true;
        }

        // The service enters the foreground before any check, so the notification appears even for
        // requests that return early below; those leave it again when no other download runs.
        showForeground(getNotificationBuilder().setContentText("").build());

        if (cacheMap != null && fileUrl != null && fileUrl.length() > 0) {
            // With overwrite set, or when the map has the entry but the file is gone from disk,
            // the code falls through and downloads again.
            if (!overwrite && cacheMap.exists(fileUrl)) {
                String filePath = cacheMap.getFilePath(fileUrl);
                File file = new File(filePath);
                if (file.exists()) {
                    cacheMap.setStatus(fileUrl, CacheItem.Status.READY);
                    broadcastAlreadyInCache(fileUrl, filePath);
                    // The download is not needed, so the count that showForeground added is taken
                    // back here.
                    activeDownloads = activeDownloads - 1;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                    return true;
                }
            }

            // Offline, the item's status is left unchanged and control drops to the failure tail.
            if (NetworkUtils.isNetworkAvailable()) {
                cacheMap.setStatus(fileUrl, CacheItem.Status.QUEUED);
                // The cache directory is created before FileDownloader starts, and mkdirs()'s
                // result is not checked.
                File folder = new File(cacheMap.getDirectory());
                folder.mkdirs();
                String toPath = cacheMap.getDownloadPath(fileUrl);
                // The path is stored in the map first; TO_PATH is then read back through
                // getFilePath.
                cacheMap.setPath(fileUrl, toPath);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.pelrilia.meggyzmp3offlinefullalbum.extra.FROM_URI", fileUrl);
                intent.putExtra("com.pelrilia.meggyzmp3offlinefullalbum.extra.TO_PATH", cacheMap.getFilePath(fileUrl));
                intent.putExtra("com.pelrilia.meggyzmp3offlinefullalbum.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.pelrilia.meggyzmp3offlinefullalbum.extra.AUTOPLAY", autoPlay);
                // FileDownloaderReceiver reads this same extra from the result broadcasts to
                // decide whether a result belongs to the current cache.
                intent.putExtra("com.pelrilia.meggyzmp3offlinefullalbum.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.pelrilia.meggyzmp3offlinefullalbum.extra.TIMESTAMP", System.currentTimeMillis());

                if (autoPlayIntent != null) {
                    intent.putExtra("com.pelrilia.meggyzmp3offlinefullalbum.extra.AUTOPLAY_INTENT", autoPlayIntent);
                }
                intent.putExtra("com.pelrilia.meggyzmp3offlinefullalbum.extra.OVERWRITE", overwrite);
                ArrayList<String> mimeTypes = new ArrayList<>();
                mimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.pelrilia.meggyzmp3offlinefullalbum.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);

                // The URL becomes pending only after the downloader has been started, so an
                // earlier return leaves it out of pendingUrls.
                startService(intent);
                addPendingUrl(fileUrl);
                return true;
            }
        }
        // Failure tail: the request started no download, so the count that showForeground added is
        // undone.
        activeDownloads = activeDownloads - 1;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
        return false;
    }

    /**
     * Returns "" when there is no map, for example after onDestroy.
     */
    public final String getCacheDirectory() {
        if (cacheMap != null) {
            return cacheMap.getDirectory();
        }
        else {
            return "";
        }
    }
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.pelrilia.meggyzmp3offlinefullalbum.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelrilia.meggyzmp3offlinefullalbum.extra.FROM_URI", fromUri);
        intent.putExtra("com.pelrilia.meggyzmp3offlinefullalbum.extra.TO_PATH", toPath);

        broadcaster.sendBroadcast(intent);
    }

    /**
     * Starts AudioCacheLoader unless a load for the same name is running; a null or empty name
     * does nothing. Clearing a matching queuedFilename keeps the saver receiver from loading the
     * same file a second time.
     */
    final void loadCache(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.pelrilia.meggyzmp3offlinefullalbum.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);
            if (filename.equals(queuedFilename)) {
                queuedFilename = "";
            }
        }
    }

    public final void markItem(String cacheKey, boolean marked) {
        if (cacheMap != null) {
            cacheMap.setMarked(cacheKey, marked);
        }
    }

    /**
     * Returns true whenever the map has the key and the network is available, even when the path
     * is empty or the delete later fails. The outcome arrives later as a DELETED or ERROR
     * broadcast. Without network, or for an unknown key, it returns false.
     */
    public final boolean deleteItem(final String key) {
        if (cacheMap != null && key != null && key.length() > 0) {
            if (NetworkUtils.isNetworkAvailable()) {
                if (cacheMap.exists(key)) {
                    final String path = cacheMap.getFilePath(key);
                    if (path != null && path.length() > 0) {
                        File file = new File(path);
                        if (file.exists()) {
                            // The callback clears the mark and resets the status to READY only
                            // after the file is really gone.
                            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public final void onResult(boolean success) {
                                    if (success) {
                                        cacheMap.setMarked(key, false);
                                        cacheMap.setStatus(key, CacheItem.Status.READY);
                                        broadcastDeleted(key, path);
                                    } else {
                                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            }).execute(path);
                        }
                        else {
                            // The file is already missing, so the item is reset directly and no
                            // DELETED broadcast is sent.
                            cacheMap.setMarked(key, false);
                            cacheMap.setStatus(key, CacheItem.Status.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * With no map the result is CacheItem.empty(), never null.
     */
    public final CacheItem getItem(String cacheKey) {
        if (cacheMap != null) {
            return cacheMap.getItem(cacheKey);
        }

        return CacheItem.empty();
    }

    /**
     * With no map this returns false, as does hasFile below.
     */
    public final boolean contains(String key) {
        if (cacheMap != null) {
            return cacheMap.contains(key);
        }
        return false;
    }

    public final boolean hasFile(String key) {
        if (cacheMap != null) {
            return cacheMap.exists(key);
        }
        else {
            return false;
        }
    }

    /**
     * Makes the cache map registered for the given filename the current one. If none is
     * registered, a new map is created, registered and loaded from the file.
     */
    final void openCache(String newFilename, boolean mergeWithExisting) {
        // Example: with map A current and map B registered under "b", openCache("b", true) merges
        // A's items into B and makes B current, with currentFilename "b". If "b" is not
        // registered, a new empty map becomes current at once and mergeWithExisting is ignored;
        // its items arrive only when the load started here finishes.
        AudioCacheMap cacheMap = getCacheMap(newFilename);
        if (cacheMap == null) {
            this.cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
            this.cacheMap.statusListener = statusBroadcaster;
            registerCacheMap(newFilename, this.cacheMap);
            loadCache(newFilename);
        }
        else {
            // The listeners are attached before the map becomes current, so its later changes are
            // broadcast and stamped.
            cacheMap.deleteListener = deleteListener;
            cacheMap.statusListener = statusBroadcaster;
            if (mergeWithExisting && this.cacheMap != null && cacheMap != this.cacheMap) {
                cacheMap.mergeFrom(this.cacheMap);
            }
            this.cacheMap = cacheMap;
        }
        currentFilename = newFilename;
    }

    public final String getItemPath(String cacheKey) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(cacheKey);
        }
        else {
            return "";
        }
    }

    public final String getItemName(String cacheKey) {
        if (cacheMap != null) {
            return cacheMap.getFileName(cacheKey);
        }
        else {
            return "";
        }
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.pelrilia.meggyzmp3offlinefullalbum.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelrilia.meggyzmp3offlinefullalbum.extra.FILENAME", filename);

        broadcaster.sendBroadcast(intent);
    }

    /**
     * Filename waiting for the running save to end. Each saver result loads it and then sets it
     * back to "", and loadCache clears it when that load starts.
     */
    private String queuedFilename = "";

    /**
     * Merges the current cache map into the one registered under the given filename and makes
     * that map the current one. The file is then deleted from disk, marked as not found and
     * unregistered.
     */
    private boolean mergeAndDelete(String filename) {
        // Returns false when the filename is empty, is the current name, or has no registered map.
        // Example: current "a" with map A, and "b" registered as map B: A is merged into B, B
        // becomes current and is registered under "a", the file "b" is deleted, "notfound_b" is
        // recorded and "b" is unregistered.
        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
            AudioCacheMap otherCacheMap = getCacheMap(filename);
            if (otherCacheMap != null) {
                otherCacheMap.deleteListener = deleteListener;
                otherCacheMap.statusListener = statusBroadcaster;
                if (otherCacheMap != cacheMap && cacheMap != null) {
                    otherCacheMap.mergeFrom(cacheMap);
                }
                cacheMap = otherCacheMap;

                // This replaces the map registered under the current name, so later saves of
                // currentFilename write the merged map.
                registerCacheMap(currentFilename, cacheMap);

                // getFileStreamPath names a file in the app's private files directory; the
                // delete's result is not checked.
                File file = getFileStreamPath(filename);
                String path = file.getAbsolutePath();
                if (file.exists()) {
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onResult(boolean success) {
                            // Nothing to do
                        }
                    }).execute(path);
                }
                recordNotFound(this, filename);
                registerCacheMap(filename, null);
                return true;
            }
        }
        return false;
    }

    /**
     * Handles AudioCacheLoader results. Only LOADED changes which map is current, and only for the
     * current filename or a merge.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.pelrilia.meggyzmp3offlinefullalbum.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.pelrilia.meggyzmp3offlinefullalbum.extra.FILENAME");

                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.pelrilia.meggyzmp3offlinefullalbum.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // Merge the current items into the loaded cache and drop its file.
                        if (mergeAndDelete(filename)) {
                            // Stamping lastChangeTime makes hasUnsavedChanges true, so the merged
                            // items are saved with the next save.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else if (filename.equals(currentFilename)) {
                        // Open the loaded cache and merge the current items into it.
                        openCache(filename, true);
                        if (filename.equals(queuedFilename)) {
                            queuedFilename = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                    // A merge, or another file than the current cache, ends that file's load too.
                    if (filename.equals(loadingFilename)) {
                        loadingFilename = "";
                    }
                }
            }

            else if ("com.pelrilia.meggyzmp3offlinefullalbum.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.pelrilia.meggyzmp3offlinefullalbum.extra.FILENAME");

                // Results for a name that is not the running load are ignored.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }

            else if ("com.pelrilia.meggyzmp3offlinefullalbum.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.pelrilia.meggyzmp3offlinefullalbum.extra.FILENAME");

                boolean mergeAndDelete = intent.getBooleanExtra("com.pelrilia.meggyzmp3offlinefullalbum.extra.MERGE_AND_DELETE", false);
                // For a merge, a missing file is not an error: it is only recorded in preferences,
                // and no broadcast is sent.
                if (mergeAndDelete) {
                    // Record that there was nothing to load
                    recordNotFound(AudioCacheService.this, filename);
                    if (filename != null && filename.equals(loadingFilename)) {
                        loadingFilename = "";
                    }
                }
                else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }

            else if ("com.pelrilia.meggyzmp3offlinefullalbum.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.pelrilia.meggyzmp3offlinefullalbum.extra.FILENAME");

                boolean mergeAndDelete = intent.getBooleanExtra("com.pelrilia.meggyzmp3offlinefullalbum.extra.MERGE_AND_DELETE", false);
                // An ERROR during a merge clears the running load quietly; otherwise an ERROR
                // broadcast goes out.
                if (!mergeAndDelete && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
                else if (filename != null && filename.equals(loadingFilename)) {
                    loadingFilename = "";
                }
            }
        }
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.pelrilia.meggyzmp3offlinefullalbum.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelrilia.meggyzmp3offlinefullalbum.extra.FILENAME", filename);

        broadcaster.sendBroadcast(intent);
    }

    /**
     * Carries an empty FILE and no ERROR_MESSAGE extra.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.pelrilia.meggyzmp3offlinefullalbum.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelrilia.meggyzmp3offlinefullalbum.extra.FILE", "");

        broadcaster.sendBroadcast(intent);
    }

    /**
     * Null-safe: a null URL or a null set gives false.
     */
    final boolean isPending(String fileUrl) {
        return pendingUrls != null && fileUrl != null && pendingUrls.contains(fileUrl);
    }

    /**
     * Whatever the outcome, a result for the running save clears savingFilename and then loads any
     * queued filename.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.pelrilia.meggyzmp3offlinefullalbum.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.pelrilia.meggyzmp3offlinefullalbum.extra.FILENAME");

                if (filename != null && filename.equals(savingFilename)) {
                    // lastSaveTime is the time the save was started, so changes made while it ran
                    // still count as unsaved.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }

            else if ("com.pelrilia.meggyzmp3offlinefullalbum.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.pelrilia.meggyzmp3offlinefullalbum.extra.FILENAME");

                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }

            else if ("com.pelrilia.meggyzmp3offlinefullalbum.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.pelrilia.meggyzmp3offlinefullalbum.extra.FILENAME");

                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.pelrilia.meggyzmp3offlinefullalbum.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelrilia.meggyzmp3offlinefullalbum.extra.FILENAME", filename);

        broadcaster.sendBroadcast(intent);
    }

    /**
     * forThisCache is true when the result carries the current filename. Otherwise a result is
     * still applied to the current map when that map contains the URL.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.pelrilia.meggyzmp3offlinefullalbum.extra.AUDIO_CACHE_FILENAME");
            boolean forThisCache = filename != null && filename.equals(currentFilename);

            if ("com.pelrilia.meggyzmp3offlinefullalbum.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.pelrilia.meggyzmp3offlinefullalbum.extra.FROM_URI");
                // The URL is added to pendingUrls here as well, so a request made while the
                // download runs returns early in downloadItem.
                if (fromUri != null && fromUri.length() > 0 && ((forThisCache) || (cacheMap.contains(fromUri)))) {
                    String toPath = intent.getStringExtra("com.pelrilia.meggyzmp3offlinefullalbum.extra.TO_PATH");
                    cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    addPendingUrl(fromUri);
                    broadcastDownloading(fromUri, toPath);
                }
            }

            // A plain if rather than else if; it cannot match together with DOWNLOADING because
            // the action is a single value.
            if ("com.pelrilia.meggyzmp3offlinefullalbum.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.pelrilia.meggyzmp3offlinefullalbum.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (forThisCache || cacheMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.pelrilia.meggyzmp3offlinefullalbum.extra.TO_PATH");
                        // The item is marked as well as set to DOWNLOADED; deleteItem clears this
                        // mark again.
                        cacheMap.setMarked(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                        boolean autoPlay = intent.getBooleanExtra("com.pelrilia.meggyzmp3offlinefullalbum.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.pelrilia.meggyzmp3offlinefullalbum.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException e) {

                                }
                            }
                        }

                        // Computed before the URL is removed below, because isPending would be
                        // false after the removal.
                        boolean processingRequest = forThisCache || isPending(fromUri);

                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (processingRequest) {
                            activeDownloads = activeDownloads - 1;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A result for another cache file is forwarded even when the current map also
                    // contains the URL, and it is forwarded whether or not the branch above ran.
                    if (!forThisCache) {
                        // For another cache file, let AudioCacheUpdater record the download
                        String path = intent.getStringExtra("com.pelrilia.meggyzmp3offlinefullalbum.extra.TO_PATH");

                        // Forwarded only when the filename and path, like the key, are non-empty.
                        if (filename != null && !filename.isEmpty() && path != null && !path.isEmpty()) {
                            Intent updateIntent = new Intent(
                                    "com.pelrilia.meggyzmp3offlinefullalbum.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, // android.net.Uri
                                    getApplicationContext(),
                                    AudioCacheUpdater.class);
                            if (intent != null) {
                                // All extras of the result, including AUTOPLAY and
                                // AUTOPLAY_INTENT, are copied first; the three puts below then set
                                // the update's own keys.
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.pelrilia.meggyzmp3offlinefullalbum.extra.AUDIO_CACHE_FILENAME", filename);
                            updateIntent.putExtra("com.pelrilia.meggyzmp3offlinefullalbum.extra.KEY", fromUri);
                            updateIntent.putExtra("com.pelrilia.meggyzmp3offlinefullalbum.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }

            else if ("com.pelrilia.meggyzmp3offlinefullalbum.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.pelrilia.meggyzmp3offlinefullalbum.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && ((forThisCache) || (cacheMap.contains(fromUri)))) {
                    long progress = intent.getLongExtra("com.pelrilia.meggyzmp3offlinefullalbum.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.pelrilia.meggyzmp3offlinefullalbum.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.pelrilia.meggyzmp3offlinefullalbum.extra.TO_PATH");

                    // Show only the file name: after the last '/', or else after the last '\'
                    String displayName = "";
                    if (toPath != null) {
                        int offset = toPath.lastIndexOf('/');
                        if (offset < 0) {
                            offset = toPath.lastIndexOf('\\');
                        }
                        if (offset >= 0) {
                            displayName = toPath.substring(offset + 1);
                        } else {
                            displayName = toPath;
                        }
                    }

                    Notification notification = getNotificationBuilder()
                            .setContentText(displayName)
                            .setProgress((int) total, (int) progress, false)
                            .build();

                    // Same id as startForeground, so this replaces the foreground notification
                    // instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            else if ("com.pelrilia.meggyzmp3offlinefullalbum.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.pelrilia.meggyzmp3offlinefullalbum.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && ((forThisCache) || (cacheMap.contains(fromUri)))) {

                    // The status is set for every matching result, but the counter changes only
                    // when this service made or tracks the request.
                    cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);

                    boolean processingRequest = forThisCache || isPending(fromUri);
                    if (processingRequest) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads = activeDownloads - 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            else if ("com.pelrilia.meggyzmp3offlinefullalbum.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.pelrilia.meggyzmp3offlinefullalbum.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && ((forThisCache) || (cacheMap.contains(fromUri)))) {

                    cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);

                    String errorMessage = intent.getStringExtra("com.pelrilia.meggyzmp3offlinefullalbum.extra.ERROR_MESSAGE");
                    // A non-empty message from the downloader is passed on with the URL as FILE;
                    // otherwise the generic error is sent, with an empty FILE.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.pelrilia.meggyzmp3offlinefullalbum.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.pelrilia.meggyzmp3offlinefullalbum.extra.ERROR_MESSAGE", errorMessage);
                        errorIntent.putExtra("com.pelrilia.meggyzmp3offlinefullalbum.extra.FILE", fromUri);
                        broadcaster.sendBroadcast(errorIntent);
                    }
                    else {
                        broadcastError();
                    }

                    boolean processingRequest = forThisCache || isPending(fromUri);
                    if (processingRequest) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads = activeDownloads - 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.pelrilia.meggyzmp3offlinefullalbum.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelrilia.meggyzmp3offlinefullalbum.extra.FROM_URI", fromUri);
        intent.putExtra("com.pelrilia.meggyzmp3offlinefullalbum.extra.TO_PATH", toPath);

        broadcaster.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder wraps this instance on each bind, so clients call its public methods
        // directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Ask for onRebind() when clients bind again
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Obtained first, because each receiver registration below and every broadcast uses it.
        broadcaster = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // On API 26 and later, a foreground notification needs its channel to exist. The channel
        // is created here, before any startForeground call, with low importance, hidden on the
        // lock screen, and with no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);

            notificationChannel.setLockscreenVisibility(NotificationCompat.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }


        // Replaces a missing map or the shared EMPTY map so that status changes have a real map to
        // report from.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
        }
        cacheMap.statusListener = statusBroadcaster;

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelrilia.meggyzmp3offlinefullalbum.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.pelrilia.meggyzmp3offlinefullalbum.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.pelrilia.meggyzmp3offlinefullalbum.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.pelrilia.meggyzmp3offlinefullalbum.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.pelrilia.meggyzmp3offlinefullalbum.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcaster.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelrilia.meggyzmp3offlinefullalbum.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.pelrilia.meggyzmp3offlinefullalbum.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.pelrilia.meggyzmp3offlinefullalbum.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcaster.registerReceiver(saverReceiver, filter);
                // Resetting savingFilename and, below, loadingFilename means no save or load
                // counts as running for this instance at the start.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelrilia.meggyzmp3offlinefullalbum.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.pelrilia.meggyzmp3offlinefullalbum.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.pelrilia.meggyzmp3offlinefullalbum.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.pelrilia.meggyzmp3offlinefullalbum.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcaster.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelrilia.meggyzmp3offlinefullalbum.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.pelrilia.meggyzmp3offlinefullalbum.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.pelrilia.meggyzmp3offlinefullalbum.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcaster.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // The receivers are removed before the final save, so this instance does not see that
        // save's result.
        if (downloaderReceiver != null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFilename before saveIfChanged keeps startSaver from skipping the save
            // of the current file.
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // After this save starts, the listeners are detached and cacheMap is nulled, so the
        // setters and getters become no-ops. A map registered in cacheMaps stays registered.
        saveIfChanged();
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * Dispatches on the intent's action string. START and SET_ITEM do nothing beyond starting the
     * service. START_NOT_STICKY means the system does not recreate the service after killing it
     * unless new start requests are pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.pelrilia.meggyzmp3offlinefullalbum.AudioCache.action.START")) {

        }
        else if (action.equals("com.pelrilia.meggyzmp3offlinefullalbum.AudioCache.action.SAVE_CACHE")) {

            String filename = intent.getStringExtra("com.pelrilia.meggyzmp3offlinefullalbum.extra.FILENAME");
            // A missing or empty FILENAME falls back to the current name. Example: with
            // currentFilename "a", SAVE_CACHE without extras saves "a".
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.pelrilia.meggyzmp3offlinefullalbum.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save is skipped unless a change has been stamped since
            // the last completed save started.
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(filename);
            }
        }
        else if (action.equals("com.pelrilia.meggyzmp3offlinefullalbum.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.pelrilia.meggyzmp3offlinefullalbum.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            loadCache(filename);
        }
        else if (action.equals("com.pelrilia.meggyzmp3offlinefullalbum.AudioCache.action.SET_ITEM")) {

        }
        else if (action.equals("com.pelrilia.meggyzmp3offlinefullalbum.AudioCache.action.DOWNLOAD")) {
            String fileUrl = intent.getStringExtra("com.pelrilia.meggyzmp3offlinefullalbum.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.pelrilia.meggyzmp3offlinefullalbum.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.pelrilia.meggyzmp3offlinefullalbum.extra.AUTOPLAY", false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.pelrilia.meggyzmp3offlinefullalbum.extra.AUTOPLAY_INTENT");
            // The boolean result is discarded; the outcome is reported only through broadcasts.
            downloadItem(fileUrl, overwrite, autoPlay, autoPlayIntent);
        }
        else if (action.equals("com.pelrilia.meggyzmp3offlinefullalbum.AudioCache.action.DELETE")) {
            String fileUrl = intent.getStringExtra("com.pelrilia.meggyzmp3offlinefullalbum.extra.FROM_URI");
            // Without network or with an unknown URL nothing happens, and no broadcast is sent.
            deleteItem(fileUrl);
        }
        return START_NOT_STICKY;
    }
}
