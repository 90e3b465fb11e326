/*
 * Drives AudioCacheService under Robolectric against a local HTTP server. The server's handler
 * counts requests and can stall a download until the release latch opens. Each test starts the
 * service, acts through its methods or action intents, and checks the broadcasts, the files
 * written and the items. saveAndForget and restartService unregister a saved map and restart the
 * service, so a later load must come from the file.
 */
package com.pelrilia.meggyzmp3offlinefullalbum;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String EXTRA = "com.pelrilia.meggyzmp3offlinefullalbum.extra.";
    /**
     * Static and refilled in setUp; (byte) i wraps every 256, so the content varies and a
     * byte-for-byte comparison catches misplaced buffers.
     */
    private static final byte[] SONG = new byte[100000];

    /**
     * Counts every request the server gets, so a test can prove that no fetch happened.
     */
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * Holds back the second half of slow.mp3; tests open it to let the download finish, and
     * tearDown opens it so no handler is left waiting.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private Host host;
    private AudioCacheService service;

    @Before
    public void setUp() throws IOException {
        for (int i = 0; i < SONG.length; i++) {
            SONG[i] = (byte) i;
        }
        // missing.mp3: 404; page.mp3: an HTML page; slow.mp3: half the song, then waits; else the song
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            if (path.endsWith("missing.mp3")) {
                exchange.sendResponseHeaders(404, -1);
            } else if (path.endsWith("page.mp3")) {
                exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                exchange.sendResponseHeaders(200, 6);
                exchange.getResponseBody().write("<html>".getBytes(StandardCharsets.UTF_8));
            } else {
                boolean slow = path.endsWith("slow.mp3");
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                exchange.sendResponseHeaders(200, SONG.length);
                OutputStream body = exchange.getResponseBody();
                // slow.mp3 sends half and flushes, so the client sees progress before the wait.
                body.write(SONG, 0, slow ? SONG.length / 2 : SONG.length);
                if (slow) {
                    body.flush();
                    try {
                        release.await(10, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        return;
                    }
                    body.write(SONG, SONG.length / 2, SONG.length / 2);
                }
            }
            exchange.close();
        });
        server.start();
        // Listens for the AudioCache broadcasts with these suffixes, so await can return them.
        host = new Host("com.pelrilia.meggyzmp3offlinefullalbum.AudioCache.broadcast.", "DOWNLOADING",
                "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED", "LOADED", "STATUS_CHANGE");
        service = host.start(action("START"));
    }

    @After
    public void tearDown() {
        // Opened first so a stalled handler finishes before the server stops.
        release.countDown();
        host.close();
        server.stop(0);
    }

    private Intent action(String name) {
        return new Intent("com.pelrilia.meggyzmp3offlinefullalbum.AudioCache.action." + name, null,
                host.app, AudioCacheService.class);
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private String download(String url) {
        assertTrue(service.download(url));
        // The downloaded path comes back in the broadcast's TO_PATH extra.
        return host.await("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
    }

    private String readPrivate(String filename) throws IOException {
        return new String(Files.readAllBytes(host.app.getFileStreamPath(filename).toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Saves the service's items to the file, then forgets the map, as a new process would.
     */
    private void saveAndForget(String filename) {
        host.start(action("SAVE_CACHE").putExtra(EXTRA + "FILENAME", filename));
        assertEquals(filename, host.await("SAVED").getStringExtra(EXTRA + "FILENAME"));
        // Registering null drops the map, so only the file keeps the items.
        AudioCacheService.registerCacheMap(filename, null);
    }

    private void restartService() {
        host.stop(AudioCacheService.class);
        service = host.start(action("START"));
    }

    @Test
    public void bindingHandsTheStartedServiceToTheClient() {
        // onBind hands back a ServiceBinder holding the very instance host.start returned.
        ServiceBinder<?> binder = (ServiceBinder<?>) service.onBind(action("START"));
        assertSame(service, binder.getService());
    }

    @Test
    public void downloadFetchesMarksAutoplaysAndSavesTheOpenCache() throws IOException {
        service.openCache("download.cache", false);
        host.await("ERROR"); // never saved
        PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("test.PLAY"),
                PendingIntent.FLAG_IMMUTABLE);
        String url = url("slow.mp3");
        host.start(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url)
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));

        assertEquals(url, host.await("DOWNLOADING").getStringExtra(EXTRA + "FROM_URI"));
        NotificationManager notifications = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // Half the song has arrived while the rest is held back, so the notification shows the
        // full length as its maximum and some progress.
        host.waitFor(() -> {
            Notification progress = shadowOf(notifications).getNotification(R.id.audio_download_notification);
            return progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX) == SONG.length
                    && progress.extras.getInt(Notification.EXTRA_PROGRESS) > 0;
        });
        release.countDown();
        String path = host.await("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
        // Downloads go to the cache directory under the URL's last segment.
        assertEquals(new File(service.getCacheDirectory(), "slow.mp3").getPath(), path);
        assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.hasFile(url));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(url).status);
        // The autoplay PendingIntent has been sent, as the first broadcast the app recorded.
        assertEquals("test.PLAY", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
        // With a cache open, the finished download also leads to a save of it.
        assertEquals("download.cache", host.await("SAVED").getStringExtra(EXTRA + "FILENAME"));
        String saved = readPrivate("download.cache");
        assertTrue(saved.contains("slow.mp3") && saved.contains("DOWNLOADED"));
    }

    @Test
    public void aCachedUrlIsFetchedAgainOnlyToOverwriteAndBadAnswersLeaveNoFile() {
        String url = url("song.mp3");
        // The first download makes the one request counted below.
        String path = download(url);
        assertTrue(service.download(url));
        assertEquals(path, host.await("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        // requests that start no download leave the foreground again
        assertTrue(shadowOf(service).isForegroundStopped());
        // An empty URL is refused with false.
        assertFalse(service.download(""));
        assertTrue(shadowOf(service).isForegroundStopped());
        // unmarked, but the file is there: the downloader keeps it and fetches nothing
        service.markItem(url, false);
        assertEquals(path, download(url));
        // Still 1: the second call found the file and made no request.
        assertEquals(1, requests.get());
        // Fetching again reaches the server, so the count goes to 2 and the same path is reused.
        assertTrue(service.downloadItem(url, true, false, null));
        assertEquals(path, host.await("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(2, requests.get());

        // A 404 and an HTML answer both end in ERROR without leaving a file.
        for (String name : new String[] {"missing.mp3", "page.mp3"}) {
            assertTrue(service.download(url(name)));
            host.await("ERROR");
            assertEquals(CacheItem.Status.ERROR, service.getItem(url(name)).status);
            assertFalse(new File(service.getItemPath(url(name))).exists());
        }
    }

    @Test
    public void stoppingTheDownloaderCancelsTheDownload() {
        String url = url("slow.mp3");
        assertTrue(service.download(url));
        host.await("DOWNLOADING");
        // Stopping calls onDestroy, which sets the cancelled flag; releasing the second half lets
        // the loop see it, delete the partial file and report CANCELLED.
        host.stop(FileDownloader.class);
        release.countDown();
        host.waitFor(() -> service.getItem(url).status == CacheItem.Status.CANCELLED);
        assertFalse(new File(service.getItemPath(url)).exists());
    }

    @Test
    public void deleteRemovesTheFileOrReportsWhyNot() throws IOException {
        String url = url("song.mp3");
        String path = download(url);
        host.start(action("DELETE").putExtra(EXTRA + "FROM_URI", url));
        // DELETED carries the path of the removed file.
        assertEquals(path, host.await("DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.hasFile(url));

        String locked = url("locked.mp3");
        File lockedFile = new File(download(locked));
        // a directory that is not empty can't be deleted
        assertTrue(lockedFile.delete() && lockedFile.mkdir() && new File(lockedFile, "inside").createNewFile());
        // File.delete fails on the non-empty directory, so the item stays marked and ERROR carries
        // the formatted message.
        assertTrue(service.deleteItem(locked));
        assertEquals(host.app.getString(R.string.unable_to_delete_file, lockedFile.getPath()),
                host.await("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertTrue(service.hasFile(locked));
    }

    @Test
    public void saveCacheWritesOnlyWhenChangedIfAsked() throws IOException {
        // The first save writes, and its file holds the QUEUED status just set.
        service.setStatus("key", CacheItem.Status.QUEUED);
        Intent save = action("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved.cache")
                .putExtra(EXTRA + "ONLY_IF_CHANGED", true);
        host.start(save);
        assertEquals("saved.cache", host.await("SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(readPrivate("saved.cache").contains("QUEUED"));

        // Nothing changed since the last save, so no further service is started.
        host.start(save);
        assertNull(shadowOf(host.app).peekNextStartedService());
    }

    @Test
    public void openCacheAndLoadCacheBringTheSavedItemsBack() {
        service.openCache("never.cache", false);
        host.await("ERROR");
        String url = url("song.mp3");
        String path = download(url);
        saveAndForget("library.cache");
        restartService();

        // The map was unregistered, so openCache must read library.cache from disk.
        service.openCache("library.cache", false);
        assertEquals("library.cache", host.await("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.hasFile(url));
        assertEquals(path, service.getItemPath(url));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(url).status);

        // Without FILENAME the request loads the open cache.
        host.start(action("LOAD_CACHE"));
        assertEquals("library.cache", host.await("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.hasFile(url));

        // a file that is not the open cache loads again each time it is asked for
        saveAndForget("copy.cache");
        // A second listener, for AudioCacheLoader's own broadcasts, counts the loads of
        // copy.cache.
        Host loader = new Host("com.pelrilia.meggyzmp3offlinefullalbum.AudioCacheLoader.broadcast.", "LOADED");
        Intent loadCopy = action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "copy.cache");
        host.start(loadCopy);
        // The second start loads again, so two LOADED broadcasts arrive.
        host.waitFor(() -> loader.broadcasts.size() == 1);
        host.start(loadCopy);
        host.waitFor(() -> loader.broadcasts.size() == 2);
        loader.close();
    }

    @Test
    public void mergeAndDeleteMovesTheCurrentItemsIntoTheLoadedCache() {
        // old is saved to old.cache and forgotten; new lives only in the restarted service's map.
        service.markItem("old", true);
        saveAndForget("old.cache");
        restartService();
        service.markItem("new", true);

        // The loader is started directly with MERGE_AND_DELETE; afterwards both items must be
        // present and old.cache gone.
        host.app.startService(new Intent(host.app, AudioCacheLoader.class)
                .putExtra(EXTRA + "FILENAME", "old.cache").putExtra(EXTRA + "MERGE_AND_DELETE", true));
        // The loader's broadcast keeps FILENAME from the request, since it copies all extras.
        assertEquals("old.cache", host.await("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.hasFile("old"));
        assertTrue(service.hasFile("new"));
        host.waitFor(() -> !host.app.getFileStreamPath("old.cache").exists());
    }

    @Test
    public void aDownloadForAnotherCacheIsRecordedInThatFile() {
        saveAndForget("other.cache");
        String url = url("song.mp3");
        // The path is chosen here; the downloader takes it from TO_PATH as given.
        File path = new File(service.getCacheDirectory(), "song.mp3");
        host.app.startService(new Intent(host.app, FileDownloader.class)
                .putExtra(EXTRA + "FROM_URI", url).putExtra(EXTRA + "TO_PATH", path.getPath())
                .putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "other.cache"));

        assertEquals(path.getPath(), host.await("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        // The record goes only to other.cache, not into the service's open map, until that file is
        // opened.
        assertFalse(service.contains(url));
        service.openCache("other.cache", false);
        host.await("LOADED");
        assertTrue(service.hasFile(url));
        // The loaded item keeps the path given to the downloader.
        assertEquals(path.getPath(), service.getItemPath(url));
    }

    @Test
    public void boundClientReadsAndSetsItemsAndTheMapDropsItsLeastRecentlyUsed() {
        String url = url("song.mp3");
        String path = download(url);
        // The item name is the last part of its path.
        assertEquals("song.mp3", service.getItemName(url));
        assertEquals(new File(service.getCacheDirectory(), "song.mp3").getPath(), service.getItemPath(url));
        // Asking for a missing key's path doesn't create it, as contains shows next.
        assertEquals("", service.getItemPath("none"));
        assertFalse(service.contains("none"));

        // Cleared so that only the status broadcasts sent below are counted.
        host.broadcasts.clear();
        service.setStatus("key", CacheItem.Status.QUEUED);
        // Progress alone sends no status broadcast, so only QUEUED and DOWNLOADING arrive.
        service.setProgress2("key", 40);
        service.setProgressStatus("key", 60, CacheItem.Status.DOWNLOADING);
        // Running the main looper delivers the pending broadcasts before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> statuses = new ArrayList<>();
        for (Intent intent : host.broadcasts) {
            statuses.add(intent.getStringExtra(EXTRA + "STATUS"));
        }
        assertEquals(List.of("QUEUED", "DOWNLOADING"), statuses);
        // setProgressStatus left progress at 60.
        assertEquals(60, service.getItem("key").progress);
        assertFalse(service.hasFile("key"));
        service.markItem("key", true);
        // Marking alone makes hasFile true, with no file downloaded.
        assertTrue(service.hasFile("key"));

        // With n as the default size, the map would hold the URL, key and key1 to key n-1, which
        // is n+1 entries. The URL was used least recently, so it is evicted and, being marked, its
        // file is deleted.
        for (int i = 1; i < AudioCacheService.defaultCacheSize(); i++) {
            service.markItem("key" + i, true);
        }
        assertEquals(path, host.await("DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.contains(url));
        // key was used after the URL, so it survives the eviction.
        assertTrue(service.contains("key"));
    }
}
