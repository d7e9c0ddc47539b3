/*
 * Static checks that sort a link by its scheme into app screens, WebView pages or outside apps,
 * and format links for display and dialling. The scheme tests compare exact strings against
 * getScheme.
 */
package com.fenmevia.muhammadthahaaljunayd;

import android.net.Uri;

/**
 * Tells the links of the HTML archive apart and formats them for messages.
 */
public final class UrlSchemeChecker {

    private static final int MAX_DISPLAY_LENGTH = 60;

    private UrlSchemeChecker() {
    }

    /** Links to the app's own screens use the app scheme that the archive's pages link with. */
    public static boolean isAppUri(Uri uri) {
        // A link without a scheme gives a null scheme, which never matches.
        return "andromo".equals(uri.getScheme());
    }

    /** Web, file and inline pages load in the WebView; every other scheme belongs to an app. */
    public static boolean shouldLoadInWebView(Uri uri) {
        // An app link, whose scheme is not in this list, gives false here, so callers must test
        // isAppUri first.
        String scheme = uri.getScheme();
        return "http".equals(scheme) || "https".equals(scheme) || "file".equals(scheme)
                || "about".equals(scheme) || "data".equals(scheme) || "javascript".equals(scheme);
    }

    /** The link without its scheme's "//", as a message shows it. */
    public static String getDisplayUrl(Uri uri) {
        String ssp = uri.getSchemeSpecificPart();
        // Falls back to the whole string when there is no scheme-specific part.
        if (ssp == null) return uri.toString();
        // Only a leading "//" is dropped, so "host/path" stays as it is, and a mail address
        // without slashes is returned unchanged.
        return ssp.startsWith("//") ? ssp.substring(2) : ssp;
    }

    /** Long links are cut with an ellipsis. */
    public static String formatDisplayUrl(String url) {
        // The result never exceeds 60 characters: a 70-character link becomes its first 59
        // characters plus the ellipsis.
        return url.length() > MAX_DISPLAY_LENGTH ? url.substring(0, MAX_DISPLAY_LENGTH - 1) + "\u2026" : url;
    }

    /** "tel:+1 (555) 123" gives "tel:+1555123": only the characters a dialer takes. */
    public static Uri getDialUri(Uri uri) {
        String number = uri.getSchemeSpecificPart();
        StringBuilder digits = new StringBuilder();
        // A null scheme-specific part skips the loop and gives a bare "tel:".
        for (int i = 0; number != null && i < number.length(); i++) {
            char c = number.charAt(i);
            // Spaces, brackets and dashes are dropped, while pause and wait characters and the
            // star and hash signs are kept.
            if (Character.isDigit(c) || c == '+' || c == '*' || c == '#' || c == ',' || c == ';') digits.append(c);
        }
        return Uri.parse("tel:" + digits);
    }
}
