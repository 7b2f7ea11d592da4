/*
 * Puts a time limit on hostname resolution by running the wrapped Dns lookup on a single
 * background thread and waiting at most the given timeout for its answer.
 */
package com.caltanix.sdk.internal;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import okhttp3.Dns;

public class TimeoutDns implements Dns {
    private final Dns delegate;
    private final long timeout;
    private final TimeUnit timeUnit;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public TimeoutDns(Dns delegate, long timeout, TimeUnit timeUnit) {
        this.delegate = delegate;
        this.timeout = timeout;
        this.timeUnit = timeUnit;
    }

    @Override
    public List<InetAddress> lookup(final String hostname) throws UnknownHostException {
        try {
            Future<List<InetAddress>> future = executor.submit(new Callable<List<InetAddress>>() {
                @Override
                public List<InetAddress> call() throws Exception {
                    return delegate.lookup(hostname);
                }
            });

            // The executor has one thread, so lookups run one after another, and time spent queued
            // behind another lookup counts toward this wait.
            return future.get(timeout, timeUnit);
        } catch (Exception e) {
            // A timeout becomes UnknownHostException, so OkHttp treats it as an ordinary
            // resolution failure. The delegate's own UnknownHostException arrives wrapped in an
            // ExecutionException and is unwrapped. Anything else is rethrown unchecked.
            if (e instanceof TimeoutException || e.getCause() instanceof TimeoutException) {
                throw new UnknownHostException("DNS lookup timed out for " + hostname);
            } else if (e.getCause() instanceof UnknownHostException) {
                throw (UnknownHostException) e.getCause();
            } else {
                throw new RuntimeException("Unexpected exception during DNS lookup", e);
            }
        }
    }
}
