package selection;

import java.util.ArrayList;
import java.util.List;

/** The entries checked so far in a multi-choice dialog, by index. */
public final class SelectionState {
    public final List<Integer> checked;

    public SelectionState(int capacity) {
        checked = new ArrayList<>(capacity);
    }
}
