/*
 * Lazily creates one shared thread pool and runs submitted tasks on it in the background, silently
 * dropping null tasks.
 */
package com.caltanix.sdk.webviewutil;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class BackgroundExecutor {
    private static BackgroundExecutor instance;
    private ExecutorService executor;

    //构造函数
    private BackgroundExecutor() {
        // No core threads and a zero keep-alive, so idle workers end at once; waiting tasks sit in
        // an unbounded queue.
        executor = new ThreadPoolExecutor(
                0,
                5,
                0,TimeUnit.MILLISECONDS,new LinkedBlockingQueue<Runnable>());
    }

    public synchronized static BackgroundExecutor getInstance() {
        if (instance == null) {
            instance = new BackgroundExecutor();
        }
        return instance;
    }

    //外部调用
    public void execute(Runnable runnable) {
        if (runnable != null) {
            executor.execute(runnable);
        }
    }

}
