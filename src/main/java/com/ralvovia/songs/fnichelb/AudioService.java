/*
 * Keeps, in a static field, the last playlist the playlist manager passed in; loading and
 * expanding both simply replace it.
 */
package com.ralvovia.songs.fnichelb;

/**
 * Stand-in for the app's audio player, which is not part of this project: the playlist manager
 * hands it each playlist it loads or expands, and it keeps the last one.
 */
public class AudioService {
    static Playlist playlist;

    static void onPlaylistLoaded(Playlist playlist) {
        AudioService.playlist = playlist;
    }

    static void onPlaylistExpanded(Playlist playlist) {
        AudioService.playlist = playlist;
    }
}
