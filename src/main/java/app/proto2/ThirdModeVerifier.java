/*
 * Accepts 0 and 2 but not 1, so zba(1) is false while zba(2) is true. Every other number is
 * rejected too.
 */
package app.proto2;

import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbuj;

public final class ThirdModeVerifier implements zbuj {
    public static final ThirdModeVerifier INSTANCE = new ThirdModeVerifier();

    @Override
    public final boolean zba(int number) {
        if (number != 0) {
            return number == 2;
        }
        return true;
    }
}
