/*
 * Describes one connectivity check: the domains to try, a label, the callback to notify, a 60000
 * ms (60 s) timeout and a 1500 ms retry interval.
 */
package app.netconfig;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class DomainCheckRequest {
    public List<String> domains = new ArrayList<>();
    public String label;
    public DomainCheckCallback callback;
    public long timeoutMillis = 60000L;
    public int retryIntervalMillis = 1500;
    /**
     * The atomic flag and the volatile timestamp can be read and updated from different threads
     * without locking.
     */
    public AtomicBoolean checking = new AtomicBoolean(false);
    public volatile long lastCheckTime = 0L;

    public void setTimeoutMillis(long timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }

    /**
     * The caller's list replaces the default empty list, so a null argument leaves domains null.
     */
    public DomainCheckRequest(List<String> domains, String label, DomainCheckCallback callback) {
        this.domains = domains;
        this.label = label;
        this.callback = callback;
    }
}
