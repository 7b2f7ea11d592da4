package com.caltanix.sdk.utils.anrwatchdog;

import android.os.Looper;

/**
 * Reports an ANR: the message gives how long the main thread was blocked, and the stack trace is
 * the main thread's, taken when the block was detected.
 */
public class ANRError extends Error {

    private static final long serialVersionUID = 1L;

    /**
     * How long the main thread had not answered, in milliseconds.
     */
    public final long duration;

    ANRError(long duration) {
        super("Application Not Responding for at least " + duration + " ms.");
        this.duration = duration;
        Thread mainThread = Looper.getMainLooper().getThread();
        setStackTrace(mainThread.getStackTrace());
    }

    /**
     * The watchdog thread's own stack says nothing about the block, so it is not recorded.
     */
    @Override
    public synchronized Throwable fillInStackTrace() {
        return this;
    }
}
