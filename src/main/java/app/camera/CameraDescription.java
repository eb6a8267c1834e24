/*
 * Value holder naming one camera by name, lens direction and sensor orientation. Equality and
 * hashing both use all three fields, so two descriptions match only when every field matches.
 */
package app.camera;

import java.util.Objects;

public final class CameraDescription {
    public String name;
    public CameraLensDirection lensDirection;
    public Long sensorOrientation;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CameraDescription that = (CameraDescription) o;

        // Each field is dereferenced on this instance, so all three must be non-null before
        // comparing.
        if (!name.equals(that.name)) return false;
        if (!lensDirection.equals(that.lensDirection)) return false;
        return sensorOrientation.equals(that.sensorOrientation);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, lensDirection, sensorOrientation);
    }
}
