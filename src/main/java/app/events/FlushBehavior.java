/*
 * Two constants, AUTO and EXPLICIT_ONLY, with no fields or methods attached.
 */
package app.events;

public enum FlushBehavior {
    AUTO,
    EXPLICIT_ONLY
}
