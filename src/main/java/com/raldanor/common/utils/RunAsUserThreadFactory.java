/*
 * Names each new thread RunAsUser-N from one atomic counter, the first being RunAsUser-1, and
 * marks it daemon, so these threads never keep the JVM alive on their own.
 */
package com.raldanor.common.utils;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Creates the daemon threads that run services impersonating another user.
 */
class RunAsUserThreadFactory
    implements ThreadFactory
{
    private final AtomicInteger count = new AtomicInteger();

    @Override
    public Thread newThread(final Runnable runnable)
    {
        final Thread thread = new Thread(runnable, "RunAsUser-" + count.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    }
}
