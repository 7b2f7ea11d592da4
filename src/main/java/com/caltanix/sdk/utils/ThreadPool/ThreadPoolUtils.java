package com.caltanix.sdk.utils.ThreadPool;

import com.caltanix.sdk.utils.ThreadUtils.CGThreadFactory;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Shared background pools, one per kind of work, created on first use and kept for the process.
 * The CPU pool has one thread per processor.
 */
public class ThreadPoolUtils {

    public enum PoolType {
        Cpu
    }

    private static final Map<PoolType, ExecutorService> POOLS = new EnumMap<>(PoolType.class);

    private ThreadPoolUtils() {
    }

    public static synchronized ExecutorService getPoolProxy(PoolType type) {
        ExecutorService pool = POOLS.get(type);
        if (pool == null) {
            int size = Runtime.getRuntime().availableProcessors();
            ThreadPoolExecutor executor = new ThreadPoolExecutor(size, size, 30L, TimeUnit.SECONDS,
                    new LinkedBlockingQueue<Runnable>(), new CGThreadFactory("ThreadPoolUtils", type.name()));
            executor.allowCoreThreadTimeOut(true);
            pool = executor;
            POOLS.put(type, pool);
        }
        return pool;
    }
}
