/*
 * Wraps one CameraObserver. Equality is reference identity on that object, and the hash is
 * Objects.hash of it. toString appends ")" after the state.
 */
package state.events;

import camera.CameraObserver;

import java.util.Objects;

import common.CommonBase;

public final class StateValue extends CommonBase {

    public final CameraObserver state;

    public StateValue(CameraObserver state) {
        this.state = state;
    }

    public final boolean equals(Object obj) {
        return obj instanceof StateValue && ((StateValue) obj).state == this.state;
    }

    public final int hashCode() {
        return Objects.hash(this.state);
    }

    public final String toString() {
        return "" + this.state + ")";
    }
}
