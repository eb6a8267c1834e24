/*
 * Lens directions, each with a fixed integer code from 0 to 2.
 */
package app.camera;

public enum CameraLensDirection {
    FRONT(0),
    BACK(1),
    EXTERNAL(2);

    public final int value;

    CameraLensDirection(int value) {
        this.value = value;
    }

}
