/*
 * Accepts exactly the integers 0 through 4 in zba, rejecting negatives and anything above 4,
 * through one shared INSTANCE.
 */
package app.proto2;

import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbuj;

public final class FiveValueVerifier implements zbuj {
    public static final FiveValueVerifier INSTANCE = new FiveValueVerifier();

    @Override
    public final boolean zba(int value) {
        return value == 0 || value == 1 || value == 2 || value == 3 || value == 4;
    }
}
