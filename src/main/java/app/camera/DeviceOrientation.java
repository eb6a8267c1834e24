/*
 * Four device orientations, each with a fixed integer code from 0 to 3.
 */
package app.camera;

public enum DeviceOrientation {
    PORTRAIT_UP(0),
    PORTRAIT_DOWN(1),
    LANDSCAPE_LEFT(2),
    LANDSCAPE_RIGHT(3);

    public final int value;

    DeviceOrientation(int value) {
        this.value = value;
    }
}
