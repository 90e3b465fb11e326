/*
 * Drives the playlist manager service through Host the way an app would. Intents start its save,
 * load, expand and cancel actions, and the tests wait for its local broadcasts. They then check
 * the status that getStatus reports and the playlist it shares with AudioService.
 */
package com.pelrilia.meggyzmp3offlinefullalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String EXTRA = "com.pelrilia.meggyzmp3offlinefullalbum.PlaylistManager.extra.";
    /**
     * One platform string array is used for all four expansion resources, so every track field
     * comes from one array whose length and last entry the test reads back.
     */
    private static final int ARRAY = android.R.array.emailAddressTypes;

    private Host host;

    @Before
    public void setUp() {
        host = new Host(Audioplayer_1612511367_6e6c969bff_PlaylistManager.getPrefix() + "broadcast.",
                "PLAYLIST_NOT_LOADED", "PLAYLIST_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR");
        // Both playlists are static and outlive a test, so each test starts with neither set.
        Audioplayer_1612511367_6e6c969bff_PlaylistManager.setCurrentPlaylist(null);
        AudioService.playlist = null;
    }

    @After
    public void tearDown() {
        host.close();
    }

    private Intent action(String name) {
        // An explicit component, which Host.start needs to find and create the service class.
        return new Intent("com.pelrilia.meggyzmp3offlinefullalbum.Audioplayer_1612511367_6e6c969bff.PlaylistManager.action."
                + name, null, host.app, Audioplayer_1612511367_6e6c969bff_PlaylistManager.class);
    }

    private Intent expand() {
        return action("EXPAND").putExtra(EXTRA + "FILES_RES_ID", ARRAY).putExtra(EXTRA + "TITLES_RES_ID", ARRAY)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", ARRAY).putExtra(EXTRA + "TRACK_TYPES_RES_ID", ARRAY);
    }

    private PlaylistStatus status() {
        return Audioplayer_1612511367_6e6c969bff_PlaylistManager.getStatus(host.app);
    }

    private String awaitStatus(String action) {
        return host.await(action).getStringExtra(EXTRA + "STATUS");
    }

    /**
     * A two-track playlist with every expander field set, so a save and load round trip can
     * compare each of them.
     */
    private static Playlist album() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("album", "https://music.test/album");
        expander.folder = "/music";
        expander.titlePrefix = "Album: ";
        expander.fileNamePrefix = "a-";
        expander.typePrefix = "audio/";
        return expander.expand(new String[] {"1.mp3", "2.mp3"}, new String[] {"One", "Two"},
                new String[] {"first", "second"}, new String[] {"mpeg", "ogg"}).build();
    }

    private void save(Playlist playlist, String file) {
        Audioplayer_1612511367_6e6c969bff_PlaylistManager.setCurrentPlaylist(playlist);
        host.start(action("SAVE").putExtra(EXTRA + "FILENAME", file));
        // Waits for the saved broadcast and checks that it names the file that was written.
        assertEquals(file, host.await("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
    }

    private void load(String file) {
        // Only starts the load; callers await its outcome themselves.
        host.start(Audioplayer_1612511367_6e6c969bff_PlaylistManager.createLoadIntent(host.app, file));
    }

    @Test
    public void saveWritesTheCurrentPlaylist() {
        save(album(), "album.json");
        assertEquals(PlaylistStatus.SAVED, status());
        assertTrue(host.app.getFileStreamPath("album.json").length() > 0);

        // With no current playlist there is nothing to save, which must be reported both as an
        // ERROR broadcast and by getStatus.
        Audioplayer_1612511367_6e6c969bff_PlaylistManager.setCurrentPlaylist(null);
        host.start(action("SAVE").putExtra(EXTRA + "FILENAME", "none.json"));
        assertEquals("ERROR_SAVING", awaitStatus("ERROR"));
        assertEquals(PlaylistStatus.ERROR_SAVING, status());
    }

    @Test
    public void loadBringsTheSavedPlaylistBackWhole() {
        Playlist album = album();
        save(album, "album.json");
        // Cleared, so the playlist read below can only have come from the file.
        Audioplayer_1612511367_6e6c969bff_PlaylistManager.setCurrentPlaylist(null);

        load("album.json");
        assertEquals("album", host.await("PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist loaded = Audioplayer_1612511367_6e6c969bff_PlaylistManager.getCurrentPlaylist();
        // The loaded playlist is handed to AudioService as the same instance.
        assertSame(loaded, AudioService.playlist);
        assertEquals(PlaylistStatus.FRESH, status());
        // Joining the fields into one string compares all of them in a single assertion, in the
        // same order on both sides.
        assertEquals(album.id + album.source + album.folder + album.titlePrefix + album.fileNamePrefix + album.typePrefix,
                loaded.id + loaded.source + loaded.folder + loaded.titlePrefix + loaded.fileNamePrefix + loaded.typePrefix);
        assertEquals(album.tracks.size(), loaded.tracks.size());
        for (int i = 0; i < album.tracks.size(); i++) {
            Playlist.Track saved = album.tracks.get(i);
            Playlist.Track track = loaded.tracks.get(i);
            assertEquals(saved.file + saved.title + saved.description + saved.type,
                    track.file + track.title + track.description + track.type);
        }
    }

    @Test
    public void loadReportsMissingUnnamedAndStaleFiles() throws InterruptedException {
        load("missing.json");
        assertEquals("NOT_FOUND", awaitStatus("PLAYLIST_NOT_LOADED"));
        // An empty file name is reported as a loading error, not as a missing file.
        load("");
        assertEquals("ERROR_LOADING", awaitStatus("ERROR"));

        save(album(), "old.json");
        // The file is at least 20 ms old when loaded with a 10 ms maximum age, so it must be
        // reported stale rather than loaded.
        Thread.sleep(20);
        host.start(Audioplayer_1612511367_6e6c969bff_PlaylistManager.createLoadIntent(host.app, "old.json")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
        assertEquals("STALE", awaitStatus("PLAYLIST_NOT_LOADED"));
    }

    @Test
    public void expandBuildsOneTrackPerFileAndSavesIfAsked() {
        // Expansion works on the current playlist, so one is loaded first; its folder and prefixes
        // shape the expanded tracks.
        save(album(), "album.json");
        load("album.json");
        host.await("PLAYLIST_LOADED");
        String[] names = host.app.getResources().getStringArray(ARRAY);

        host.start(expand());
        assertEquals("album", host.await("PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.EXPANDED, status());
        Playlist expanded = Audioplayer_1612511367_6e6c969bff_PlaylistManager.getCurrentPlaylist();
        assertSame(expanded, AudioService.playlist);
        assertEquals(names.length, expanded.tracks.size());
        Playlist.Track last = expanded.tracks.get(names.length - 1);
        String name = names[names.length - 1];
        // For a last entry n the expected track is the file a-n in /music, title "Album: n",
        // description n and type audio/n: the loaded playlist's folder and prefixes applied to one
        // array entry.
        assertEquals(new File("/music", "a-" + name).getPath(), last.file);
        assertEquals("Album: " + name, last.title);
        assertEquals(name, last.description);
        assertEquals("audio/" + name, last.type);

        // Asked to save after expanding, the service must send both the expanded broadcast and a
        // saved one naming the given file.
        host.start(expand().putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true).putExtra(EXTRA + "FILENAME", "expanded.json"));
        host.await("PLAYLIST_EXPANDED");
        assertEquals("expanded.json", host.await("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));

        Audioplayer_1612511367_6e6c969bff_PlaylistManager.setCurrentPlaylist(null);
        host.start(expand());
        assertEquals("ERROR_EXPANDING", awaitStatus("ERROR"));
    }

    @Test
    public void cancelEndsTheRunningLoadAndTheQueuedExpansion() throws IOException, InterruptedException {
        save(album(), "album.json");
        File held = host.app.getFileStreamPath("held.json");
        // reading a named pipe waits until the test writes to it
        assertEquals(0, new ProcessBuilder("mkfifo", held.getPath()).start().waitFor());
        // The load blocks reading the pipe, and the expansion started next waits behind it.
        load("held.json");
        host.start(expand());
        // Waits until the load is underway; the checks after it show that neither a save nor the
        // expansion has begun.
        host.waitFor(() -> Audioplayer_1612511367_6e6c969bff_PlaylistManager.isLoading(host.app));
        assertFalse(Audioplayer_1612511367_6e6c969bff_PlaylistManager.isSaving(host.app));
        assertFalse(Audioplayer_1612511367_6e6c969bff_PlaylistManager.isExpanding(host.app));

        host.start(action("CANCEL"));
        // Writing a saved playlist into the pipe lets the blocked read finish after the cancel, so
        // the load must still end as cancelled.
        Files.write(held.toPath(), Files.readAllBytes(host.app.getFileStreamPath("album.json").toPath()));
        // The load is reported cancelled before the queued expansion.
        assertEquals("CANCELLED_LOADING", awaitStatus("ERROR"));
        assertEquals("CANCELLED_EXPANDING", awaitStatus("ERROR"));
        // A save afterwards still works, and no broadcast is left over: neither a loaded nor an
        // expanded one followed the cancels.
        host.start(action("SAVE").putExtra(EXTRA + "FILENAME", "after.json"));
        host.await("PLAYLIST_SAVED");
        assertTrue(host.broadcasts.isEmpty());
    }
}
