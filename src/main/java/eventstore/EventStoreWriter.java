/*
 * Declares a writer that is initialized, records dropped-event counts with a reason, and exposes
 * metrics.
 */
package eventstore;

import metrics.DroppedEvent;
import metrics.MetricsSnapshot;

public interface EventStoreWriter {

    public void initialize();

    public void logEvent(long count, DroppedEvent.Reason code, String api);

    public MetricsSnapshot getLogger();
}
