/*
 * Hands out the ints 1, 2, 3 and so on from one atomic counter, so concurrent callers get distinct
 * ids.
 */
package com.obbevik.taylorswift;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Ids unique within the process, e.g. request codes of pending intents.
 */
public final class IdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    public static int next() {
        return lastId.incrementAndGet();
    }
}
