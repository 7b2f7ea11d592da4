/*
 * ThreadFactory that builds threads through the platform default factory and gives every thread
 * the same fixed name.
 */
package util.thread;

import com.google.android.gms.common.internal.Preconditions;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class NamedThreadFactory implements ThreadFactory {

    private final ThreadFactory delegate;
    private final String threadName;

    public NamedThreadFactory(String name) {
        delegate = Executors.defaultThreadFactory();
        Preconditions.checkNotNull(name, "Name must not be null");
        threadName = name;
    }

    @Override
    public final Thread newThread(Runnable r) {
        // Each task is wrapped in a ThreadPriorityRunnable with 0 before the delegate creates the
        // thread.
        Runnable wrappedRunnable = new ThreadPriorityRunnable(r, 0);
        Thread thread = delegate.newThread(wrappedRunnable);
        thread.setName(threadName);
        return thread;
    }
}
