/*
 * Plain holder for a stack of integer states, a dirty flag and a depth.
 */
package app.metrics;

import java.util.Stack;

public final class StateStack {

    public Stack<Integer> states;
    public boolean dirty;
    public int depth;
}
