/*
 * Reads the chosen player type from the app's default shared preferences.
 */
package com.mivorio.dev230101.app214420;

import android.content.Context;
import android.preference.PreferenceManager;

final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /** The player type named by "player_type" in the default preferences, STREAM when unset. */
    static PlayerType getPlayerType(Context context) {
        // valueOf throws IllegalArgumentException when the stored string names no PlayerType
        // constant, so the value must be exactly an enum name.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name()));
    }
}
