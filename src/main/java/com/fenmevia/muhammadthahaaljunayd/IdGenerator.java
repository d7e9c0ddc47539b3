/*
 * AtomicInteger.getAndIncrement gives each value out once, even under concurrent calls, counting
 * up from 1000.
 */
package com.fenmevia.muhammadthahaaljunayd;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, each one new, so that two never replace each other.
 */
public final class IdGenerator {
    private static final AtomicInteger NEXT = new AtomicInteger(1000);

    private IdGenerator() {
    }

    public static int next() {
        return NEXT.getAndIncrement();
    }
}
