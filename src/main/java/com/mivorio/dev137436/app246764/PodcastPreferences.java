/*
 * Reads the player type from the default shared preferences.
 */
package com.mivorio.dev137436.app246764;

import android.content.Context;
import android.preference.PreferenceManager;

final class PodcastPreferences
{
    private PodcastPreferences()
    {
    }

    /**
     * The "player_type" setting by PlayerType name, STREAM when it is not set.
     */
    static PlayerType getPlayerType(Context context)
    {
        String name = PreferenceManager.getDefaultSharedPreferences(context).getString("player_type", PlayerType.STREAM.name());
        // A stored name that matches no PlayerType constant makes valueOf throw
        // IllegalArgumentException.
        return PlayerType.valueOf(name);
    }
}
