/*
 * Counts up atomically from 1000, so concurrent callers never share a code; the first call returns
 * 1001.
 */
package com.mivorio.dev137436.app246764;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a new PendingIntent request code on each call.
 */
final class RequestCodes
{
    private static final AtomicInteger last = new AtomicInteger(1000);

    private RequestCodes()
    {
    }

    static int next()
    {
        return last.incrementAndGet();
    }
}
