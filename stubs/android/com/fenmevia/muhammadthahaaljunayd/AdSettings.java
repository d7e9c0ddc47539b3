// Stand-in for the ad network's settings: only the banner positions that the screens name.
package com.fenmevia.muhammadthahaaljunayd;

public final class AdSettings {

    public enum AdPosition {
        CONTENT
    }

    private AdSettings() {
    }
}
