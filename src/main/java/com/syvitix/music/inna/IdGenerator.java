/*
 * A shared atomic counter returns 1, 2, 3 and so on, and concurrent callers never receive the same
 * value until the int overflows.
 */
package com.syvitix.music.inna;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out ids that are unique within the process, for example as PendingIntent request codes.
 */
public final class IdGenerator {
    private static final AtomicInteger nextId = new AtomicInteger(1);

    private IdGenerator() {
    }

    public static int nextId() {
        return nextId.getAndIncrement();
    }
}
