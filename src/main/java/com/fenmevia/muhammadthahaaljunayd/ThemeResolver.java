/*
 * Static lookups that read the current theme's window and accent colours, the application's label
 * and a screen title from a string array. Each one reads the context passed in at the time of the
 * call.
 */
package com.fenmevia.muhammadthahaaljunayd;

import android.content.Context;

/**
 * The app theme's values that the screens show: the window colour, the accent colour chosen for
 * the controls, and the names used in shared text.
 */
public final class ThemeResolver {

    private ThemeResolver() {
    }

    public static int getWindowColor(Context context) {
        // Gives 0 when the theme does not define the attribute.
        return ThemeUtils.resolveColor(context, android.R.attr.colorBackground);
    }

    /** The theme's accent colour, or -1 when the theme has none. */
    public static int getSelection(Context context) {
        int color = ThemeUtils.resolveColor(context, R.attr.colorAccent);
        // An accent that resolves to 0, which includes a missing attribute, is reported as -1.
        return color != 0 ? color : -1;
    }

    /** The app's name, as shared text names it when no track does. */
    public static String getLabel(Context context, int color) {
        // The colour argument plays no part in the result.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /** The launcher title of the screen at an index of activity_000_classes, or "" past its end. */
    public static String resolve(Context context, int index) {
        // Reads the titles array. Example: an index of 3 with three titles, or an index of -1,
        // gives "".
        String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
        return index >= 0 && index < titles.length ? titles[index] : "";
    }
}
