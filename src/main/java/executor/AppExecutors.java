/*
 * Builds the main-thread executor by posting each task to a Handler on the main Looper, so tasks
 * run later on the main thread in post order, even when submitted from it. The serial executor
 * wraps the executor passed in.
 */
package executor;

import android.os.Handler;
import android.os.Looper;

import threading.SerialExecutorImpl;

import java.util.concurrent.Executor;

/**
 * Runs tasks either on the main thread or on a serial executor.
 */
public class AppExecutors implements TaskExecutors {

    final Handler mainHandler;

    private final Executor mainExecutor;

    private final SerialExecutorImpl serialExecutor;

    public AppExecutors(Executor executor) {
        mainHandler = new Handler(Looper.getMainLooper());
        mainExecutor = new Executor() {
            @Override
            public void execute(Runnable runnable) {
                mainHandler.post(runnable);
            }
        };
        serialExecutor = new SerialExecutorImpl(executor);
    }

    @Override
    public Executor getMainExecutor() {
        return mainExecutor;
    }

    /**
     * Narrows the interface's SerialExecutor return type to the concrete class.
     */
    @Override
    public SerialExecutorImpl getSerialExecutor() {
        return serialExecutor;
    }

}
