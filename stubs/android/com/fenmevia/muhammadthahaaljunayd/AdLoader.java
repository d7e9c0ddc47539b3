// Stand-in for the ad network that the app's screens call: no ad service can be had here, so it
// serves no ads. The content ad container is hidden, as it is when a network has no ad to fill it.
package com.fenmevia.muhammadthahaaljunayd;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdLoader {

    private AdLoader() {
    }

    public static void loadBannerAd(Activity activity, LinearLayout container, AdSettings.AdPosition position) {
        if (container != null) {
            container.removeAllViews();
            container.setVisibility(View.GONE);
        }
    }

    /** Nothing is loaded, so there is nothing to refresh. */
    public static void refresh() {
    }
}
