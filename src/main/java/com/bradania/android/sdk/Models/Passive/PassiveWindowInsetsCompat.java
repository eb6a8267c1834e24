/*
 * Gathers thin static wrappers around platform window-inset, image-reader and audio-attribute
 * builders. Each wrapper makes exactly one platform call and adds no logic.
 */
package com.bradania.android.sdk.Models.Passive;

import android.graphics.Insets;
import android.hardware.HardwareBuffer;
import android.media.AudioAttributes;
import android.media.ImageReader;
import android.view.WindowInsets;

public abstract class PassiveWindowInsetsCompat {

    public static WindowInsets.Builder newBuilder() {
        return new WindowInsets.Builder();
    }

    public static WindowInsets.Builder newBuilderFrom(WindowInsets insets) {
        return new WindowInsets.Builder(insets);
    }

    /**
     * Builds insets with only the bottom edge set; left, top and right are 0.
     */
    public static Insets bottomInsets(int bottom) {
        return Insets.of(0, 0, 0, bottom);
    }

    public static void setStableInsets(WindowInsets.Builder builder, Insets insets) {
        builder.setStableInsets(insets);
    }

    public static void setSystemInsets(WindowInsets.Builder builder, Insets insets) {
        builder.setSystemWindowInsets(insets);
    }

    public static void noOp() {
        // Do nothing.
    }

    /**
     * Per ImageReader.newInstance, the fourth argument is the maximum number of images held at
     * once: 5 here, 4 in newLimitedImageReader. Both readers use the same format and a GPU-sampled
     * usage flag.
     */
    public static ImageReader newImageReader(int width, int height) {
        return ImageReader.newInstance(width, height, 34, 5, HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE);
    }

    public static ImageReader newLimitedImageReader(int width, int height) {
        return ImageReader.newInstance(width, height, 34, 4, HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE);
    }

    /**
     * The policy value is passed to the builder unchecked.
     */
    public static void setCapturePolicy(AudioAttributes.Builder builder, int policy) {
        builder.setAllowedCapturePolicy(policy);
    }
}
