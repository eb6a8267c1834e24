/*
 * Serializable holder of a non-null HashMap. During deserialization, readResolve swaps it for a
 * PersistedEvents built from that map.
 */
package app.events;

import java.io.Serializable;
import java.util.HashMap;

import checks.ObjectUtils;

public final class SerializationProxy implements Serializable {
    public final HashMap proxyEvents;

    public SerializationProxy(HashMap proxyEvents) {
        ObjectUtils.checkNotNull(proxyEvents, "proxyEvents");
        this.proxyEvents = proxyEvents;
    }

    private final Object readResolve() {
        return new PersistedEvents(this.proxyEvents);
    }
}
