/*
 * Tries PATTERNS in order, each with a new Locale.US SimpleDateFormat so that English month and
 * day names parse on any device, and returns the first date read or null.
 */
package com.fenmevia.muhammadthahaaljunayd;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the dates feeds carry: RFC 822 (RSS pubDate) and ISO 8601.
 */
public final class DateParser {

    /**
     * Order matters: parse accepts a matching prefix, so the date-only pattern must stay last or
     * it would read full timestamps and drop their time.
     */
    private static final String[] PATTERNS = {
            "EEE, d MMM yyyy HH:mm:ss Z", "EEE, d MMM yyyy HH:mm:ss zzz", "d MMM yyyy HH:mm:ss Z",
            "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd"};

    private DateParser() {
    }

    /** The date, or null when no pattern reads it. */
    public static Date parse(String text) {
        if (text == null) return null;
        for (String pattern : PATTERNS) {
            try {
                return new SimpleDateFormat(pattern, Locale.US).parse(text.trim());
            } catch (ParseException e) {
                // try the next pattern
            }
        }
        return null;
    }
}
