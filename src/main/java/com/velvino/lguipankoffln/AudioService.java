package com.velvino.lguipankoffln;

/**
 * Stand-in for the app's player, which is not part of this code: it only keeps the playlist that
 * the playlist service hands it as the one to play. No playback.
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
