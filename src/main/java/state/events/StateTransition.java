/*
 * An immutable pair of a fromState StateType and a toState CameraObserver. equals compares both
 * fields by reference identity (==), and hashCode combines their own hashCodes through
 * Objects.hash. Identical references give equal hashes, so the two stay consistent. toString
 * prints both separated by ", toState=" and ends with ")" without an opening parenthesis.
 */
package state.events;

import camera.CameraObserver;

import java.util.Objects;

import states.StateType;

import common.CommonBase;

public final class StateTransition extends CommonBase {

    public final StateType fromState;
    public final CameraObserver toState;

    public StateTransition(StateType fromState, CameraObserver toState) {
        this.fromState = fromState;
        this.toState = toState;
    }

    public final boolean equals(Object obj) {
        if (obj instanceof StateTransition) {
            StateTransition stateTransition = (StateTransition) obj;
            if (stateTransition.fromState == this.fromState
                    && stateTransition.toState == this.toState) {
                return true;
            }
        }
        return false;
    }

    public final int hashCode() {
        return Objects.hash(this.fromState, this.toState);
    }

    public final String toString() {
        return "" + this.fromState + ", toState=" + this.toState + ")";
    }
}
