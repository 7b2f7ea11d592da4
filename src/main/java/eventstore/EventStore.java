/*
 * Declares the contract for storing transport events per TransportContext: persisting events,
 * loading active contexts and their events, recording success or failure for batches, tracking
 * next call times, pending state and a total count. It is Closeable, so callers must close it.
 */
package eventstore;

import java.io.Closeable;

import transport.TransportContext;
import transport.TransportEvent;

public interface EventStore extends Closeable {

    public Iterable<TransportContext> loadActiveContexts();

    public long getContextId(TransportContext transportContext);

    public Iterable<PersistedEventBase> loadEventsFor(TransportContext transportContext);

    public void recordSuccess(Iterable<PersistedEventBase> maxAgeMillis);

    public void recordNextCallTime(TransportContext transportContext, long nextCallTime);

    public boolean hasPendingEvents(TransportContext transportContext);

    public int getEventCount();

    public void recordFailure(Iterable<PersistedEventBase> maxAgeMillis);

    public PersistedEventBase persist(TransportContext transportContext, TransportEvent event);
}
