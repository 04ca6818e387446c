/*
 * Counts up from 1 in a shared AtomicInteger, so concurrent callers never get the same code before
 * it wraps.
 */
package com.mivorio.dev230101.app214420;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out PendingIntent request codes, a fresh one on each call.
 */
final class IdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    static int next() {
        return lastId.incrementAndGet();
    }
}
