/*
 * Holds an immutable playlist and two helpers that produce one. PlaylistLoader reads and writes it
 * as a JSON object in the app's private files. PlaylistExpander builds its tracks from parallel
 * string arrays plus the folder and prefix fields. Both helpers keep a volatile state that another
 * thread may set to CANCELLED, and they check it before publishing their result. The
 * Playlist(PlaylistLoader, Context) constructor copies the fields of the loader's playlist.
 */
package com.pelrilia.meggyzmp3offlinefullalbum;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist: where its files are, the prefixes its tracks were built with, and its tracks.
 */
public class Playlist {
    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String type;

        Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    public final String id;
    public final String source;
    public final String folder;
    public final String titlePrefix;
    public final String fileNamePrefix;
    public final String typePrefix;
    public final List<Track> tracks;

    private Playlist(String id, String source, String folder, String titlePrefix,
                     String fileNamePrefix, String typePrefix, List<Track> tracks) {
        this.id = id;
        this.source = source;
        this.folder = folder;
        this.titlePrefix = titlePrefix;
        this.fileNamePrefix = fileNamePrefix;
        this.typePrefix = typePrefix;
        // The list is wrapped, not copied, so callers hand over a list they no longer change;
        // build passes a fresh copy, so later expansion doesn't show in a built playlist.
        this.tracks = Collections.unmodifiableList(tracks);
    }

    /**
     * Made from what the loader read.
     */
    public Playlist(PlaylistLoader loader, Context context) {
        // Needs loader.playlist set, either by a LOADED load or by the one-argument constructor;
        // otherwise the field reads throw NullPointerException.
        this(loader.playlist.id, loader.playlist.source, loader.playlist.folder,
                loader.playlist.titlePrefix, loader.playlist.fileNamePrefix,
                loader.playlist.typePrefix, loader.playlist.tracks);
    }

    /**
     * Reads a playlist from, and writes one to, the app's private files.
     */
    public static class PlaylistLoader {
        public enum LoadState { PENDING, RUNNING, LOADED, CANCELLED, FAILED }

        public volatile LoadState state = LoadState.PENDING;
        /**
         * The time the loaded playlist was saved, in wall-clock milliseconds.
         */
        public long loadedAt;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isFinished() {
            return state == LoadState.CANCELLED;
        }

        /**
         * Ends in state FAILED when the file holds no playlist, and keeps CANCELLED when the load
         * is cancelled while it runs.
         */
        public void load(Context context, String fileName) throws IOException {
            // Only PENDING moves to RUNNING, so a state set to CANCELLED beforehand is kept.
            if (state == LoadState.PENDING) {
                state = LoadState.RUNNING;
            }
            // A missing or unreadable file throws from here and leaves the state RUNNING, not
            // FAILED.
            String text = AudioCacheMap.readText(context.openFileInput(fileName));
            try {
                JSONObject json = new JSONObject(text);
                // Any missing key or wrong type throws JSONException and ends in FAILED, keeping
                // the earlier playlist.
                JSONArray items = json.getJSONArray("tracks");
                List<Track> tracks = new ArrayList<>();
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    tracks.add(new Track(item.getString("file"), item.getString("title"),
                            item.getString("description"), item.getString("type")));
                }
                Playlist loaded = new Playlist(json.getString("id"), json.getString("source"),
                        json.getString("folder"), json.getString("titlePrefix"),
                        json.getString("fileNamePrefix"), json.getString("typePrefix"), tracks);
                long savedAt = json.getLong("savedAt");
                // playlist, loadedAt and LOADED are set together, never apart.
                if (state != LoadState.CANCELLED) {
                    playlist = loaded;
                    loadedAt = savedAt;
                    state = LoadState.LOADED;
                }
            } catch (JSONException e) {
                state = LoadState.FAILED;
            }
        }

        public void save(Context context, String fileName) throws IOException {
            // Needs a playlist; the keys written here are those load reads back, plus savedAt
            // taken from the wall clock at write time.
            JSONObject json = new JSONObject();
            try {
                JSONArray tracks = new JSONArray();
                for (Track track : playlist.tracks) {
                    tracks.put(new JSONObject()
                            .put("file", track.file)
                            .put("title", track.title)
                            .put("description", track.description)
                            .put("type", track.type));
                }
                // org.json drops a key whose value is null, so a playlist with a null field saves
                // but then loads as FAILED.
                json.put("id", playlist.id)
                        .put("source", playlist.source)
                        .put("folder", playlist.folder)
                        .put("titlePrefix", playlist.titlePrefix)
                        .put("fileNamePrefix", playlist.fileNamePrefix)
                        .put("typePrefix", playlist.typePrefix)
                        .put("tracks", tracks)
                        .put("savedAt", System.currentTimeMillis());
            } catch (JSONException e) {
                throw new IOException(e);
            }
            // MODE_PRIVATE replaces the file's earlier content.
            try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                out.write(json.toString().getBytes("UTF-8"));
            }
        }
    }

    /**
     * Builds a playlist's tracks from its string arrays, one track per file.
     */
    public static class PlaylistExpander {
        public enum ExpanderState { PENDING, RUNNING, EXPANDED, CANCELLED }

        public volatile ExpanderState state = ExpanderState.PENDING;
        /**
         * folder and the prefixes must be set before expand; a null prefix is concatenated as the
         * text null, while a null folder leaves just the file name.
         */
        public String folder;
        public String titlePrefix;
        public String fileNamePrefix;
        public String typePrefix;
        private final String id;
        private final String source;
        private final List<Track> tracks = new ArrayList<>();

        public PlaylistExpander(String id, String source) {
            this.id = id;
            this.source = source;
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isFinished() {
            return state == ExpanderState.CANCELLED;
        }

        private static String at(String[] values, int index) {
            // Indexes past the end give an empty string: with 3 files and 2 titles, the third
            // title is titlePrefix alone.
            return index < values.length ? values[index] : "";
        }

        /**
         * Stops at the track it has reached when cancelled. Titles, descriptions and types that
         * the arrays lack are empty.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                                       String[] trackTypes) {
            if (state == ExpanderState.PENDING) {
                state = ExpanderState.RUNNING;
            }
            // isFinished is checked each round, so a cancel from another thread stops before the
            // next track, and tracks already added stay.
            for (int i = 0; i < files.length && !isFinished(); i++) {
                // With folder /music, fileNamePrefix cd1_ and file a.mp3, the path is
                // /music/cd1_a.mp3; titlePrefix Album plus title Intro gives AlbumIntro, as
                // nothing goes between them.
                tracks.add(new Track(new File(folder, fileNamePrefix + files[i]).getPath(),
                        titlePrefix + at(titles, i), at(descriptions, i),
                        typePrefix + at(trackTypes, i)));
            }
            if (!isFinished()) {
                state = ExpanderState.EXPANDED;
            }
            // Tracks accumulate, so a second expand appends to the first; returning this lets
            // build follow directly.
            return this;
        }

        public Playlist build() {
            return new Playlist(id, source, folder, titlePrefix, fileNamePrefix, typePrefix,
                    new ArrayList<>(tracks));
        }
    }
}
