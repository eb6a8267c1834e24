/*
 * Declares a single callback that asks an implementer to redo its layout.
 */
package ui;

public interface LayoutRequester {
    void requestLayout();
}
