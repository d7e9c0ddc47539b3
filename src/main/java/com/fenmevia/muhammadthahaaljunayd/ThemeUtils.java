/*
 * Static helpers that resolve theme attributes into resource ids and colours, read three colours
 * from a given theme in one pass, and pick each colour out of that result with a fallback. The
 * three getters index into the array that obtainThemeColors returns.
 */
package com.fenmevia.muhammadthahaaljunayd;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads theme attributes: a theme reference, and the primary and secondary colours of a theme.
 */
public final class ThemeUtils {

    /**
     * The order here fixes the array positions: 0 is the primary colour, 1 the secondary text
     * colour and 2 the primary text colour, matching the getters below.
     */
    private static final int[] COLOR_ATTRS = {R.attr.colorPrimary, android.R.attr.textColorSecondary, android.R.attr.textColorPrimary};

    private ThemeUtils() {
    }

    /** The resource an attribute of the context's theme points at, or 0. */
    public static int getThemeResource(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references, so the resource id is that of the final target.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The colour an attribute of the context's theme holds, or 0. */
    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) return 0;
        // A non-zero resource id means the attribute points at a colour resource, which is loaded.
        // Otherwise the colour sits inline in data.
        return value.resourceId != 0 ? context.getResources().getColor(value.resourceId) : value.data;
    }

    /** A theme's primary colour and its secondary and primary text colours; -1 where it has none. */
    public static int[] obtainThemeColors(Context context, int themeRes) {
        TypedArray a = context.obtainStyledAttributes(themeRes, COLOR_ATTRS);
        int[] colors = {a.getColor(0, -1), a.getColor(1, -1), a.getColor(2, -1)};
        // The TypedArray is recycled once all three values are copied out, so it must not be read
        // after this line.
        a.recycle();
        return colors;
    }

    public static int getPrimaryColor(int[] colors) {
        return colors[0];
    }

    public static int getSecondaryColor(int[] colors, int fallback) {
        // A slot holding -1 falls back to the caller's colour.
        return colors[1] != -1 ? colors[1] : fallback;
    }

    public static int getBodyTextColor(int[] colors, int fallback) {
        return colors[2] != -1 ? colors[2] : fallback;
    }
}
