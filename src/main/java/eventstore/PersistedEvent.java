/*
 * Immutable value holding a stored event's numeric id, its TransportContext and the TransportEvent
 * itself, with equality and hashing over all three fields.
 */
package eventstore;

import transport.TransportContext;
import transport.TransportEvent;

final class PersistedEvent extends PersistedEventBase {
    private final long eventId;
    private final TransportContext transportContext;
    private final TransportEvent event;

    PersistedEvent(long eventId, TransportContext transportContext, TransportEvent event) {
        this.eventId = eventId;
        // Both references are checked here, so the accessors, equals and hashCode can dereference
        // them without further null checks.
        if (transportContext == null) {
            throw new NullPointerException("Null transportContext");
        } else {
            this.transportContext = transportContext;
            if (event == null) {
                throw new NullPointerException("Null event");
            } else {
                this.event = event;
            }
        }
    }

    @Override
    public TransportEvent getEvent() {
        return this.event;
    }

    @Override
    public long getId() {
        return this.eventId;
    }

    @Override
    public TransportContext getTransportContext() {
        return this.transportContext;
    }

    @Override
    public boolean equals(Object api) {
        boolean result = true;
        if (api == this) {
            return true;
        } else {
            // Any PersistedEventBase counts, not only this class. Fields are compared through its
            // getters, so an instance of another subclass with the same id, context and event is
            // equal.
            if (api instanceof PersistedEventBase) {
                PersistedEventBase that = (PersistedEventBase) api;
                if (this.eventId != that.getId() || !this.transportContext.equals(that.getTransportContext()) || !this.event.equals(that.getEvent())) {
                    result = false;
                }

                return result;
            }

            return false;
        }
    }

    @Override
    public int hashCode() {
        long h1 = this.eventId;
        int h = 1;
        // The 64-bit id is folded to 32 bits by XORing its high half onto its low half; for id 5
        // the high half is zero, so 5 is mixed in.
        h = h * 1000003 ^ (int) (h1 ^ h1 >>> 32);
        h = h * 1000003 ^ this.transportContext.hashCode();
        h = h * 1000003 ^ this.event.hashCode();
        return h;
    }

    @Override
    public String toString() {
        return "PersistedEvent{id=" + this.eventId + ", transportContext=" + this.transportContext + ", event=" + this.event + "}";
    }
}
