/*
 * Static helpers that adjust links before they leave the app for other apps or a browser.
 */
package com.fenmevia.muhammadthahaaljunayd;

import android.net.Uri;

/**
 * Prepares the links that the HTML archive hands to other apps.
 */
public final class UriParamHelper {

    private UriParamHelper() {
    }

    /**
     * The options number is opaque to this app; the link goes out as the page gave it.
     */
    public static Uri applyOptions(Uri uri, int options) {
        // Returns the same Uri object, and the options value is ignored.
        return uri;
    }

    /** The link an outside browser opens: the page's address without its in-page fragment. */
    public static Uri toExternalUri(Uri uri) {
        // Only the fragment is cleared, so "a#b" gives "a" while the query and path are kept.
        return uri.buildUpon().fragment(null).build();
    }
}
