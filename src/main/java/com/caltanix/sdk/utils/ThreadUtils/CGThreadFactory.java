package com.caltanix.sdk.utils.ThreadUtils;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names the threads of a pool after its owner and the pool ("BiEventSender [BI_FUN_TAG]-sendPool-1").
 */
public class CGThreadFactory implements ThreadFactory {

    private final String namePrefix;
    private final AtomicInteger count = new AtomicInteger();

    public CGThreadFactory(String owner, String poolName) {
        this.namePrefix = owner + "-" + poolName + "-";
    }

    @Override
    public Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, namePrefix + count.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    }
}
