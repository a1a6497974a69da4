/*
 * Reads the player's playback source from the default shared preferences, where it is kept as the
 * name of a PlaybackSource constant.
 */
package com.obbevik.taylorswift;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Player settings kept in the default shared preferences.
 */
public final class PodcastPreferences {

    private static final String KEY_PLAYBACK_SOURCE = "playback_source";

    private PodcastPreferences() {
    }

    /** The stored playback source, STREAM when none is stored. */
    public static PlaybackSource getPlaybackSource(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_PLAYBACK_SOURCE, PlaybackSource.STREAM.name());
        // valueOf throws IllegalArgumentException for a stored string that names no constant, such
        // as a name saved before a constant was renamed.
        return PlaybackSource.valueOf(name);
    }
}
