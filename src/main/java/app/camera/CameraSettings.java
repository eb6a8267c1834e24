/*
 * Mutable value holder for camera configuration: resolution preset, audio, flash, exposure and
 * autofocus. equals compares all five fields and hashCode hashes the same five, so the two stay
 * consistent when instances are used as map keys.
 */
package app.camera;

import java.util.Objects;

public final class CameraSettings {
  public ResolutionPreset resolutionPreset;
  public Boolean enableAudio;
  public FlashMode flashMode;
  public ExposureMode exposureMode;
  public Boolean useAutoFocus;

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    CameraSettings that = (CameraSettings) o;

    // Each field is dereferenced directly, so all five must be non-null before comparing.
    if (!resolutionPreset.equals(that.resolutionPreset)) return false;
    if (!flashMode.equals(that.flashMode)) return false;
    if (!exposureMode.equals(that.exposureMode)) return false;
    if (!enableAudio.equals(that.enableAudio)) return false;
    return useAutoFocus.equals(that.useAutoFocus);
  }

  @Override
  public int hashCode() {
    return Objects.hash(resolutionPreset, flashMode, exposureMode, enableAudio, useAutoFocus);
  }
}
