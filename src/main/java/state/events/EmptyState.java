/*
 * A stateless singleton whose string form is the empty string.
 */
package state.events;

import common.CommonBase;

public final class EmptyState extends CommonBase {

    public static final EmptyState INSTANCE = new EmptyState();

    public final String toString() {
        return "";
    }
}
