/*
 * A marker interface that adds no members to BaseEvent.
 */
package state.events;

import events.BaseEvent;

public interface StateEvent extends BaseEvent {
}
