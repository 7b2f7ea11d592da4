package com.caltanix.sdk.utils.anrwatchdog;

import android.os.Handler;
import android.os.Looper;

/**
 * Watches the main thread: every interval it posts a tick to the main looper, and when the tick was
 * not run by the next check the main thread is blocked. The interceptor may ask for more time
 * before the block is reported; then the listener gets an ANRError with the main thread's stack.
 * One block is reported once.
 */
public class ANRWatchDog extends Thread {

    /**
     * LocalStorage keys: whether the watchdog runs, the ANR duration in seconds, and the poll
     * interval in seconds.
     */
    public static final String KEY_ISOPENANRWATCHDOG = "cg_anr_watchdog_open";
    public static final String KEY_DURATION = "cg_anr_watchdog_duration";
    public static final String KEY_TIMEOUTINTERVAL = "cg_anr_watchdog_timeout_interval";

    public interface ANRListener {
        void onAppNotResponding(ANRError error);
    }

    public interface ANRInterceptor {
        /**
         * @param duration how long the main thread has been blocked so far, in ms
         * @return how many more ms to wait before reporting, or 0 or less to report now
         */
        long intercept(long duration);
    }

    private static final ANRListener DEFAULT_ANR_LISTENER = new ANRListener() {
        @Override
        public void onAppNotResponding(ANRError error) {
        }
    };

    private static final ANRInterceptor DEFAULT_ANR_INTERCEPTOR = new ANRInterceptor() {
        @Override
        public long intercept(long duration) {
            return 0;
        }
    };

    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private final int timeoutInterval;

    private ANRListener anrListener = DEFAULT_ANR_LISTENER;
    private ANRInterceptor anrInterceptor = DEFAULT_ANR_INTERCEPTOR;

    // Time the current tick has been waiting; 0 once the main thread ran it.
    private volatile long tick = 0;
    private volatile boolean reported = false;

    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            tick = 0;
            reported = false;
        }
    };

    /**
     * @param timeoutInterval the poll interval in ms
     */
    public ANRWatchDog(int timeoutInterval) {
        super("|ANR-WatchDog|");
        this.timeoutInterval = timeoutInterval;
    }

    public ANRWatchDog setANRListener(ANRListener listener) {
        anrListener = listener == null ? DEFAULT_ANR_LISTENER : listener;
        return this;
    }

    public ANRWatchDog setANRInterceptor(ANRInterceptor interceptor) {
        anrInterceptor = interceptor == null ? DEFAULT_ANR_INTERCEPTOR : interceptor;
        return this;
    }

    @Override
    public void run() {
        long interval = timeoutInterval;
        while (!isInterrupted()) {
            boolean needPost = tick == 0;
            tick += interval;
            if (needPost) {
                uiHandler.post(ticker);
            }

            try {
                Thread.sleep(interval);
            } catch (InterruptedException e) {
                return;
            }

            if (tick != 0 && !reported) {
                interval = anrInterceptor.intercept(tick);
                if (interval > 0) {
                    continue;
                }
                anrListener.onAppNotResponding(new ANRError(tick));
                interval = timeoutInterval;
                reported = true;
            }
        }
    }
}
