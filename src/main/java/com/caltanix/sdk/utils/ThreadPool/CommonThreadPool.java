/*
 * Thread pool that grows its core size on demand: both submit methods first call calcPoolSize,
 * which adds four core threads whenever at least 16 tasks are queued. Futures from submitCallable
 * are kept in a list per calling thread. That same thread can later call obtainTaskResult to block
 * until all of its futures finish, which also clears the list. afterExecute reads each finished
 * task's Future, so exceptions thrown inside tasks are printed instead of staying inside the
 * Future.
 */
package com.caltanix.sdk.utils.ThreadPool;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class CommonThreadPool extends ThreadPoolExecutor {

    private static final String TAG = "CommonThreadPool";
    protected static int CORE_THREAD = Runtime.getRuntime().availableProcessors();

    private static final int INCREMENT_CORE_THREAD = 4;
    private static final int BLOCK_QUEUE_WAIT_SIZE = 16;
    /**
     * Growth limit, e.g. 8 processors give 8 * 2 * 10 = 160. Because calcPoolSize checks <= before
     * adding 4, the core size can end up to four above this limit.
     */
    private static int MAX_CORE_THREAD = CORE_THREAD * 2 * 10;
    private LinkedBlockingQueue<Runnable> myBlockingQueue;

    private final AtomicInteger mCoreThreadSize = new AtomicInteger(0);
    private final AtomicInteger mBlockingQueueSize = new AtomicInteger(0);
    /**
     * Each submitting thread gets its own list, so obtainTaskResult waits only on futures that the
     * calling thread submitted.
     */
    private final ThreadLocal<List<Future<?>>> mThreadLocal = new ThreadLocal<List<Future<?>>>() {
        @Override
        protected ArrayList<Future<?>> initialValue() {
            return new ArrayList<>();
        }
    };

    protected CommonThreadPool(int corePoolSize, int maxPoolSize,
                               long keepAliveTime, TimeUnit unit,
                               BlockingQueue<Runnable> blockingQueue,
                               ThreadFactory factory,
                               RejectedExecutionHandler handlerPolicy) {
        super(corePoolSize, maxPoolSize, keepAliveTime, unit, blockingQueue,
                factory, handlerPolicy);

        initPoolParams(corePoolSize);
    }

    // 阻塞队列等待的任务过多时，按固定步长扩充核心线程数，直到超过最大核心线程数为止
    private synchronized void calcPoolSize() {
        if (getQueue().size() >= BLOCK_QUEUE_WAIT_SIZE && getCorePoolSize() <= MAX_CORE_THREAD) {
            Log.d(TAG, String.format("calc queue size: %d, core1 size: %d ", getQueue().size(), getCorePoolSize()));
            int newPoolSize = getCorePoolSize() + INCREMENT_CORE_THREAD;
            // 扩充核心线程的同时把最大线程数也调整为核心线程数；先调最大线程数，核心线程数不能超过它
            setMaximumPoolSize(newPoolSize);
            setCorePoolSize(newPoolSize);
            // Lets idle core threads, including the added ones, exit after keepAliveTime once the
            // queue drains, so the pool can shrink back after expanding.
            if (!allowsCoreThreadTimeOut()) {
                allowCoreThreadTimeOut(true);
            }
            mCoreThreadSize.getAndSet(newPoolSize);
        }
    }

    private void initPoolParams(int corePoolSize) {
        mCoreThreadSize.getAndSet(corePoolSize);
        mBlockingQueueSize.getAndSet(getQueue().size());
    }

    @Override
    public void afterExecute(Runnable runnable, Throwable throwable) {
        super.afterExecute(runnable, throwable);

        // Tasks submitted through submit arrive wrapped as a FutureTask that has already run, so
        // get returns at once or throws an ExecutionException carrying the task's exception.
        try {
            ((Future) runnable).get();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void beforeExecute(Thread thread, Runnable runnable) {
        super.beforeExecute(thread, runnable);
    }

    // 等待当前线程提交的异步task完成并获取返回值
    public void obtainTaskResult() {
        List<Future<?>> list = mThreadLocal.get();

        try {
            // The first failing future ends the loop, so later futures are not waited on, yet the
            // finally still discards the whole list.
            for (Future<?> future : list) {
                future.get();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mThreadLocal.remove();
        }
    }

    @Override
    public void shutdown() {
        super.shutdown();
    }

    @Override
    public List<Runnable> shutdownNow() {
        return super.shutdownNow();
    }

    public void submitCallable(Callable<?> task) {
        calcPoolSize();
        try {
            Future<?> future = submit(task);
            synchronized (mThreadLocal) {
                List<Future<?>> list = mThreadLocal.get();
                list.add(future);
                mThreadLocal.set(list);
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
    }

    public void submitRunnable(Runnable task) {
        calcPoolSize();
        try {
            submit(task);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
    }
}
