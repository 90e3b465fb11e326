/*
 * Holds the latest playlist in a volatile static field, which a load or an expansion replaces,
 * whichever reports last.
 */
package com.pelrilia.meggyzmp3offlinefullalbum;

/**
 * The player's side of the playlists: it keeps the playlist it is told of for playback.
 */
public class AudioService {
    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
