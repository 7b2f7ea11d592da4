package com.caltanix.sdk.utils.ThreadPool;

import com.caltanix.sdk.proguardkeep.Proguard;
import com.caltanix.sdk.utils.ThreadUtils.CGThreadFactory;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The SDK's shared background pools, one CommonThreadPool per type, made on first use. A pool
 * starts with one core thread per processor and grows while its queue backs up.
 */
public class ThreadPoolUtils implements Proguard {

    public enum PoolType {
        Cpu
    }

    private static final long KEEP_ALIVE_SECONDS = 60L;
    private static final Map<PoolType, CommonThreadPool> pools = new EnumMap<>(PoolType.class);

    public static synchronized CommonThreadPool getPoolProxy(PoolType type) {
        CommonThreadPool pool = pools.get(type);
        if (pool == null || pool.isShutdown()) {
            int core = CommonThreadPool.CORE_THREAD;
            pool = new CommonThreadPool(core, core, KEEP_ALIVE_SECONDS, TimeUnit.SECONDS,
                    new LinkedBlockingQueue<Runnable>(),
                    new CGThreadFactory("ThreadPoolUtils", type.name().toLowerCase()),
                    new ThreadPoolExecutor.AbortPolicy());
            pools.put(type, pool);
        }
        return pool;
    }
}
