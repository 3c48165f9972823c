package com.mivorio.dev571588.app662278;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the playlists. The playlist managers hand it each playlist they load or expand through
 * the static hooks, on their worker threads, whether the service is running or not.
 */
public class AudioService extends Service {
    /** The playlist a manager last loaded from its saved file. */
    static volatile Playlist loadedPlaylist;

    static void onPlaylistLoaded(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Gets the playlist that was expanded, not the result: a loaded copy of that list is then out
     * of date.
     */
    static void onPlaylistExpanded(Playlist playlist) {
        if (playlist != null && playlist.isSameAs(loadedPlaylist)) {
            loadedPlaylist = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
