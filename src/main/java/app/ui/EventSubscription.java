package app.ui;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;

import com.google.firebase.database.DataSnapshot;

import events.ActiveSink;
import events.EventSink;
import snapshot.SnapshotWrapper;

import java.util.HashMap;
import java.util.Map;

/**
 * kind records which constructor ran and decides how headers and body are cast: 0 uses register
 * and unregister, 2 dispatchEvent. Kind 1, the SIP message, is eb.SipMessage.
 */
public abstract class EventSubscription {

    public final int kind;
    public Object headers;
    public final Object body;

    public EventSubscription(EventSink sink, String eventType) {
        kind = 2;
        headers = sink;
        body = eventType;
    }

    public EventSubscription(DialogDelegate dialog) {
        kind = 0;
        headers = null;
        body = dialog;
    }

    /**
     * Events of any other type are dropped; previousChildKey is added only when non-null.
     */
    public final void dispatchEvent(String eventType, DataSnapshot snapshot, String previousChildKey) {
        if (!((String) body).equals(eventType))
            return;

        SnapshotWrapper wrapper = new SnapshotWrapper(snapshot);
        HashMap<String, Object> changes = new HashMap<String, Object>();
        changes.put("eventType", eventType);
        if (previousChildKey != null)
            changes.put("previousChildKey", previousChildKey);
        ActiveSink sink = (ActiveSink) headers;
        // The snapshot's values are copied before the event details are merged in
        Map<String, Object> previous = wrapper.values;
        HashMap<String, Object> merged = new HashMap<String, Object>();
        wrapper.values = merged;
        merged.putAll(previous);
        // Event details override snapshot values with the same key.
        wrapper.values.putAll(changes);
        sink.emit(wrapper.values);
    }

    public abstract IntentFilter createFilter();

    /**
     * headers is cleared, so a later register creates a fresh receiver.
     */
    public final void unregister() {
        Object receiver = headers;
        if (receiver != null) {
            try {
                ((DialogDelegate) body).context.unregisterReceiver((BroadcastReceiver) receiver);
            } catch (IllegalArgumentException error) {
                // ignore if the receiver was not registered
            }
            headers = null;
        }
    }

    public final void register() {
        // Unregistering first means repeated calls never leave two receivers registered.
        unregister();
        IntentFilter filter = createFilter();
        // A null filter or one without actions leaves the subscription unregistered.
        if (filter == null || filter.countActions() == 0)
            return;
        if (headers == null) {
            headers = new ActionReceiver(this, 0);
        }
        ((DialogDelegate) body).context.registerReceiver((BroadcastReceiver) headers, filter);
    }

    public abstract int getMode();

    public abstract void onReceived();

    @Override
    public String toString() {
        switch (kind) {
            default:
                return super.toString();
        }
    }
}
