/*
 * Reads the player type saved under "player_type", falling back to STREAM when nothing is saved; a
 * saved name that matches no PlayerType constant makes valueOf throw IllegalArgumentException.
 */
package com.syvitix.music.inna;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Player settings kept in the app's default preferences.
 */
final class PodcastPreferences {
    private PodcastPreferences() {
    }

    static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name());
        return PlayerType.valueOf(name);
    }
}
