/*
 * Holds two raw lists, entries and failures, as public fields.
 */
package probe;

import java.util.List;

public final class ResultLists {
    public List entries;
    public List failures;
}
