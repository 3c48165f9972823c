package com.mivorio.dev571588.app662278;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's playback preferences, kept in the app's default preferences.
 */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /** The player type the user chose, STREAM unless one was stored. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name()));
    }
}
