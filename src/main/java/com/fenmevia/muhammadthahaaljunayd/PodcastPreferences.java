/*
 * Shows the preference screen from podcast_preferences and reads back the play mode chosen there
 * from the default shared preferences.
 */
package com.fenmevia.muhammadthahaaljunayd;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

/**
 * The podcast's preferences: how an episode plays.
 */
public class PodcastPreferences extends PreferenceActivity {

    static final String PLAY_MODE = "play_mode";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.podcast_preferences);
    }

    /**
     * The chosen play mode, streaming when none is chosen. Downloading first also restarts the
     * downloads that were queued before.
     */
    public static PlayMode getPlayMode(Context context) {
        // valueOf needs the stored string to be exactly the name of a PlayMode constant. STREAM's
        // name is the fallback when nothing is stored.
        PlayMode mode = PlayMode.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PLAY_MODE, PlayMode.STREAM.name()));
        // Every read also sets the global StorageUtils.autoDownloadEnabled flag, true only for
        // DOWNLOAD. The flag therefore reflects the mode as of the latest call.
        StorageUtils.autoDownloadEnabled = mode == PlayMode.DOWNLOAD;
        return mode;
    }
}
