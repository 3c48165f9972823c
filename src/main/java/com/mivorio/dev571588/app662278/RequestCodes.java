package com.mivorio.dev571588.app662278;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents: a fresh value on every call. The count starts from the clock, so
 * codes of PendingIntents that outlived an earlier process are not handed out again.
 */
public final class RequestCodes {
    private static final AtomicInteger counter = new AtomicInteger((int) System.currentTimeMillis());

    private RequestCodes() {
    }

    public static int next() {
        return counter.incrementAndGet();
    }
}
