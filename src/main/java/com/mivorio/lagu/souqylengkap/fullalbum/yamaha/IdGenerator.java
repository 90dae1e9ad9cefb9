/*
 * Hands out 1, 2, 3 and so on from one shared atomic counter, so callers on different threads each
 * get a different id.
 */
package com.mivorio.lagu.souqylengkap.fullalbum.yamaha;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Ids that differ within a run of the app, such as PendingIntent request codes.
 */
public final class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    public static int next() {
        return lastId.incrementAndGet();
    }
}
