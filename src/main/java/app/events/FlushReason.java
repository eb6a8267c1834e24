/*
 * Six plain constants with no fields or methods; any meaning comes from the code that uses them.
 */
package app.events;

public enum FlushReason {
    EXPLICIT,
    TIMER,
    SESSION_CHANGE,
    PERSISTED_EVENTS,
    EVENT_THRESHOLD,
    EAGER_FLUSHING_EVENT
}
