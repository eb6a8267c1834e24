/*
 * A holder for one NetworkTypeResolver target, fixed at construction.
 */
package state.events;

public final class  StateSource {

    public final NetworkTypeResolver target;

    public StateSource(NetworkTypeResolver target) {
        this.target = target;
    }
}
